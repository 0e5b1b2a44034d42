package ca.syberia.apollo.server.store.b;

import ca.syberia.apollo.server.project.ProjectSpec;
import ca.syberia.field.NmxField;
import ca.syberia.range.TimeRange;
import ca.syberia.util.Service;

import java.util.Set;

/**
 * The project store service: it retrieves the data of a project from the stores that the project
 * names into the project's output directory, one run of a project at a time.
 */
public interface n extends Service {

  /**
   * Runs the retrieval of the project in the calling thread and returns when it is done.
   *
   * @throws b if the project is already running or no more runs may run at the same time
   */
  void run(ProjectSpec project) throws b;

  /**
   * Starts the retrieval of the project in a thread of its own.
   *
   * @throws b if the project is already running or no more runs may run at the same time
   */
  void start(ProjectSpec project) throws b;

  /**
   * Starts to write the output files of the given time ranges from the data retrieved so far, in a
   * thread of its own.
   *
   * @throws b if the project is already running or no more runs may run at the same time
   */
  void merge(ProjectSpec project, Set<TimeRange> timeRanges) throws b;

  /**
   * Asks the run of the project to stop.
   *
   * @return false if the project is not running
   */
  boolean cancel(NmxField projectId);

  r getRunStatus(NmxField projectId);
}
