package ca.syberia.apollo.core.meta;

import ca.syberia.apollo.core.channeldata.packetsource.PacketSequencer;

/**
 * used by metadata sequencers but not by data sequencers
 *
 */
public interface MetadataSequencer extends PacketSequencer {

	public boolean process();

	public void incrementFrequencyCounter();

	public abstract int getFrequencyCounter();
	
	/**
	 * In MetadataSequencerImpl this also resets the counter when it returns true, so it is not a
	 * pure query.
	 */
	public boolean needsToProcessMetaPacket();
	
	public void resetCounter();
}
