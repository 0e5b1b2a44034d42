/*
 * Builds, or reads back, a metadata packet that describes the controller's state-of-health values
 * as a tree of resources. The tree holds a root instrument, the controller and its processor,
 * processor memory, the store and, for each active band, a packet stream and a store division
 * keyed by that band's packet stream index. Each leaf that carries a measurement is tied to a band
 * id made from the data source and BAND_SOH_CONTROLLER, plus a payload token. Those are the same
 * tokens SohControllerNPPacket uses for its storage, system and per-stream payloads and its triple
 * subjects. The building constructor needs the acquisition map, while the copying constructor only
 * recounts bands from the packet's triples.
 */
package ca.syberia.apollo.acq;

import ca.syberia.geographic.EarthLocation;
import ca.syberia.np.InstrumentId;
import ca.syberia.np.NPPacket;
import ca.syberia.np.payload.MetadataPayload;
import ca.syberia.np.tokens.BandId;
import ca.syberia.np.tokens.IndexedToken;
import ca.syberia.np.tokens.LookupToken;
import ca.syberia.np.tokens.PredefinedTokens;
import ca.syberia.np.tokens.Token;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.util.Log;

import java.util.Iterator;

/**
 * Uses meta data about the controller and BAM to build
 * a NP controller SOH metadata packet.
 */
public class SohControllerMetaNPPacket
extends NPPacket
{
    /* Number of Bands active during this packet's creation */
    private int m_numBands = 0;
    
    /** Instantiate and create the metadata payloads associate with the given BAM */
    public SohControllerMetaNPPacket (
        int serialNumber,
        int packetSequenceNo,
        long instrumentTimeMicrosec,
        EarthLocation location,
        InstrumentId dataSource,
        BandAcquisitionMap bam
    )
    {
        // The header set up by super must exist before addPayloads runs, because the payload is
        // built on getHeader() and the band ids use getDataSource().
        super( serialNumber, packetSequenceNo, instrumentTimeMicrosec, location, dataSource, PredefinedTokens.BAND_SOH_CONTROLLER_META );
        addPayloads(bam);
    }

    public SohControllerMetaNPPacket(NPPacket rawPacket)
    {
        // No acquisition map is available when copying, so the band count is rebuilt from the
        // copied packet's triples instead.
        super(rawPacket);
        // initialise the number of bands
        initNumBands(rawPacket.getTriples());
    }
    
    /** Return the number of bands this packet provides SOH about */
    public int getNumBands()
    {
        // Counts the bands iterated in addPayloads, or the packet-stream-typed triples found when
        // copied from a raw packet; it is 0 when no band was active.
        return m_numBands;
    }
    
    /** query the controller meta packet string for the number of bands */
    private void initNumBands(TriplesBundle triples)
    {
        // Selects triples whose predicate is RDF_TYPE and whose object is NMX_TYPE_PACKETSTREAM;
        // addPacketStreamMetadata gives each band's packet stream that type, so for a packet built
        // here, three active bands give a count of three.
        TriplesBundle triplesBundle = triples.getWithPredicateObject(PredefinedTokens.RDF_TYPE, PredefinedTokens.NMX_TYPE_PACKETSTREAM);
        m_numBands = triplesBundle.size();
    }

    private void addPayloads(BandAcquisitionMap bam)
    {
        // One payload, on this packet's header and named PAYLOAD_META, receives every part below;
        // it is marked zipped before any part is added.
        MetadataPayload payload = new MetadataPayload(getHeader(), PredefinedTokens.PAYLOAD_META);
        payload.setZipped();
        
        // Controller, memory and store parts do not depend on the map, so they are present even
        // when no band is active.
        addControllerMetadata(payload);
        addMemoryMetadata(payload);
        addStoreMetadata(payload);
        
        // Reset so the count reflects only the bands iterated below.
        m_numBands = 0;
        for(Iterator i = bam.getActiveBandsIterator(); i.hasNext(); )
        {
            BandId band = (BandId)i.next();
            // The packet stream index, not the band itself, keeps each band's resource tokens
            // distinct: index 2 yields packet stream, division and name tokens all indexed 2, and
            // these must match the indexes SohControllerNPPacket uses for the same band.
            int packetStreamIndex = bam.getPacketStreamIndex(band);
            
            if (Log.isDebug())
                Log.debug(this, 1, "SeqNo #"
                    +getSeqNo()+": Active Band "+band+"(hash:"
                    +band.hashCode()
                    +") is PacketStream #"+packetStreamIndex);
            
            addPacketStreamMetadata(payload, band, packetStreamIndex);
            // The per-band division hangs under the '/controller-store' resource that the
            // one-argument addStoreMetadata declared above.
            addStoreMetadata(payload, band, packetStreamIndex);
            
            m_numBands++;
        }
        // The payload is attached only after every part, including those for all bands, has been
        // added.
        addPayload(payload);
    }
    
    /** Define the meta data structure for the controller 
     * 
     * @param payload
     */
    private void addControllerMetadata(MetadataPayload payload)
    {
        /* "/"  nmx:rdf-type  nmx:taurus-instrument-type */
        LookupToken root = new LookupToken("/");
        // Root of the tree; every other part hangs below it through the controller.
        payload.addType(root, PredefinedTokens.NMX_TYPE_TAURUS);
        /* "/"  nmx:contains   "/controller"  nmx:Controller */
        payload.addPartOfTypeWithLabel(root, PredefinedTokens.RESOURCE_CONTROLLER, PredefinedTokens.NMX_TYPE_CONTROLLER, PredefinedTokens.LABEL_CONTROLLER);
        /* "/controller"   nmx:contains "/controller-ppc" nmx:Processor */
        payload.addPartOfTypeWithLabel(PredefinedTokens.RESOURCE_CONTROLLER, PredefinedTokens.RESOURCE_CONTROLLER_PPC, PredefinedTokens.NMX_TYPE_PROCESSOR, PredefinedTokens.LABEL_CONTROLLER_PPC);
    }

    /**
     * Define the controller memory parts
     * @param payload
     */
    private void addMemoryMetadata(MetadataPayload payload)
    {
        /* "/controller-ppc"   nmx:contains  "/controller-ppc/memory"      nmx:Memory */
        payload.addPartOfTypeWithLabel(PredefinedTokens.RESOURCE_CONTROLLER_PPC, PredefinedTokens.RESOURCE_CONTROLLER_PPC_MEMORY, PredefinedTokens.NMX_TYPE_MEMORY, PredefinedTokens.LABEL_CONTROLLER_PPC_MEMORY);
        /* "/controller-ppc/memory"    nmx:contains  "/controller-ppc/memory/total"   "data_source"/SOH-controller   soh system */
        payload.addPartWithLabel(PredefinedTokens.RESOURCE_CONTROLLER_PPC_MEMORY, PredefinedTokens.RESOURCE_CONTROLLER_PPC_MEMORY_TOTAL, PredefinedTokens.LABEL_CONTROLLER_PPC_MEMORY_TOTAL);
        // This leaf's value lives in the PAYLOAD_SYSTEM payload of the controller SOH band, where
        // SohControllerNPPacket writes the JVM total memory triple under this same subject.
        payload.addTypeBandPayload(PredefinedTokens.RESOURCE_CONTROLLER_PPC_MEMORY_TOTAL, PredefinedTokens.NMX_TYPE_TOTAL_MEMORY, getSohPpcBandId(), PredefinedTokens.PAYLOAD_SYSTEM);
        
        /* "/controller-ppc/memory"    nmx:contains  "/controller-ppc/memory/free"    "data_source"/SOH-controller   soh system */
        payload.addPartWithLabel(PredefinedTokens.RESOURCE_CONTROLLER_PPC_MEMORY, PredefinedTokens.RESOURCE_CONTROLLER_PPC_MEMORY_FREE, PredefinedTokens.LABEL_CONTROLLER_PPC_MEMORY_FREE);
        // Likewise, the free memory triple is written under this subject in the system payload.
        payload.addTypeBandPayload(PredefinedTokens.RESOURCE_CONTROLLER_PPC_MEMORY_FREE, PredefinedTokens.NMX_TYPE_FREE_MEMORY, getSohPpcBandId(), PredefinedTokens.PAYLOAD_SYSTEM);
    }

    /**
     * Define the store system parts
     * @param payload
     */
    private void addStoreMetadata(MetadataPayload payload)
    {
        /* "/controller"   nmx:contains  "/controller-store"  nmx:Store */
        payload.addPartOfTypeWithLabel(PredefinedTokens.RESOURCE_CONTROLLER, PredefinedTokens.RESOURCE_CONTROLLER_STORE, PredefinedTokens.NMX_TYPE_STORE, PredefinedTokens.LABEL_CONTROLLER_STORE);
        /* "/controller-store"   nmx:contains  "/controller-store/space-used"  "data_source"/SOH-controller   soh storage */
        payload.addPartWithLabel(PredefinedTokens.RESOURCE_CONTROLLER_STORE, PredefinedTokens.RESOURCE_CONTROLLER_STORE_SPACE_USED, PredefinedTokens.LABEL_CONTROLLER_STORE_SPACE_USED);
        // Overall space used is read from the PAYLOAD_SOH_STORAGE payload, matching the triple
        // addOverallSpaceUsedTriple writes there.
        payload.addTypeBandPayload(PredefinedTokens.RESOURCE_CONTROLLER_STORE_SPACE_USED, PredefinedTokens.NMX_TYPE_SPACE_USED, getSohPpcBandId(), PredefinedTokens.PAYLOAD_SOH_STORAGE);
        /* "/controller-store"   nmx:contains  "/controller-store/size"  nmx:byte-size  "data_source"/SOH-controller   soh storage */
        payload.addPartWithLabel(PredefinedTokens.RESOURCE_CONTROLLER_STORE, PredefinedTokens.RESOURCE_CONTROLLER_STORE_SIZE, PredefinedTokens.LABEL_CONTROLLER_STORE_SIZE);
        payload.addTypeBandPayload(PredefinedTokens.RESOURCE_CONTROLLER_STORE_SIZE, PredefinedTokens.NMX_TYPE_BYTESIZE, getSohPpcBandId(), PredefinedTokens.PAYLOAD_SOH_STORAGE);
    }

    /**
     * Define the store system division parts
     * @param payload
     */
    private void addStoreMetadata(MetadataPayload payload, BandId band, int packetStreamIndex)
    {
        /* "/controller-store"   nmx:contains  "/controller-store/division/(distinct-to-this-packet-stream)"  nmx:store-division */
        Token t = new IndexedToken(PredefinedTokens.RESOURCE_CONTROLLER_STORE_DIVISION, packetStreamIndex);
        // Each division is labeled with the band itself, and its indexed token keeps the divisions
        // of different bands apart.
        payload.addPartOfTypeWithLabel(PredefinedTokens.RESOURCE_CONTROLLER_STORE, t, PredefinedTokens.NMX_TYPE_STORE_DIVISION, band);
        /* division   nmx:contains  division space-used   "data_source"/SOH-controller    soh storage */
        Token t_space = new IndexedToken(PredefinedTokens.RESOURCE_CONTROLLER_STORE_DIVISION_SPACE_USED, packetStreamIndex);
        // Joins the band text and the shared label with a colon and no space, so band B gives "B:"
        // followed by that label.
        String label= band.toString() + ":" + PredefinedTokens.LABEL_CONTROLLER_STORE_DIVISION_SPACE_USED;
        payload.addPartWithLabel(t, t_space, label);
        // The value comes from the storage payload, where SohControllerNPPacket writes per-band
        // space used under this same indexed subject.
        payload.addTypeBandPayload(t_space, PredefinedTokens.NMX_TYPE_SPACE_USED, getSohPpcBandId(), PredefinedTokens.PAYLOAD_SOH_STORAGE);
        /* division   nmx:contains  division name    nmx:name    valued with the band name */
        Token t_name = new IndexedToken(PredefinedTokens.RESOURCE_CONTROLLER_STORE_DIVISION_NAME, packetStreamIndex);
        // The name part's label is an indexed token rather than a string prefixed with the band.
        payload.addPartOfTypeWithLabel(t, t_name, PredefinedTokens.NMX_TYPE_NAME, new IndexedToken(PredefinedTokens.LABEL_CONTROLLER_STORE_DIVISION_NAME, packetStreamIndex));
        // The band's text is stored directly as the name's value, so reading it needs no SOH
        // packet.
        payload.addValue(t_name, band.toString());
    }

    /**
     * Define the packetstream definition parts
     * @param payload
     * @param band
     * @param packetStreamIndex
     */
    private void addPacketStreamMetadata(MetadataPayload payload, BandId band, int packetStreamIndex)
    {
        /* "/controller"   nmx:contains  "/controller/packetstream/(distinct-to-this-packet-stream)"  nmx:packetstream */        
        Token t = new IndexedToken(PredefinedTokens.RESOURCE_CONTROLLER_PACKETSTREAM, packetStreamIndex);
        // One packet stream per band, typed NMX_TYPE_PACKETSTREAM; these are the triples
        // initNumBands counts when the packet is read back.
        payload.addPartOfTypeWithLabel(PredefinedTokens.RESOURCE_CONTROLLER, t, PredefinedTokens.NMX_TYPE_PACKETSTREAM, band);
        /* packetstream   nmx:contains  packetstream name  nmx:name   valued with the band name */
        Token t_name = new IndexedToken(PredefinedTokens.RESOURCE_CONTROLLER_PACKETSTREAM_NAME, packetStreamIndex);
        payload.addPartOfType(t, t_name, PredefinedTokens.NMX_TYPE_NAME);
        payload.addValue(t_name, band.toString());
        
        /* "/controller/packetstream/(distinct-to-this-packet-stream)"  nmx:contains  "/controller/packetstream/oldestseqno/(distinct-to-this-packet-stream)" */
        Token t_oldSeq = new IndexedToken(PredefinedTokens.RESOURCE_CONTROLLER_PACKETSTREAM_OLDESTSEQNO, packetStreamIndex);
        payload.addPartWithLabel(t, t_oldSeq, band+": "+PredefinedTokens.LABEL_CONTROLLER_PACKETSTREAM_OLDESTSEQNO);
        // Unlike the other leaves, the payload token here is t_oldSeq itself, which names the
        // per-stream payload that SohControllerNPPacket creates for this band.
        payload.addTypeBandPayload(t_oldSeq, PredefinedTokens.NMX_TYPE_OLDESTSEQNUM, getSohPpcBandId(), t_oldSeq);
        /* "/controller/packetstream/oldestseqno/(distinct-to-this-packet-stream)" grouped with "/controller/packetstream/oldestseqno/details/(distinct-to-this-packet-stream)" */
        Token t_oldSeqDetails = new IndexedToken(PredefinedTokens.RESOURCE_CONTROLLER_PACKETSTREAM_OLDESTSEQNO_DETAILS, packetStreamIndex);
        // Groups the oldest-sequence resource with its details node, whose two parts below carry
        // the sequence number and its time.
        payload.addGroup(t_oldSeq, t_oldSeqDetails);
        // Built from the same base and index as t_oldSeq, so it names the same per-stream payload.
        Token details_payload = new IndexedToken(PredefinedTokens.RESOURCE_CONTROLLER_PACKETSTREAM_OLDESTSEQNO, packetStreamIndex);
        payload.addBandPayload(t_oldSeqDetails, getSohPpcBandId(), details_payload);
        payload.addLabel(t_oldSeqDetails, PredefinedTokens.LABEL_CONTROLLER_PACKETSTREAM_OLDESTSEQNO_DETAILS);
        Token t_details_seqNum = new IndexedToken(PredefinedTokens.RESOURCE_CONTROLLER_PACKETSTREAM_OLDESTSEQNO_DETAILS_SEQNUM, packetStreamIndex);
        // The sequence number and time parts use the subjects of seqNoTriple and timeTriple in
        // SohControllerNPPacket.
        payload.addPartOfTypeWithLabel(t_oldSeqDetails, t_details_seqNum, PredefinedTokens.NMX_TYPE_SEQNUM, band+": "+PredefinedTokens.LABEL_CONTROLLER_PACKETSTREAM_OLDESTSEQNO_DETAILS_SEQNUM);
        Token t_details_time = new IndexedToken(PredefinedTokens.RESOURCE_CONTROLLER_PACKETSTREAM_OLDESTSEQNO_DETAILS_TIME, packetStreamIndex);
        payload.addPartOfTypeWithLabel(t_oldSeqDetails, t_details_time, PredefinedTokens.NMX_TYPE_TIME, band+": "+PredefinedTokens.LABEL_CONTROLLER_PACKETSTREAM_OLDESTSEQNO_DETAILS_TIME);
    }
    
    
    private String getSohPpcBandId()
    {
        // Band id of the controller SOH stream: the data source text, a slash, then the
        // BAND_SOH_CONTROLLER text, so data source A and band text B give "A/B".
        return getDataSource().toString() 
        		+ "/" 
        		+ PredefinedTokens.BAND_SOH_CONTROLLER.toString();
    }
}
