package ca.syberia.apollo.core.acq.store;

import ca.syberia.apollo.core.acq.BandAcquisitionMap;
import ca.syberia.field.BandId;
import ca.syberia.range.GapRange;
import ca.syberia.range.GapRangeImpl;
import ca.syberia.util.progress.ProgressMonitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Tracks, for one band, how far back gap filling must reach. The permanent start time passes only
 * gaps resolved for good, while the temporary one also passes gaps resolved for now. All state is
 * guarded by this object's lock.
 */
public class GapFillingStartTimeTracker
{
   public GapFillingStartTimeTracker(BandId bandId, GapFillingStartTimeInitStrategy strategy, ProgressMonitor mon)
   {
      m_bandId = bandId;
      m_strategy = strategy;

      // Need to call this method to get the process started. This may be redundant but
      // it doesn't hurt.
      tryToInitPermanentGapFillingStartTime(mon);
   }

   /**
    * Returns the gap filling start time, which is the later of the permanent and
    * the temporary gap filling start times.
    *
    * @return  The gap filling start time.
    */
   public synchronized long getGapFillingStartTime()
   {
      return Math.max(m_permanentGapFillingStartTime, m_temporaryGapFillingStartTime);
   }

   /**
    * Returns the temporary gap filling start time. It is advanced when all older gaps
    * are considered resolved, either permanently or temporarily.
    * 
    * @return Returns the temporary gap filling start time.
    */
   public synchronized long getTemporaryGapFillingStartTime()
   {
      return m_temporaryGapFillingStartTime;
   }

   /**
    * Returns the permanent gap filling start time. It is advanced when all older gaps
    * are considered permanently resolved. If it is not yet known, another attempt is
    * made to initialize it.
    * 
    * @return Returns the permanent gap filling start time.
    */
   public long getPermanentGapFillingStartTime()
   {
      // The strategy is queried outside the lock so a slow lookup does not block other callers.
      // The value is checked again afterwards.
      synchronized (this)
      {
         if (m_permanentGapFillingStartTime != START_TIME_UNKNOWN_TRY_LATER)
         {
            return m_permanentGapFillingStartTime;
         }
      }

      // Try once again to get start time
      tryToInitPermanentGapFillingStartTime(null);
      synchronized (this)
      {
         // While the time is still unknown this returns the minimum, never zero.
         return Math.max(m_permanentGapFillingStartTime, MIN_GAP_FILLING_START_TIME);
      }
   }

   /**
    * Returns the permanent gap filling start time of the tracker for the given band.
    *
    * @param bandId  The band.
    *
    * @return Returns the permanent gap filling start time of the band.
    */
   public static long getPermanentGapFillingStartTime(BandId bandId)
   {
      BandAcquisitionMap bandAcqMap = StoreAcquisitionFinder.get().getBandAcquisitionMap();
      return bandAcqMap.getGapFillingStartTimeTracker(bandId, true)
                       .getPermanentGapFillingStartTime();
   }

   /**
    * Advances the start times from the resolved gaps, then starts a fresh gap list for the next
    * round. The old list is kept so that recordGap can carry each gap's status across. While the
    * permanent time is still unknown the result is the temporary time, which starts at the
    * minimum.
    */
   public long getGapFillingStartTimeAndResetGapRecords()
   {
      synchronized (this)
      {
         if (m_permanentGapFillingStartTime != START_TIME_UNKNOWN_TRY_LATER)
         {
            resetGapRecords();
            return getGapFillingStartTime();
         }
      }

      // Try once again to get start time
      tryToInitPermanentGapFillingStartTime(null);

      synchronized (this)
      {
         resetGapRecords();
         return getGapFillingStartTime();
      }
   }

   /**
    * Saves the addition of the passed gap if the gap will fit into the queue.
    *
    * @param gapRange The gap time range.
    * @return True if the gap could be added.
    */
   public synchronized boolean recordGap(GapRange gapRange)
   {
      if (willFitInQueue(gapRange))
      {
         // Look for a record for exactly this gap
         int oldIndexOfGap = indexOf(gapRange, m_savedOldestGaps);

         // By default all flags are reset.
         boolean isGapPermanentlyResolved = false;
         boolean isGapTemporarilyResolved = false;

         if (oldIndexOfGap != -1)
         {
            // Initialize the flags from the previous gap resolution status.
            GapInfo oldGapInfo = m_savedOldestGaps.get(oldIndexOfGap);
            isGapPermanentlyResolved = oldGapInfo.isPermanentlyResolved();
            isGapTemporarilyResolved = oldGapInfo.isTemporarilyResolved();
         }
         GapInfo gap = new GapInfo(gapRange, isGapPermanentlyResolved, isGapTemporarilyResolved);
         // Gaps are appended in call order, and the start-time calculation treats index 0 as the
         // oldest. Callers must add gaps oldest first.
         m_oldestGaps.add(gap);
         return true;
      }
      else
      {
         return false;
      }
   }

   public synchronized void setMinimumGapFillingStartTime(long minimumStartTime)
   {
      // Values below the minimum are ignored entirely and do not block
      // setMaximumGapFillingStartTime.
      if (minimumStartTime >= MIN_GAP_FILLING_START_TIME)
      {
         // Try to advance the permanent start time
         if (advancePermanentGapFillingStartTime(minimumStartTime))
         {
            // Record the advance
            m_numberOfDirectGapFillingStartTimeAdvances++;
         }
         // Set even when the permanent time did not move, so later maximums are ignored from here
         // on.
         m_hasMinimumGapFillingStartTimeBeenSet = true;
      }
   }

   public int getNumberOfDirectGapFillingStartTimeAdvances()
   {
      return m_numberOfDirectGapFillingStartTimeAdvances;
   }

   public static int getNumberOfDirectGapFillingStartTimeAdvances(BandId bandId)
   {
      BandAcquisitionMap bandAcqMap = StoreAcquisitionFinder.get().getBandAcquisitionMap();
      return bandAcqMap.getGapFillingStartTimeTracker(bandId, true)
                       .getNumberOfDirectGapFillingStartTimeAdvances();
   }

   public synchronized void setMaximumGapFillingStartTime(long maximumStartTime)
   {
      // A maximum can only pull the permanent time back, and only before any minimum has been set.
      // While the time is unknown (zero), nothing changes.
      if (!m_hasMinimumGapFillingStartTimeBeenSet)
      {
         if (maximumStartTime >= MIN_GAP_FILLING_START_TIME)
         {
            if (m_permanentGapFillingStartTime > maximumStartTime)
            {
               m_permanentGapFillingStartTime = maximumStartTime;
            }
         }
      }
   }

   /**
    * Processes the result of a retransmit request.
    *
    * @param gap  The requested gap range.
    * @param httpStatusCode  The result of the retransmit request - the HTTP status code.
    */
   public void processRetransmitResult(GapRange gap,
                                       int httpStatusCode)
   {
      // 410 (Gone) resolves the gap permanently, and 504 (Gateway Timeout) resolves it only for
      // now. Any other status leaves the gap's state unchanged.
      if (httpStatusCode == 410)
      {
         processPermanentlyResolvedGap(gap);
      }
      else if (httpStatusCode == 504)
      {
         processTemporarilyResolvedGap(gap);
      }
   }

   /**
    * Does nothing unless something temporary happened since the last clear.
    */
   public synchronized void clearTemporarilyResolvedGaps()
   {
      if (m_areThereTemporarilyResolvedGaps ||
          m_haveAdvancedPastTemporarilyResolvedGap)
      {
         // Reset all temporary flags.
         for (GapInfo gapInfo : m_oldestGaps)
         {
            gapInfo.setTemporarilyResolved(false);
         }
         for (GapInfo gapInfo : m_savedOldestGaps)
         {
            gapInfo.setTemporarilyResolved(false);
         }

         m_areThereTemporarilyResolvedGaps = false;
         // Reset the temporary time to what is currently known to be the permanent start time.
         m_temporaryGapFillingStartTime = Math.max(getPermanentGapFillingStartTime(), MIN_GAP_FILLING_START_TIME);
         m_haveAdvancedPastTemporarilyResolvedGap = false;

         // Do not allow advancing the gap filling start times until the gap records
         // are reset. This will prevent the temporary gap filling start
         // time from passing any gaps that need to be resent.
         m_gapsInQueueMayNotBeTheOldestGapsSoDontAdvanceStartTime = true;
      }
   }

// ====================================================================
// ================================================ PRIVATE CONSTANTS
// ====================================================================

   // 2004-10-12 00:00:00Z in nanoseconds
   static final long MIN_GAP_FILLING_START_TIME = 1097539200L * 1000000000L;

   /**
    * Must stay equal to the interface's constant, because the strategy returns that value to mean
    * unknown.
    */
   private static final long START_TIME_UNKNOWN_TRY_LATER = 0;

// ====================================================================
// ================================================ PRIVATE VARIABLES
// ====================================================================

   // How far back in time before the present time to request when back-filling.
   private long m_permanentGapFillingStartTime = START_TIME_UNKNOWN_TRY_LATER;
   /**
    * Starting at the minimum keeps getGapFillingStartTime from ever returning a value below it.
    */
   private long m_temporaryGapFillingStartTime = MIN_GAP_FILLING_START_TIME;

   private boolean m_areThereTemporarilyResolvedGaps = false;
   private boolean m_haveAdvancedPastTemporarilyResolvedGap = false;
   private boolean m_gapsInQueueMayNotBeTheOldestGapsSoDontAdvanceStartTime = false;
   private boolean m_hasMinimumGapFillingStartTimeBeenSet = false;

   private final BandId m_bandId;
   private final GapFillingStartTimeInitStrategy m_strategy;

   /**
    * Volatile because the getter reads it without the lock.
    */
   private volatile int m_numberOfDirectGapFillingStartTimeAdvances = 0;

   static final int NUM_GAPS_MONITORED_PER_BAND = 5;

   /**
    * One extra slot, because willFitInQueue can admit gaps past the limit.
    */
   private List<GapInfo> m_oldestGaps = new ArrayList<GapInfo>(NUM_GAPS_MONITORED_PER_BAND + 1);
   /**
    * Immutable and empty until the first reset. It is only searched and has its flags cleared,
    * never added to.
    */
   private List<GapInfo> m_savedOldestGaps = Collections.emptyList();

// ====================================================================
// ================================================= PRIVATE METHODS
// ====================================================================

   void tryToInitPermanentGapFillingStartTime(ProgressMonitor mon)
   {
      // Only the first valid value is kept. Once the time is known, later strategy results are
      // dropped.
      long newPermanentGapFillingStartTime = m_strategy.getInitialGapFillingStartTime(m_bandId, mon);
      synchronized (this)
      {
         if ((m_permanentGapFillingStartTime == START_TIME_UNKNOWN_TRY_LATER) &&
             (newPermanentGapFillingStartTime >= MIN_GAP_FILLING_START_TIME))
         {
            m_permanentGapFillingStartTime = newPermanentGapFillingStartTime;
         }
      }
   }

   /**
    * Caller must hold the lock. The start times are advanced before the list is replaced, so
    * resolved gaps still count.
    */
   private void resetGapRecords()
   {
      // Save the current gap records.
      setGapFillingStartTimesFromResolvedGaps();
      m_savedOldestGaps = m_oldestGaps;
      m_oldestGaps = new ArrayList<GapInfo>(NUM_GAPS_MONITORED_PER_BAND + 1);

      m_gapsInQueueMayNotBeTheOldestGapsSoDontAdvanceStartTime = false;
   }

   /**
    * The first five gaps are always accepted. After that, a gap is accepted only if it starts
    * before the newest recorded gap ends. For example, with the last gap ending at 1000, a gap
    * starting at 900 fits but one starting at 1000 does not. So the list can grow past five.
    */
   private boolean willFitInQueue(GapRange gapRange)
   {
      if (m_oldestGaps.size() < NUM_GAPS_MONITORED_PER_BAND)
      {
         return true;
      }

      if (gapRange.getStartTime() < m_oldestGaps.get(m_oldestGaps.size() - 1).getGapRange().getEndTime())
      {
         return true;
      }

      return false;
   }

   /**
    * Records the passed gap as being fully resolved. Recalculates gap filling start time.
    */
   private synchronized void processPermanentlyResolvedGap(GapRange gapRange)
   {
      // Split the first gap, if needed.
      splitFirstGapIfGapRangeDoes(gapRange, m_oldestGaps);

      // Only the first recorded gap inside the range is marked, even when the range covers
      // several.
      int indexOfGap = indexOfContainedGap(gapRange, m_oldestGaps);
      if (indexOfGap != -1)
      {
         GapInfo gapInfo = m_oldestGaps.get(indexOfGap);
         gapInfo.permanentlyResolved();
         setGapFillingStartTimesFromResolvedGaps();
      }
   }

   /**
    * Records the passed gap as being temporarily resolved. Recalculates gap filling start time.
    */
   private synchronized void processTemporarilyResolvedGap(GapRange gapRange)
   {
      // Split the first gap, if needed.
      splitFirstGapIfGapRangeDoes(gapRange, m_oldestGaps);

      int indexOfGap = indexOfContainedGap(gapRange, m_oldestGaps);
      if (indexOfGap != -1)
      {
         GapInfo gapInfo = m_oldestGaps.get(indexOfGap);
         gapInfo.temporarilyResolved();
         setGapFillingStartTimesFromResolvedGaps();
         // Set whenever a gap is marked, whether or not a start time moved.
         m_areThereTemporarilyResolvedGaps = true;
      }
   }

   private void setGapFillingStartTimesFromResolvedGaps()
   {
      // While blocked, no time advances and no record is removed.
      if (!m_gapsInQueueMayNotBeTheOldestGapsSoDontAdvanceStartTime)
      {
         // The permanent pass must run first. The temporary pass removes permanently resolved gaps
         // as well, and once it has advanced, those records are gone until the temporary state is
         // cleared.
         if (!m_haveAdvancedPastTemporarilyResolvedGap)
         {
            setPermanentGapFillingStartTimeFromResolvedGaps();
         }

         setTemporaryGapFillingStartTimeFromResolvedGaps();
      }
   }

   private void setPermanentGapFillingStartTimeFromResolvedGaps()
   {
      // Zero means nothing advanced, and the minimum check filters it out.
      long startTime = getNewStartTimeAndRemoveResolvedGaps(PERMANENTLY_RESOLVED, m_oldestGaps);
      if (startTime >= MIN_GAP_FILLING_START_TIME)
      {
         advancePermanentGapFillingStartTime(startTime);
      }
   }

   private void setTemporaryGapFillingStartTimeFromResolvedGaps()
   {
      long startTime = getNewStartTimeAndRemoveResolvedGaps(PERMANENTLY_OR_TEMPORARILY_RESOLVED, m_oldestGaps);
      if (startTime >= MIN_GAP_FILLING_START_TIME)
      {
         advanceTemporaryGapFillingStartTime(startTime);
         m_haveAdvancedPastTemporarilyResolvedGap = true;
      }
   }

   /**
    * Start times only move forward. Returns whether this one moved.
    */
   private boolean advancePermanentGapFillingStartTime(long startTime)
   {
      if (startTime > m_permanentGapFillingStartTime)
      {
         m_permanentGapFillingStartTime = startTime;
         return true;
      }
      return false;
   }

   private void advanceTemporaryGapFillingStartTime(long startTime)
   {
      if (startTime > m_temporaryGapFillingStartTime)
      {
         m_temporaryGapFillingStartTime = startTime;
      }
   }

   /**
    * Find the oldest unresolved gap and examine the list for all resolved
    * gaps that are older. Remove the resolved gaps used from the list
    * and return a start time that precedes if possible the unresolved gaps.
    * A return time of zero means nothing has advanced.
    */
   private long getNewStartTimeAndRemoveResolvedGaps(GapInfoChecker gapChecker, List<GapInfo> listOfGapInfo)
   {
      long newGapFillingStartTime = 0;

      // The number of contiguous resolved gaps at the top of the queue.
      int endIndex = indexAfterResolvedGaps(gapChecker, listOfGapInfo);
      if (endIndex > 0)
      {
         // The end time to beat for any proposed new gap filling start time
         // When the last index is not 'one past the end of the queue'
         // then this end time will be the start time of the oldest unresolved gap.
         long maxGapFillingStartTime = Long.MAX_VALUE;
         // With every gap resolved there is no limit, and the newest resolved gap's end wins.
         if (endIndex < listOfGapInfo.size())
         {
            GapInfo unresolvedGap = listOfGapInfo.get(endIndex);
            maxGapFillingStartTime = unresolvedGap.getGapRange().getStartTime();
         }

         // The index of the resolved GapInfo which will be
         // used as the gap filling start time source.
         int indexOfResolvedGapUsedForGapFillingStartTime = -1;

         // The proposed end time of resolved gaps which must be older than the newest unresolved
         // gap range.
         long proposedGapFillingStartTime;

         // Start at the newest of the resolved values.
         // Look for the first proposed gap filling start time
         // that is either for a range that
         //   A. Ends before or equal to the max end time.
         // OR
         //   B. Spans the max end time.
         for (int gapIndex = endIndex - 1; gapIndex >= 0; gapIndex--)
         {
            GapInfo gap = listOfGapInfo.get(gapIndex);
            proposedGapFillingStartTime = gap.getGapRange().getEndTime();
            // In the example, 300–400 ends past 350 but starts before it, so the new time is 350
            // and indexes 0–1 are removed. Resolved gaps starting at or after the limit are
            // skipped in favour of older ones.
            if (proposedGapFillingStartTime <= maxGapFillingStartTime)
            {
               // Found a proposed time which precedes an earlier unresolved gap.
               newGapFillingStartTime = proposedGapFillingStartTime;
               indexOfResolvedGapUsedForGapFillingStartTime = gapIndex;
               break;
            }
            // The resolved gap spans the max end time, so advance only up to the max end time.
            else if (gap.getGapRange().getStartTime() < maxGapFillingStartTime)
            {
               newGapFillingStartTime = maxGapFillingStartTime;
               indexOfResolvedGapUsedForGapFillingStartTime = gapIndex;
               break;
            }
         }

         // Remove the resolved gapinfos.
         if (indexOfResolvedGapUsedForGapFillingStartTime > -1)
         {
            // Clearing the sublist removes those entries from the backing list itself.
            listOfGapInfo.subList(0, indexOfResolvedGapUsedForGapFillingStartTime + 1).clear();
         }
      }

      return newGapFillingStartTime;
   }

   /**
    * Returns the index of the first unresolved gap found in the list.
    * If there are no unresolved gaps then returns the list size.
    */
   private int indexAfterResolvedGaps(GapInfoChecker gapChecker, List<GapInfo> listOfGapInfo)
   {
      // Count resolved gaps.
      int index = -1;

      for (GapInfo gapInfo : listOfGapInfo)
      {
         index++;
         if (!gapChecker.isResolved(gapInfo))
         {
            return index;
         }
      }

      return index + 1;
   }

   private int indexOf(GapRange gap, List<GapInfo> listOfGapInfo)
   {
      int index = -1;
      for (GapInfo gapInfo : listOfGapInfo)
      {
         index++;
         // Exact range equality, so a split gap does not match its unsplit original.
         if (gapInfo.getGapRange().equals(gap))
         {
            return index;
         }
      }
      return -1;
   }

   private int indexOfContainedGap(GapRange containingGap, List<GapInfo> listOfGapInfo)
   {
      int index = -1;
      for (GapInfo gapInfo : listOfGapInfo)
      {
         index++;
         if (containingGap.contains(gapInfo.getGapRange()))
         {
            return index;
         }
      }
      return -1;
   }

   /**
    * Split the first gap into two gaps if the new gap range is a prefix or a suffix of it.
    */
   private void splitFirstGapIfGapRangeDoes(GapRange gap, List<GapInfo> listOfGapInfo)
   {
      if (!listOfGapInfo.isEmpty())
      {
         GapInfo firstGapInfo = listOfGapInfo.get(0);
         GapRange gapRange = firstGapInfo.getGapRange();
         if ((gap.getFirstSeqNo() == gapRange.getFirstSeqNo()) &&
             (gap.getLastSeqNo() == gapRange.getLastSeqNo()))
         {
            // See if the gap is a prefix to the first gap.
            if ((gap.getStartTime() == gapRange.getStartTime()) &&
                (gap.getEndTime() < gapRange.getEndTime()))
            {
               // Split the gap and split the status records.
               listOfGapInfo.remove(0);
               listOfGapInfo.add(0,
                                 new GapInfo(new GapRangeImpl(gap.getStartTime(),
                                                              gap.getEndTime(),
                                                              gap.getFirstSeqNo(),
                                                              gap.getLastSeqNo()),
                                             firstGapInfo.isPermanentlyResolved(),
                                             firstGapInfo.isTemporarilyResolved()));
               listOfGapInfo.add(1,
                                 new GapInfo(new GapRangeImpl(gap.getEndTime(),
                                                              gapRange.getEndTime(),
                                                              gap.getFirstSeqNo(),
                                                              gap.getLastSeqNo()),
                                             firstGapInfo.isPermanentlyResolved(),
                                             firstGapInfo.isTemporarilyResolved()));
            }
            else if ((gap.getStartTime() > gapRange.getStartTime()) &&
                     (gap.getEndTime() == gapRange.getEndTime()))
            {
               // See if the gap is a suffix to the first gap.
               // Split the gap and split the status records.
               listOfGapInfo.remove(0);
               listOfGapInfo.add(0,
                                 new GapInfo(new GapRangeImpl(gapRange.getStartTime(),
                                                              gap.getStartTime(),
                                                              gap.getFirstSeqNo(),
                                                              gap.getLastSeqNo()),
                                             firstGapInfo.isPermanentlyResolved(),
                                             firstGapInfo.isTemporarilyResolved()));
               listOfGapInfo.add(1,
                                 new GapInfo(new GapRangeImpl(gap.getStartTime(),
                                                              gap.getEndTime(),
                                                              gap.getFirstSeqNo(),
                                                              gap.getLastSeqNo()),
                                             firstGapInfo.isPermanentlyResolved(),
                                             firstGapInfo.isTemporarilyResolved()));
            }
         }
      }
   }

// ====================================================================
// =========================================== CONTAINED CLASSES
// ====================================================================

   private static class GapInfo
   {
      GapInfo(GapRange gapRange, boolean isGapPermanentlyResolved, boolean isGapTemporarilyResolved)
      {
         m_gapRange = gapRange;
         m_permanentlyResolved = isGapPermanentlyResolved;
         m_temporarilyResolved = isGapTemporarilyResolved;
      }

      GapRange getGapRange()
      {
         return m_gapRange;
      }

      public void setTemporarilyResolved(boolean temporarilyResolved)
      {
         m_temporarilyResolved = temporarilyResolved;
      }

      void temporarilyResolved()
      {
         m_temporarilyResolved = true;
      }

      boolean isTemporarilyResolved()
      {
         return m_temporarilyResolved;
      }

      void permanentlyResolved()
      {
         m_permanentlyResolved = true;
      }

      boolean isPermanentlyResolved()
      {
         return m_permanentlyResolved;
      }

      /**
       * Identity is the range alone; the resolved flags are ignored.
       */
      public boolean equals(Object obj)
      {
         GapInfo gapInfo = (GapInfo)obj;
         return m_gapRange.equals(gapInfo.m_gapRange);
      }

      public int hashCode()
      {
         return m_gapRange.hashCode();
      }

      private final GapRange m_gapRange;
      private boolean m_permanentlyResolved;
      private boolean m_temporarilyResolved;
   }

   /**
    * Decides which resolution states count as resolved when advancing a start time.
    */
   private interface GapInfoChecker
   {
      boolean isResolved(GapInfo gapInfo);
   }

   private static class CheckerForPermanentlyResolvedGap implements GapInfoChecker
   {
      public boolean isResolved(GapInfo gapInfo)
      {
         return gapInfo.isPermanentlyResolved();
      }
   }

   private static class CheckerForPermanentlyOrTemporarilyResolvedGap implements GapInfoChecker
   {
      public boolean isResolved(GapInfo gapInfo)
      {
         return gapInfo.isPermanentlyResolved() || gapInfo.isTemporarilyResolved();
      }
   }

   private static final CheckerForPermanentlyResolvedGap PERMANENTLY_RESOLVED = new CheckerForPermanentlyResolvedGap();
   private static final CheckerForPermanentlyOrTemporarilyResolvedGap PERMANENTLY_OR_TEMPORARILY_RESOLVED =
      new CheckerForPermanentlyOrTemporarilyResolvedGap();
}
