/*
 * Builds the controller state-of-health packet on band BAND_SOH_CONTROLLER, carrying the values
 * that SohControllerMetaNPPacket describes. For each active band in the acquisition map, it adds a
 * payload with the oldest sequence number and its time. It also puts that band's store space used
 * into a shared storage payload. After the loop it adds the storage payload, then a system payload
 * with JVM free and total memory. Each value is gathered inside its own try block, so a failure
 * logs a warning and drops only those triples, while the packet is still built.
 */
package ca.syberia.apollo.acq;

import ca.syberia.geographic.EarthLocation;
import ca.syberia.np.ExtensionHeader;
import ca.syberia.np.InstrumentId;
import ca.syberia.np.NPPacket;
import ca.syberia.np.payload.BinaryRDFPayload;
import ca.syberia.np.tokens.BandId;
import ca.syberia.np.tokens.IndexedToken;
import ca.syberia.np.tokens.NPTriple;
import ca.syberia.np.tokens.PredefinedTokens;
import ca.syberia.np.tokens.Token;
import ca.syberia.store.NPStore;
import ca.syberia.util.Log;

import java.util.Iterator;

/**
 * Uses 1st order information about the controller and BAM to build
 * a NP controller SOH packet.
 */
public class SohControllerNPPacket
extends NPPacket
{
    /* Number of Bands active during this packet's creation */
    private int m_numBands = 0;
    
    /** Instantiate and create the SOH payloads associate with the given BAM */
    public SohControllerNPPacket (
        int serialNumber,
        int packetSequenceNo,
        long instrumentTimeMicrosec,
        EarthLocation location,
        InstrumentId dataSource,
        BandAcquisitionMap bam
    )
    {
        super( serialNumber, packetSequenceNo, instrumentTimeMicrosec, location, dataSource, PredefinedTokens.BAND_SOH_CONTROLLER );
        // Payloads are added right after super because they are built on this packet's header.
        addPayloads(bam);
    }
    
    /** Return the number of bands this packet provides SOH about */
    public int getNumBands()
    {
        // Counts every band iterated, including bands whose triples failed and were only logged.
        return m_numBands;
    }

    private void addPayloads(BandAcquisitionMap bam)
    {
        addBandSohPayloads(bam);
        addSystemSohPayload();
    }

    private void addBandSohPayloads(BandAcquisitionMap bam)
    {
        // Created before the loop so the overall triple and every per-band space-used triple share
        // one payload.
        BinaryRDFPayload spaceUsedPayload = new BinaryRDFPayload(getHeader(), PredefinedTokens.PAYLOAD_SOH_STORAGE);
        
        addOverallSpaceUsedTriple(spaceUsedPayload);
        
        for(Iterator i = bam.getActiveBandsIterator(); i.hasNext(); )
        {
            BandId band = (BandId)i.next();
            // Each band's payload is added to the packet at once, so these payloads come before
            // the storage payload.
            addOldestSeqNumDetailsPayload(bam, band);
            addSpaceUsedTriple(bam, spaceUsedPayload, band);
            // Incremented whatever happened above, since both helpers catch their own exceptions.
            m_numBands++;
        }
        // Added after the loop even if every lookup failed and it holds no triples.
        addPayload(spaceUsedPayload);
    }

    private void addSystemSohPayload()
    {
        BinaryRDFPayload systemPayload = new BinaryRDFPayload(getHeader(), PredefinedTokens.PAYLOAD_SYSTEM);
        
        addMemoryUsagesTriples(systemPayload);
        
        addPayload(systemPayload);
    }

    private void addOldestSeqNumDetailsPayload(BandAcquisitionMap bam, BandId band)
    {
        try {
            int packetStreamIndex = bam.getPacketStreamIndex(band);
            // For index 2, this token names both the payload and its channel, and it is the same
            // token the metadata packet points at for that stream.
            Token pktStreamToken = new IndexedToken(PredefinedTokens.RESOURCE_CONTROLLER_PACKETSTREAM_OLDESTSEQNO, packetStreamIndex);
            BinaryRDFPayload payload = new BinaryRDFPayload(getHeader(), pktStreamToken); 
            payload.addExtHeader(new ExtensionHeader(getHeader(),new NPTriple(PredefinedTokens.NMX_TERMS_CHANNEL_NAME, pktStreamToken)));
            
            // Subjects carry the packet stream index so they match the details parts described in
            // the metadata packet.
            NPTriple seqNoTriple = new NPTriple(new IndexedToken(PredefinedTokens.RESOURCE_CONTROLLER_PACKETSTREAM_OLDESTSEQNO_DETAILS_SEQNUM, packetStreamIndex), PredefinedTokens.RDF_VALUE, getOldestSequenceNumber(bam,band));
            NPTriple timeTriple  = new NPTriple(new IndexedToken(PredefinedTokens.RESOURCE_CONTROLLER_PACKETSTREAM_OLDESTSEQNO_DETAILS_TIME, packetStreamIndex), PredefinedTokens.RDF_VALUE, getTimeOfOldestSequenceNumber(bam,band));
            
            if (Log.isDebug())
                Log.debug(this, 9, "OldestSeqNumber for "+band+"(hash:"+band.hashCode()+") SeqNo: "+seqNoTriple.getObject()+" Time: "+timeTriple.getObject()+"(packetStream = "+packetStreamIndex+")");

            payload.addTriple(seqNoTriple);
            payload.addTriple(timeTriple);
            
            // Added last in the try block, so a band whose lookup fails adds no partial payload.
            addPayload(payload);
        } catch (Exception e) {
            if (Log.isWarning())
                Log.warning(this, 50, "Could not produce oldestSeqNo triples for "+band.toString(), e);
        }
    }

    private void addOverallSpaceUsedTriple(BinaryRDFPayload payload)
    {
        try {
            NPTriple triple = new NPTriple(PredefinedTokens.RESOURCE_CONTROLLER_STORE_SPACE_USED, PredefinedTokens.RDF_VALUE, new Long(NPStore.instance().getSpaceUsed()));
            payload.addTriple(triple);
        } catch (Exception e) {
            if (Log.isWarning())
                Log.warning(this, 71, "Could not produce overall space used triple", e);
        }
    }

    private void addSpaceUsedTriple(BandAcquisitionMap bam, BinaryRDFPayload payload, BandId band)
    {
        try {
            int packetStreamIndex = bam.getPacketStreamIndex(band);
            // Per-band usage keyed by the packet stream index; a failure for one band leaves the
            // other bands' triples in the payload.
            NPTriple triple = new NPTriple(new IndexedToken(PredefinedTokens.RESOURCE_CONTROLLER_STORE_DIVISION_SPACE_USED, packetStreamIndex), PredefinedTokens.RDF_VALUE, new Long(NPStore.instance().getSpaceUsed(band)));
            payload.addTriple(triple);
        } catch (Exception e) {
            if (Log.isWarning())
                Log.warning(this, 51, "Could not produce space used triple for "+band, e);
        }
    }

    private void addMemoryUsagesTriples(BinaryRDFPayload systemPayload)
    {
        try {
            // Free and total memory come from the JVM Runtime in bytes, and both triples are built
            // before either is added.
            NPTriple freeTriple = new NPTriple(PredefinedTokens.RESOURCE_CONTROLLER_PPC_MEMORY_FREE, PredefinedTokens.RDF_VALUE, new Long(Runtime.getRuntime().freeMemory()));
            NPTriple totalTriple = new NPTriple(PredefinedTokens.RESOURCE_CONTROLLER_PPC_MEMORY_TOTAL, PredefinedTokens.RDF_VALUE, new Long(Runtime.getRuntime().totalMemory()));
            systemPayload.addTriple(freeTriple);
            systemPayload.addTriple(totalTriple);
        } catch (Exception e) {
            if (Log.isWarning())
                Log.warning(this, 70, "Could not produce memory usage triples", e);
        }
    }


    /**
     * Returns the actual oldest sequenceNumber for the given band with the 
     * following exception:
     * 
     * If there are no records for the band then zero (0) is returned instead
     * of Long.MAX_VALUE
     * 
     * @param bam
     * @param band
     * @return oldestSequenceNumber
     */
    private Long getOldestSequenceNumber(BandAcquisitionMap bam, BandId band)
    {
        Long oldestSeqNum = bam.getOldestSequenceNumber(band);
        
        // Long.MAX_VALUE marks a band with no records and is sent as 0; a null result throws here
        // and is caught and logged by addOldestSeqNumDetailsPayload, which then skips that band's
        // payload.
        if (oldestSeqNum.longValue() == Long.MAX_VALUE)
        {
            oldestSeqNum = new Long(0);
        }
        return oldestSeqNum;
    }

    private Long getTimeOfOldestSequenceNumber(BandAcquisitionMap bam, BandId band)
    {
        // Passed through unchanged, with no substitution for bands without records.
        return bam.getTimeOfOldestSequenceNumber(band);
    }
}
