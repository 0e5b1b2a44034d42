/*
 * Lists the states the data archive can report, each tied to a predefined field token.
 */
package ca.syberia.apollo.retrieval.store.archive;

import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;

public enum ArchiveStatus {

  NOT_STARTED (PredefinedTokens.DATAARCHIVE_STATUS_NOT_STARTED),
  MEDIA_FULL (PredefinedTokens.DATAARCHIVE_STATUS_MEDIA_FULL),
  MEDIA_NOT_PRESENT (PredefinedTokens.DATAARCHIVE_STATUS_NO_MEDIA),
  ERROR (PredefinedTokens.DATAARCHIVE_STATUS_ERROR),
  OK (PredefinedTokens.DATAARCHIVE_STATUS_OK);

  /**
   * Set once per constant and returned by getUri.
   */
  private NmxField m_uri;
 
  private ArchiveStatus (NmxField uri) {
    m_uri = uri;
  }

  public NmxField getUri () {
    return m_uri;
  }
}
