/*
 * Runs the data archive as one installed service. After system startup it starts a periodic
 * archive task on a lazily built timer if archiving is enabled, and watches the archive
 * configuration to start or stop that task later. The task reports to the shared status condition
 * and to an error counter that can stop archiving. Static helpers manage the web link to the
 * archive directory, delete archive files and report disk space.
 */
package ca.syberia.apollo.retrieval.store.archive;

import ca.syberia.cfg.AbstractConfigEventListener;
import ca.syberia.cfg.ConfigServiceFinder;
import ca.syberia.cfg.notification.ResourceValueObserver;
import ca.syberia.field.NmxField;
import ca.syberia.packet.np.core.NpPacketObserver;
import ca.syberia.range.TimeRange;
import ca.syberia.util.GlobalServiceLocator;
import ca.syberia.util.Log;
import ca.syberia.util.Service;
import ca.syberia.util.Time;
import ca.syberia.util.files.FileHelper;

import java.io.File;
import java.io.IOException;
import java.util.Timer;

import net.jcip.annotations.GuardedBy;

/**
 * A Data Archive Service that runs a timer to periodically archive data into the archive directory.
 */
public class ArchiveService implements Service {

  private static final File WEB_DIRECTORY = new File ("web/archive");
  /**
   * Five minutes. The periodic task runs at this interval, and PeriodicArchiveTask also backs its
   * newest archive time off from now by this amount.
   */
  static final long ARCHIVE_ATTEMPT_PERIOD_MS = Time.minutesToMillis (5);
  static final int CONSECUTIVE_ERROR_THRESHOLD = 5;

  /**
   * Shared by every instance and by the static helpers, so the status outlives any one periodic
   * task.
   */
  private static final ArchiveStatusCondition STATUS = new ArchiveStatusCondition ();
  private static ArchiveService s_instance;

  private final Object m_mutex = new Object ();
  @GuardedBy ("m_mutex")
  private Timer m_timer;

  private final ArchiveBandProvider m_bandProvider;
  private PeriodicArchiveTask m_periodicTask;

  public static ArchiveService create () {
    return create (new StoreBasedArchiveBandProvider ());
  }

  /**
   * Only one instance may be installed per process. A second call throws before anything is
   * registered, so the first instance stays the one that deleteAllFiles rechecks.
   */
  public static ArchiveService create (ArchiveBandProvider bandProvider) {
    if (s_instance != null) {
      throw new IllegalStateException ("ArchiveService is already installed");
    }

    final ArchiveService service = new ArchiveService (bandProvider);
    GlobalServiceLocator.registerServiceForInit (service);
    s_instance = service;
    return service;
  }

  ArchiveService (ArchiveBandProvider bandProvider) {
    m_bandProvider = bandProvider;
  }

  /**
   * The task runs after a delay equal to the span of the range, so a ten-minute range runs ten
   * minutes from now. getTimer creates the timer here if periodic archiving never did.
   */
  public void doSingleArchive (ArchiveOutputFactory factory, TimeRange time, NpPacketObserver packetObserver) {
    final SingleArchiveTask task = new SingleArchiveTask (m_bandProvider, factory, time, packetObserver);

    final long delayMillis = time.getSpanMillis ();
    if (Log.isDebug ()) Log.debug (this, 56, "Scheduling event archive in " + delayMillis + "ms for " + time);
    getTimer ().schedule (task, delayMillis);
  }

  /**
   * Returns true only when the archive directory exists and the link to it was made. Otherwise any
   * old link is deleted.
   */
  public static boolean prepareWebDirectory () {
    final File archiveDirectory = ResourceOwnerArchive.getArchiveDirectory ();
    if (archiveDirectory.exists ()) {
      try {
        FileHelper.createSymbolicLink (archiveDirectory, WEB_DIRECTORY);
        return true;
      }
      catch (IOException e) {
        Log.warning (ArchiveService.class, 1, "Could not create link " + WEB_DIRECTORY, e);
      }
    }
    FileHelper.deleteFile (WEB_DIRECTORY);
    return false;
  }

  /**
   * Every month directory is tried even after a failure, and the result is false if any one could
   * not be deleted. Afterwards an installed service restarts or stops periodic archiving to match
   * the configuration.
   */
  public static boolean deleteAllFiles () {
    boolean success = true;
    final File archiveDirectory = ResourceOwnerArchive.getArchiveDirectory ();

    Log.info (ArchiveService.class, 60, "Deleting all archive files from " + archiveDirectory);

    for (File directory : ArchiveFile.getDirectories (archiveDirectory)) {
      if (!FileHelper.deleteFile (directory)) {
        Log.warning (ArchiveService.class, 5, "Could not delete archive files in " + directory);
        success = false;
      }
    }

    if (s_instance != null) {
      s_instance.checkArchiveRunning ();
    }

    return success;
  }

  public static long getUsedDiskSpace () {
    if (ResourceOwnerArchive.isArchiveEnabled()) {
      return FileHelper.getApproximateDiskUsage (ResourceOwnerArchive.getArchiveDirectory ());
    }
    return 0;
  }

  /**
   * Unlike the other two sizes, this also needs the archive directory to exist, since free space
   * is read from its path.
   */
  public static long getAvailableSpace () {
    final File archiveDirectory = ResourceOwnerArchive.getArchiveDirectory ();

    if (ResourceOwnerArchive.isArchiveEnabled() && archiveDirectory.isDirectory ()) {
      return FileHelper.getFreeSpace (archiveDirectory.getAbsolutePath ());
    }
    return 0;
  }

  public static long getTotalDiskSpace () {
    if (ResourceOwnerArchive.isArchiveEnabled()) {
      return FileHelper.getTotalSpace (ResourceOwnerArchive.getArchiveDirectory ().getAbsolutePath ());
    }
    return 0;
  }

  public static ArchiveStatusCondition getStatusCondition () {
    return STATUS;
  }

	@Override public String getServiceName () {
    return "DataArchiver";
  }

  @Override public void init() {
  }

	/**
	 * The observer is registered both for the archive resource and for config events, because a
	 * resource change only marks it and the apply event then acts on it.
	 */
	@Override public void initAfterSystemStartupComplete () {
    // Start the timer if configured
    if (shouldStartArchiving()) {
      startPeriodicArchiving(getTimer());
    }

    // Add config listener to start archiving if configuration changes
    final ArchiveConfigurationObserver observer = new ArchiveConfigurationObserver ();
    ConfigServiceFinder.get ().addAsynchronousAcceptObserverByName (ResourceOwnerArchive.RESOURCE_ARCHIVE, observer);
    ConfigServiceFinder.get ().addConfigEventListener (observer);
  }

  /**
   * Made once under the mutex and shared by periodic and single archive tasks. At creation a
   * cleanup task is queued with no delay to remove partial files left from an earlier run.
   */
  Timer getTimer () {
    synchronized (m_mutex) {
      if (m_timer == null) {
        m_timer = new Timer (getServiceName ());

        // Cleanup any archive files that weren't completed at last shutdown
        m_timer.schedule (new CleanupArchiveTask (), 0);
      }
    }
    return m_timer;
  }

  final boolean shouldStartArchiving() {
    return ResourceOwnerArchive.isArchiveEnabled();
  }
  
  /**
   * Stopping first means a restart never leaves two periodic tasks running, and
   * checkArchiveRunning restarts even a running task this way. If the media is missing, the link
   * is removed, the status becomes MEDIA_NOT_PRESENT and no task is scheduled.
   */
  final void startPeriodicArchiving(Timer timer) {
    stopPeriodicArchiving ();

    Log.info (this, 1, "Starting Data Archiving Service");

    if (!ResourceOwnerArchive.getArchiveDirectory ().exists ()) {
      FileHelper.deleteFile (WEB_DIRECTORY);      // Delete the link
      Log.warning (this, 3, "Periodic Data archiving is enabled, but media does not exist");
      STATUS.archiveStatusUpdate(ArchiveStatus.MEDIA_NOT_PRESENT, "Archive media not present");
      return;
    }

    final PeriodicArchiveTask task = new PeriodicArchiveTask (m_bandProvider);

    task.addObserver (STATUS);
    task.addObserver (new StopArchiveWhenErrors ());

    STATUS.archiveStatusUpdate(ArchiveStatus.OK, "Periodic Data Archiving started");

    m_periodicTask = task;
    timer.schedule (task, 0, ARCHIVE_ATTEMPT_PERIOD_MS);
  }

  /**
   * stop only flags the task, which cancels itself on its next run. NOT_STARTED still counts as
   * healthy in the status condition.
   */
  final void stopPeriodicArchiving () {
    if (m_periodicTask != null) {
      Log.info (this, 2, "Stopping Periodic Data Archiving Service");
      m_periodicTask.stop ();
      STATUS.archiveStatusUpdate (ArchiveStatus.NOT_STARTED, "Periodic Data Archiving stopped");
    }
  }

  final void checkArchiveRunning () {
    if (shouldStartArchiving()) {
      startPeriodicArchiving (getTimer ());
    }
    else {
      stopPeriodicArchiving ();
    }
  }

  /**
   * Turns a change to the archive resource into one start-or-stop check at the next configuration
   * apply. The flag is cleared in finally, so a failing check is not repeated on later applies.
   */
  final class ArchiveConfigurationObserver extends AbstractConfigEventListener implements ResourceValueObserver {

    private boolean m_changed = false;

    @Override public void configReadyEvent() {
    }

    @Override public void configCommitEvent() {
    }

    @Override public void configApplyEvent() {
      if (m_changed) {
        try {
          checkArchiveRunning();
        }
        finally {
          m_changed = false;
        }
      }
    }

    @Override public void resourceValueChanged (NmxField resource, NmxField oldValue, NmxField newValue) {
      m_changed = true;
    }
  }

  final class StopArchiveWhenErrors implements ArchiveObserver {

    private int m_consecutiveErrors = 0;

    public void archiveComplete () {
      m_consecutiveErrors = 0;
    }

    @Override public void archiveStatusUpdate (ArchiveStatus status, String message) {
      // Full media stops at once; other non-OK statuses count up, and an OK status (a completed
      // archive) resets the count through archiveComplete.
      if (status == ArchiveStatus.MEDIA_FULL) {
        Log.error (this, 1, message + " - stopping data archive service");
        // stopPeriodicArchiving sets the shared status to NOT_STARTED, so MEDIA_FULL is written
        // back afterwards to keep the condition failing.
        stopPeriodicArchiving ();
        STATUS.archiveStatusUpdate (status, message);
      }
      else if (status != ArchiveStatus.OK) {
        m_consecutiveErrors++;
        // The test is strictly greater, so with a threshold of 5 the sixth consecutive non-OK
        // status other than MEDIA_FULL stops archiving.
        if (m_consecutiveErrors > CONSECUTIVE_ERROR_THRESHOLD) {
          Log.error(this, 2, "Stopping data archive service after " + m_consecutiveErrors + " errors: " + message);
          stopPeriodicArchiving();
        }
      }
      else {
        archiveComplete ();
      }
    }
  }

}
