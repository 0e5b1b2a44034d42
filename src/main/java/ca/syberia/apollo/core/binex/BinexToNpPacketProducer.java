/*
 * Observer that turns each BINEX packet into an NP packet for the raw band of one channel. The
 * packet's bytes are stored as an octet-stream log payload, and the result is passed to the
 * acquisition manager.
 */
package ca.syberia.apollo.core.binex;

import ca.syberia.apollo.core.acq.AcquisitionManager;
import ca.syberia.apollo.core.acq.DataAcquisitionFinder;
import ca.syberia.apollo.core.channeldata.packetsource.ZeroInitializedPacketSequencer;
import ca.syberia.field.BandId;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.geographic.MyPosition;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpPacketFactory;
import ca.syberia.packet.payload.two.GenericPayloadTwo;
import ca.syberia.util.Time;

public class BinexToNpPacketProducer implements BinexPacketObserver
{
	private final BandId m_bandId;
	private final ZeroInitializedPacketSequencer m_sequencer;
	
	public BinexToNpPacketProducer( final int channelIndex )
	{
		// The band id is fixed at construction, using the instrument id that is current at that
		// time.
		m_bandId = BandId.get( MyInstrumentId.get(), PredefinedTokens.BAND_RAW, channelIndex );
		m_sequencer = new ZeroInitializedPacketSequencer( m_bandId );
	}
	public void receiveBinexPacket( BinexPacket aPacket ) 
	{
		// The sequence number comes from the per-band sequencer, and the time is the moment of
		// conversion, not a time taken from the BINEX data.
		NPPacket packet = NpPacketFactory.instance().create( m_sequencer.getNextSeqNo(), 0, Time.nowNanos(), MyPosition.get(), m_bandId, null );
		
		GenericPayloadTwo payload = new GenericPayloadTwo( packet.getHeader(), PredefinedTokens.PAYLOAD_LOG );
		payload.setType( PredefinedTokens.MEDIA_TYPE_OCTET_STREAM );
		payload.setData( aPacket.getAllPacketBytes() );
		
		// The payload is attached before the packet is processed. The object returned by
		// DataAcquisitionFinder.get() must be an AcquisitionManager, or the cast throws
		// ClassCastException.
		packet.addPayload( payload );
		((AcquisitionManager)DataAcquisitionFinder.get()).processPacket( packet );
	}
}
