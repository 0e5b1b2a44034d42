/*
 * Blocking queue of data requests, held as one list per BandId, with a running total of the list
 * sizes. put adds to the band's list, creating it on first use, and wakes waiting takers when the
 * queue goes from empty to non-empty. get blocks until a request is available or interruptGet is
 * called, then leaves the choice of request to the subclass's getNow. Public operations
 * synchronize on the queue object; the package-private clearing, checking and removal helpers take
 * no lock of their own. The constructor flag decides whether detected inconsistencies throw or are
 * only logged.
 */
package ca.syberia.apollo.core.acq;

import ca.syberia.field.BandId;
import ca.syberia.util.Log;
import ca.syberia.util.MonotonicTime;
import ca.syberia.util.Queue;

import java.util.HashMap;
import java.util.Map;

abstract class AbstractDataRequestQueue implements DataRequestQueue, DataRequestListForOneBandId.Observer {
    
	private static final boolean CREATE_IF_NOT_THERE = true;
	private static final boolean DO_NOT_CREATE = false;
	
    private final Map<BandId, DataRequestListForOneBandId> m_dataRequestListsByBandId = new HashMap<BandId, DataRequestListForOneBandId>();
	private final boolean m_throwExceptionIfInconsistencyDetected;
	
	/**
	 * Sum of the sizes of all band lists, adjusted on every add and removal and reset to 0 by the
	 * clear and clean-up helpers.
	 */
	private int m_totalSizeOfDataRequestLists = 0;
    /** Counts interruptGet calls, so every get() waiting at the time of a call returns. */
    private int m_interruptCount = 0;
    
    AbstractDataRequestQueue(boolean throwExceptionIfInconsistencyDetected) {
        m_throwExceptionIfInconsistencyDetected = throwExceptionIfInconsistencyDetected;
    }

    @Override
    public synchronized boolean contains(DataRequest request) {
        DataRequestListForOneBandId list = getDataRequestList(DO_NOT_CREATE,request.getBandId());
        if (list == null) {
            return false;
        }
        return list.contains(request);
    }

    @Override
	public synchronized int put(DataRequest request) {
		
		 boolean wasEmpty = isEmpty();
		 
		 DataRequestListForOneBandId list = getDataRequestList(CREATE_IF_NOT_THERE,request.getBandId());		 
		 // add reports how much the list changed, and that amount, not a fixed 1, is added to the
		 // total and returned.
		 int sizeChange = list.add(request);
		 
		 m_totalSizeOfDataRequestLists += sizeChange;
				 
		// if it was empty, notify others threads
	     if (wasEmpty) {
	         // Waiters are woken only on the empty-to-non-empty transition, since a get that finds
	         // the queue non-empty never waits.
	         notifyAll();
	     }
	     
	     return sizeChange;
	 }

    @Override
    public synchronized DataRequest get() throws InterruptedException {
        // Only an interruptGet made during this call cuts the wait short.
        int interrupts = m_interruptCount;
        // Looping guards against spurious wakeups. The loop exits once the queue is non-empty or
        // the interrupt count has moved past the value seen on entry; after an interrupt, getNow
        // may run on an empty queue.
        while (isEmpty() && interrupts == m_interruptCount) {
            wait();
        }
        return getNow();
    }

    @Override
	public synchronized DataRequest get(int timeoutMillis) throws InterruptedException {
        int interrupts = m_interruptCount;
        // A timeout of zero or less never waits. Otherwise the first wait is unconditional and the
        // loop then waits only for the time left; e.g. with a 500 ms timeout and 200 ms elapsed,
        // it waits 300 ms more.
        if (isEmpty() && timeoutMillis > 0) {
            long startTimeMark = MonotonicTime.mark();
            wait(timeoutMillis);
            while (isEmpty() && interrupts == m_interruptCount && MonotonicTime.elapsedMillis(startTimeMark) < timeoutMillis) {
                wait(timeoutMillis - MonotonicTime.elapsedMillis(startTimeMark));
            }
        }
        return getNow();
	}

    /**
     * Bumps the counter so every get waiting now sees a changed value and returns; gets that start
     * later are unaffected.
     */
    public synchronized void interruptGet() {
        m_interruptCount++;
        notifyAll();
    }

    /**
     * Scans each list from its end, so removing index i does not shift the indices still to visit;
     * the total drops by one for each removal.
     */
    public synchronized void removeIf(Queue.ItemFilter<DataRequest> filter) {
        for (DataRequestListForOneBandId list : m_dataRequestListsByBandId.values()) {
            for (int i = list.size()-1; i >= 0; --i) {
                if (filter.selectItem(list.get(i))) {
                    list.removeRequest(i);
                    --m_totalSizeOfDataRequestLists;
                }
            }
        }
    }


    /**
	 * It is expected that if this queue structure is cleared, that the queues for the individual bands will be cleaned.
	 * So, we will clear all the entries in this hashmap but not throw exceptions.
	 * So, this call is a quick way to clean up.
	 */
	void clearDataRequestLists() {
		m_dataRequestListsByBandId.clear();
		m_totalSizeOfDataRequestLists = 0;
	}
	
	/**
	 * Each request still listed is logged and dropped before the total is zeroed. With the strict
	 * flag set, it then throws even though the lists have already been emptied.
	 */
	void cleanUpDataRequestLists() {
        for (DataRequestListForOneBandId list : m_dataRequestListsByBandId.values()) {
            while (!list.isEmpty()) {
                Log.warning( this, 4, "Data Request still in list when set of all requests is empty: " + list.get(0) );
                list.removeRequest(0);
            }
        }
		m_totalSizeOfDataRequestLists = 0;
		if (m_throwExceptionIfInconsistencyDetected ) {
		    throw new RuntimeException( "Data request lists were not empty" );
		}
	}

    /**
     * Only a non-zero total triggers the clean-up and its possible exception.
     */
    void dataRequestListsShouldBeEmpty() {
        if (m_totalSizeOfDataRequestLists != 0) {
            cleanUpDataRequestLists();
        }
    }

	/**
	 * A missing list for the band is logged, and throws when the strict flag is set. The total
	 * drops only when a request was actually found and deleted, and the flag picks which end of
	 * the list the search starts from.
	 */
	void removeRequest(DataRequest requestToRemove, boolean startFromEndOfList) {
		
		DataRequestListForOneBandId list = getDataRequestList(DO_NOT_CREATE, requestToRemove.getBandId());
        if (list == null) {
            Log.warning( this, 2, "Trying to remove request but data request list is null: " + requestToRemove );
            if (m_throwExceptionIfInconsistencyDetected ) {
                throw new RuntimeException( "Data request list is null" );
            }
        }
        else {
    		boolean wasRequestDeleted = false;
    		if (startFromEndOfList) {
    			wasRequestDeleted = list.removeRequestSearchingFromEnd(requestToRemove);
    		}
    		else {
    			wasRequestDeleted = list.removeRequestSearchingFromStart(requestToRemove);
    		}
    		
            if (wasRequestDeleted) {
                --m_totalSizeOfDataRequestLists;
            }
        }
	}
	
	 /**
	  * Gets the highest-priority, non-expired request from a bag with all the queues for each bandIds
	  * 
	  * @return the highest-priority, non-expired request
	  */
	abstract DataRequest getNow();

	/**
	 * With CREATE_IF_NOT_THERE, a band without a list gets a new one observed by this queue; with
	 * DO_NOT_CREATE, null is returned instead.
	 */
	private DataRequestListForOneBandId getDataRequestList(boolean createIfNotThere, BandId bandId) {
	
	  DataRequestListForOneBandId list = m_dataRequestListsByBandId.get(bandId);
	  if (list == null && createIfNotThere) {
	      list = new DataRequestListForOneBandId(this);
	      m_dataRequestListsByBandId.put(bandId,list);
	  }
	  return list;
	} 
}
