/*
 * Serves data requests in arrival order by mirroring, in a linked list, the requests passed to
 * requestAdded and dropping those passed to requestRemoved. getNow takes the head of that list and
 * hands it to the inherited removeRequest. No request counts as priority, and the high-priority
 * queue it creates is another instance of this class with the same inconsistency setting, ignoring
 * the checker. The flag chosen at construction decides whether a removal missing from the list
 * only logs a warning or also throws.
 */
package ca.syberia.apollo.core.acq;

import ca.syberia.util.Log;

import java.util.LinkedList;
import java.util.List;

public class FirstComeFirstServedDataRequestQueue extends AbstractDataRequestQueue
{
	private final static boolean NEAR_BEGINNING = false;
	
	private final List<DataRequest> m_queue = new LinkedList<DataRequest>();
	private final boolean m_throwExceptionIfInconsistencyDetected;

    /**
     * Constructor for creating a normal queue
     */
    public FirstComeFirstServedDataRequestQueue()
    {
    	this(false);
    }

    FirstComeFirstServedDataRequestQueue(boolean throwExceptionIfInconsistencyDetected)
    {
    	super(throwExceptionIfInconsistencyDetected);
    	m_throwExceptionIfInconsistencyDetected = throwExceptionIfInconsistencyDetected;
    }
    
    public synchronized int size()
    {
        return m_queue.size();
    }
    
    @Override
    public synchronized boolean isEmpty()
    {
        return m_queue.isEmpty();
    }

    public synchronized void clear()
    {
        m_queue.clear();
        clearDataRequestLists();
    }

    public synchronized int clean()
    {
    	return 0;
    }

	@Override
	public boolean isPriorityRequest(DataRequest request)
	{
		return false;
	}

	@Override
	public DataRequestQueue createHighPriorityQueue(RequestChecker requestChecker)
	{
		return new FirstComeFirstServedDataRequestQueue(m_throwExceptionIfInconsistencyDetected);
	}

	@Override
	public synchronized void requestAboutToModified(DataRequest request)
	{
    	// ignore
	}

	@Override
	public synchronized void requestModified(DataRequest request)
	{
		// ignore
	}

	@Override
	public synchronized void requestAdded(DataRequest request)
	{
		m_queue.add(request);
	}

	@Override
	public synchronized void requestRemoved(DataRequest request)
	{
		// LinkedList.remove matches with equals, so the first DataRequest with an equal band and
		// range is removed, not necessarily the same object.
		if (!m_queue.remove(request))
		{
			String message = "Item removed from data request list not found in mirroring queue";
			Log.warning(this, 1, message + ": " + request);
			
			if (m_throwExceptionIfInconsistencyDetected)
				throw new RuntimeException(message);
		}
	}

	@Override
	public String toString()
	{
	    return "FirstCome-FirstServed DataRequestQueue: " + size() + " requests";
	}

    @Override
    DataRequest getNow()
    {
        if (isEmpty())
            return null;
        
        // Index 0 is the oldest entry because requestAdded appends at the tail.
        DataRequest nextDataRequest = m_queue.get(0);
        removeRequest(nextDataRequest, NEAR_BEGINNING);
        
        if (isEmpty())
        	dataRequestListsShouldBeEmpty();

        return nextDataRequest;
    }
}
