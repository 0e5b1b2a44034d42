package ca.syberia.npToNmxp;

import ca.syberia.field.BandId;
import ca.syberia.packet.np.core.NPPacket;

interface OldestSeqNumberTracker
{
	/** Time of the last store reset for the band */ 
	long getStoreResetTime(BandId bandId);

	/**
	 * The distributor calls this before getOldestSeqNumber(NPPacket) and converts a packet only
	 * when it returns true.
	 */
	boolean haveOldestSeqNumbers(NPPacket packet);

	int getOldestSeqNumber(NPPacket packet);
	
	/** Request the oldest seq. #s using metadata from the controller */
	void requestSohControllerMetadata(NPPacket packet, SourceData sData);

	/** Use controller data packet to find and set oldest seq. # for each type of band */
	void requestSohController(NPPacket packet, SourceData sData);
	/**
	 * Called for every controller data packet. requestSohController is used only when a packet
	 * arrives without oldest sequence numbers.
	 */
	void processSohController(NPPacket packet, SourceData sData);

	void setOldestSeqNum(BandId bandId, Long oldestSeqNum);
	void setOldestSeqNumTime(BandId bandId, Long oldestSeqNumTime);

	/** Returns the oldest sequence number for the band, taking store resets into account. */
	int getOldestSeqNumber( BandId oldestSeqNumBandId, int seqNum );
}
