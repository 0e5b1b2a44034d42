package ca.syberia.apollo.server.store.b;

/**
 * The run state of a project. The name of each constant is what the user interface shows, and it
 * compares the text against "RUNNING".
 */
public enum r {
  /** The project has no last run time: it has never been run. */
  NEVER_RUN,
  /** A retrieval or a merge of the project is in progress. */
  RUNNING,
  /** The last run in this server session went through all of its time ranges. */
  COMPLETED,
  /** The last run in this server session was cancelled before it finished. */
  CANCELLED,
  /** The last run in this server session stopped on an error. */
  FAILED,
  /** The project has run before, but not since this server started. */
  IDLE
}
