package ca.syberia.apollo;

import ca.syberia.util.Log;

import java.util.TimerTask;

/**
* This has been created to monitor and check the heap memory
* used by Mission control. This task is run periodically by a timer,
* executing the run() method and checking the amount of memory
* used by Mission Control.
*/

public class HeapMemoryCheckTimerTask extends TimerTask {

    // MB = 1 megabyte (2^20 or 1024 x 1024)
    private static final long MB = 1024L * 1024L ;
	// # of GC (Garbage Collection) attempts before deciding to restart 
	// Apollo
	private static final int MAX_NUM_GC_RETRIES = 5 ;

	// Maximum memory allowed to be used by Mission Control
	private static final long MAX_USED_MEMORY =  70L * MB ;

	// Maximum amount of used memory required to take immediate action (restart) 
	// (80 Megabytes)
	private static final long MAX_USED_MEMORY_IMMEDIATE = 80L * MB;

	// # of GC attempts required before immediate restart when 
	// MAX_USED_MEMORY_IMMEDIATE is exceeded
	private static final int MAX_NUM_GC_RETRIES_IMMEDIATE = 1 ;

	// Initialize # of times we have tried garbage collection
	private int m_numGC = 0 ;	
	// Initialize # of times we have tried garbage collection for
	// MAX_USED_MEMORY_IMMEDIATE
	private int m_numGCImmediate = 0 ;

	
	/**
	 * Monitors the heap memory used by Mission Control and checks the amount of memory 
	 * used by Mission Control. If the amount of heap memory used by Mission 
	 * Control exceeds (MAX_USED_MEMORY) bytes for MAX_NUM_GC_RETRIES continuous 
	 * cycles of garbage collection, then Mission Control will restart.
	 * Also if the amount of used memory exceeds (MAX_USED_MEMORY_IMMEDIATE), 
	 * Mission Control will restart if the memory usage remains high after 
	 * MAX_NUM_GC_RETRIES_IMMEDIATE cycles of garbage collection.
	 *
	 */
	public void run() {

		// Used memory is the heap currently claimed minus its free part. It does not count room
		// the heap could still grow into.
		Runtime runtime = Runtime.getRuntime();

		// Return the amount of memory currently being used by Mission Control
		long usedMemory = runtime.totalMemory() - runtime.freeMemory() ;  
		
		// Check the amount of memory used when it exceeds the value in MAX_USED_MEMORY_IMMEDIATE
		if (checkMemory(usedMemory, MAX_USED_MEMORY_IMMEDIATE, 
		                      m_numGCImmediate, MAX_NUM_GC_RETRIES_IMMEDIATE)) {
			// The count holds consecutive runs over the limit, and checkMemory sees it before the
			// increment. With MAX_NUM_GC_RETRIES_IMMEDIATE = 1, the first two runs over 80 MB
			// force GC and the third restarts.
			m_numGCImmediate++ ;
		}
		else {
			// If current used memory doesn't exceed MAX_USED_MEMORY_IMMEDIATE, 
			// reset GC counter
			m_numGCImmediate = 0 ;
		}

		// Check the amount of memory used when it exceeds the value in MAX_USED_MEMORY
		if (checkMemory(usedMemory, MAX_USED_MEMORY, 
		                      m_numGC, MAX_NUM_GC_RETRIES)) {
			// With MAX_NUM_GC_RETRIES = 5, six consecutive runs over 70 MB force GC and the
			// seventh restarts. Above 80 MB both checks fire, so one run can force GC twice.
			m_numGC++ ;
		}
		else {
			// If current used memory doesn't exceed MAX_USED_MEMORY, 
			// reset GC counter
			m_numGC = 0 ;
		}
		
	}


	/**
	 * Checks the amount of used memory. Will perform garbage collection if the
	 * amount of memory used exceeds max_used_memory or restart Mission Control 
	 * number of garbage collection cycles (numGCAttempts) exceeds 
	 * maxNumGCAttempts
	 * 
	 * @param usedMemory 
	 * 			Amount of memory currently used by Mission Control (bytes)
	 * @param maxUsedMemory 
	 *			Maximum permitted amount of used memory (bytes)
	 * @param numGCRunAttempts 
	 * 			Number of garbage collection cycles being performed
	 * @param maxNumGCAttempts 
	 * 			Maximum allowed number of garbage collection cycles. Mission 
	 * Control must be restarted if the number of GC cycles (numGCRunAttempts) >
	 * maxNumGCAttempts
	 * 
	 * @return boolean, returns true when the amount of memory used exceeds the 
	 * 			value in max_used_memory
	 */
	private boolean checkMemory(long usedMemory, long maxUsedMemory, int numGCRunAttempts, 
				int maxNumGCAttempts){

		boolean exceededMaxMemory = false ;

		// When the amount of memory used exceeds maxUsedMemory
		if (usedMemory > maxUsedMemory) {
			// Restart Mission Control if we have exhausted all our garbage 
			// collection attempts
		 	if ((numGCRunAttempts > maxNumGCAttempts)) {

				// Restart happens only when the attempts are strictly greater than the maximum,
				// that is after maxNumGCAttempts + 1 forced collections.
				Log.fatal(this, 2, "Used Memory has exceeded maximum "
					+ maxUsedMemory + " for too long (" + usedMemory	+ 
					").  Restarting now...");
		    
				// Counters are not reset here, so each later run still over the limit requests a
				// restart again.
				MissionControl.instance().restart();

			// Run Garbage Collection since the current memory usage exceeds 
			// maxUsedMemory but hopefully when we take out the garbage, we can
			// stay below this limit!
			} else {
				doGC(usedMemory);
				
			}  // End of if-else branch about garbage collection

			// True on both the GC and the restart path, so the caller keeps counting.
			exceededMaxMemory = true ;

		} // End of if (usedMemory > maxUsedMemory)

		return exceededMaxMemory ;

	}

	/**
	 * Perform garbage collection. Tells the user that the amount of used memory 
	 * exceeds the maximum and a GC has been launched
	 * @param usedMemory 
	 * 			Amount of memory currently used by Mission Control (bytes)
	 * 
	 */

	private void doGC(long usedMemory){

		Log.error(this, 3, "Used Memory has exceeded maximum (" + usedMemory + ").  Forcing garbage collection...");

		// Start garbage collection
		// 
		// It is not guaranteed that this will actually do anything.  The
		// Java virtual machine has made a best effort to reuse discarded
		// objects.
		//			
		System.gc();

	}
	
}
