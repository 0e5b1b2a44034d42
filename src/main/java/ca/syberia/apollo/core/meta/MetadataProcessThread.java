package ca.syberia.apollo.core.meta;

import ca.syberia.field.BandId;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpPacketObserver;
import ca.syberia.util.Log;
import ca.syberia.util.TimingBreakdown;
import ca.syberia.util.consumer.CountBufferedConsumer;

/**
 * processPacket only queues packets. They are applied to the metadata later, in process.
 */
public class MetadataProcessThread extends CountBufferedConsumer<NPPacket> implements NpPacketObserver {

	private final UpdatableMetadata m_metadata;

	
	public MetadataProcessThread(UpdatableMetadata metadata) {
		super(Log.getSimpleName(metadata.getClass()));
		m_metadata = metadata;
	}
	
	public void put(NPPacket metaPacket) {
		append(metaPacket);
	}
	
	@Override
	protected void process(final NPPacket packet) {
		TimingBreakdown breakdown = new TimingBreakdown(packet.toString(), Log.VERBOSE);
		m_metadata.setMostRecentMetaPacket(packet);
		breakdown.recordStepCompletion("Processed");
		// 60000 ms, one minute, is the time limit checked for applying one packet.
		breakdown.checkTotalTime(60000L);
	}

	@Override
	public void processPacket(NPPacket packet) {
		// Subclasses narrow this through isManaged. By default every band is queued.
		if (isManaged(packet.getBandId())) {
			put(packet);
		}
	}

	/**
	 * most subclasses will be providing metadata for NPPackets with a particular BandId
	 * @param bandId candidate band to process
	 * @return true if this class should get new metadata from packets with this band id for this stream. 
	 */
	protected boolean isManaged(BandId bandId) {
		return true;
	}

}
