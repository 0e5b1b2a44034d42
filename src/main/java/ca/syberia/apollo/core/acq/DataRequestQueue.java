/*
 * Queue of DataRequests that can mark a request as priority and create a high-priority queue using
 * a RequestChecker.
 */
package ca.syberia.apollo.core.acq;

import ca.syberia.util.Queue;

public interface DataRequestQueue extends Queue<DataRequest>
{
	interface RequestChecker
	{
		boolean continueProcessing(DataRequest request);
	}
	
   	boolean isPriorityRequest(DataRequest request);
   	DataRequestQueue createHighPriorityQueue(RequestChecker requestChecker);
}
