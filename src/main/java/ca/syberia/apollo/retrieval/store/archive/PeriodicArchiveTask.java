package ca.syberia.apollo.retrieval.store.archive;

import ca.syberia.apollo.core.store.conditions.StoreExists;
import ca.syberia.apollo.core.store.conditions.StoreReindexing;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.TimeRange;
import ca.syberia.util.Log;
import ca.syberia.util.Time;
import ca.syberia.util.timer.AbstractSaferTimerTask;

import java.io.File;

/**
 * Main task for periodically checking if the previous period's data has been archived yet and, if not,
 * performing the archive operation.
 */
public class PeriodicArchiveTask extends AbstractSaferTimerTask {

  // 12 hours
  private static final long CHECK_BACKFILL_NS = 43200000000000L;

  private final ArchiveBandProvider m_bandProvider;
  private final ArchiveMaker m_maker;
  /**
   * Set false by stop; the task cancels itself only at the start or end of a run, so an archive
   * already running completes.
   */
  private boolean m_keepRunning = true;


  public PeriodicArchiveTask() {
    this (new StoreBasedArchiveBandProvider ());
  }

  public PeriodicArchiveTask(ArchiveBandProvider bandProvider) {
    this (bandProvider, new ArchiveOutputFactoryImpl ());
  }

  public PeriodicArchiveTask (ArchiveBandProvider bandProvider, ArchiveOutputFactory factory) {
    super (Log.getSimpleName(PeriodicArchiveTask.class));

    m_bandProvider = bandProvider;
    m_maker = new ArchiveMaker (m_bandProvider, factory);
  }

  public void addObserver (ArchiveObserver observer) {
    m_maker.addObserver (observer);
  }

  public void removeObserver (ArchiveObserver observer) {
    m_maker.removeObserver (observer);
  }

  // Stop the timer as soon as possible
  public void stop () {
    m_keepRunning = false;
  }
  
  @Override
  protected void doRun() {
    // Just make sure one more time before doing work
    if (!m_keepRunning) {
      cancel ();
      return;
    }

    // Only archive if we have a store that is not being reindexed
    if (StoreExists.is () && !StoreReindexing.is ()) {
      final File directory = ResourceOwnerArchive.getArchiveDirectory ();
      if (!directory.exists ()) {
        m_maker.getObserver ().archiveStatusUpdate (ArchiveStatus.MEDIA_NOT_PRESENT, "Archive media not present");
        return;
      }
      // An empty archive uses the configured backfill time instead of the 12 hour window.
      final boolean isEmpty = ArchiveFile.isEmpty (ResourceOwnerArchive.getArchiveDirectory ());
      final int archivePeriodMinutes = ResourceOwnerArchive.getArchivePeriodMinutes ();
      // Must be positive: zero minutes makes the division in getStartTimeToCreateFilesNanos throw
      // ArithmeticException.
      final long periodNanos = Time.minutesToNanos (archivePeriodMinutes);
      final long mostRecentPeriodToAttempt = getMostRecentPeriodToAttemptNanos ();
      final long startTimeNanos = getStartTimeToCreateFilesNanos (periodNanos, isEmpty);
      final TimeRange time = new InclusiveExclusiveTimeRange (startTimeNanos, mostRecentPeriodToAttempt);

      m_maker.doArchive (periodNanos, time);
    }

    // Cancel if the caller asked for this at some point
    if (!m_keepRunning) {
      cancel ();
    }

  }

  /** Get the most recent time for data which we will check, backed off from "now" just in case the data is still arriving */
  private long getMostRecentPeriodToAttemptNanos () {
    // Leaves out the last 5 minutes of data.
    return Time.nowNanos ()  - Time.millisToNanos (ArchiveService.ARCHIVE_ATTEMPT_PERIOD_MS);
  }

  /**
   * Determine if we need to check for any possibly late-arriving backfill data.
   * This ensures that we do not miss data.
   *
   * @param periodNanos
   * @param isEmpty
   * @return the starting time to check for data
   */
  private long getStartTimeToCreateFilesNanos (long periodNanos, boolean isEmpty) {
    final long now = Time.nowNanos ();
    // Rounds down to a period boundary: with 60 minute periods and now at 10:47 UTC, start is
    // 10:00, and with the 12 hour window the range begins at 22:00 the day before.
    final long startTime = (now / periodNanos) * periodNanos;

    // Use the configured backfill time when the archive is empty, otherwise the fixed check window
    final long backfillNanos = isEmpty ? ResourceOwnerArchive.getBackfillTimeWhenEmptyNanos() : CHECK_BACKFILL_NS;
    return startTime - backfillNanos;
  }

}
