package ca.syberia.apollo.server.store.b;

import ca.syberia.apollo.server.scheduling.QuartzProjectScheduler;
import ca.syberia.apollo.server.scheduling.SchedulingException;
import ca.syberia.field.NmxField;
import ca.syberia.util.GlobalServiceLocator;
import ca.syberia.util.ServiceLocator;

import java.util.Date;

/**
 * Answers when a project runs next, from its trigger in the Quartz scheduler, and how its runs
 * stand, from the project store service.
 */
public class ProjectScheduler {

  private static ProjectScheduler m_instance;

  public static synchronized ProjectScheduler getInstance() {
    if (m_instance == null) {
      m_instance = new ProjectScheduler();
    }
    return m_instance;
  }

  private ProjectScheduler() {
  }

  /**
   * @return the next time the schedule of the project fires, or null if it is not scheduled
   */
  public Date getNextRunTime(NmxField projectId) throws ProjectSchedulerException {
    try {
      return QuartzProjectScheduler.getInstance().getNextRunTime(projectId);
    } catch (SchedulingException e) {
      throw new ProjectSchedulerException("Unable to get the next run time of project " + projectId, e);
    }
  }

  public r getRunStatus(NmxField projectId) throws ProjectSchedulerException {
    return getStoreService().getRunStatus(projectId);
  }

  /**
   * The project store service of the global service locator.
   */
  static n getStoreService() throws ProjectSchedulerException {
    ServiceLocator locator = GlobalServiceLocator.getServiceLocator();
    if (!(locator instanceof g)) {
      throw new ProjectSchedulerException("The project store service is not available");
    }
    n service = ((g) locator).c();
    if (service == null) {
      throw new ProjectSchedulerException("The project store service is not available");
    }
    return service;
  }
}
