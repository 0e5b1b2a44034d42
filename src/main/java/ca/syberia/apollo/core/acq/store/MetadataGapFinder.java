package ca.syberia.apollo.core.acq.store;

import ca.syberia.apollo.core.acq.AddressableNPPacket;
import ca.syberia.apollo.core.acq.BandServerGateway;
import ca.syberia.apollo.core.acq.DataAcquisitionFinder;
import ca.syberia.apollo.core.finders.DefaultStoreFinder;
import ca.syberia.apollo.core.store.StoreControlLocator;
import ca.syberia.apollo.core.store.StoreEventListener;
import ca.syberia.field.BandId;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpHeader;
import ca.syberia.packet.np.core.NpPacketFactory;
import ca.syberia.range.GapRange;
import ca.syberia.range.GapRangeImpl;
import ca.syberia.range.PacketRange;
import ca.syberia.store.handler.availability.AvailableRangesProcessor;
import ca.syberia.util.GlobalServiceLocator;
import ca.syberia.util.collections.CopyOnAddMap;
import ca.syberia.util.progress.ProgressMonitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * <p>
 * Finds metadata packets that are missing from the store so that they can be requested again.
 * </p><p>
 * The simple scheme used here keeps about the last 20 metaseqnos for each metadata band.
 * </p>
 */

@ThreadSafe
public class MetadataGapFinder implements StoreEventListener
{
	/**
	 * Volatile so the fresh map installed by storeOpenedEvent is seen by all threads. Trackers are
	 * only ever added here, one per meta band, until the next store open.
	 */
	private volatile Map<BandId, MetadataBandTracker> m_metaBandToInfo = new CopyOnAddMap<BandId, MetadataBandTracker>();
	
	/**
	 * Registers the finder as a store listener, so every store open discards all tracking state.
	 */
	public static MetadataGapFinder create()
	{
		MetadataGapFinder metadataGapFinder = new MetadataGapFinder();
		((StoreControlLocator)GlobalServiceLocator.getServiceLocator()).getStoreControl().addStoreEventListener(metadataGapFinder);;
		return metadataGapFinder;
	}
	
	private MetadataGapFinder() {
	}
	
	public void examinePacket(AddressableNPPacket addressablePacket)
	{
		// Only packets from non-internal band servers are tracked.
		if(addressablePacket.getBandServer().isInternal()) {
			return; // discard
		}
		
		NpHeader packetHeader = addressablePacket.getPacket().getHeader();
		if(!packetHeader.hasMetaBand()) {
			return; //  discard - there is no meta band data for this packet
		}
		
		// Packets timed before this fixed nanosecond threshold are ignored, so they never create a
		// tracker or an entry.
		if (packetHeader.getTime() < 1097539200000000000L) {
			return; // don't do anything with packets with bogus times
		}

		MetadataBandTracker metadataInfo = m_metaBandToInfo.get(packetHeader.getMetaBandId());
		if(metadataInfo == null) {
			synchronized(this) {
				metadataInfo = m_metaBandToInfo.get(packetHeader.getMetaBandId());
				if(metadataInfo == null) {
					metadataInfo = new MetadataBandTracker(packetHeader.getMetaBandId());
					addToMap(packetHeader.getMetaBandId(), metadataInfo);
				}
			}
		}
		metadataInfo.examinePacket(addressablePacket.getPacket());
	}
	
	/**
	 * Each entry returned counts as one more fill attempt, because needToFillGap increments the
	 * attempt count. The list is empty when nothing needs filling.
	 */
	public List<GapRequest> findGaps()
	{
		List<GapRequest> metadataGaps = new ArrayList<GapRequest>();
		for(MetadataBandTracker metadataInfo : m_metaBandToInfo.values()) {
			metadataInfo.findGaps(metadataGaps);
		}
		return metadataGaps;
	}

	void processRetransmitResult(BandId bandId, GapRange gap, int httpStatusCode)
	{
		// 410 is Gone which means this metaSeqNo is gone again. We can stop trying to fill it.
		// Other values may require further attempts.
		MetadataBandTracker metadataInfo = m_metaBandToInfo.get(bandId);
		if(metadataInfo != null) {
			metadataInfo.processRetransmitResult(gap, httpStatusCode);
		}
	}
	
	int getNumMetaSeqNos(BandId metaBandId)
	{
		MetadataBandTracker metadataInfo = m_metaBandToInfo.get(metaBandId);
		if(metadataInfo == null) {
			return 0;
		}
		return metadataInfo.getNumMetaSeqNos();
	}

	private void addToMap(BandId metaBandId, MetadataBandTracker metadataInfo)
	{
		m_metaBandToInfo.put(metaBandId, metadataInfo);
	}

	public void storeClosedEvent() {}
	public void storeOpenedEvent(ProgressMonitor monitor)
	{
		// Replaces the map rather than clearing it, so a caller still iterating the old map is
		// unaffected.
		m_metaBandToInfo = new CopyOnAddMap<BandId, MetadataBandTracker>(); // initially empty.
	}
	
	@ThreadSafe
	static final class MetadataBandTracker
	{
		final static int APPROX_MAX_META_SEQ_NOS_TO_KEEP = 20;

		private final BandId m_metaBandId;
		/**
		 * Volatile because examinePacket reads it outside the lock. It is -1 until the first
		 * packet.
		 */
		@GuardedBy("this") private volatile int m_latestMetaSeqNo = -1;
		@GuardedBy("this") private long m_timeOfLatestMetaSeqNo = Long.MIN_VALUE;
		/**
		 * Sorted by metaseqno, so findGaps emits requests in ascending metaseqno order.
		 */
		private final Map<Integer, MetadataPacketTracker> m_mapByMetaSeqNo = new TreeMap<Integer, MetadataPacketTracker>();
		@GuardedBy("this") private volatile boolean m_needToTryGapFilling = false;

		MetadataBandTracker(BandId metaBandId)
		{
			m_metaBandId = metaBandId;
		}

		void examinePacket(NPPacket packet)
		{
			// quick unsynchronized check: packets carrying the latest metaseqno tend to come
			// over again and again and need no further handling.
			if(packet.getMetaSeqNo() == m_latestMetaSeqNo) {
				return;
			}
			
			synchronized(this) {
				boolean createNewEntry = false;
				// A newer time with a different metaseqno advances the latest. An older packet
				// with an unseen metaseqno is still tracked but leaves the latest alone.
				if((packet.getTime() > m_timeOfLatestMetaSeqNo) && (packet.getMetaSeqNo() != m_latestMetaSeqNo)) {
					// this packet has a new metaseqno and a more recent time than any we have seen so far
					createNewEntry = true;
					m_latestMetaSeqNo = packet.getMetaSeqNo();
					m_timeOfLatestMetaSeqNo = packet.getTime();
				} else if(!m_mapByMetaSeqNo.containsKey(packet.getMetaSeqNo())) {
					// this packet has a metaseqno we haven't seen yet
					createNewEntry = true;
				}
				
				if(createNewEntry) {
					// Trimming before the put keeps the map at 20 entries at most after the
					// insert, unless undeletable entries block trimming. If the metaseqno is
					// already present, put replaces its tracker and its attempt count starts over.
					deleteOldEntries();
					MetadataPacketTracker value = new MetadataPacketTracker(packet);
					m_mapByMetaSeqNo.put(packet.getMetaSeqNo(), value);
					// only set the volatile flag after the element is in the map
					m_needToTryGapFilling = true;
				}
			}
		}
		
		/**
		 * The flag is cleared first and set again by any entry not yet done. A band whose entries
		 * are all done costs nothing until a new entry arrives.
		 */
		synchronized void findGaps(List<GapRequest> metadataGaps)
		{
			// only scan the entries when some of them may still need filling
			if(m_needToTryGapFilling) {
				m_needToTryGapFilling = false;
				for(Map.Entry<Integer, MetadataPacketTracker> entry : m_mapByMetaSeqNo.entrySet()) {
					int metaSeqNo = entry.getKey();
					MetadataPacketTracker value = entry.getValue();
					if(value.needToFillGap()) {
						metadataGaps.add(getGapRequest(metaSeqNo, value));
					}
					if(!value.doneWithGapFilling()) {
						m_needToTryGapFilling = true;
					}
				}
			}
		}
		
		int getNumMetaSeqNos() {
			return m_mapByMetaSeqNo.size();
		}
		
		
		void processRetransmitResult(GapRange gap, int httpStatusCode)
		{
			// 410 is Gone which means this metaSeqNo is gone again. We can stop trying to fill it.
			// Other values may require further attempts.
			if(httpStatusCode == 410) {
				// check which is shorter - the req'd metaseqno range, or the number of entries we have
				int firstSeqNo = gap.getFirstSeqNo();
				int lastSeqNo = gap.getLastSeqNo();
				// Picks the cheaper loop. For a range of 5..7 with 20 entries, it probes 3 keys.
				// For 0..1000 with 20 entries, it walks the 20 entries.
				if(getNumMetaSeqNos() > (lastSeqNo - firstSeqNo)) {
					loopThroughSeqNosAndReportGone(firstSeqNo, lastSeqNo);
				} else {
					loopThroughEntriesAndReportGone(firstSeqNo, lastSeqNo);
				}	
			}
		}

		private GapRequest getGapRequest(int metaSeqNo, MetadataPacketTracker value)
		{
			// First and last seqno are both metaSeqNo, so each request is for a single metapacket.
			// The time window runs from the end of the preceding stored metapacket (or -1) to one
			// past this packet's time.
			GapRange gapRange = new GapRangeImpl(value.getGapRequestStartTime(), value.getGapRequestEndTime(), metaSeqNo, metaSeqNo);
			return new GapRequest(m_metaBandId, gapRange);
		}

		/**
		 * Evicts by oldest packet time, not lowest metaseqno. isDeletable queries the store, so an
		 * entry may be marked found as a side effect.
		 */
		private void deleteOldEntries() {
			while(m_mapByMetaSeqNo.size() >= APPROX_MAX_META_SEQ_NOS_TO_KEEP) {
				Collection<MetadataPacketTracker> values = m_mapByMetaSeqNo.values();
				MetadataPacketTracker entryForOldestMetadata = Collections.min(values, new Comparator<MetadataPacketTracker>() {
					public int compare(MetadataPacketTracker lhs, MetadataPacketTracker rhs) {
						if(lhs.getPacketTime() < rhs.getPacketTime()) return -1;
						if(lhs.getPacketTime() > rhs.getPacketTime()) return 1;
						return 0;
					}
				});
				if(entryForOldestMetadata.isDeletable()) {
					// Removing through the values view removes the map entry as well.
					values.remove(entryForOldestMetadata);
				} else {
					// stop once the oldest entry can't be deleted, so the map may exceed
					// APPROX_MAX_META_SEQ_NOS_TO_KEEP.
					break;
				}
			}
		}

		private synchronized void loopThroughSeqNosAndReportGone(int firstSeqNo, int lastSeqNo)
		{
			for(int seqNo=firstSeqNo; seqNo <= lastSeqNo; seqNo++) {
				MetadataPacketTracker value = m_mapByMetaSeqNo.get(seqNo);
				if(value != null) {
					value.reportedPermanentlyGone();
				}
			}
		}
		
		private synchronized void loopThroughEntriesAndReportGone(int firstSeqNo, int lastSeqNo)
		{
			for(Map.Entry<Integer, MetadataPacketTracker> entry : m_mapByMetaSeqNo.entrySet()) {
				int metaSeqNo = entry.getKey();
				if((firstSeqNo <= metaSeqNo) && (metaSeqNo <= lastSeqNo)) {
					MetadataPacketTracker value = entry.getValue();
					value.reportedPermanentlyGone();
				}
			}
		}

		static class MetadataPacketTracker
		{
			/**
			 * Counts only needToFillGap calls that returned true.
			 */
			static final int MAX_TIMES_TO_TRY_FILLING_GAP = 1000;
			
			/**
			 * Used as the request start time when no earlier metapacket in the store bounds it.
			 */
			private static final long MINIMUM_METAPACKET_TIME_IF_NO_PRECEDING_METAPACKET = -1;
			
			NPPacket m_packet;
			boolean m_metaPacketHasBeenInStore = false;
			private boolean m_isPermanentlyGone = false;
			private int m_numTimesTriedFillingGap = 0;
			private long m_minimumMetapacketTime = MINIMUM_METAPACKET_TIME_IF_NO_PRECEDING_METAPACKET;
			private final long m_packetTime;
			
			MetadataPacketTracker(NPPacket packet)
			{
				NPPacket newPacket = NpPacketFactory.instance().create(packet);
				m_packet = newPacket;
				// Kept separately because m_packet is nulled once the metapacket is found in the
				// store, while eviction and getGapRequestEndTime still need the time.
				m_packetTime = packet.getTime(); // in case the m_packet reference gets cleared
			}
			
			long getGapRequestStartTime()
			{
				return m_minimumMetapacketTime;
			}
			
			long getGapRequestEndTime()
			{
				// one past the packet time, so that the packet's own time is covered
				return m_packetTime + 1L;
			}
			
			long getPacketTime() {
				return m_packetTime;
			}
			
			boolean doneWithGapFilling()
			{
				return m_metaPacketHasBeenInStore
					 || m_isPermanentlyGone
					 || (m_numTimesTriedFillingGap >= MAX_TIMES_TO_TRY_FILLING_GAP);
			}
			
			/**
			 * Has a side effect: the attempt count rises only when true is returned.
			 */
			boolean needToFillGap() 
			{
				if(checkIfNeedToFillGap()) {
					m_numTimesTriedFillingGap++;
					return true;
				}

				return false;
			}

		
			boolean isDeletable()
			{
				return !checkIfNeedToFillGap();
			}
		
			void reportedPermanentlyGone()
			{
				m_isPermanentlyGone = true;
			}
		
		
			//----------- private methods ------------
		
			private boolean checkIfNeedToFillGap()
			{
				// Once done, m_packet may already be null. Returning early keeps the dereferences
				// below from ever seeing it.
				if(doneWithGapFilling()) {
					return false;
				}
				
				// Results from several processRanges calls are OR-ed, so any match counts as
				// found. Until the packet is found, each call with ranges also recomputes
				// m_minimumMetapacketTime.
				Boolean found = DefaultStoreFinder.get().processAvailableRanges(m_packet.getHeader().getMetaBandId(), new AvailableRangesProcessor<Boolean>() {
					public Boolean combine(Boolean arg0, Boolean arg1) {
						return arg0 || arg1;
					}
					public Boolean processRanges(List<PacketRange> ranges) {
						if(!ranges.isEmpty() && m_packet != null) {
							if (containsMetaPacket(ranges, m_packet)) {
								m_metaPacketHasBeenInStore = true;
								m_packet = null; // no need to keep it now
								return true;
							}
						}
						return false;
					}
				});
				if(found) {
					return false;
				}
				// A missing metapacket is requested only if a gateway exists for its meta band.
				// With no gateway, the entry is also deletable.
				BandServerGateway gateway = DataAcquisitionFinder.get().getBandServerGateway(m_packet.getHeader().getMetaBandId());
				if(gateway != null) {
					return true;
				}

				return false;
			}

			/**
			 * Expects ranges ordered by start time. m_minimumMetapacketTime is reset to -1 and
			 * then raised to the latest boundary before the packet. Example: ranges 100-200 and
			 * 300-400 with packet time 350 give 200, then 301.
			 */
			boolean containsMetaPacket(List<PacketRange> metapacketRanges, NPPacket packet)
			{
				m_minimumMetapacketTime = MINIMUM_METAPACKET_TIME_IF_NO_PRECEDING_METAPACKET;
				if(metapacketRanges.isEmpty()) {
					return false;
				}
				int metaSeqNo = packet.getMetaSeqNo();
				long packetTime = packet.getTime();
				
				// When this early match is taken, m_minimumMetapacketTime stays at -1.
				if(isPacketContinuationOfLastRange(metapacketRanges, metaSeqNo, packetTime)) {
					return true;
				} else {
					boolean possibleMatchingPacketFoundAtEndOfRange = false;
					long endTimeOfPossibleMatchingPacket = 0;
					for(PacketRange metapacketRange : metapacketRanges) {
						if(metapacketRange.contains(packetTime, metaSeqNo)) {
							return true;
						}
						// No later range can start before the packet, so the search can stop here.
						if(metapacketRange.getStartTime() > packetTime) {
							return possibleMatchingPacketFoundAtEndOfRange;
						}
						if(metapacketRange.getStartTime() == packetTime) {
							// this is a metapacket that starts at the same time as our metapacket
							// but was not matched above; skip it.
							continue;
						}
					
						// a range that starts or ends closer to the packet time than a possible match
						// found earlier makes that earlier match unlikely.
						if(possibleMatchingPacketFoundAtEndOfRange) {
							if((packetTime > metapacketRange.getStartTime()) && (metapacketRange.getStartTime() >= endTimeOfPossibleMatchingPacket)
							   || (packetTime >= metapacketRange.getEndTime()) && (metapacketRange.getEndTime() > endTimeOfPossibleMatchingPacket)) {
								possibleMatchingPacketFoundAtEndOfRange = false;
							}
						}
					
						// A range ending at or before the packet, whose last metaseqno equals this
						// one, is a possible match.
						if((metaSeqNo == metapacketRange.getLastSeqNo()) && (packetTime >= metapacketRange.getEndTime())) { 
							if(possibleMatchingPacketFoundAtEndOfRange) {
								// there could be more than one of these!
								endTimeOfPossibleMatchingPacket = Math.max(metapacketRange.getEndTime(), endTimeOfPossibleMatchingPacket);
							} else {
								possibleMatchingPacketFoundAtEndOfRange = true;
								endTimeOfPossibleMatchingPacket = metapacketRange.getEndTime();
							}
						}
					
						// A range wholly before the packet contributes its end time. An
						// overlapping range contributes its start plus one.
						long minimumTime;
						if (packetTime >= metapacketRange.getEndTime()) {
							minimumTime = metapacketRange.getEndTime();
						} else {
							minimumTime = metapacketRange.getStartTime() + 1;
						}
						m_minimumMetapacketTime = Math.max(minimumTime, m_minimumMetapacketTime);
					}
				
					if(possibleMatchingPacketFoundAtEndOfRange) {
						return true;
					}
				}
				return false;
			}
		
			/** Checks whether packet is a continuation of the last range */
			private boolean isPacketContinuationOfLastRange(List<PacketRange> metapacketRanges, int metaSeqNo, long packetTime)
			{
				PacketRange lastRange = metapacketRanges.get(metapacketRanges.size()-1);
				if((lastRange.getLastSeqNo() == metaSeqNo)
						&& (lastRange.getEndTime() <= packetTime)) {
					return true;
				}
				return false;
			}
		
		}
	}
}
