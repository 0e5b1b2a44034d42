/*
 * Gives a band's initial gap filling start time, where zero means it is not yet known and the
 * caller should retry later.
 */
package ca.syberia.apollo.core.acq.store;

import ca.syberia.field.BandId;
import ca.syberia.util.progress.ProgressMonitor;

public interface GapFillingStartTimeInitStrategy
{
   /**
    * The tracker may pass a null monitor, and it ignores any result below its minimum start time.
    */
   long getInitialGapFillingStartTime(BandId bandId, ProgressMonitor mon);

// ====================================================================
// ======================================================== CONSTANTS
// ====================================================================
   long START_TIME_UNKNOWN_TRY_LATER = 0;
}
