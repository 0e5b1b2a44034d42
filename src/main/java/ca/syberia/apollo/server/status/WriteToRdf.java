/*
 * Declares two operations on a project NmxField and a MetaBundle, load and addTriples, together
 * with the tokens that implementers share. Every token constant only aliases a PredefinedTokens
 * entry. There is one NMX_TYPE_ group and one parallel RESOURCE_ group, and each group covers the
 * time range, channel, instrument, store and project kinds and their properties. Implementers see
 * these constants unqualified, because interface fields are implicitly public, static and final.
 */
package ca.syberia.apollo.server.status;

import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.Token;
import ca.syberia.rdf.MetaBundle;
import ca.syberia.rdf.RdfException;

public interface WriteToRdf {

  /**
   * Shared slash separator, inherited unqualified by every implementer.
   */
  static final String SLASH = "/";

  /**
   * Kind tokens; each RESOURCE_ constant further down pairs with the NMX_TYPE_ constant that has
   * the same suffix.
   */
  static final Token NMX_TYPE_PROJECT_STATUS_TIME_RANGE = PredefinedTokens.NMX_TYPE_PROJECT_STATUS_TIME_RANGE;
  static final Token NMX_TYPE_PROJECT_STATUS_CHANNEL = PredefinedTokens.NMX_TYPE_PROJECT_STATUS_CHANNEL;
  static final Token NMX_TYPE_PROJECT_STATUS_INSTRUMENT = PredefinedTokens.NMX_TYPE_PROJECT_STATUS_INSTRUMENT;
  static final Token NMX_TYPE_PROJECT_STATUS_STORE = PredefinedTokens.NMX_TYPE_PROJECT_STATUS_STORE;
  static final Token NMX_TYPE_PROJECT_STATUS_PROJECT = PredefinedTokens.NMX_TYPE_PROJECT_STATUS_PROJECT;

  static final Token NMX_TYPE_PROJECT_STATUS_COMPLETE = PredefinedTokens.NMX_TYPE_PROJECT_STATUS_COMPLETE;
  /**
   * The RETRIEVAL_COUNT name aliases the NUMBER_RETRIES entry, so a search for either name has to
   * cover both.
   */
  static final Token NMX_TYPE_PROJECT_STATUS_RETRIEVAL_COUNT = PredefinedTokens.NMX_TYPE_PROJECT_STATUS_NUMBER_RETRIES;

  /**
   * Property tokens for the identifying fields, the downloaded, failure and not-available range
   * sets, the last run time and the message.
   */
  static final Token NMX_TYPE_PROJECT_STATUS_CHANNEL_NAME = PredefinedTokens.NMX_TYPE_PROJECT_STATUS_CHANNEL_NAME;
  static final Token NMX_TYPE_PROJECT_STATUS_INSTRUMENT_ID = PredefinedTokens.NMX_TYPE_PROJECT_STATUS_INSTRUMENT_ID;
  static final Token NMX_TYPE_PROJECT_STATUS_STORE_ID = PredefinedTokens.NMX_TYPE_PROJECT_STATUS_STORE_ID;
  static final Token NMX_TYPE_PROJECT_STATUS_PROJECT_ID = PredefinedTokens.NMX_TYPE_PROJECT_STATUS_PROJECT_ID;
  static final Token NMX_TYPE_PROJECT_STATUS_DOWNLOADED_RANGES = PredefinedTokens.NMX_TYPE_PROJECT_STATUS_DOWNLOADED_RANGES;
  static final Token NMX_TYPE_PROJECT_STATUS_FAILURE_RANGES = PredefinedTokens.NMX_TYPE_PROJECT_STATUS_FAILURE_RANGES;
  static final Token NMX_TYPE_PROJECT_STATUS_NOTAVAILABLE_RANGES = PredefinedTokens.NMX_TYPE_PROJECT_STATUS_NOTAVAILABLE_RANGES;
  static final Token NMX_TYPE_PROJECT_STATUS_LAST_RUN_TIME = PredefinedTokens.NMX_TYPE_PROJECT_STATUS_LAST_RUN_TIME;
  static final Token NMX_TYPE_PROJECT_STATUS_MESSAGE = PredefinedTokens.NMX_TYPE_PROJECT_STATUS_MESSAGE;


  static final Token RESOURCE_PROJECT_STATUS_TIMERANGE = PredefinedTokens.RESOURCE_PROJECT_STATUS_TIMERANGE;
  static final Token RESOURCE_PROJECT_STATUS_CHANNEL = PredefinedTokens.RESOURCE_PROJECT_STATUS_CHANNEL;
  static final Token RESOURCE_PROJECT_STATUS_INSTRUMENT = PredefinedTokens.RESOURCE_PROJECT_STATUS_INSTRUMENT;
  static final Token RESOURCE_PROJECT_STATUS_STORE = PredefinedTokens.RESOURCE_PROJECT_STATUS_STORE;
  static final Token RESOURCE_PROJECT_STATUS_PROJECT = PredefinedTokens.RESOURCE_PROJECT_STATUS_PROJECT;

  static final Token RESOURCE_PROJECT_STATUS_COMPLETE = PredefinedTokens.RESOURCE_PROJECT_STATUS_COMPLETE;
  /**
   * Same aliasing as on the NMX_TYPE_ side: RETRIEVAL_COUNT maps to NUMBER_RETRIES.
   */
  static final Token RESOURCE_PROJECT_STATUS_RETRIEVAL_COUNT = PredefinedTokens.RESOURCE_PROJECT_STATUS_NUMBER_RETRIES;

  static final Token RESOURCE_PROJECT_STATUS_CHANNEL_NAME = PredefinedTokens.RESOURCE_PROJECT_STATUS_CHANNEL_NAME;
  static final Token RESOURCE_PROJECT_STATUS_INSTRUMENT_ID = PredefinedTokens.RESOURCE_PROJECT_STATUS_INSTRUMENT_ID;
  static final Token RESOURCE_PROJECT_STATUS_STORE_ID = PredefinedTokens.RESOURCE_PROJECT_STATUS_STORE_ID;
  static final Token RESOURCE_PROJECT_STATUS_PROJECT_ID = PredefinedTokens.RESOURCE_PROJECT_STATUS_PROJECT_ID;
  static final Token RESOURCE_PROJECT_STATUS_DOWNLOADED_RANGES = PredefinedTokens.RESOURCE_PROJECT_STATUS_DOWNLOADED_RANGES;
  static final Token RESOURCE_PROJECT_STATUS_FAILURE_RANGES = PredefinedTokens.RESOURCE_PROJECT_STATUS_FAILURE_RANGES;
  static final Token RESOURCE_PROJECT_STATUS_NOTAVAILABLE_RANGES = PredefinedTokens.RESOURCE_PROJECT_STATUS_NOTAVAILABLE_RANGES;
  static final Token RESOURCE_PROJECT_STATUS_LAST_RUN_TIME = PredefinedTokens.RESOURCE_PROJECT_STATUS_LAST_RUN_TIME;
  static final Token RESOURCE_PROJECT_STATUS_MESSAGE = PredefinedTokens.RESOURCE_PROJECT_STATUS_MESSAGE;


  /**
   * May fail with the checked RdfException; both methods take the project NmxField and the
   * MetaBundle in the same order.
   */
  void load(NmxField project, MetaBundle metaBundle) throws RdfException;

  /**
   * Declares no checked exception, unlike load, so implementations must handle RdfException
   * themselves or rethrow it unchecked.
   */
  void addTriples(NmxField project, MetaBundle metaBundle);
}
