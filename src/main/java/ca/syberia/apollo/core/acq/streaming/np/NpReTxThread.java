/*
 * Worker that takes DataRequests from a bounded queue and runs each through DataAcquisitionFinder
 * with its retransmitter. When the returned status is not ok, it queues an NC retransmit response.
 * put filters out requests that are already pending, and processRequest gives each request a
 * ProgressMonitor whose events reset the watchdog timeout. The operation label and the current
 * monitor feed whyNotRunningOk, so a failed health check says what the thread was doing. Counters
 * and the total processing time feed periodic status logs.
 */
package ca.syberia.apollo.core.acq.streaming.np;

import ca.syberia.apollo.core.acq.DataAcquisitionFinder;
import ca.syberia.apollo.core.acq.DataRequest;
import ca.syberia.apollo.core.acq.DataResponse;
import ca.syberia.packet.core.NmxPacket;
import ca.syberia.packet.nc.ReTxNCPacket;
import ca.syberia.store.handler.NpPacketHandler;
import ca.syberia.util.CappedQueue;
import ca.syberia.util.Log;
import ca.syberia.util.MonotonicTime;
import ca.syberia.util.Queue;
import ca.syberia.util.criticalservice.WatchdogWatchableCountBufferedConsumer;
import ca.syberia.util.logging.LogMessageThrottle;
import ca.syberia.util.progress.ProgressMonitor;
import ca.syberia.util.progress.ProgressMonitorEventObserver;

/**
 * Receives DataRequests and processes them through the DataAcquisitionFinder, sending a ReTx response
 * when a request cannot be satisfied.
 */
public class NpReTxThread extends WatchdogWatchableCountBufferedConsumer<DataRequest> {
	/**
	 * 300000 ms, that is five minutes, between verbose status reports.
	 */
	private static final long REPORT_STATUS_INTERVAL_DEBUG = 300000L;
	/**
	 * Value given to setWdgTimeout on each progress event and each wait for room in the response
	 * queue.
	 */
	private static final int MAX_TIME_PER_PACKET_SECONDS = 120;
	/**
	 * Capacity passed to the superclass queue.
	 */
	private static final int MAX_QUEUE_SIZE = 500;
	
	private static final String OPERATION_NONE = "doing nothing";
	private static final String OPERATION_PROCESS = "process ReTxRequest";
	private static final String OPERATION_RESPONSE = "sending response";
	private static final String OPERATION_WAITING = "waiting for new requests";

	private final WatchdogTimeoutTicker m_watchdogTimeoutTicker = new WatchdogTimeoutTicker();
    private final NpPacketRetransmitter m_packetHandler;
    private final NpPacketQueue m_responseQueue;
	private final CappedQueue.CappedQueueObserver<NmxPacket> m_responseQueueObserver = new ResponseQueueObserver();   
    /**
     * Only requests actually appended by put are counted here.
     */
    private volatile int m_requestsReceived = 0;
    private volatile int m_requestsProcessed = 0;
    private volatile long m_processTime = 0;
    private volatile long m_lastStatusReportTimeMark;

	private final LogMessageThrottle m_retxHandlerExceptionThrottle = new LogMessageThrottle(60000L);

	/**
	 * Replaced for each request. whyNotRunningOk copies it to a local first, because it can be
	 * swapped at any time.
	 */
	private volatile ProgressMonitor m_processRequestMonitor;
	private volatile String m_currentOperation = OPERATION_NONE;  
	
	public NpReTxThread(String threadName, NpPacketRetransmitter handler, Queue<DataRequest> incomingRetxRequestQueue,
						NpPacketQueue outgoingResponseQueue) {
		super(threadName, incomingRetxRequestQueue, MAX_QUEUE_SIZE);
		m_packetHandler = handler;
		m_responseQueue = outgoingResponseQueue;
	}
	
	public void open() {
		super.open();
		Log.info(this, 1, "Starting NP ReTx Thread \"" + getName() + "\"...");
	}
    
    public void stop() {
    	Log.info(this, 2, "Stopping NP ReTx Thread \"" + getName() + "\"...");
    	// if we are currently processing we should stop that promptly
        m_packetHandler.finish();
    	super.stop();
    }

	int size() {
		return getQsize();
	}

    protected synchronized void replaceQueue(Queue<DataRequest> retxRequestQueue) {
        // method should only be called on normal threads' instance of DataRequestQueue 
        super.replaceQueue(retxRequestQueue);
    }

	/**
	 * When the superclass check fails, the current activity is appended, for example "(while
	 * waiting for new requests)".
	 */
	public synchronized boolean isRunningOk() {
        boolean runningOk = super.isRunningOk();
        if (!runningOk) {
        	appendToWhyNotIsRunningOk("(while " + whyNotRunningOk() + ')');
        }
        return runningOk;
	}

    /**
     * Prefers the live monitor's progress report and message while a request is in progress. Once
     * the monitor is done or absent, the operation label is used instead.
     */
    protected String whyNotRunningOk() {
    	ProgressMonitor monitor = m_processRequestMonitor;
    	if (monitor == null || monitor.isDone()) {
    		return m_currentOperation;
    	} else {
    		return monitor.getProgressReport() + " - " + monitor.getMessage();
    	}
    }
    
	/**
	 * Reports the final status and logs the closing of this thread.
	 */
	public void close() {
		reportStatus(Log.VERBOSE);
		if ( Log.isInfo() )
			Log.info(this, 2, "Closing NP ReTx Thread \"" + getName() + '"');
	}

	private void reportStatus(int severity) {
		if (Log.isOn(severity)) {
			Log.report(this, 99, severity, "ReTxRequests: " + m_requestsReceived + " received, "
				+ m_requestsProcessed + " processed ( " + (m_packetHandler.getNumPacketsProcessed()) + " packets in "
				+ m_processTime + " ms)");
		}
	}

	/**
	 * Skips the request when the superclass says it will not fit. It also skips a request that is
	 * already waiting in the retransmitter or already has a response queued.
	 */
	void put(DataRequest dataRequest) {
		if (willNotFitAndShouldBeDiscarded(dataRequest)) {
			return;
		}
		if (!isCurrentlyProcessing(dataRequest) && (m_responseQueue == null || !m_responseQueue.containsResponseFor(dataRequest))) {
			append(dataRequest);
			m_requestsReceived++;
		}
	}

	boolean isCurrentlyProcessing(DataRequest dataRequest) {
		return m_packetHandler.isWaitingToBeProcessed(dataRequest.getBandId(), dataRequest);
	}

	@Override
	protected synchronized void pause() {
		super.pause();
	}

	@Override
	protected synchronized void unpause() {
		super.unpause();
	}

	@Override
	protected void process(DataRequest request) {
		if (request == null) {
			return;
		}
		try {
			processRequest(request, m_packetHandler);
		} catch (Exception e) {
			Log.error(this, 5, "Error processing DataRequest: " + request, e);
		} finally {
			// Reset even after an exception, so the label never stays on processing.
			m_currentOperation = OPERATION_WAITING;
		}
	}
		
	/**
	 * The new monitor goes to both the handler and the watchdog ticker, so each progress report
	 * restarts the timeout. Exceptions are logged through the throttle, and the request counts as
	 * processed whatever the outcome.
	 */
	private void processRequest(DataRequest request, NpPacketHandler handler) {
		if (Log.isDebug()) {
			Log.debug(this, 10, "Processing " + request.toString() + ". Queue size " + getQsize());
		}
		m_currentOperation = OPERATION_PROCESS;
		try {
			m_processRequestMonitor = new ProgressMonitor(request.toString());
			m_processRequestMonitor.setMessage("Starting to process request");
			m_processRequestMonitor.addObserver(m_watchdogTimeoutTicker);
			handler.setMonitor(m_processRequestMonitor);
			final int statusCode = DataAcquisitionFinder.get().handleRetransmitRequest(request, handler);
			if (!DataResponse.isOk(statusCode)) {
			    m_currentOperation = OPERATION_RESPONSE;
				sendRetxResponse(request, statusCode);
			}
		} catch (Exception e) {
			Log.error(this, 6, "Processing of retransmit request failed");
			m_retxHandlerExceptionThrottle.report(this, 7, Log.ERROR,
					"Exception from ReTx handler", e);
		}
		m_currentOperation = OPERATION_NONE;
		m_requestsProcessed++;
		// Adds this request's elapsed monitor time to the total shown by reportStatus.
		m_processTime += m_processRequestMonitor.getTimeElapsed();
		final long nowMark = MonotonicTime.mark();
		// Reports at most once every 300000 ms, and only when verbose logging is on.
		if (Log.isVerbose() && MonotonicTime.elapsedMillis(m_lastStatusReportTimeMark, nowMark) >= REPORT_STATUS_INTERVAL_DEBUG) {
			m_lastStatusReportTimeMark = nowMark;
			reportStatus(Log.VERBOSE);
		}
	}

	/**
	 * The status code is cast to short. Nothing is sent without a response queue, and while the
	 * queue is full the put waits under m_responseQueueObserver.
	 */
	private void sendRetxResponse(DataRequest request, int httpStatusCode) {
		if (m_responseQueue != null) {
			final ReTxNCPacket responsePacket = ReTxNCPacket.createReTxNCResponse((short) httpStatusCode, request.getBandId(),
					request.getSequenceRange(), request.getTime());
			m_responseQueue.putPacketAndWaitIfFull(responsePacket, m_responseQueueObserver);
		}
	}	    
   
    @Override
    protected void setWdgTimeout(int val) {
        super.setWdgTimeout(val);
    }
   
    /**
     * Both callbacks reset the watchdog timeout, so a long request trips the watchdog only when no
     * progress arrives within the limit.
     */
    private class WatchdogTimeoutTicker implements ProgressMonitorEventObserver {
        
        WatchdogTimeoutTicker() {}
        
        public void complete() {
            setWdgTimeout(MAX_TIME_PER_PACKET_SECONDS);
        }
        
        @Override
        public void progressMade() {
            setWdgTimeout(MAX_TIME_PER_PACKET_SECONDS);
        }
    }

	/**
	 * Resetting the watchdog on each failed attempt keeps time spent waiting for queue space from
	 * counting as a stall.
	 */
	final class ResponseQueueObserver implements CappedQueue.CappedQueueObserver<NmxPacket> {

		@Override
		public OnPutFailure putWaiting(NmxPacket packet, int attempts) {
			setWdgTimeout(MAX_TIME_PER_PACKET_SECONDS);
			// Returns STOP when isStayAlive() is false, and otherwise keeps retrying.
			if ( !isStayAlive() ) return OnPutFailure.STOP;
			return OnPutFailure.TRY_AGAIN;
		}
		
		@Override
		public void putSucceededAfterWait(NmxPacket packet, int attempts) {
			Log.verbose(this, 2, "Succeeded to put packet <"+packet+"> in queue after " 
									+attempts + " attempts");
		}
	}
}
