package ca.syberia.apollo.server.store.b;

/**
 * A problem getting the schedule or the run status of a project. It is a kind of project run
 * exception, so callers that catch the general one also catch this.
 */
public class ProjectSchedulerException extends b {

  public ProjectSchedulerException(String message) {
    super(message);
  }

  public ProjectSchedulerException(String message, Throwable cause) {
    super(message, cause);
  }
}
