/*
 * Keeps NPPacket objects in a list ordered by start time, limited to a rolling window measured
 * back from the last packet's end time. Times are nanoseconds, since the limit in seconds is
 * scaled by NS_PER_S before any comparison. add places each packet, then trims the head of the
 * list with removeOldData. Query methods scan the list and return a new ArrayList of matches in
 * list order, filtered by time overlap, sequence number or both, while the oldest and most recent
 * getters return -1 on an empty cache.
 */
package ca.syberia.store;

import ca.syberia.np.NPPacket;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.SequenceRange;
import ca.syberia.range.TimeRange;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class BandCache {

	private static final int DEFAULT_CACHE_LIMIT = 120; // seconds
	
	static final long NS_PER_MS = 1000000;
	static final long NS_PER_S = 1000 * NS_PER_MS;

	/**
	 * Created lazily by getCache; every method reaches it through getCache rather than through the
	 * field.
	 */
	private LinkedList m_cache;
	private int m_cacheLimit;  // in seconds
	/**
	 * Largest end time of any packet accepted by add; clear and trimming leave it unchanged.
	 */
	private long m_mostRecentTime = 0;

	// Constructors:
	private void setDefault() {
		m_cacheLimit = DEFAULT_CACHE_LIMIT;
	}

	BandCache() {
		setDefault();
	}
	
	public void setTimeLimit(int secs) {
		m_cacheLimit = secs;
	}
	
	public long getMostRecentTime() {
		if(getCache().isEmpty())
			return -1;
		return ((NPPacket)getCache().getLast()).getEndTime();
	}
	
	public long getOldestTime() {
		if(getCache().isEmpty())
			return -1;
		return ((NPPacket)getCache().getFirst()).getTime();
	}

	public int getMostRecentSeqNo() {
		if(getCache().isEmpty())
			return -1;
		return ((NPPacket)getCache().getLast()).getSeqNo();
	}

	/**
	 * True when the range holds either end of the cache or lies wholly between them; both ends
	 * read as -1 when the cache is empty.
	 */
	public boolean isCached(TimeRange tr) {
		return tr.contains(getOldestTime()) || tr.contains(getMostRecentTime()) ||
				(tr.getStart() >= getOldestTime() && tr.getEnd() <= getMostRecentTime());  
	}
	
	public boolean isCached(SequenceRange sr) {
		return sr.contains(getOldestSeqNo()) || sr.contains(getMostRecentSeqNo()) ||
				(sr.getStart() >= getOldestSeqNo() && sr.getEnd() <= getMostRecentSeqNo());  
	}

	public int getOldestSeqNo() {
		if(getCache().isEmpty())
			return -1;
		return ((NPPacket)getCache().getFirst()).getSeqNo();
	}
	
	private synchronized LinkedList getCache() {
		if(m_cache == null)
			m_cache = new LinkedList();
		return m_cache;
	}


	public synchronized boolean add(NPPacket pkt) {
		LinkedList cache = getCache();

		boolean retVal = false;

		// A packet starting at or before the last end time minus the limit is dropped: with a 120
		// s limit and a last end of 500 s, a packet at 380 s is refused. On an empty cache the
		// bound is -1 minus 120 s, so any non-negative time passes.
		if(pkt.getTime() <= getMostRecentTime() - m_cacheLimit * NS_PER_S) {
			// data old than that in the cache, ignore it
			return false;
		}

		// The new start time is compared with the last packet's end time; on an empty cache that
		// is -1, so the first packet is appended here.
		if(pkt.getTime() >= getMostRecentTime()) {	// added after processing last packet

			cache.addLast(pkt);
			retVal = true;
			

		} else if (pkt.getTime() > getOldestTime()) {	// added in the middle of a span

			// use list iterator to add the packet in sorted order
			// will run from last to first

			ListIterator iter = cache.listIterator(cache.size());
			// Walking back from the tail stops at the nearest packet that starts earlier; packets
			// with an equal start time are passed over, so the new one lands before them.
			while (iter.hasPrevious()) { 
				NPPacket nextPkt = (NPPacket)iter.previous();
				if(pkt.getTime() > nextPkt.getTime()) {
					iter.next();    // step past the earlier packet so add puts the new one after it
					iter.add(pkt);
					retVal = true;
					break;

				}
			}

		} else {	// added at the beginning, before any packets that share its start time

			cache.addFirst(pkt);
			retVal = true;

		}

		if(retVal) {
			if(pkt.getEndTime() > m_mostRecentTime)
				m_mostRecentTime = pkt.getEndTime();

			retVal = true;
		}

		// Trimming follows every packet that passed the age check above.
		removeOldData(cache);


		return retVal;
	}

	public boolean isEmpty() {
		return getCache().isEmpty();
	}
	
	public int numPackets() {
		return getCache().size();
	}

	public synchronized boolean contains(NPPacket pkt) {
		return getCache().contains(pkt);
	}

	public synchronized void clear() {
		getCache().clear();
	}

	public List getMostRecentData(long duration) {
		long end = getMostRecentTime();
		// The range runs from duration before the last end time to one past it, so that end time
		// itself is inside.
		return getUsingTime(new InclusiveExclusiveTimeRange(end-duration, end+1));
	}

	/**
	 * Linear scan for the largest start time; on a tie the earlier packet in the list is kept, and
	 * an empty cache gives null.
	 */
	public synchronized NPPacket getMostRecentPacket() {

		long sTime = Long.MIN_VALUE;
		NPPacket np = null;
		
		Iterator iter = getCache().iterator();
		while(iter.hasNext()) {
			NPPacket nextNp = (NPPacket)iter.next();
			if(nextNp.getTime() > sTime) {
				np = nextNp;
				sTime = nextNp.getTime();
			}
		}
		
		
		return np;
	}
	public synchronized List getUsingTime(TimeRange tr) {
		List list = new ArrayList();

		LinkedList cache = getCache();
		
		if(!cache.isEmpty() && cache.size() > 0) {

			Iterator iter = cache.iterator();
			NPPacket np;
			while(iter.hasNext()) {
				np = (NPPacket)iter.next();
				// A packet matches if its time range shares a time with the requested range.
				if(tr.doesOverlap(np.getTimeRange())) {
					list.add(np);
				}
			}
		}
		return list;
	}

	public synchronized List getUsingSequence(SequenceRange sr) {
		List list = new ArrayList();
		
		LinkedList cache = getCache();
		
		if(!cache.isEmpty() && cache.size() > 0) {

			Iterator iter = cache.iterator();
			NPPacket np;
			while(iter.hasNext()) {
				np = (NPPacket)iter.next();
				if(sr.contains(np.getSeqNo())) {
					list.add(np);
				}
			}
		}
		return list;
	}

	public synchronized List getUsingSequenceAndTime(SequenceRange sr, TimeRange tr) {

		// A null range drops that filter, leaving a single-criterion query.
		if(sr == null)
			return getUsingTime(tr);

		if(tr == null)
			return getUsingSequence(sr);

		List list = new ArrayList();
		
		LinkedList cache = getCache();
		
		if(!cache.isEmpty() && cache.size() > 0) {

			Iterator iter = cache.iterator();
			NPPacket np;
			while(iter.hasNext()) {
				np = (NPPacket)iter.next();
				if(sr.contains(np.getSeqNo()) && tr.doesOverlap(np.getTimeRange())) {
					list.add(np);
				}
			}
		}
		return list;
	}



	/**
	 * Drops head packets while the whole seconds between the last end time and the head's end time
	 * reach the limit; the division truncates, so with a 120 s limit a gap of 120.9 s removes the
	 * head and 119.9 s keeps it. It returns false in every case.
	 */
	private synchronized boolean removeOldData(LinkedList cache) {

		boolean retVal = false;

		if(!cache.isEmpty()) {
			long lastEnd = ((NPPacket)cache.getLast()).getEndTime();

			while (((lastEnd - ((NPPacket)cache.getFirst()).getEndTime())/NS_PER_S) >= m_cacheLimit) {
				cache.removeFirst();
			}
		}


		return retVal;
	}


}
