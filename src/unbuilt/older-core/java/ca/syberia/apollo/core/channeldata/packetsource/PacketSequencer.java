package ca.syberia.apollo.core.channeldata.packetsource;

import ca.syberia.apollo.core.store.registry.StoreRegistryFinder;
import ca.syberia.field.BandId;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.util.Log;

import java.io.IOException;

/**
 * 
 * Generates a sequence of packet numbers, continuing from the most recent
 * packet in the default store when there is one, otherwise starting at 0. <br>
 * 
 */
public class PacketSequencer {
	/**
	 * 0 means metadata is never requested.
	 */
	private final int m_metaFrequency;
	/**
	 * -1 means no number has been assigned or loaded yet.
	 */
	private int m_seqNo = -1;
	private NPPacket m_packet;
	private boolean m_seqNoIssued;
	private int m_frequencyCounter;
	private final BandId m_bandId;

	/**
	 * Constructs sequencer that requests metadata every metaFrequency packets.
	 * 
	 * @param bandId
	 * @param metaFrequency
	 */
	public PacketSequencer(BandId bandId, int metaFrequency) {
		m_metaFrequency = metaFrequency;
		m_bandId = bandId;
		init();
	}

	/**
	 * Constructs sequencer and has no metadata
	 * 
	 * @param bandId
	 */
	public PacketSequencer(BandId bandId) {
		m_metaFrequency = 0;
		m_bandId = bandId;
		init();
	}

	public void incrementFrequencyCounter() {
		m_frequencyCounter++;
	}

	/**
	 * Starts the sequence at 0, and hands out a 0 not yet handed out before
	 * counting on.
	 */
	private synchronized void incrementSeqNo() {
		if (m_seqNo < 0) {
			m_seqNo = 0;
		} else {
			// With a stored packet numbered 41, init sets 41 and the next call gives 42. With no
			// stored packet, the first call returns 0 and later calls count on. getMostRecentPacket
			// may itself reload m_seqNo from the store.
			if (m_seqNo == 0 && !m_seqNoIssued && getMostRecentPacket() == null) {
				// do nothing.. this allows for an existing most recent packet
				// to hold on to that sequence number
			} else {
				m_seqNo++;
			}
		}
	}

	public synchronized int getNextSeqNo() {
		incrementSeqNo();
		m_seqNoIssued = true;
		return getSeqNo();
	}

	/**
	 * Calling getSeqNo does not increment sequence
	 * 
	 * @return the current sequence number, never negative
	 */
	public int getSeqNo() {
		// Retries the store lookup each time the number is still negative.
		if (m_seqNo < 0) {
			// if we get a sequence number thats negative, we
			// will see if we can find a packet
			init();
			// if we are still negative, we can't find a
			// packet so we will just continue counting
			if (m_seqNo < 0) {
				m_seqNo = 0;
			}
		}
		return m_seqNo;
	}

	public NPPacket getMostRecentPacket() {
		if (m_packet == null) {
			// we are lazy and only do this when needed
			init();
		}
		return m_packet;
	}

	/**
	 * Initialize the seq no and most recent packet based on what's in the store
	 */
	private void init() {
		try {
			// Any failure is only logged. The number and packet keep their previous values.
			NPPacket lastPacket = getMostRecentPacket(getBandId());
			if (lastPacket != null) {
				setMostRecentPacket(lastPacket);
				m_seqNo = m_packet.getSeqNo();
			}
		} catch (Exception e) {
			if (Log.isWarning()) {
				Log.warning(this, 1, "Problem getting the most recent packet for " + getBandId(), e);
			}
		}
	}

	private BandId getBandId() {
		return m_bandId;
	}

	public int getFrequencyCounter() {
		return m_frequencyCounter;
	}

	private int getMetaFrequency() {
		return m_metaFrequency;
	}

	public boolean needsToProcessMetaPacket() {
		boolean needsToProcess = false;
		// Has a side effect: returning true resets the counter. With frequency 1000, it is true
		// once per 1000 increments.
		if (m_metaFrequency > 0 && getFrequencyCounter() >= getMetaFrequency()) {
			needsToProcess = true;
			m_frequencyCounter = 0;
		}
		return needsToProcess;
	}

	protected void setMostRecentPacket(NPPacket packet) {
		m_packet = packet;
	}

	/**
	 * Returns null if there is no store registry or default store, so a null
	 * return does not necessarily mean there is no most recent packet.
	 * 
	 * @param bandId
	 * @return the most recent packet for the band, or null
	 * @throws IOException
	 */
	private NPPacket getMostRecentPacket(BandId bandId) throws IOException {
		// Null also when there is no registry or default store.
		if (StoreRegistryFinder.get() != null && StoreRegistryFinder.get().defaultStoreExists()) {
			NPPacket lastPacket = StoreRegistryFinder.get().getDefaultStore().getMostRecentPacket(
					bandId);
			return lastPacket;
		} else {
			return null;
		}
	}
}
