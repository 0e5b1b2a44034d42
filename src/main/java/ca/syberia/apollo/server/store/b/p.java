package ca.syberia.apollo.server.store.b;

import ca.syberia.apollo.core.store.registry.StoreRegistryFinder;
import ca.syberia.apollo.core.store.registry.StoreSpecification;
import ca.syberia.apollo.server.configuration.application.ApplicationConfigurationServiceFinder;
import ca.syberia.apollo.server.project.DownloadSettings;
import ca.syberia.apollo.server.project.ProjectEventListener;
import ca.syberia.apollo.server.project.ProjectRegistry;
import ca.syberia.apollo.server.project.ProjectRegistryFinder;
import ca.syberia.apollo.server.project.ProjectSpec;
import ca.syberia.apollo.server.project.ScheduledProject;
import ca.syberia.apollo.server.scheduling.QuartzProjectScheduler;
import ca.syberia.apollo.server.scheduling.SchedulingException;
import ca.syberia.apollo.server.status.ChannelTimeRange;
import ca.syberia.apollo.server.status.ChannelTimeRanges;
import ca.syberia.apollo.server.status.ProjectStatus;
import ca.syberia.apollo.server.status.ProjectStatusService;
import ca.syberia.apollo.server.status.ProjectStatusServiceFinder;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.range.TimeRange;
import ca.syberia.store.RetrievalStore;
import ca.syberia.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

/**
 * The project store service of the project server. A run retrieves the time ranges that a project
 * asks for, and those that earlier runs left incomplete, from every store that the project's store
 * specifications name, and then writes the output files of the ranges that are complete. Only as
 * many runs as the application configuration allows go at the same time, and a project runs once
 * at a time. While a run goes, the status of the project is written every few minutes, and once
 * more at its end.
 * <p>
 * The service also keeps the Quartz schedule in step with the projects: when it starts, and when a
 * project is added, changed or deleted.
 */
public class p implements n, ProjectEventListener {

  private static final String SERVICE_NAME = "Project Store Service";

  private static final long MILLIS_PER_MINUTE = 60L * 1000L;

  /** The runs going now, by project id. */
  private final Map<NmxField, Run> m_runs = new HashMap<NmxField, Run>();

  /** The state of the last run, or of the run going now, by project id. */
  private final Map<NmxField, r> m_runStatus = new HashMap<NmxField, r>();

  private int m_maxConcurrentRuns;

  public String getServiceName() {
    return SERVICE_NAME;
  }

  /**
   * Takes the number of runs that may go at the same time from the application configuration,
   * and puts the projects whose schedule is enabled on the schedule.
   */
  public void init() {
    synchronized (this) {
      m_maxConcurrentRuns = ApplicationConfigurationServiceFinder.get().getMaxConcurrentProjectRuns();
    }
    ProjectRegistry registry = ProjectRegistryFinder.get();
    registry.addEventListener(this);
    for (ProjectSpec project : registry.getAllProjects()) {
      schedule(project);
    }
  }

  public void run(ProjectSpec project) throws b {
    List<TimeRange> timeRanges = getTimeRangesToRun(project);
    Run run = reserve(project.getId());
    retrieve(project, timeRanges, run);
  }

  public void start(final ProjectSpec project) throws b {
    final List<TimeRange> timeRanges = getTimeRangesToRun(project);
    final Run run = reserve(project.getId());
    startThread("Run of project " + project.getName(), new Runnable() {
      public void run() {
        retrieve(project, timeRanges, run);
      }
    });
  }

  public void merge(final ProjectSpec project, final Set<TimeRange> timeRanges) throws b {
    final Run run = reserve(project.getId());
    startThread("Merge of project " + project.getName(), new Runnable() {
      public void run() {
        writeOutputFiles(project, timeRanges, run);
      }
    });
  }

  public synchronized boolean cancel(NmxField projectId) {
    Run run = m_runs.get(projectId);
    if (run == null) {
      return false;
    }
    run.cancel();
    return true;
  }

  public synchronized r getRunStatus(NmxField projectId) {
    r status = m_runStatus.get(projectId);
    if (status != null) {
      return status;
    }
    return (ProjectStatusServiceFinder.get().getProjectLastRunTime(projectId) == null) ? r.NEVER_RUN : r.IDLE;
  }

  /**
   * Marks the project as running.
   *
   * @throws b if it is running already or as many runs go as may go at the same time
   */
  private synchronized Run reserve(NmxField projectId) throws b {
    if (m_runs.containsKey(projectId)) {
      throw new b("Project " + projectId + " is already running");
    }
    if (m_runs.size() >= m_maxConcurrentRuns) {
      throw new b("No more than " + m_maxConcurrentRuns + " project run(s) may go at the same time");
    }
    Run run = new Run(m_runStatus.get(projectId));
    m_runs.put(projectId, run);
    m_runStatus.put(projectId, r.RUNNING);
    return run;
  }

  /**
   * Ends the run of the project with the given state; a null state, or the deletion of the project,
   * forgets the state of the run.
   */
  private synchronized void release(NmxField projectId, r status) {
    Run run = m_runs.remove(projectId);
    if (status == null || (run != null && run.isDeleted())) {
      m_runStatus.remove(projectId);
    } else {
      m_runStatus.put(projectId, status);
    }
  }

  private void startThread(String name, Runnable task) {
    Thread thread = new Thread(task, name);
    thread.setDaemon(true);
    thread.start();
  }

  /**
   * The time ranges that the project asks for, followed by those that earlier runs left
   * incomplete.
   */
  private List<TimeRange> getTimeRangesToRun(ProjectSpec project) {
    Set<TimeRange> timeRanges = new LinkedHashSet<TimeRange>(project.getTimeRangesToDownload());
    ChannelTimeRanges incomplete = ProjectStatus.getProjectStatus(project.getId()).getIncompleteTimeRanges();
    Set<TimeRange> earlier = new TreeSet<TimeRange>();
    for (InstrumentId instrumentId : incomplete.getInstrumentIds()) {
      for (ChannelTimeRange channelTimeRange : incomplete.getRangesForInstrument(instrumentId)) {
        earlier.add(channelTimeRange.getTimeRange());
      }
    }
    timeRanges.addAll(earlier);
    return new ArrayList<TimeRange>(timeRanges);
  }

  private void retrieve(ProjectSpec project, List<TimeRange> timeRanges, Run run) {
    final NmxField projectId = project.getId();
    ProjectStatusService statusService = ProjectStatusServiceFinder.get();
    r result = r.FAILED;
    Timer statusWriter = startStatusWriter(project, run);
    try {
      statusService.clearAllMessages(projectId);
      statusService.setProjectLastRunTime(projectId, new Date());
      if (Log.isInfo()) {
        Log.info(this, 1, "Running project " + project.getName() + " for " + timeRanges.size() + " time range(s)");
      }
      retrieveFromStores(project, timeRanges, run);
      result = run.isCancelled() ? r.CANCELLED : r.COMPLETED;
    } catch (RuntimeException e) {
      Log.error(this, 2, "The run of project " + project.getName() + " failed", e);
      ProjectStatus.getProjectStatus(projectId).setMessage("The run failed: " + e.getMessage());
    } finally {
      statusWriter.cancel();
      writeStatus(projectId, run);
      release(projectId, result);
    }
  }

  private void retrieveFromStores(ProjectSpec project, List<TimeRange> timeRanges, Run run) {
    List<RetrievalStore> stores = new ArrayList<RetrievalStore>();
    for (StoreSpecification specification : project.getStoreSpecifications()) {
      stores.addAll(StoreRegistryFinder.get().getRetrievalStores(specification));
    }
    List<String> storeIds = new ArrayList<String>(stores.size());
    for (RetrievalStore store : stores) {
      storeIds.add(store.getId());
    }

    Map<InstrumentId, Set<NmxField>> channels = new HashMap<InstrumentId, Set<NmxField>>();
    try {
      for (RetrievalStore store : stores) {
        if (run.isCancelled()) {
          return;
        }
        if (!store.isReady()) {
          Log.warning(this, 3, "Store " + store.getId() + " is busy; project " + project.getName() + " skips it");
          ProjectStatus.getProjectStatus(project.getId()).setMessage(store.getId(), "The store was busy");
          continue;
        }
        DownloadSettings settings = project.getDownloadSettings(store);
        j downloader = settings.createDataDownloader();
        run.setDownloader(downloader);
        downloader.download(project, timeRanges, storeIds);
        for (Map.Entry<InstrumentId, List<NmxField>> entry : settings.getInstrumentChannelsMap().entrySet()) {
          Set<NmxField> instrumentChannels = channels.get(entry.getKey());
          if (instrumentChannels == null) {
            instrumentChannels = new LinkedHashSet<NmxField>();
            channels.put(entry.getKey(), instrumentChannels);
          }
          instrumentChannels.addAll(entry.getValue());
        }
      }
    } finally {
      for (RetrievalStore store : stores) {
        store.close();
      }
    }

    if (run.isCancelled()) {
      return;
    }
    j writer = createWriter(project, channels);
    run.setDownloader(writer);
    writer.writeOutputFiles(project, timeRanges, storeIds, false);
  }

  /**
   * Writes the output files of the time ranges from what the project has retrieved so far.
   */
  private void writeOutputFiles(ProjectSpec project, Set<TimeRange> timeRanges, Run run) {
    NmxField projectId = project.getId();
    r result = r.FAILED;
    try {
      ProjectStatus status = ProjectStatus.getProjectStatus(projectId);
      Map<InstrumentId, Set<NmxField>> channels = new HashMap<InstrumentId, Set<NmxField>>();
      for (InstrumentId instrumentId : status.getInstrumentIds()) {
        channels.put(instrumentId, new LinkedHashSet<NmxField>(project.getSelectedChannelsForInstrument(instrumentId)));
      }
      Collection<String> storeIds =
        new ArrayList<String>(ProjectStatusServiceFinder.get().getPercentDownloadedOfRequestedDataByStoreId(projectId).keySet());
      j writer = createWriter(project, channels);
      run.setDownloader(writer);
      writer.writeOutputFiles(project, new TreeSet<TimeRange>(timeRanges), storeIds, true);
      // a merge leaves the state of the last run as it was
      result = run.isCancelled() ? r.CANCELLED : run.getPreviousStatus();
    } catch (RuntimeException e) {
      Log.error(this, 4, "The merge of project " + project.getName() + " failed", e);
    } finally {
      release(projectId, result);
    }
  }

  /**
   * A downloader without a store, for writing the output files of the given channels.
   */
  private j createWriter(ProjectSpec project, Map<InstrumentId, Set<NmxField>> channels) {
    Map<InstrumentId, List<NmxField>> instrumentChannels = new HashMap<InstrumentId, List<NmxField>>();
    for (Map.Entry<InstrumentId, Set<NmxField>> entry : channels.entrySet()) {
      instrumentChannels.put(entry.getKey(), new ArrayList<NmxField>(entry.getValue()));
    }
    DownloadSettings settings = new DownloadSettings(project.getName(), project.getId(), project.getType(), null,
      instrumentChannels, project.getDataFormat(), project.getBaseDirectory(), project.getScnlTable());
    return settings.createDataDownloader();
  }

  /**
   * Writes the status of the project every few minutes, as often as the application configuration
   * says, until it is cancelled.
   */
  private Timer startStatusWriter(ProjectSpec project, final Run run) {
    final NmxField projectId = project.getId();
    Timer timer = new Timer("Status of project " + project.getName(), true);
    long period = ApplicationConfigurationServiceFinder.get().getStatusFileWriteFrequencyMins() * MILLIS_PER_MINUTE;
    if (period > 0) {
      timer.schedule(new TimerTask() {
        public void run() {
          writeStatus(projectId, run);
        }
      }, period, period);
    }
    return timer;
  }

  /**
   * Writes the status unless the project has been deleted; the run's lock keeps a deletion from
   * coming in between.
   */
  private void writeStatus(NmxField projectId, Run run) {
    synchronized (run) {
      if (run.isDeleted()) {
        return;
      }
      try {
        ProjectStatusServiceFinder.get().writeStatus(projectId);
      } catch (IOException | RuntimeException e) {
        Log.error(this, 5, "Unable to write the status of project " + projectId, e);
      }
    }
  }

  public void projectAdded(ProjectSpec projectSpec) {
    schedule(projectSpec);
  }

  /**
   * A changed project is put on the schedule again, so that its scheduled runs use the changed
   * project and schedule.
   */
  public void projectModified(ProjectSpec projectSpec) {
    if (projectSpec instanceof ScheduledProject) {
      unschedule(projectSpec);
      schedule(projectSpec);
    }
  }

  /**
   * The run of a deleted project is cancelled, its schedule removed and its status deleted.
   */
  public void projectDeleted(ProjectSpec projectSpec) {
    cancel(projectSpec.getId());
    synchronized (this) {
      Run run = m_runs.get(projectSpec.getId());
      if (run != null) {
        run.setDeleted();
      }
    }
    if (projectSpec instanceof ScheduledProject) {
      unschedule(projectSpec);
    }
    ProjectStatusServiceFinder.get().removeStatus(projectSpec.getId());
  }

  private void schedule(ProjectSpec project) {
    if (project instanceof ScheduledProject && ((ScheduledProject) project).isScheduleEnabled()) {
      try {
        QuartzProjectScheduler.getInstance().scheduleProject((ScheduledProject) project);
      } catch (SchedulingException e) {
        Log.error(this, 6, "Unable to schedule project " + project.getName(), e);
      }
    }
  }

  private void unschedule(ProjectSpec project) {
    try {
      QuartzProjectScheduler.getInstance().unScheduleProject(project.getId());
    } catch (SchedulingException e) {
      Log.error(this, 7, "Unable to unschedule project " + project.getName(), e);
    }
  }

  /**
   * One run or merge of a project.
   */
  private static class Run {

    private final r m_previousStatus;

    private volatile boolean m_cancelled;

    private volatile boolean m_deleted;

    private j m_downloader;

    Run(r previousStatus) {
      m_previousStatus = previousStatus;
    }

    r getPreviousStatus() {
      return m_previousStatus;
    }

    boolean isCancelled() {
      return m_cancelled;
    }

    boolean isDeleted() {
      return m_deleted;
    }

    synchronized void setDeleted() {
      m_deleted = true;
    }

    synchronized void setDownloader(j downloader) {
      m_downloader = downloader;
      if (m_cancelled) {
        downloader.cancel();
      }
    }

    synchronized void cancel() {
      m_cancelled = true;
      if (m_downloader != null) {
        m_downloader.cancel();
      }
    }
  }
}
