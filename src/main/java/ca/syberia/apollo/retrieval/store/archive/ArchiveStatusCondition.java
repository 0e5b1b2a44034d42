/*
 * Holds the latest status and message pushed by archive tasks and ArchiveService. The condition
 * starts as NOT_STARTED with the OK message.
 */
package ca.syberia.apollo.retrieval.store.archive;

import ca.syberia.util.rules.AbstractDescriptiveCondition;

/** A Condition that is true only if the data archive is working correctly */
public class ArchiveStatusCondition extends AbstractDescriptiveCondition implements ArchiveObserver {

  private static final String OK_MESSAGE = "Archiver OK";

  private String m_message = OK_MESSAGE;
  private ArchiveStatus m_status = ArchiveStatus.NOT_STARTED;

  @Override public void archiveStatusUpdate (ArchiveStatus status, String message) {
    m_message = message;
    m_status = status;
  }

  @Override public String why () {
    return m_message;
  }

  @Override public String whyNot () {
    return m_message;
  }


  /**
   * Stopped or never-started archiving passes, while MEDIA_FULL, MEDIA_NOT_PRESENT or ERROR fail.
   * Both why and whyNot give the latest message.
   */
  @Override protected boolean checkCondition () {
    return ((m_status == ArchiveStatus.OK) || (m_status == ArchiveStatus.NOT_STARTED));
  }

  public ArchiveStatus getStatus() {
    return m_status;
  }

}
