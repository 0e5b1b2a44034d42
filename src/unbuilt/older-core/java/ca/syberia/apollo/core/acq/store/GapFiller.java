package ca.syberia.apollo.core.acq.store;

import ca.syberia.apollo.core.acq.BandAcquisitionMap;
import ca.syberia.apollo.core.acq.DataAcquisitionFinder;
import ca.syberia.apollo.core.store.StoreLocator;
import ca.syberia.field.BandId;
import ca.syberia.range.GapRange;
import ca.syberia.store.Store;
import ca.syberia.store.exception.ClosedStoreException;
import ca.syberia.util.GlobalServiceLocator;
import ca.syberia.util.Log;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class GapFiller {
	
	// the number of times the request thread goes through the gap queue before
	// going back to pick up new gaps.
	private static final int TIMES_THROUGH_GAP_QUEUE = 3;
	
	// the queue that passes off gaps to be filled
	private final GapRequestQueue m_gapQueue = new GapRequestQueue ();

	// thread that processes the gap requests
	private ProcessGapRequests m_gapRequestThread = null;		

    /**
     * Fill any gaps for the time specified and then return.
     * 
     * @param seconds The time in seconds to block till the request completes. For
     *      no blocking use 0.
     */
    public void fillGapsFor(int seconds) {
		long start = System.currentTimeMillis ();
        // Multiplied as long, e.g. 10 seconds gives 10000 ms.
        long milliseconds = seconds*1000L;
        
        // Starts the worker, or flags the running one to do another pass.
        ProcessGapRequests t = processGapRequests();
    
		// wait for all the gap filling to be complete
		while ( isProcessingGapRequests() &&
				seconds > 0 &&
				( ((System.currentTimeMillis ()) - start) < milliseconds ) ) {
			// keep checking to see that the gap requests are finished.					
			if ( Log.isDebug () )
				Log.debug ( this, 37, "Waiting for gap requests to finish ... " );
			
			try {
				Thread.sleep(1000);
			} catch ( InterruptedException e ) {
				// do nothing
			}
		}
		
		if (isProcessingGapRequests())
        {
			// Die nicely .. let the thread finish
             if ( Log.isVerbose () )
				Log.verbose ( this, 2, "Stopped trying to fill gaps..." );
             // Asks the worker to stop and waits at most 2 seconds. The worker may still be
             // running when this returns.
             t.setStayAlive(false);
             try {
              	t.join(2000);
             } catch (InterruptedException e) { }
		} else if ( Log.isVerbose () )
			Log.verbose ( this, 3, "All gaps filled" );

    }
	
	private boolean isProcessingGapRequests() {
		// The worker sets this to null in its finally block, which is what ends the wait above.
		return getGapRequestThread () != null;
	}

	private ProcessGapRequests getGapRequestThread() {
		return m_gapRequestThread;
	}

	protected GapRequestQueue getGapQueue(){
		return m_gapQueue;
	}

	protected void setGapRequestThread ( ProcessGapRequests processingGapRequestsThread ){
		m_gapRequestThread = processingGapRequestsThread;
	}

	/** Will find all the gaps and queue them for filling.
	 */
	public void checkForGaps() {
		// Holds the queue lock, so it cannot refill the queue while a worker pass is using it. The
		// worker calls this while already holding the same lock.
		synchronized ( getGapQueue() ){
			try	{
			   if ( Log.isDebug () )
					Log.debug ( this, 34, "Starting to check for gaps" );
				
				DataAcquisitionFinder.get().refreshOldestPacketTimes();
				
				resetGapQueue();
				
			}
			catch ( ClosedStoreException e )
			{
				if ( Log.isDebug () )
					Log.debug ( this, 70, "Store closed, stopped checking for gaps." );
			}
			// any problem, LOG IT
			catch ( Exception e )
			{
					  if ( Log.isError () )
							Log.error ( this, 29, "Problem calculating gaps, no gaps being requested." , e );
			}
		}
	}

    public ProcessGapRequests processGapRequests() {
		ProcessGapRequests t =  getGapRequestThread();
		// Only one worker at a time; a second request becomes a rerun of the running one.
		if ( t == null )
		{
			if ( Log.isDebug () ) Log.debug ( this, 45, "Starting process gap request thread" );
		 	t = new ProcessGapRequests();  
			setGapRequestThread( t );
			t.start (); 
		}
		else
		{
			t.doRunAgain();
		}
		
		return t;
	}

	void resetGapQueue() {		
		// Cleared first so gaps found on an earlier check are not queued twice.
		getGapQueue().clearQueue();
		
		int gapsFound = 0;
        
        // Find gaps for each band
        Collection bandIds = StoreAcquisitionFinder.get().getBands();
        for (Iterator i = bandIds.iterator();i.hasNext();) {
        	BandId bandId = (BandId)i.next();
			BandAcquisitionMap bandAcqMap = StoreAcquisitionFinder.get().getBandAcquisitionMap();
        	
        	// check for time tears and gaps after the time tear
			long startTime = Math.max( DataAcquisitionFinder.get().getOldestPacketTime ( bandId ),
									   bandAcqMap.getGapFillingStartTimeTracker( bandId ).getGapFillingStartTime() );

			// time is okay, calculate gaps, notified if store has already been closed
			List gaps = getDefaultStore().getPacketGaps ( bandId, startTime );
			gapsFound += addGapsToGapQueue ( bandId, gaps );	
		}
		
		// Report number found
        if ( Log.isVerbose () )
        	Log.verbose ( this, 35, "Found " + gapsFound + " gaps." );        		
		
	}
	
	private int addGapsToGapQueue ( BandId bandId, List gaps ) {
		int numberOfGaps = 0;
        GapRequest gapRequest = null;
		boolean shouldRecordGaps = true;
		BandAcquisitionMap bandAcqMap = StoreAcquisitionFinder.get().getBandAcquisitionMap();
		
		// initialize the record so we can start adding gaps from beginning
		bandAcqMap.getGapFillingStartTimeTracker(bandId).resetGapRecords();
		
		int i = 0;
		// go through all the gaps of the band
		for ( Iterator it = gaps.iterator(); it.hasNext(); ) {
			GapRange gapRange = (GapRange) it.next();
			gapRequest = new GapRequest ( bandId, gapRange );
			
			// A range with both sequence numbers at -1 is a time tear. It is not queued and not
			// counted, but i still advances.
			if ((gapRange.getFirstSeqNo() == -1) && (gapRange.getLastSeqNo() == -1)) {
				// this is a time tear, so don't add it in for gap filling
				if ( Log.isDebug () ) {
					Log.debug ( this, 49, "Gap #" + i + " is time tear: " + gapRequest );
				}				
			} else {
				// only keep adding gaps if all previous gaps have already been filled
				if (shouldRecordGaps) {
		            // record the gap on the bandAcqMap only if its a consecutive gap from the current start time
					shouldRecordGaps = bandAcqMap.getGapFillingStartTimeTracker( bandId ).recordGap(gapRange);
				}				

				numberOfGaps++;				
				getGapQueue ().addGap ( gapRequest );
				if ( Log.isDebug () )
					Log.debug ( this, 36, "Found gap: " + gapRequest );				
			}
				
			i++;
		}
		
		return numberOfGaps;
	}
	
	protected Store getDefaultStore() {
		return ( ( StoreLocator )( GlobalServiceLocator.getServiceLocator () ) ).getStoreRegistry ().getDefaultStore ();
	}

	class ProcessGapRequests extends Thread {		
		private boolean m_stayAlive = true;
		private boolean m_runAgain = false;

		public ProcessGapRequests() {
			super("ProcessGaps");
		}
		
		private boolean haveGapsToFill()
		{
			return getGapQueue().size() > 0;
		}

		public void doRunAgain() {
			m_runAgain = true;
		}
		
		public void run () {
			if ( Log.isDebug() ) Log.debug ( this, 46, "Running process gap request thread" );

			runProcessGaps();
		}

		/*---
		 |  M E T H O D: run processGaps
		 |
		 |  P U R P O S E: to process all the gaps in the store
		 |
		 |  N O T E S:
		 |      Runs again while another run has been requested
		 |
		 +-----------------------------------------------------------------*/
		private void runProcessGaps() {
			// The whole run holds the queue lock, so checkForGaps from other threads waits until
			// the run ends.
			synchronized (getGapQueue()) {
			  try {
				boolean dataReceived;
				do {
				// set to live for this gap processing
				setGapRequestThread( this );
				// Each pass starts live again, so a stop from an earlier pass does not carry over.
				setStayAlive( true );
				dataReceived = false;
				
				// go through all gaps of each band and find all
				// gaps
				checkForGaps();

				// fill all gaps of the store
				for ( int i = 0; i < TIMES_THROUGH_GAP_QUEUE && haveGapsToFill() && isStayAlive(); i++ ) {
					if ( Log.isDebug () )
									Log.debug ( this, 26, "Going through gap queue have: " + getGapQueue().size() + " gaps." );
					dataReceived |= getGapQueue ().fillAllGaps ();
				}
				
				// if there was something sent in to the store
				if ( dataReceived ) {
					// tell the store to flush everything to disk
					getDefaultStore().flush(); 
				}                                                    

				if ( !m_runAgain )
					break;
				// Cleared before the next pass so one request causes exactly one extra pass.
				m_runAgain = false;
				if ( Log.isVerbose() ) Log.verbose(this,79,"Running process gap request thread again...");
				} while (true);

			} catch (Exception e) {
				if ( Log.isError () )
					Log.error ( this, 27, "Got an exception while processing the gap requests.", e );
			} finally {
				if ( Log.isDebug() ) Log.debug ( this, 47, "Finished processing gap request thread" );
				// In finally so a failed run still lets a new worker start.
				setGapRequestThread( null );
			}
		  }
		}

		private boolean isStayAlive()
		{
			return m_stayAlive;
		}

		protected void setStayAlive ( boolean stayAlive )
		{	        
			// Also passed to the queue so a fill already in progress can see the stop.
			getGapQueue().setStayAlive ( stayAlive );
			
			m_stayAlive = stayAlive;
		}
	}

} // class
