/*
 * Routes each incoming block either to the Np block receiver or, for NC retransmit responses, to
 * the gap-filling tracker of the band named in the response. Np packets, and anything that is
 * neither Np nor a valid NC packet, go to the Np receiver; valid NC packets are consumed here. A
 * retransmit response yields a gap range and a band id read from its triples, and the tracker is
 * given that gap together with the response's HTTP code.
 */
package ca.syberia.apollo.core.acq.streaming;

import ca.syberia.apollo.core.acq.BandAcquisitionMap;
import ca.syberia.apollo.core.acq.store.StoreAcquisitionFinder;
import ca.syberia.apollo.core.acq.streaming.np.NpReTxRequestHandler;
import ca.syberia.apollo.core.nt.BlockReceiver;
import ca.syberia.apollo.core.nt.NtBlock;
import ca.syberia.field.BandId;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.nc.NCPacket;
import ca.syberia.packet.nc.ReTxNCPacket;
import ca.syberia.packet.np.core.NpPacketFactory;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.range.GapRange;
import ca.syberia.range.GapRangeImpl;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.util.ByteArray;
import ca.syberia.util.Log;

public class IncomingDataStreamDispatcher implements BlockReceiver
{
    BlockReceiver m_npBlockReceiver;
    
    public IncomingDataStreamDispatcher( BlockReceiver npBlockReceiver )
    {
        m_npBlockReceiver = npBlockReceiver;
    }
    
    public void receiveBlock( NtBlock block )
    {
        ByteArray rawData = block.getBytes();
        // The Np version check runs first, so a block whose leading bytes pass as a known Np
        // version is never examined as NC.
        if ( NpPacketFactory.isKnownNp( NpPacketFactory.readVersion( rawData, 0) ) )
        {
            m_npBlockReceiver.receiveBlock( block );
            return;
        }
        // NC packet version
        if ( NCPacket.readVersion( rawData, 0) == 20035 )
        {
            if ( dispatchNCPacket(block) )
            {
                return; // handled OK or invalid
            }
        }
        m_npBlockReceiver.receiveBlock( block );

    }

    /**
     * Returns true when the block is consumed here: a valid retransmit response is dispatched, and
     * a valid NC packet that is not such a response is logged and dropped. Returns false only when
     * the packet also fails basic NC validation, so the caller passes it to the Np receiver.
     */
    private boolean dispatchNCPacket( NtBlock block )
    {
        NCPacket packet = new NCPacket( block.getBytes() );
        ReTxNCPacket reTxNCPacket = new ReTxNCPacket( packet );
        try
        {
            reTxNCPacket.validateAsResponse();
            dispatchReTxResponse( reTxNCPacket );
            return true; // handled OK
        }
        catch ( NPException badRetx )
        {
            if ( Log.isInfo() )
            {
                Log.info( this, 1, "Invalid or unexpected NC packet received: " + packet);
            }
            try
            {   
                packet.validate();
            }
            catch ( NPException badNC )
            {
                return false; // not a valid NC packet
            }
            return true; // valid NC packet, but not a ReTx response
        }
    }

    /**
     * The response is dropped with an info log when it has no subject or no band id, and only the
     * first subject in the triples is used.
     */
    private void dispatchReTxResponse( ReTxNCPacket reTxNCPacket )
    {
        TriplesBundle triples = reTxNCPacket.getReTxParameters();
        NmxField subject = NpReTxRequestHandler.getFirstSubject( triples );
        
        if ( subject != null )
        {
            BandAcquisitionMap bandMap = StoreAcquisitionFinder.get().getBandAcquisitionMap();
            GapRange gap = getGapRangeFromTriples( triples, subject );
            BandId bandId = getBandIdFromTriples( triples, subject );
            
            if ( bandId != null )
            {                
                bandMap.getGapFillingStartTimeTracker( bandId ).processRetransmitResult( gap, reTxNCPacket.getHttpCode() );
            }
        }
        else
        {
            if ( Log.isInfo() )
            {
                Log.info( this, 2, "Unable to find subject in ReTx response.");
            }
        }
    }


    /**
     * All four values are read for the same subject, and the two sequence numbers are narrowed
     * from long to int.
     */
    private GapRange getGapRangeFromTriples( TriplesBundle triples, NmxField subject )
    {
        int startSeqNo =  (int)NpReTxRequestHandler.getObjectValue(triples, subject, PredefinedTokens.NMX_DATA_START_SEQ_NO);
        int endSeqNo =  (int)NpReTxRequestHandler.getObjectValue(triples,subject, PredefinedTokens.NMX_DATA_END_SEQ_NO);
        long startTime = NpReTxRequestHandler.getObjectValue(triples, subject, PredefinedTokens.NMX_DATA_START_TIME);
        long endTime = NpReTxRequestHandler.getObjectValue(triples, subject, PredefinedTokens.NMX_DATA_END_TIME);
        GapRange gap = new GapRangeImpl( startTime, endTime, startSeqNo, endSeqNo );
        return gap;
    }


    private BandId getBandIdFromTriples( TriplesBundle triples, NmxField subject )
    {
        BandId bandId = null;
        NmxField bandIdAsField = NpReTxRequestHandler.retrieveBandId(triples, subject);
        if ( bandIdAsField == null )
        {
            if (Log.isInfo())
            {
                Log.info( this, 3, "Unable to find band in ReTx response.");
            }
        }
        else
        {
            bandId = new BandId(bandIdAsField);
        }
        return bandId;
    }

}
