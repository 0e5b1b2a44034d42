/*
 * Turns incoming retransmission requests into data requests. The converter maps each
 * ReTxRequestPacket's instrument and channel to a BandId, certain instrument models are then
 * substituted, and the result goes to the DataAcquisition with a time range that starts at the
 * tracker's store reset time. Other packet types are only logged as errors.
 */
package ca.syberia.npToNmxp;

import ca.syberia.apollo.core.acq.DataAcquisition;
import ca.syberia.apollo.core.acq.DataRequest;
import ca.syberia.apollo.core.acq.InternalServerException;
import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.packet.Packet;
import ca.syberia.packet.PacketHandler;
import ca.syberia.packet.ReTxRequestPacket;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.SequenceRange;
import ca.syberia.util.Log;

import java.io.IOException;

class NmxpCommandReceiver implements PacketHandler
{
    private final NmxpBandIdConverter m_idConverterImpl;
    private final OldestSeqNumberTracker m_tracker;
    private final DataAcquisition m_dataAcquisition;
    
    /**
     * Constructor
     * 
     * @param impl  implementation to map NMXP channel numbers to BandId
     * @param tracker for retrieving appropriate store reset time
     * @param acq   the DataAcquisition to use for requesting retransmission
     */
    public NmxpCommandReceiver(
            NmxpBandIdConverter impl, 
            OldestSeqNumberTracker tracker, 
            DataAcquisition acq)
    {
        m_idConverterImpl = impl;
        m_tracker = tracker;
        m_dataAcquisition = acq;
    }
    
    public void put(Packet packet)
    {
        try
        {
            if (packet instanceof ReTxRequestPacket)
            {
                ReTxRequestPacket pkt = (ReTxRequestPacket)packet;
                if (Log.isVerbose())
                    Log.verbose(this, 1, "Received ReTxRequestPacket: " + pkt);
                BandId bandId = getBandId(pkt);
                // The converter has no BandId for this instrument and channel, so no request is
                // made and the packet is dropped after a warning.
                if(bandId == null)
                {
                    if( Log.isWarning() )
                        Log.warning(this,2,"No band id available for "+pkt.getInstrumentName()+':'+pkt.getChannelName());
                    return;
                }
                // This runs before the reset time lookup, so both the tracker query and the
                // DataRequest use the substituted BandId.
                bandId = checkInstrumentModel(bandId);
                
                // The time range runs from the store reset time to Long.MAX_VALUE, leaving the end
                // open. The sequence range is the request's first and last sequence, and the
                // instrument ID is left as UNKNOWN.
                DataRequest request = new DataRequest(InstrumentId.UNKNOWN, bandId,
                        new InclusiveExclusiveTimeRange(getStoreResetTime(bandId), Long.MAX_VALUE),
                        new SequenceRange(pkt.getFirstSequence(), pkt.getLastSequence()));
                m_dataAcquisition.requestPackets(request);
            }
            else
            {
                Log.error(this, 4, "Unable to process Nmxp Packet: " + packet);
            }
        }
        catch (IOException e)
        {
            // Both IOException and InternalServerException are logged here and not rethrown, so a
            // failed request never reaches the caller of put.
            Log.error(this, 5, "Unable to process Nmxp Packet: " + packet, e);
        } 
        catch (InternalServerException e){
			Log.error(this, 5, "Unable to process Nmxp Packet: " + packet, e);
		}
    }
    
    // substitutes the alternate model code for certain instrument models
    private BandId checkInstrumentModel(BandId bandId){
        // Models 9, 5 and 7 become 13, 15 and 14, keeping the serial and band name; any other
        // model returns the same BandId. For example, model 9 serial 100 becomes model 13 serial
        // 100.
        if(bandId.getDataSource().getModel() == 9){
            return new BandId(new InstrumentId(13, bandId.getDataSource().getSerial()),bandId.getBandName());
        } else if(bandId.getDataSource().getModel() == 5){
            return new BandId(new InstrumentId(15, bandId.getDataSource().getSerial()),bandId.getBandName());
        } else if(bandId.getDataSource().getModel() == 7){
            return new BandId(new InstrumentId(14, bandId.getDataSource().getSerial()),bandId.getBandName());
		} else {
		    return bandId;
		}
	}

    private long getStoreResetTime(BandId bandId)
    {
        return m_tracker.getStoreResetTime(bandId);
    }

    private BandId getBandId(Packet pkt)
    {
        return m_idConverterImpl.getBandId(pkt);
    }
}
