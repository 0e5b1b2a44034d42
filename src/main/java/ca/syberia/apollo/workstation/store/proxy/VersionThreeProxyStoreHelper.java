/*
 * Fetches store URLs through the client factories held by the parent helper, maps the HTTP status
 * to a returned client, a null or an exception, and reads one band's time ranges out of an RDF
 * response. Both connect methods end the client on any non-200 status and return it still open on
 * 200, so the caller reads the body and ends it. extractTimeRangeList loads the model, finds the
 * available-times resource, allows at most one band part, builds a [start, end) range from each of
 * that band's parts and then checks the band against the request.
 */
package ca.syberia.apollo.workstation.store.proxy;

import ca.syberia.field.BandId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxTime;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.Token;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.PacketRange;
import ca.syberia.range.TimeRangeList;
import ca.syberia.rdf.MultipleValuesException;
import ca.syberia.rdf.NmxRdfModel;
import ca.syberia.rdf.RdfModel;
import ca.syberia.rdf.RdfModelFactory;
import ca.syberia.store.exception.StoreException;
import ca.syberia.store.exception.TooManyGapsInStoreException;
import ca.syberia.util.Log;
import ca.syberia.web.GenericHttpClient;
import ca.syberia.web.HttpClientFactory;
import ca.syberia.web.QueryString;
import ca.syberia.web.RdfHttpClient;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Provides helper methods to connect and retrieve responses from the proxied store.
 * 
 */
class VersionThreeProxyStoreHelper extends ProxyStoreHelper {
  private static final String FOR = " for "; 
  static final String TO = " to "; 
  static final String CONNECTION_SUCCEEDED = "Connection succeeded";
  static final String TRYING_TO_CONNECT_TO_THE_CLIENT = "Trying to connect to the client: ";

  /**
   * Creates a helper for the proxy store.
   * 
   * @param clientFactory              The HTTP client factory.
   */
  VersionThreeProxyStoreHelper(final HttpClientFactory clientFactory) {
    super(clientFactory);
  }
  
  /**
   * Returns the open client on 200, null on 410 and throws ProxyStoreException on any other
   * status. Unlike connectAndGetRdfResponse, it adds no returnFormat term and gives 503 and 404 no
   * special handling.
   */
  final GenericHttpClient connectAndGetGenericResponse(final String ipAddressAndPort, final String baseUri,
      final QueryString query, final int numRetries, final int retryIntervalMillis,
      final String description) throws IOException {
    final String url = "http://" + ipAddressAndPort + baseUri + query.toString();
    if (Log.isVerbose()) {
      Log.verbose(this, 8, TRYING_TO_CONNECT_TO_THE_CLIENT + ipAddressAndPort + FOR + description);
    }
    GenericHttpClient client = getHttpClient(url, numRetries, retryIntervalMillis);
    client.get();

    if (Log.isVerbose()) {
      Log.verbose(this, 3, CONNECTION_SUCCEEDED+" to " + description);
    }

    final int statusCode = client.getResponseCode();
    // Ending the client here, before the status branches, means neither the null for 410 nor a
    // thrown exception leaves the connection open; on 200 it stays open because the body has not
    // been read yet.
    if (statusCode != 200) {
      client.end();
    }
    if (statusCode == 410) { // This is not an error. 410 means empty
      return null;
    } else if (statusCode != 200) {
      Log.error(this, 4, "StatusCode = " + statusCode + " problem getting " + description + "-  Error message: "
          + client.getResponseMessage());
      throw new ProxyStoreException(client.getResponseMessage());
    }

    return client;
  }
  
  /**
   * Same contract as connectAndGetRdfResponse, except that a too-many-gaps reply is rethrown as
   * ProxyStoreException with the original exception as its cause.
   */
  final RdfHttpClient wrappedConnectAndGetRdfResponse(final String ipAddressAndPort, final String baseUri,
      final QueryString query, final int numRetries, final int retryIntervalMillis,
        final String description) throws IOException {
    try {
      return connectAndGetRdfResponse(ipAddressAndPort, baseUri, query, numRetries, retryIntervalMillis,
          description);
    }
    catch (final TooManyGapsInStoreException e) {
      throw new ProxyStoreException("Got too many gaps", e);
    }
  }

  final RdfHttpClient connectAndGetRdfResponse(final String ipAddressAndPort, final String baseUri,
      final QueryString query, final int numRetries, final int retryIntervalMillis,
        final String description) throws IOException, TooManyGapsInStoreException {
    // The term is added to the caller's QueryString object, so this call changes the query that
    // was passed in.
    query.addTerm("returnFormat", "BRDF");
    final String url = "http://" + ipAddressAndPort + baseUri + query.toString();
    if (Log.isVerbose()) {
      Log.verbose(this, 7, TRYING_TO_CONNECT_TO_THE_CLIENT + ipAddressAndPort + FOR + description);
    }
    RdfHttpClient client = getRdfHttpClient(url, numRetries, retryIntervalMillis);
    client.get();
    
    if (Log.isVerbose()) {
      Log.verbose(this, 8, CONNECTION_SUCCEEDED);
    }
    final int statusCode = client.getResponseCode();
    // As in connectAndGetGenericResponse, every non-200 reply is ended before it is classified
    // below.
    if (statusCode != 200) {
      client.end();
    }
    if (statusCode == 410) { // This is not an error. 410 means empty
      return null;
    } else if (statusCode == 503) {
      throw new StoreBusyException();

    // the proxied store does not support this request
    } else if (statusCode == 404){
      // A 404 is taken to mean the proxied store does not support this request, and it surfaces as
      // an unchecked exception that carries the full URL.
      throw new UnsupportedOperationException(url);

    } else if (statusCode != 200) {
      // the response message arrives URL-encoded
      final String responseMessage = URLDecoder.decode(client.getResponseMessage(),"UTF-8");
      // The remote side signals a gap overflow by starting its message with the exception's fully
      // qualified class name. The local exception is built with an empty gap list because the
      // message carries no ranges.
      if ( responseMessage.trim().startsWith(TooManyGapsInStoreException.class.getName()) ) {
        Log.info(this, 30, "Problem downloading " + description + " - Too many gaps");
        final List<PacketRange> gaps = Collections.emptyList();
        throw new TooManyGapsInStoreException("Proxied store has too many gaps", gaps);
      }
      else {
        Log.error(this, 9, "StatusCode = " + statusCode + " problem downloading " + description + " -  Error message: "
            + responseMessage);
        // Any other non-200 status, such as 500, ends up here with both the status and the decoded
        // message.
        throw new ProxyStoreException(statusCode, responseMessage);
      }
    }
    if (Log.isVerbose()) {
      Log.verbose(this, 13, CONNECTION_SUCCEEDED+" to " + description);
    }
    return client;
  }

  /**
   * Checks that the returned bandId by the client matches the request bandId. 
   * 
   * @param requestBandId   The original request bandId.
   * @param bandList        The collection of bands.
   */
  static void isBandIdValid(final BandId requestBandId, Collection<NmxField> bandList) {
    // A null or empty collection is treated as a failed band lookup, not as a mismatch.
    if (bandList == null || bandList.isEmpty()) {
      Log.error(VersionThreeProxyStoreHelper.class, 12, "Getting bands did not succeed!");
      throw new ProxyStoreException("No band found!");
    }
    // Only the first element is compared, using the string forms of both ids. extractTimeRangeList
    // calls this only after it has confirmed exactly one band.
    if (!bandList.iterator().next().toString().equals(requestBandId.toString())) {
      throw new ProxyStoreException("Returned bandId does not match requested bandId!");
    }
  }

  /**
   * Reads the end-exclusive predicate, and getStartTime reads the start-inclusive one, so the pair
   * matches the InclusiveExclusiveTimeRange built in buildTimeRanges.
   */
  static long getEndTime(final NmxRdfModel bundle, final NmxField timeRangeResource) throws MultipleValuesException {
    return getTime(bundle, timeRangeResource, PredefinedTokens.NMX_TERMS_END_EXCLUSIVE);
  }

  static long getStartTime(final NmxRdfModel bundle, final NmxField timeRangeResource) throws MultipleValuesException {
    return getTime(bundle, timeRangeResource, PredefinedTokens.NMX_TERMS_START_INCLUSIVE);
  }

  static long getTime(final NmxRdfModel bundle, final NmxField timeRangeResource, final Token predicate) throws MultipleValuesException {
    // The object is cast to NmxTime, so an object of another type fails with ClassCastException. A
    // missing value throws rather than defaulting to zero.
    final NmxTime value = (NmxTime) bundle.getObjectWithSubjectPredicate(timeRangeResource, predicate);
    if (value == null) {
      Log.error(VersionThreeProxyStoreHelper.class, 41, "Cannot extract times from triples!");
      throw new ProxyStoreException("<" + timeRangeResource + "> value is null for " + predicate);
    }
    return value.getNanoseconds();
  }
  
  /**
   * Builds the time ranges.
   * 
   * @param bundle                  The bundle model.
   * @param timeRangeResources      The time ranges resources.
   * @return                        The list of time ranges.
   * @throws MultipleValuesException Thown if a unique value is expected to be returned but multiple are returned instead.
   * @throws StoreException         Thrown if one of the data items was not present in this message.
   */
  static TimeRangeList buildTimeRanges(final NmxRdfModel bundle, final Collection<NmxField> timeRangeResources)
        throws MultipleValuesException, StoreException {
    // An empty resource collection yields an empty list, and any resource that lacks a start or
    // end time aborts the whole build through getTime.
    final TimeRangeList times = new TimeRangeList();
    for (final NmxField timeRangeResource : timeRangeResources) {
      final long startTime = getStartTime(bundle, timeRangeResource);
      final long endTime = getEndTime(bundle, timeRangeResource);
      times.add(new InclusiveExclusiveTimeRange(startTime, endTime));
    }
    return times;
  }

  /**
   * Extracts time ranges from a response which is an array of bands and resources
   * 
   * @param rdf
   *          response from the other client
   * @param bandId
   *          the requested band
   * @return TimeRangeList
   */
  final static TimeRangeList extractTimeRangeList(final RdfModel rdf, final BandId bandId) throws MultipleValuesException {
    if (Log.isDebug()) {
      Log.debug(VersionThreeProxyStoreHelper.class, 47, "Started extracting time ranges from client's response for " + bandId);
    }
    TimeRangeList times = null;
    final NmxRdfModel model = RdfModelFactory.loadNmxRdfModel(rdf);

    final NmxField availableTimesResource = model.getResource(PredefinedTokens.NMX_TYPE_AVAILABLETIMES);
    if (availableTimesResource == null) {
      throw new ProxyStoreException("Available times field is null!");
    }

    // The outcomes are: null when no band collection comes back, null when it is empty (times is
    // never assigned), a list for exactly one band, and an exception for two or more.
    final Collection<NmxField> bands = model.getPartsOfType(availableTimesResource, PredefinedTokens.NMX_TYPE_BAND);
    if (bands == null) {
      return null;
    } else if (bands.size() > 1) {
      throw new ProxyStoreException("Extracted multiple bands from bundle when it should be maximum one!");
    } else if (bands.size() == 1){
      final NmxField aBand = bands.iterator().next();
      final Collection<NmxField> timeRangeResources = model.getParts(aBand);

      // The ranges are built before the band check, so a band mismatch throws and the built list
      // is discarded.
      times = buildTimeRanges(model, timeRangeResources);
      isBandIdValid(bandId, bands);
    }

    if (Log.isDebug()) {
      // A null result is logged as 0 ranges.
      Log.debug(VersionThreeProxyStoreHelper.class, 48, "Extracted " + (times == null ? 0 : times.size()) + " time ranges from message for " + bandId);
    }
    return times;
  }

}
