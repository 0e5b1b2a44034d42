package ca.syberia.apollo.server.store.b;

import ca.syberia.apollo.server.project.ProjectSpec;
import ca.syberia.field.NmxField;

import java.util.Date;

/**
 * Runs projects when their schedule fires and tells how their runs stand.
 */
public class h {

  private static h m_instance;

  public static synchronized h b() {
    if (m_instance == null) {
      m_instance = new h();
    }
    return m_instance;
  }

  private h() {
  }

  /**
   * Runs the retrieval of the project in the calling thread, so a scheduled job ends when its run
   * ends.
   */
  public void b(ProjectSpec project) throws b {
    ProjectScheduler.getStoreService().run(project);
  }

  /**
   * @return the run state of the project
   */
  public r d(NmxField projectId) throws b {
    return ProjectScheduler.getInstance().getRunStatus(projectId);
  }

  /**
   * @return the next scheduled run of the project, or null if it is not scheduled
   */
  public Date g(NmxField projectId) throws b {
    return ProjectScheduler.getInstance().getNextRunTime(projectId);
  }
}
