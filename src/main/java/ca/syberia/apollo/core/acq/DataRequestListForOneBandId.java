/*
 * Keeps one band's data requests in an ArrayList ordered by TimeAndSequenceNumberComparator,
 * folding each new request into entries it adjoins or overlaps rather than storing it separately.
 * Both add and contains turn an undefined time into the range -1..-1 and binary search for a
 * position. They then use the index helpers to widen that position into the run of entries that
 * touch the request, judged by sequence numbers for undefined or -1-start times and by time
 * otherwise. mergeRequestIntoList grows the first entry that accepts the request, absorbs and
 * removes later touching entries, then keepListSorted moves the grown entry back into order; those
 * reordering swaps are not reported to the observer.
 */
package ca.syberia.apollo.core.acq;

import ca.syberia.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;

/**
 * Sorted list of requests for one band; adjacent or overlapping requests are merged on add. The
 * index helpers rely on undefined-time requests coming first, then those starting at -1, then the
 * rest by time. The observer sees every add, change and removal so a mirror can stay in step.
 */
class DataRequestListForOneBandId
{
	private final List<DataRequest> m_list = new ArrayList<DataRequest>();
	/**
	 * Stateless, so one instance is shared by every list and by every search, removal and reorder.
	 */
	private final static TimeAndSequenceNumberComparator COMPARATOR = new TimeAndSequenceNumberComparator();
	/**
	 * May be null; every notification site checks it first.
	 */
	private final Observer m_observer;

	DataRequestListForOneBandId()
	{
		// no observer
		this(null);
	}
	
	DataRequestListForOneBandId(Observer observer)
	{
		m_observer = observer;
	}

	boolean contains(DataRequest request)
	{
		// contains normalises a copy so the caller's request keeps its undefined time, whereas add
		// changes its argument in place.
		DataRequest normalizedRequest = request;
		
		if (request.getTime().isUndefined())
		{
			normalizedRequest = request.copy();
			normalizedRequest.setTime(-1L, -1L);
		}
		
		int position = Collections.binarySearch(m_list, normalizedRequest, COMPARATOR);
		// binarySearch returns -(insertion point)-1 when nothing matches; for example -3 becomes
		// index 2.
		if (position < 0) 
			position = -position - 1;
		
		// When nothing touches the request, first ends up one above last, for example first 3 and
		// last 2, so the loop never runs and the result is false.
		int first = getIndexOfFirstAdjacentOrOverlappingRequestBeforePosition(position, normalizedRequest);
		int last = getIndexOfLastAdjacentOrOverlappingRequestStartingAtPosition(position, normalizedRequest);
		
		for (int i = first; i <= last; i++)
		{
			if (get(i).contains(normalizedRequest))
				return true;
		}
		return false;
	}

	int add(DataRequest request)
	{
		// The result is the net size change: 1 when inserted, 0 when already contained or merged
		// into a single entry, and negative when one merge swallows several entries; a base that
		// absorbs two more entries gives -2.
		int originalSize = size();
		
		if (request.getTime().isUndefined())
			request.setTime(-1L, -1L);

		int position = Collections.binarySearch(m_list, request, COMPARATOR);
		if (position < 0) 
			position = -position - 1;

		// Insertion happens only when no touching entry contains the request or accepts the merge.
		boolean mergeWasDone = mergeRequestIntoList(request, position);
		if (!mergeWasDone)
		{
			// add the request into the list of requests
			m_list.add(position, request);

	        if (m_observer != null)
	            m_observer.requestAdded(request);
		}
		return size() - originalSize;
	}

	boolean mergeRequestIntoList(DataRequest request, int position)
	{
		int first = getIndexOfFirstAdjacentOrOverlappingRequestBeforePosition(position, request);
		int last = getIndexOfLastAdjacentOrOverlappingRequestStartingAtPosition(position, request);
		
		DataRequest mergeBase = null;
		int mergeBaseIndex = -1;
		boolean merging = false;
		int numRemoved = 0;
		
		// The loop visits exactly last - first + 1 entries; iter.remove keeps the iterator valid,
		// so the next call to next() still yields the following entry.
		ListIterator<DataRequest> iter = m_list.listIterator(first);
		for (int numRequestsToCheck = last - first + 1; numRequestsToCheck > 0; numRequestsToCheck--)
		{
			DataRequest mergeSource = request;
			boolean removeMergeSource = false;
			DataRequest current = iter.next();

			// Until a merge succeeds, each visited entry becomes the candidate base in turn, and
			// the new request is the source.
			if (!merging)
			{
				// An entry that already covers the request ends the call with no change, so add
				// reports 0.
				if (current.contains(request))
					return true;
				
				mergeBase = current;
				// Index of the current entry: with first 2 and last 4, the second pass gives 4 - 1
				// = 3.
				mergeBaseIndex = last - (numRequestsToCheck - 1);
			}
			else
			{
				// After the first successful merge, each later touching entry is folded into the
				// base and removed.
				mergeSource = current;
				removeMergeSource = true;
			}
			
			if (mergeBase != null && (mergeBase.isAdjoining(mergeSource) || mergeBase.doesOverlap(mergeSource)))
			{
		        // Both notifications fire around every merge attempt, including one where merge
		        // returns false.
		        if (m_observer != null)
		            m_observer.requestAboutToModified(mergeBase);

				if (mergeBase.merge(mergeSource))
				{
					merging = true;
					
					if (removeMergeSource)
					{
						iter.remove();
						// The removal count gives keepListSorted the upper bound of the shrunk
						// range.
						numRemoved++;
						if (m_observer != null)
				            m_observer.requestRemoved(mergeSource);
					}
				}

				if (m_observer != null)
		            m_observer.requestModified(mergeBase);
			}
		}
		
		// The new request itself is never inserted when merging; only the grown base may need to
		// move.
		if (merging)
			keepListSorted(mergeBase, mergeBaseIndex, first, last - numRemoved);
		
		return merging;
	}

	/**
	 * Matches the first entry COMPARATOR calls equal: the same sequence range for undefined or
	 * both-minus-one entries, or, for defined times, any entry whose range neither precedes nor
	 * follows the argument.
	 */
	boolean removeRequestSearchingFromStart(DataRequest requestToRemove)
	{
		for (int i = 0; i < m_list.size(); i++)
		{
			if (COMPARATOR.compare(requestToRemove, m_list.get(i)) == 0)
			{
				DataRequest removedRequest = m_list.remove(i);
				if (m_observer != null)
		            m_observer.requestRemoved(removedRequest);
				return true;
			}
		}
		return false;
	}

	/**
	 * Same matching as removeRequestSearchingFromStart, but the scan runs backwards, so it removes
	 * the last match.
	 */
	boolean removeRequestSearchingFromEnd(DataRequest requestToRemove)
	{
		for (int i = m_list.size() - 1; i >= 0; i--)
		{
			if (COMPARATOR.compare(requestToRemove, m_list.get(i)) == 0)
			{
				DataRequest removedRequest = m_list.remove(i);
				if (m_observer != null)
		            m_observer.requestRemoved(removedRequest);
				return true;
			}
		}
		return false;
	}
	
	void removeRequest(int index)
	{
		// An index out of range throws from ArrayList before the observer is told anything.
		DataRequest removedRequest = m_list.remove(index);
		
		if (m_observer != null)
			m_observer.requestRemoved(removedRequest);
	}
	
	boolean isEmpty()
	{
		return m_list.isEmpty();
	}
	
	int size()
	{
		return m_list.size();
	}
	
	DataRequest get(int index)
	{
		return m_list.get(index);
	}

	/**
	 * Picks a backward walk by the kind of time the request has, because each kind occupies its
	 * own block of the list.
	 */
	private int getIndexOfFirstAdjacentOrOverlappingRequestBeforePosition(int position, DataRequest requestToCompareTo)
	{
		if (requestToCompareTo.getTime().isUndefined())
			return getIndexBeforeInUndefinedCase(position, requestToCompareTo);
		else if (requestToCompareTo.getTime().getStart() == -1)
			return getIndexBeforeInMinusOneCase(position, requestToCompareTo);
		else
			return getIndexBeforeInNormalCase(position, requestToCompareTo);
	}

	/**
	 * Walks back while entries reach the request's first sequence number; with a request 10..20
	 * and earlier entries 3..8 and 5..12, it stops at 3..8 and returns the index of 5..12.
	 */
	private int getIndexBeforeInUndefinedCase(int position, DataRequest requestToCompareTo)
	{
		int firstIndexBefore = position;
		for (int i = position - 1; i >= 0; i--)
		{
			DataRequest request = m_list.get(i);
			if (!request.getTime().isUndefined())
			{
				Log.warning(this, 30, "List out of order; undefined time ranges should be first");
				break;
			}
			if (request.getLastSeqNo() >= requestToCompareTo.getFirstSeqNo())
				firstIndexBefore = i;
			else
				break;
		}
		return firstIndexBefore;
	}

	/**
	 * Stops at the first entry that starts at a defined time or is undefined, since only the -1
	 * block is compared by sequence numbers.
	 */
	private int getIndexBeforeInMinusOneCase(int position, DataRequest requestToCompareTo)
	{
    	int firstIndexBefore = position;
		for (int i = position - 1 ; i >= 0; i--)
		{
			DataRequest request = m_list.get(i);
			if (request.getTime().isUndefined())
				break;
			if (request.getTime().getStart() != -1)
				break;
			
			if (request.getLastSeqNo() >= requestToCompareTo.getFirstSeqNo())
				firstIndexBefore = i;
			else
				break;
		}
		return firstIndexBefore;
	}

	/**
	 * Walks back while earlier entries end at or after the request's start; with a request
	 * 100..200, an entry 50..120 is taken and one ending at 90 stops the walk.
	 */
	private int getIndexBeforeInNormalCase(int position, DataRequest requestToCompareTo)
	{
		int firstIndexBefore = position;
		for (int i = position - 1; i >= 0; i--)
		{
			DataRequest request = m_list.get(i);
			if (request.getTime().getStart() == -1)
				break;
			if (request.getTime().getEnd() >= requestToCompareTo.getTime().getStart())
				firstIndexBefore = i;
			else
				break;
		}
		return firstIndexBefore;
	}

	private int getIndexOfLastAdjacentOrOverlappingRequestStartingAtPosition(int position, DataRequest requestToCompareTo)
	{
		if (requestToCompareTo.getTime().isUndefined())
			return getIndexAtOrAfterInUndefinedCase(position, requestToCompareTo);
		else if (requestToCompareTo.getTime().getStart() == -1)
			return getIndexAtOrAfterInMinusOneCase(position, requestToCompareTo);
		else
			return getIndexAtOrAfterInNormalCase(position, requestToCompareTo);
	}

	/**
	 * Starts at position - 1 so that, when the entry at position does not touch, the result falls
	 * below the matching first index.
	 */
	private int getIndexAtOrAfterInUndefinedCase(int position, DataRequest requestToCompareTo)
	{
		int firstIndexAtOrAfter = position - 1;
		for (int i = position; i < m_list.size(); i++)
		{
			DataRequest request = m_list.get(i);
			if (!request.getTime().isUndefined())
				break;
			if (request.getFirstSeqNo() <= requestToCompareTo.getLastSeqNo())
				firstIndexAtOrAfter = i;
			else
				break;
		}
		return firstIndexAtOrAfter;
	}

	private int getIndexAtOrAfterInMinusOneCase(int position, DataRequest requestToCompareTo)
	{
    	int firstIndexAtOrAfter = position - 1;
		for (int i = position; i < m_list.size(); i++)
		{
			DataRequest request = m_list.get(i);
			if (request.getTime().isUndefined())
			{
				Log.warning(this, 31, "List out of order; undefined time ranges should be first");
				break;
			}
			if (request.getTime().getStart() != -1)
				break;
			if (request.getFirstSeqNo() <= requestToCompareTo.getLastSeqNo())
				firstIndexAtOrAfter = i;
			else
				break;
		}
		return firstIndexAtOrAfter;
	}

	/**
	 * With a request 100..200 and entries starting at 150 and 250 from position onward, the result
	 * is position, the index of the 150 entry.
	 */
	private int getIndexAtOrAfterInNormalCase(int position, DataRequest requestToCompareTo)
	{
		int firstIndexAtOrAfter = position - 1;
		for (int i = position; i < m_list.size(); i++)
		{
			DataRequest request = m_list.get(i);
			if (request.getTime().getStart() == -1)
				break;
			
			if (request.getTime().getStart() <= requestToCompareTo.getTime().getEnd())
				firstIndexAtOrAfter = i;
			else
				break;
		}
		return firstIndexAtOrAfter;
	}

	/**
	 * Returns 0 when neither time range is after the other, so a binary search lands on an
	 * overlapping entry.
	 */
	private static class TimeAndSequenceNumberComparator implements Comparator<DataRequest>
	{
		TimeAndSequenceNumberComparator()
		{
		}

		/**
		 * Order: undefined times first, ranked by sequence numbers; then, when both start at -1,
		 * also by sequence numbers; otherwise by isAfter in each direction.
		 */
		@Override
		public int compare(DataRequest request1, DataRequest request2)
		{
			if (request1.getTime().isUndefined())
			{
				if (request2.getTime().isUndefined())
					return compareSequenceRanges(request1, request2);
				else
					return -1;
			}
			else if (request2.getTime().isUndefined())
				return 1;
			else if (request1.getStartTime() == -1 && request2.getStartTime() == -1)
				return compareSequenceRanges(request1, request2);
			else if (request1.isAfter(request2))
				return 1;
			else if (request2.isAfter(request1))
				return -1;
			else
				return 0;
		}
		
		/**
		 * Compares first sequence numbers, then last ones: 5..9 sorts before 5..12.
		 */
		private int compareSequenceRanges(DataRequest request1, DataRequest request2)
		{
			if (request1.getFirstSeqNo() < request2.getFirstSeqNo())
				return -1;
			else if (request2.getFirstSeqNo() < request1.getFirstSeqNo())
				return 1;
			if (request1.getLastSeqNo() < request2.getLastSeqNo())
				return -1;
			else if (request2.getLastSeqNo() < request1.getLastSeqNo())
				return 1;
			else
				return 0;
		}
	}    
	
	/**
	 * Bubbles the grown entry toward the front past predecessors that compare greater; only when
	 * it did not move backward does it try moving forward, and neither pass leaves the first..last
	 * range.
	 */
	private void keepListSorted(DataRequest requestThatWasModified, int indexOfRequestThatWasModified, int minimumIndexToCheck, int maximumIndexToCheck)
	{
		boolean wasMoved = false;
		for (int i = indexOfRequestThatWasModified - 1; i >= minimumIndexToCheck; i--)
		{
			DataRequest request = m_list.get(i);
			int compareResult = COMPARATOR.compare(request, requestThatWasModified);
			if (!swapIfOutOfOrder(compareResult, i + 1, i))
				break;
			wasMoved = true;
		}
		
		if (wasMoved)
			return;
		
		// Each swap moves the grown entry one place on, so the next comparison is against its new
		// successor.
		for (int i = indexOfRequestThatWasModified + 1; i <= maximumIndexToCheck; i++)
		{
			DataRequest request = m_list.get(i);
			int compareResult = COMPARATOR.compare(requestThatWasModified, request);
			if (!swapIfOutOfOrder(compareResult, i - 1, i))
				break;
		}
	}

	/**
	 * Returns true only after a swap; false ends the caller's pass.
	 */
	private boolean swapIfOutOfOrder(int compareResult, int indexOfRequestThatWasModified, int indexOfOtherRequest)
	{
		boolean swapped = false;
		
		if (compareResult > 0)
		{
			Collections.swap(m_list, indexOfRequestThatWasModified, indexOfOtherRequest);
			swapped = true;
		}
		else if (compareResult == 0) 
		{
			// Two entries comparing equal should never both be in the list; this is logged and
			// left unswapped, ending the pass.
			Log.error(this, 21, "Inconsistency in list of Data Requests: two equal nodes: "
					+ m_list.get(indexOfRequestThatWasModified)
					+ " and " + m_list.get(indexOfOtherRequest));
		}
		return swapped;
	}
	
    /**
     * Lets a second structure track this list: requestAboutToModified and requestModified bracket
     * each merge attempt on a base, while requestAdded and requestRemoved follow insertions and
     * removals.
     */
    interface Observer 
    {
        void requestAboutToModified(DataRequest request);
        void requestModified(DataRequest request);
        void requestRemoved(DataRequest request);
        void requestAdded(DataRequest request);
    }
}
