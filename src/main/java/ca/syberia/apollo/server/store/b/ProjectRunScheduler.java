package ca.syberia.apollo.server.store.b;

import ca.syberia.apollo.server.project.ProjectSpec;
import ca.syberia.apollo.server.project.ScheduledProject;
import ca.syberia.apollo.server.scheduling.QuartzProjectScheduler;
import ca.syberia.apollo.server.scheduling.SchedulingException;
import ca.syberia.field.NmxField;
import ca.syberia.range.TimeRange;

import java.util.Set;

/**
 * What the user interface asks of the runs of a project: run it now, cancel its run, put it on its
 * schedule or take it off, and merge what it has retrieved into its output files.
 */
public class ProjectRunScheduler {

  private static ProjectRunScheduler m_instance;

  public static synchronized ProjectRunScheduler getInstance() {
    if (m_instance == null) {
      m_instance = new ProjectRunScheduler();
    }
    return m_instance;
  }

  private ProjectRunScheduler() {
  }

  /**
   * Starts a run of the project now, in the background.
   */
  public void runProject(ProjectSpec project) throws b {
    ProjectScheduler.getStoreService().start(project);
  }

  /**
   * Puts the project on its schedule, replacing the trigger it had before.
   */
  public void runProject(ScheduledProject project) throws b {
    try {
      QuartzProjectScheduler scheduler = QuartzProjectScheduler.getInstance();
      scheduler.unScheduleProject(project.getProjectId());
      scheduler.scheduleProject(project);
    } catch (SchedulingException e) {
      throw new b("Unable to schedule project " + project.getName() + ": " + e.getMessage(), e);
    }
  }

  public void cancelRun(NmxField projectId) throws b {
    if (!ProjectScheduler.getStoreService().cancel(projectId)) {
      throw new b("Project " + projectId + " is not running");
    }
  }

  /**
   * Takes the project off its schedule. A run in progress is not stopped.
   */
  public void unschedule(NmxField projectId) throws b {
    try {
      QuartzProjectScheduler.getInstance().unScheduleProject(projectId);
    } catch (SchedulingException e) {
      throw new b("Unable to unschedule project " + projectId + ": " + e.getMessage(), e);
    }
  }

  /**
   * Starts to write the output files of the time ranges from the data the project has retrieved.
   */
  public void mergeProject(ProjectSpec project, Set<TimeRange> timeRanges) throws b {
    ProjectScheduler.getStoreService().merge(project, timeRanges);
  }
}
