/*
 * Streamer that reports the Seisan data format and otherwise keeps all of StoreDataStreamer's
 * behaviour.
 */
package ca.syberia.apollo.core.store.retrieval;

import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;

public class SeisanStreamer extends StoreDataStreamer
{
  private static final NmxField FORMAT = PredefinedTokens.NMX_DATA_FORMAT_SEISAN;

  public NmxField getFormat()
  {
    return FORMAT;
  }

}
