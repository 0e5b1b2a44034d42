/*
 * Builds a query URL for a proxy store from a list of bands, a time window in nanoseconds and
 * optional network and station filters, then fetches that URL over HTTP and checks the response.
 * Callers add bands and set the window and filters first, then call downloadAsString or
 * downloadAsDataBuffer. Both of these go through generateUrl and then the static download. That
 * path returns null on every failure except a 503 status, which is thrown as StoreBusyException.
 * The data type sent with the query is fixed by the first band added. The static
 * contributeParameters and download take all of their inputs as arguments and need no instance.
 */
package ca.syberia.apollo.workstation.store.proxy;

import ca.syberia.field.BandId;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.util.DataBuffer;
import ca.syberia.util.Log;
import ca.syberia.web.GenericHttpClient;
import ca.syberia.web.HttpClientFactory;
import ca.syberia.web.QueryString;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Contains methods to build a REST query for a proxy store and download the result.
 */

public abstract class AbstractDataDownloader {

    static final String CLASS_NAME = AbstractDataDownloader.class.getSimpleName();

    /**
     * Used only to decode the busy-marker prefix in responseOK.
     */
    protected static final String CHARSET = "ISO8859-1";
    /**
     * Body text of a busy store; responseOK compares the first STORE_IS_BUSY.length() bytes of a
     * response against it.
     */
    protected static final String STORE_IS_BUSY = "Store is Busy\n\r";

    /**
     * Sent as the startNanos and endNanos terms; both are 0 if never set.
     */
    private long m_startNanos;
    private long m_endNanos;
    private String m_network = null;
    private String m_station = null;
    private final String m_baseUrl;
    /**
     * Set by the first addBand call and never changed by later bands; while it is null, no
     * dataType term is sent.
     */
    private DataType m_dataType = null;
    /**
     * Band names in insertion order; duplicates are kept, and each entry becomes its own
     * "channels" term.
     */
    private final List<String> m_bands;
    /**
     * Insertion-ordered, so channelName terms follow the order in which aliases were added; a
     * second alias for the same band name replaces the first.
     */
    private final Map<String,String> m_bandNamesToAliases;
    private final HttpClientFactory m_httpClientFactory;
    /**
     * Handed unchanged to the client factory on every download; no range is checked here.
     */
    private final int m_numRetries;
    private final int m_retryIntervalMillis;

    public AbstractDataDownloader (String baseUrl, HttpClientFactory httpClientFactory,
            int numRetries, int retryIntervalMillis) {
        if (baseUrl == null) {
             throw new IllegalArgumentException("baseUrl cannot be null");
        }
        m_baseUrl = baseUrl;

        if (httpClientFactory == null) {
            throw new IllegalArgumentException("httpClientFactory cannot be null");
        }
        m_httpClientFactory = httpClientFactory;
        m_numRetries = numRetries;
        m_retryIntervalMillis = retryIntervalMillis;

        m_bands = new ArrayList<>();
        m_bandNamesToAliases = new LinkedHashMap<>();
    }

    public void addBand(BandId band){
        addBand(band, null);
    }

    /**
     * Only the first band is type-checked: it must be time series, SOH or config, or
     * IllegalArgumentException is thrown before anything is stored. Later bands are appended
     * without a check and do not change the data type.
     */
    public void addBand(BandId band, String alias){
        String bandName = determineBandName(band);

        if (m_bands.size() == 0) { // it's the first one
            if (band.isTimeSeries()) {
                m_dataType = DataType.TimeSeries;
            } else if (band.isSoh()) {
                m_dataType = DataType.StateOfHealth;
            } else if (band.isConfig()) {
                m_dataType = DataType.SystemConfiguration;
            } else {
                throw new IllegalArgumentException("Unsupported band '" + bandName + "' for DataDownloader.");
            }
        }

        m_bands.add(bandName);

        // A band added without an alias yields no channelName term.
        if (alias != null) {
            m_bandNamesToAliases.put(bandName, alias);
        }
    }

    /**
     * The returned name is both the "channels" value and the alias map key, so an override changes
     * both.
     */
    protected String determineBandName(BandId band) {
        return band.toString();
    }

    /**
     * A format that cannot be downloaded as a string is rejected before any request is made; a
     * null result from download is passed through as null.
     */
    public String downloadAsString(DataFormat dataFormat) throws StoreBusyException, IOException {
        DataBuffer buffer;
        if (dataFormat.canBeDownloadedAsString()) {
            buffer = download(generateUrl(dataFormat), m_numRetries, m_retryIntervalMillis,
                    PredefinedTokens.MEDIA_TYPE_OCTET_STREAM.getString(), m_httpClientFactory);
        }
        else {
            throw new UnsupportedOperationException(
                    "Unable to download non-string data as a string.  DataFormat:" + dataFormat);
        }

        if (buffer == null) {
            return null;
        }

        // Decoded with the platform default charset, not CHARSET, and limited to the first
        // getLength() bytes of the backing array.
        return new String(buffer.getBuffer(), 0, buffer.getLength());
    }

    public DataBuffer downloadAsDataBuffer(DataFormat dataFormat) throws StoreBusyException, IOException {
        return download(generateUrl(dataFormat), m_numRetries, m_retryIntervalMillis,
                PredefinedTokens.MEDIA_TYPE_OCTET_STREAM.getString(), m_httpClientFactory);
    }

    /**
     * Returns null when the factory gives no client, on a status other than 200 or 503, on a
     * content type mismatch, or on an empty or busy-marker body; a 503 throws StoreBusyException
     * instead.
     */
    static DataBuffer download(String url, int numRetries, int retryIntervalMillis,
            String expectedContentType, HttpClientFactory httpClientFactory) throws IOException, StoreBusyException {

        GenericHttpClient httpClient = httpClientFactory.getHttpClient(url, numRetries, retryIntervalMillis);
        if (httpClient == null) {
            Log.error(CLASS_NAME, 11, "Could not create client" + AbstractProxyStore.describeUrlForLog(url));
            return null;
        }
        httpClient.get();

        int code = httpClient.getResponseCode();

        // 503 is raised as an exception so callers can tell a busy store apart from the other
        // failures, which all yield null.
        if (code == 503) {
            throw new StoreBusyException();
        }

        if (code != 200) {
            Log.error(CLASS_NAME, 13, "Failed to retrieve data" + AbstractProxyStore.describeUrlForLog(url) +
                    "; Error: " + httpClient.getResponseMessage() +
                    " Code: " + code
            );
            return null;
        }

        if (!contentTypeCorrect(httpClient, url, expectedContentType)) {
            return null;
        }


        if (Log.isDebug()) {
            Log.debug (CLASS_NAME, 15, "Retrieved data over http" + AbstractProxyStore.describeUrlForLog(url));
        }

        DataBuffer result = httpClient.getDataBufferReceived();

        // A 200 response whose body is the busy marker is still rejected here.
        if (!responseOK (result, url)) {
            return null;
        }
        return result;
    }

    /**
     * With a null format no dataFormat term is added and bands and data type are kept. Example:
     * one time-series band BHZ with alias Z, start 100 and end 200 gives the terms channels=BHZ,
     * dataType=TimeSeries, startNanos=100, endNanos=200 and channelName=BHZ|Z, in that order,
     * appended to the base URL.
     */
    public String generateUrl(DataFormat dataFormat){

        QueryString qs = new QueryString();

        boolean includeBandsAndDataType = true;
        if (dataFormat != null) {
            qs.addTerm("dataFormat", dataFormat.toString());
            // When the format excludes them, channels and dataType are dropped, but the time
            // window, network, station and aliases are still sent.
            includeBandsAndDataType = dataFormat.shouldIncludeBandsAndDataType();
        }

        contributeParameters(qs, includeBandsAndDataType);
        return m_baseUrl + qs.toString();
    }

    @Override
    public String toString(){
        // The same URL as generateUrl(null): no dataFormat term, with bands and data type
        // included.
        return generateUrl(null);
    }

    /**
     * Passes this instance's state to the static overload; a subclass override can add or replace
     * terms.
     */
    protected void contributeParameters(QueryString destination, boolean includeBandsAndDataType) {
        contributeParameters(destination, includeBandsAndDataType, m_bands, m_dataType, m_startNanos, m_endNanos, m_network, m_station, m_bandNamesToAliases);
    }

    protected static void contributeParameters(
            QueryString destination, boolean includeBandsAndDataType, List<String> bands,
            DataType dataType, long startNanos, long endNanos, String network, String station,
            Map<String,String> bandNamesToAliases) {
        if (includeBandsAndDataType) {
            for (String bandName : bands) {
                destination.addTerm("channels", bandName);
            }

            if (dataType != null) {
                destination.addTerm("dataType", dataType.toString());
            }
        }

        destination.addTerm("startNanos", startNanos);
        destination.addTerm("endNanos", endNanos);
        addTermIfNotNull(destination, "network", network);
        addTermIfNotNull(destination, "station", station);

        // Each alias term has the form "name|alias" and is sent even when includeBandsAndDataType
        // is false.
        for (Map.Entry<String, String> bandNameToAlias : bandNamesToAliases.entrySet()){
            String alias = bandNameToAlias.getKey() + "|" + bandNameToAlias.getValue();
            destination.addTerm("channelName", alias);
        }
    }

    protected static void addTermIfNotNull(QueryString destination, String key, String value) {
        if (value != null) {
            destination.addTerm(key, value);
        }
    }

    public long getStartNanos(){
        return m_startNanos;
    }

    public void setStartNanos(long nanos){
        this.m_startNanos = nanos;
    }

    public long getEndNanos(){
        return m_endNanos;
    }

    public void setEndNanos(long nanos){
        this.m_endNanos = nanos;
    }


    public String getNetwork() {
        return m_network;
    }

    public void setNetwork(String network) {
        m_network = network;
    }

    public String getStation() {
        return m_station;
    }

    public void setStation(String station) {
        m_station = station;
    }

    /**
     * Fails on a null or empty buffer, or on a body that begins with the busy marker.
     */
    protected static boolean responseOK(DataBuffer buffer, String url){
        if (buffer == null) {
            return false;
        }
        boolean bufferIsEmpty = buffer.getLength() == 0;

        if (bufferIsEmpty) {
            Log.warning(CLASS_NAME, 14, "No Data Retrieved"+ AbstractProxyStore.describeUrlForLog(url)) ;
            return false;
        }

        String bufferContents = null;
        try {
            // Only a prefix as long as the marker is decoded, so any body that starts with "Store
            // is Busy\n\r" counts as busy.
            bufferContents = new String(buffer.getBuffer(), 0, STORE_IS_BUSY.length(), CHARSET);
        } catch (UnsupportedEncodingException suspectedProgrammingError){
            Log.error(CLASS_NAME, 17, "Programming error.", suspectedProgrammingError);
            return false;
        }

        if (STORE_IS_BUSY.equals(bufferContents)){
            Log.warning(CLASS_NAME, 16, "Store is busy"+ AbstractProxyStore.describeUrlForLog(url));
            return false;
        }

        return true;
    }

    /**
     * Exact string comparison, so a content type with extra parameters appended does not match.
     */
    static boolean contentTypeCorrect(GenericHttpClient httpClient, String url,
                                              String expectedContentType) {
        String contentType = httpClient.getContentType();

        if (contentType.equals(expectedContentType)) {
            return true;
        }

        Log.warning(CLASS_NAME, 19, "Wrong content type, got: " +
                contentType + AbstractProxyStore.describeUrlForLog(url));

        return false;
    }
}
