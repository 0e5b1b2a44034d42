/*
 * Queries a remote packet store over HTTP. Each public query builds a URL from HTTP_SCHEME,
 * getIpAddress() and a /retrieval path, sends a GET, maps the status code, and then parses the
 * body. A body is either raw NP packets read with NpPacketFactory, or BRDF triples wrapped in a
 * MetaBundle and walked from a typed root resource down through its parts. Status 503 becomes
 * StoreBusyException and other non-200 codes become StoreException; 410 means "no content" only
 * for the latest-packet and map-region queries. Overloads without timeouts pass 0 and 0 through to
 * the timed versions, and checked IOExceptions and parse failures are rethrown as StoreException.
 */
package ca.syberia.apollo.server.store.proxy;

import ca.syberia.field.BandId;
import ca.syberia.field.LocationField;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.NmxTime;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.RdfSchema;
import ca.syberia.geographic.EarthLocation;
import ca.syberia.geographic.MapRectangle;
import ca.syberia.geographic.MapRegion;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpPacketFactory;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.range.ContiguousPacketRange;
import ca.syberia.range.PacketRange;
import ca.syberia.range.PacketRangeList;
import ca.syberia.range.SeparatePacketRange;
import ca.syberia.range.SequenceRange;
import ca.syberia.range.TimeRange;
import ca.syberia.rdf.MetaBundle;
import ca.syberia.rdf.MultipleValuesException;
import ca.syberia.rdf.SchemaException;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.store.exception.StoreException;
import ca.syberia.store.handler.NpPacketHandler;
import ca.syberia.util.Log;
import ca.syberia.web.GenericHttpClient;
import ca.syberia.web.RdfHttpClient;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps no fields of its own beyond constants, so calls share no state here. Each query opens its
 * own client, and a connect helper returns it still open only on 200; the caller then reads the
 * body and ends it.
 */
public class VersionThreeProxyStore extends AbstractProxyStore {

	/**
	 * Sent as the returnFormat value on every triples query so the response can be read with
	 * getResponseRdf(); the packet queries do not send it.
	 */
	private final static String BRDF_RETURN_FORMAT = "BRDF"; 
	private final static String RETURN_FORMAT_PARAM = "returnFormat";
	/**
	 * These servlet names appear only in verbose log lines that name the endpoint being contacted.
	 * The request paths are written out as separate literals in each URL builder, so changing a
	 * name here changes no URL.
	 */
	private final static String DATA_AVAILABILITY_FOR_BANDS = "DataAvailabilityForBandsServlet";
	private final static String AVAILABLE_BANDS = "AvailableBandsServlet";
	private final static String STORE_PERCENT_USED = "StorePercentUsedServlet";
	private final static String STORE_SPACE_USED = "StoreSpaceUsedServlet";
	private final static String AVAILABLE_MAP_REGION = "AvailableMapRegionServlet";
	private final static String LATEST_PACKET = "LatestPacketServlet";
	private final static String GET_USING_SEQUENCE_AND_TIME = "UseSequenceAndTimeServlet";
	/**
	 * Every request URL starts with this prefix, followed directly by getIpAddress() and a path
	 * literal.
	 */
	private final static String HTTP_SCHEME="http://";

	public VersionThreeProxyStore(String ipAddress) {
		super(ipAddress);
	}


	/**
	 * Gets the most recent packet for the given bandID
	 * for this store 
	 * @param bandId The bandId to retrieve a packet from
	 * @return The most recent packet from this bandID
	 * @throws StoreException if something weird happens
	 */
	@Override
	public NPPacket getMostRecentPacket(BandId bandId) throws StoreException {
		// Zero connect and read timeouts are passed unchanged to the timed overload and on to
		// getHttpClient.
		return getMostRecentPacket(bandId, 0, 0);
	}

	/**
	 * This method will go straight to the store and return the latest packet
	 * in the store, or null if no packets are found for this band.
	 * 
	 * @return The latest packet in this store for the particular band.
	 * @throws StoreException If there was a logical problem retrieving the
	 * latest packet for the given band. 
	 */
	public NPPacket getMostRecentPacket(final BandId bandId, int connectTimeout, int readTimeout) throws StoreException, StoreBusyException {
		try {
			// A null client means the store answered 410; this method reports that as a null
			// packet rather than as an error.
			GenericHttpClient httpClient =  connectAndGetResponseBytesForLastPacket(bandId, connectTimeout, readTimeout);		
			if (httpClient == null) 	return null;
			InputStream inputStream = httpClient.getResponseBodyAsStream();
			httpClient.end();
			DataInputStream dataInputStream = new DataInputStream(inputStream);
			// Only one packet is read from the body; any bytes after it are left unread.
			NPPacket packet = NpPacketFactory.instance().create(dataInputStream);
			// make sure the packet belongs to the requested band
			if (! packet.getBandId().equals(bandId)) {
				// This StoreException is caught by the generic handler below and rethrown with the
				// "Unable to get last packet!" prefix in front of its message.
				throw new StoreException("The bandId of the latest packet does not match the requested bandId!");
			} 		
			return packet;

		} catch (StoreBusyException e) { 
			Log.error(this, 52, e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			Log.error(this, 1, "Getting last packet did not succeed!", e);
			// Only the message of the original exception is kept in the new StoreException; the
			// original is logged with its stack but not chained as a cause.
			throw new StoreException("Unable to get last packet! Error: " + e.getMessage());
		}
	}

	private GenericHttpClient connectAndGetResponseBytesForLastPacket(BandId bandId, int connectTimeout, int readTimeout) throws Exception {
		if (Log.isVerbose()) Log.verbose(this, 2, "Trying to connect to the client:" + getIpAddress() + "; servlet: " + LATEST_PACKET);		
		//  <ipAddress>... /retrieval/latestPacket?bandId=<bandId>
		StringBuffer httpString = new StringBuffer(HTTP_SCHEME);
		httpString.append(getIpAddress());
		httpString.append("/retrieval/latestPacket");
		httpString.append('?');
		httpString.append("bandId");
		httpString.append('=');
		httpString.append(bandId.toString());		
		GenericHttpClient httpClient = getHttpClient(httpString.toString(), connectTimeout, readTimeout);		
		httpClient.get();
		if(Log.isVerbose()) Log.verbose(this, 3, "Connection succeeded.");	
		int statusCode = httpClient.getResponseCode();
		// if there was no content, it will return 410 gone
		if (statusCode == 410) {
			httpClient.end();
			return null;
		}
		// Only 200 continues. A 503 is reported as a busy store; any other non-200 status is a
		// generic failure.
		if (statusCode == 503) {
			httpClient.end();
			throw new StoreBusyException();
		}
		if (statusCode != 200) {
            Log.error(this, 4, "StatusCode = " + statusCode + " problem downloading the latest packet! Error message: " + httpClient.getResponseMessage());
			// The reason phrase is read into a local before end() so the thrown exception carries
			// the store's message.
			String responseMessage = httpClient.getResponseMessage();
			httpClient.end();
			throw new StoreException(responseMessage);
		}
		return httpClient;
	}


	/********************************************************
	 *               Get available map region 
	 ********************************************************/
	/**
	 * Gets the region that the store has available information for.
	 * @param bandId the bandId to get the available map region for
	 * @return A region representing the are of data available for this store
	 */
	public MapRegion getAvailableMapRegion(BandId bandId) {
		// The checked IOException from the timed overload is converted to StoreException, which
		// this method throws without declaring it.
		try {
			return getAvailableMapRegion(bandId, 0, 0);
		} catch (IOException e) {
			throw new StoreException(e.getMessage(), e);
		}
	}


	@Override
	public MapRegion getAvailableMapRegion(BandId bandId, int connectTimeout, int readTimeout) throws  StoreException, IOException {
		// Null from the connect helper means 410. A null result can also come from
		// fetchMapRectangle when either corner has no location field.
		RdfHttpClient client = connectAndGetResponseBytesForMapRegion(bandId, connectTimeout, readTimeout);
		if (client == null) return null;
		TriplesBundle triplesBundle = client.getResponseRdf();
		client.end();
		if (Log.isDebug()) Log.debug(this, 5, "Started extracting map region from client's response.");
		// The triples are wrapped in a MetaBundle so they can be searched by resource type and by
		// part; any extraction error surfaces as StoreException.
		return getMapRegionFromBundle(new MetaBundle(triplesBundle), bandId);
	}


	/**
	 * Follows the same status rules as the latest-packet helper: open client on 200, null on 410,
	 * StoreBusyException on 503, StoreException otherwise, with the client ended in every non-200
	 * case. The URL adds returnFormat=BRDF after the bandId parameter.
	 */
	private RdfHttpClient connectAndGetResponseBytesForMapRegion(BandId bandId, int connectTimeout, int readTimeout) throws  StoreException, IOException {
		if (Log.isVerbose()) Log.verbose(this, 7, "Trying to connect to the client: " + getIpAddress() + "; servlet: " + AVAILABLE_MAP_REGION);
		// URL:  http://<storeIpAddress>/retrieval/availableMapRegion?bandId=<bandId>&returnFormat=BRDF
		StringBuffer httpString = new StringBuffer(HTTP_SCHEME);
		httpString.append(getIpAddress());
		httpString.append("/retrieval/availableMapRegion");
		httpString.append('?');
		httpString.append("bandId");
		httpString.append('=');
		httpString.append(bandId.toString());
		httpString.append('&');
		httpString.append(RETURN_FORMAT_PARAM);
		httpString.append('=');
		httpString.append(BRDF_RETURN_FORMAT);
		RdfHttpClient httpClient = getRdfHttpClient(httpString.toString(), connectTimeout, readTimeout);
		httpClient.get();

		if (Log.isVerbose()) Log.verbose(this, 8, "Connection succeeded.");
		int statusCode = httpClient.getResponseCode();

		if (statusCode == 410) {
			// if there was no content, it will return 410 gone
			httpClient.end();
			return null;
		} if (statusCode == 503) {  
			httpClient.end();
			throw new StoreBusyException();
		} if (statusCode != 200) {		
            Log.error(this, 9, "StatusCode = " + statusCode + " problem downloading available map region! Error message: " + httpClient.getResponseMessage());
			httpClient.end();
			throw new StoreException(httpClient.getResponseMessage());
		}
		return httpClient;

	}


	/**
	 * Walks from the region resource to its first band part, takes that band's first part as the
	 * rectangle, and reads the rectangle's NW and SE coordinate parts. Any failure on the way is
	 * logged and rethrown as a StoreException that chains the cause. That includes a band
	 * mismatch, a missing rectangle, or an empty list reached by get(0).
	 */
	private MapRegion getMapRegionFromBundle(MetaBundle metaTriplesBundle, BandId bandId) {
		try {
			NmxField mapRegion = metaTriplesBundle.getResource(PredefinedTokens.NMX_TYPE_REGION);
			if (mapRegion == null) { 
                Log.error(this, 10, "Getting map region did not succeed!");
				throw new StoreException("Map region field is null!");
			}

			List bands = metaTriplesBundle.getPartsOfType(mapRegion, PredefinedTokens.NMX_TYPE_BAND);
			// Runs before isBandIdValid, so an empty band list is reported here as an
			// unextractable region rather than as "No band found".
			if ( ! mapRectangleExists(metaTriplesBundle, bands)) {
				throw new StoreException("MapRegion was sent, but could not extract it!");
			}
			// Only the first band part is compared with the requested id; any further band parts
			// are ignored.
			isBandIdValid(bandId, bands);

			// The first part of the matched band is used as the rectangle; coordinatesExist then
			// rejects it if it is null or lacks either corner.
			List rects = metaTriplesBundle.getParts((NmxField) bands.get(0));
			NmxField rectangle = (NmxField) rects.get(0);			
			if ( ! coordinatesExist(metaTriplesBundle, rectangle)) {
				throw new StoreException("MapRegion was sent, but could not extract it!");
			}

			return fetchMapRectangle(metaTriplesBundle, rectangle);
		} catch (Exception e) {
            Log.error(this, 11, "Getting map region  from bundle did not succeed!");
			throw new StoreException("Getting map region  from bundle did not succeed!", e);
		}
	}   


	/**
	 * Returns normally only when the list holds at least one element and the first element's
	 * string form equals the requested id's string form. Otherwise it throws StoreException.
	 * Example: requested id printing as A with first band printing as A passes; a first band
	 * printing as B throws "Returned bandId does not match requested bandId!".
	 */
	private void isBandIdValid(BandId bandId, List bands) {
		if (bands == null ||  bands.size() == 0) {
            Log.error(this, 12, "Getting bands did not succeed!");
			throw new StoreException(	"No band found!");
		} 		
		if (! bands.get(0).toString().equals(bandId.toString())) {
			throw new StoreException("Returned bandId does not match requested bandId!");
		} 
	}


	/**
	 * Uses the first NW and the first SE coordinate part of the rectangle and turns each into an
	 * EarthLocation. If either has no location field, the result is null rather than an exception.
	 * A NW point plus a SE point is enough to define the returned MapRectangle.
	 */
	private MapRegion fetchMapRectangle(MetaBundle metaTriplesBundle,NmxField rectangle) throws MultipleValuesException {
		EarthLocation nwPoint, sePoint;
		NmxField coordinate;
		List points;
		points = metaTriplesBundle.getPartsOfType(rectangle, PredefinedTokens.NMX_TYPE_NW_COORDINATE);
		coordinate = (NmxField) points.get(0);
		nwPoint = getLocation(metaTriplesBundle, coordinate);

		points = metaTriplesBundle.getPartsOfType(rectangle, PredefinedTokens.NMX_TYPE_SE_COORDINATE);
		coordinate = (NmxField) points.get(0);
		sePoint = getLocation(metaTriplesBundle, coordinate);
		if (isEarthLocationValid(nwPoint, sePoint)) {
			return new MapRectangle(nwPoint, sePoint);
		} 
		return null;	
	}


	/**
	 * Only null-ness is checked; the corners' relative positions are not compared.
	 */
	private boolean isEarthLocationValid(EarthLocation nwPoint, EarthLocation sePoint) {
		return nwPoint != null && sePoint != null;
	}


	/**
	 * A coordinate with no location object yields null, which fetchMapRectangle turns into a null
	 * region. A location object that is not a LocationField fails the cast, and
	 * getMapRegionFromBundle wraps that failure.
	 */
	private EarthLocation getLocation(MetaBundle bundle, NmxField coordinate) throws MultipleValuesException {
		LocationField locationField = (LocationField) bundle.getObjectWithSubjectPredicate(coordinate, PredefinedTokens.NMX_TERMS_LOCATION);
		if (locationField != null)
			return (EarthLocation) locationField.getLocation();
		else 
			return null;
	}


	/**
	 * True only when the rectangle is non-null and has at least one NW and at least one SE
	 * coordinate part.
	 */
	private boolean coordinatesExist(MetaBundle metaTriplesBundle, NmxField rectangle) {
		return (!(rectangle == null || metaTriplesBundle.getPartsOfType(rectangle, PredefinedTokens.NMX_TYPE_NW_COORDINATE).size() == 0 || metaTriplesBundle.getPartsOfType(rectangle, PredefinedTokens.NMX_TYPE_SE_COORDINATE).size() == 0));
	}


	private boolean mapRectangleExists(MetaBundle metaTriplesBundle, List bands) throws SchemaException {
		// True only when the band list is non-empty and its first band has at least one part; a
		// null list is not handled here.
		return (!(bands.size() == 0 || metaTriplesBundle.getParts((NmxField) bands.get(0)).size() == 0));
	}


	/********************************************************
	 *                   Get percent used
	 ********************************************************/
	/**
	 * Gets the percent used in the store
	 */
	public float percentUsed() throws StoreException {	
		try {
			// A null band selects the store-wide figure; connectAndGetResponseBytesForUsedPercent
			// then omits the bandId parameter, and getPercentUsedFromBundle reads the top-level
			// value.
			return percentUsed(null, 0, 0);
		} catch (IOException e) {
			throw new StoreException(e.getMessage(), e);
		}
	}


	/**
	 * Gets the percent used in the store, only for the given bandId
	 * @param bandId the band to get the percent used for
	 */
	public float percentUsed(BandId bandId) throws StoreException {	
		try {
			// Timeouts of 0 are passed through to the timed overload; its IOException is rethrown
			// as StoreException with the cause chained.
			return percentUsed(bandId, 0, 0);
		} catch (IOException e) {
			throw new StoreException(e.getMessage(), e);
		}
	}


	/**
	 * Gets percent used for this bandId in the store, also the connect and read timeouts
	 * for the http connection can be specified.
	 * @param bandId The band to retrieve the percent used for
	 * @param connectTimeout  the number of milliseconds to wait for 
	 * the socket connection to the server to be established. 
	 * @param readTimeout the time in milliseconds to wait when retrieving data on the http connection
	 */
	@Override
	public float percentUsed(BandId bandId, int connectTimeout, int readTimeout) throws StoreException, IOException {

		// Unlike the latest-packet and map-region helpers, this helper has no 410 case, so a 410
		// answer ends up as a StoreException.
		GenericHttpClient httpClient = connectAndGetResponseBytesForUsedPercent(bandId, connectTimeout, readTimeout);
		if (Log.isVerbose()) Log.verbose(this, 13, "Connection succeeded.");

		// The cast holds because the helper always builds an RdfHttpClient and only returns it
		// typed as GenericHttpClient.
		TriplesBundle bundle = ((RdfHttpClient) httpClient).getResponseRdf();
		((RdfHttpClient) httpClient).end();
		return getPercentUsedFromBundle(bundle, bandId);
	}


	/**
	 * With a band the query string is bandId=<id>&returnFormat=BRDF; with a null band it is just
	 * returnFormat=BRDF, which asks for the whole store. The client is returned open on 200 and
	 * ended before any throw.
	 */
	private GenericHttpClient connectAndGetResponseBytesForUsedPercent(BandId bandId, int connectTimeout, int readTimeout) throws StoreException, IOException {
		if (Log.isVerbose()) Log.verbose(this, 15, "Trying to connect to the client:" + getIpAddress() + "; servlet: " + STORE_PERCENT_USED);
		//  <ipAddress>... /retrieval/storePercentUsed?bandId=<bandId>
		RdfHttpClient httpClient;
		StringBuffer httpString = new StringBuffer(HTTP_SCHEME);
		httpString.append(getIpAddress());
		httpString.append("/retrieval/storePercentUsed");
		httpString.append('?');
		if (bandId != null) {
			httpString.append("bandId");
			httpString.append('=');
			httpString.append(bandId.toString());
			httpString.append('&');
			httpString.append(RETURN_FORMAT_PARAM);
			httpString.append('=');
			httpString.append(BRDF_RETURN_FORMAT);	
			httpClient = getRdfHttpClient(httpString.toString(), connectTimeout, readTimeout);
		} else {
			httpString.append(RETURN_FORMAT_PARAM);
			httpString.append('=');
			httpString.append(BRDF_RETURN_FORMAT);	
			httpClient = getRdfHttpClient(httpString.toString(), connectTimeout, readTimeout);
		} 	
		httpClient.get();

		int statusCode = httpClient.getResponseCode();
		if (statusCode == 503) {
			httpClient.end();
			throw new StoreBusyException();
		} 
		if (statusCode != 200) {
            Log.error(this, 16, "StatusCode = " + statusCode + " problem downloading store used percent! Error message: " + httpClient.getResponseMessage());
			httpClient.end();
			throw new StoreException(httpClient.getResponseMessage());
		}

		return httpClient;
	}


	/**
	 * For a null band, the store-percent-used part directly under the percentage resource is read.
	 * For a band, the band part must first match the request, and the same token is then looked up
	 * under that band part. Every error is rethrown as a StoreException with a fixed message and
	 * no cause.
	 */
	private float getPercentUsedFromBundle(TriplesBundle bundle, BandId bandId) {
		try {			
			MetaBundle metaTriplesBundle = new MetaBundle(bundle);
			NmxField percentage = metaTriplesBundle.getResource(PredefinedTokens.NMX_TYPE_PERCENTAGE);
			if (percentage == null) {
                Log.error(this, 17, "Getting percentage field did not succeed!");
				throw new StoreException("Percent used field is null!");		
			}

			if (bandId == null) {
				NmxNumber storePercentUsed = getRequestedValue(metaTriplesBundle, percentage, PredefinedTokens.NMX_TYPE_STORE_PERCENT_USED);
				return storePercentUsed.floatValue();
			}

			List bands = metaTriplesBundle.getPartsOfType(percentage, PredefinedTokens.NMX_TYPE_BAND);
			isBandIdValid(bandId, bands);	
			NmxField percentUsed = (NmxField) bands.get(0);		
			NmxNumber number = getRequestedValue(metaTriplesBundle, percentUsed, PredefinedTokens.NMX_TYPE_STORE_PERCENT_USED);
			return number.floatValue();

		} catch (Exception e) {
            Log.error(this, 18, "Getting store percent used from bundle did not succeed!");
			throw new StoreException("Getting store percent used from bundle did not succeed!");		
		}

	}


	/**
	 * Takes the first part of field whose type is token and returns that part's rdf:value as an
	 * NmxNumber. A null part list throws here. An empty one makes get(0) throw
	 * IndexOutOfBoundsException, which the callers' catch blocks turn into StoreException.
	 */
	private NmxNumber getRequestedValue(MetaBundle bundle, NmxField field,  NmxField token) {		
		if (bundle.getPartsOfType(field, token) == null) { 
            Log.error(this, 19, "Invalid field!");
			throw new StoreException("Invalid field!");
		}

		NmxField usedField = (NmxField) bundle.getPartsOfType(field, token).get(0);
		if (usedField == null) { 
            Log.error(this, 20, "Null field!");
			throw new StoreException("Null field!");
		}
		return (NmxNumber) bundle.getSingleObject(usedField, PredefinedTokens.RDF_VALUE);	
	}


	/********************************************************
	 *                   Get space used
	 ********************************************************/
	/**
	 * Gets the space used by this store 
	 */
	public long getSpaceUsed() {
		try {
			// A null band asks for the total space used by the whole store.
			return getSpaceUsed(null, 0, 0);
		} catch (IOException e) {
			throw new StoreException(e.getMessage(), e);
		}
	}


	/**
	 * Gets the amount of space used by this store 
	 * and the specified band
	 * @param bandId The band to get the space used for
	 */
	public long getSpaceUsed(BandId bandId) throws StoreException {
		try {
			return getSpaceUsed(bandId, 0, 0);
		} catch (IOException e) {
			throw new StoreException(e.getMessage(), e);
		}
	}


	@Override
	public long getSpaceUsed(BandId bandId, int connectTimeout, int readTimeout) throws StoreException, IOException {
		// As with percent used, 410 has no special case here and is reported as StoreException.
		GenericHttpClient httpClient = connectAndGetResponseBytesForUsedSpace(bandId, connectTimeout, readTimeout);
		if (Log.isVerbose()) Log.verbose(this, 21, "Connection succeeded.");
		// The cast holds because connectAndGetResponseBytesForUsedSpace builds an RdfHttpClient in
		// both branches.
		TriplesBundle bundle = ((RdfHttpClient) httpClient).getResponseRdf();
		((RdfHttpClient) httpClient).end();
		return getSpaceUsedFromBundle(bundle, bandId);
	}


	/**
	 * Both branches build the same /retrieval/storeSpaceUsed path and differ only in whether
	 * bandId=<id>& comes before returnFormat=BRDF. Status handling matches the percent-used
	 * helper: 503 gives StoreBusyException and any other non-200 code gives StoreException.
	 */
	private GenericHttpClient connectAndGetResponseBytesForUsedSpace(BandId bandId, int connectTimeout, int readTimeout) throws StoreException,
	IOException {
		if (Log.isVerbose()) Log.verbose(this, 23, "Trying to connect to the client:" + getIpAddress() + "; servlet: " + STORE_SPACE_USED);
		//  <ipAddress>... /retrieval/storeSpaceUsed?bandId=<bandId>
		RdfHttpClient httpClient;
		if (bandId != null) {		
			StringBuffer httpString = new StringBuffer(HTTP_SCHEME);
			httpString.append(getIpAddress());
			httpString.append("/retrieval/storeSpaceUsed");
			httpString.append('?');
			httpString.append("bandId");
			httpString.append('=');
			httpString.append(bandId.toString());
			httpString.append('&');
			httpString.append(RETURN_FORMAT_PARAM);
			httpString.append('=');
			httpString.append(BRDF_RETURN_FORMAT);	
			httpClient = getRdfHttpClient(httpString.toString(), connectTimeout, readTimeout);
		} else {
			StringBuffer httpString = new StringBuffer(HTTP_SCHEME);
			httpString.append(getIpAddress());
			httpString.append("/retrieval/storeSpaceUsed");
			httpString.append('?');
			httpString.append(RETURN_FORMAT_PARAM);
			httpString.append('=');
			httpString.append(BRDF_RETURN_FORMAT);
			httpClient = getRdfHttpClient(httpString.toString(), connectTimeout, readTimeout);
		}
		httpClient.get();

		int statusCode = httpClient.getResponseCode();
		if (statusCode == 503) {
			httpClient.end();
			throw new StoreBusyException();
		} 
		if (statusCode != 200) {
            Log.error(this, 24, "StatusCode = " + statusCode + "  problem downloading used space for store! Error message: " + httpClient.getResponseMessage());
			httpClient.end();
			throw new StoreException(httpClient.getResponseMessage());
		}

		return httpClient;
	}


	/**
	 * Follows the same steps as getPercentUsedFromBundle but starts from the space-used resource
	 * and looks for the store-space-used token, converting the number with longValue(). A
	 * mismatched band or a missing part ends in a StoreException with no cause.
	 */
	private long getSpaceUsedFromBundle(TriplesBundle bundle, BandId bandId) {
		try {			
			MetaBundle metaTriplesBundle = new MetaBundle(bundle);
			NmxField spaceUsed = metaTriplesBundle.getResource(PredefinedTokens.NMX_TYPE_SPACE_USED);
			if (spaceUsed == null) {
                Log.error(this, 25, "Getting space used field did not succeed!");
				throw new StoreException("Space used field is null!");		
			}
			if (bandId == null) {
				NmxNumber totalSpaceUsed = getRequestedValue(metaTriplesBundle, spaceUsed, PredefinedTokens.NMX_TYPE_STORE_SPACE_USED);
				return totalSpaceUsed.longValue();
			}

			List bands = metaTriplesBundle.getPartsOfType(spaceUsed, PredefinedTokens.NMX_TYPE_BAND);
			isBandIdValid(bandId, bands);	
			NmxField storeSpaceUsed = (NmxField) bands.get(0);			
			NmxNumber number = getRequestedValue(metaTriplesBundle, storeSpaceUsed, PredefinedTokens.NMX_TYPE_STORE_SPACE_USED);
			return number.longValue();
		} catch (Exception e) {
            Log.error(this, 26, "Getting store percent used from bundle did not succeed!");
			throw new StoreException("Getting store percent used from bundle did not succeed!");		
		}

	}


	/********************************************************
	 *                   Get bandIds
	 ********************************************************/
	/**
	 * Gets a list of the bandId that this store has 
	 * @return A list of the bandId that this store has
	 */

	@Override
	public Set<BandId> getBandIds() throws StoreException {	
		try {
			// Copying into a LinkedHashSet keeps the store's order and drops repeated ids, as
			// judged by BandId's equals and hashCode.
			return new LinkedHashSet<BandId>(getBandIds(0, 0));
		} catch (IOException e) {
			throw new StoreException(e.getMessage(), e);
		}
	}


	@SuppressWarnings("unchecked")
	@Override
	public List<BandId> getBandIds(int connectTimeout, int readTimeout) throws StoreException, IOException {
		// The cast holds because connectAndGetResponseBytesForAllBands always builds an
		// RdfHttpClient; the client is ended before the triples are parsed.
		RdfHttpClient httpClient = (RdfHttpClient) connectAndGetResponseBytesForAllBands(connectTimeout, readTimeout);
		TriplesBundle bundle = httpClient.getResponseRdf();
		httpClient.end();
		return extractBandIds(bundle);
	}


	/**
	 * Synchronized on this proxy, so concurrent calls to this overload run one at a time; the
	 * timed overload below is not synchronized.
	 */
	public synchronized Set<BandId> getTimeSeriesBandIds() throws StoreException {
		try {
			return new LinkedHashSet<BandId>(getTimeSeriesBandIds(0, 0));
		} catch (IOException e) {
			throw new StoreException(e.getMessage(), e);
		}
	}

	public List<BandId> getTimeSeriesBandIds(int connectTimeout, int readTimeout) throws StoreBusyException, IOException {		

		// getBandIds returns a fresh ArrayList built by extractBandIds, so removing
		// non-time-series ids in place through the iterator touches no other list.
		List<BandId> bandIdsList = getBandIds(connectTimeout, readTimeout);	
		for (Iterator iter = bandIdsList.iterator(); iter.hasNext(); ) if (! ((BandId) iter.next()).isTimeSeries())  
			iter.remove();
		return bandIdsList;

	}


	/**
	 * Asks for every band with the query string returnFormat=BRDF and no band filter. It returns
	 * the client open on 200, throws StoreBusyException on 503 and StoreException on other codes;
	 * 410 is not special-cased.
	 */
	private GenericHttpClient connectAndGetResponseBytesForAllBands(int connectTimeout, int readTimeout) throws StoreException, IOException {
		//  <ipAddress>... /retrieval/availability/allBands?returnFormat=BRDF
        if (Log.isVerbose()) Log.verbose(this, 28, "Trying to connect to the client:" + getIpAddress() + "; servlet: " + AVAILABLE_BANDS);
		StringBuffer httpString = new StringBuffer(HTTP_SCHEME);
		httpString.append(getIpAddress());
		httpString.append("/retrieval/availability/allBands");
		httpString.append('?');
		httpString.append(RETURN_FORMAT_PARAM);
		httpString.append('=');
		httpString.append(BRDF_RETURN_FORMAT);	
		RdfHttpClient httpClient = getRdfHttpClient(httpString.toString(), connectTimeout, readTimeout);
		httpClient.get();

		int statusCode = httpClient.getResponseCode();
		if (statusCode == 503) {
			httpClient.end();
			throw new StoreBusyException();
		} 
		if (statusCode != 200) {
            Log.error(this, 29, "StatusCode = " + statusCode + " problem downloading get bandIds! Error message: " + httpClient.getResponseMessage());
			httpClient.end();
			throw new StoreException(httpClient.getResponseMessage());
		}
		if (Log.isVerbose()) Log.verbose(this, 30, "Connection succeeded.");
		return httpClient;
	}


	/**
	 * Adds one BandId for each band part of the all-bands resource, taken from that part's first
	 * bandId object. A bundle without the resource gives an empty list, while any other parsing
	 * error becomes a StoreException with no cause.
	 */
	private List<BandId> extractBandIds(TriplesBundle bundle) {
		if (Log.isDebug()) Log.debug(this, 31, "Started extracting bandIds from client's response.");
		try {	
			List<BandId> bandList = new ArrayList<BandId>();
			MetaBundle metaTriplesBundle = new MetaBundle(bundle);
			List bands = getAllBandsFromBundle(metaTriplesBundle);

			for (Iterator iter = bands.iterator(); iter.hasNext();) { 
				NmxField field = (NmxField) iter.next();	
				addBandIdsToList(bandList, metaTriplesBundle, field);
			}	
			return bandList; 
		} catch (Exception e) {
            Log.error(this, 32, "Could not extract bandIds! ");
			throw new StoreException("Could not extract bandIds! ");
		}		
	}


	/**
	 * Band parts that carry no bandId object add nothing, so the result can be shorter than the
	 * number of band parts.
	 */
	private void addBandIdsToList(List bandList, MetaBundle metaTriplesBundle, NmxField field) {
		List bandIds = (List) metaTriplesBundle.getObjectsWithSubjectPredicate(field, PredefinedTokens.NMX_TERMS_BANDID);
		if (bandIds.size() > 0) {
			NmxField bandId = (NmxField) ((ArrayList) metaTriplesBundle.getObjectsWithSubjectPredicate(field, PredefinedTokens.NMX_TERMS_BANDID)).get(0);						
			if (bandId != null) {
				BandId newBandId = new BandId(bandId.toString());   
				bandList.add(newBandId);
			}
		}
	}


	@SuppressWarnings("unchecked")
	private List<BandId> getAllBandsFromBundle(MetaBundle metaTriplesBundle) throws MultipleValuesException {
		// A missing all-bands resource is treated as "no bands" rather than as an error. Otherwise
		// the returned list holds NmxField parts, which extractBandIds casts element by element.
		NmxField allBands = metaTriplesBundle.getResource(PredefinedTokens.NMX_TYPE_ALL_BANDS);
		if (allBands == null) return new ArrayList<BandId>();
		return metaTriplesBundle.getPartsOfType(allBands, PredefinedTokens.NMX_TYPE_BAND);
	}


	/********************************************************
	 *                   Get available ranges
	 ********************************************************/    
	/** Gets the PacketRangeList containing information consisting of 
	 * what data the store has for a particular band in relation to
	 * the range of time of that data and the range of the sequence 
	 * numbers for that data
	 * @param bandId the band to get available ranges for
	 */
	@Override
	protected PacketRangeList getAvailableRanges(BandId bandId) throws StoreException {
		try {
			// Zero timeouts are passed through; an IOException here becomes StoreException with
			// the cause chained.
			return getAvailableRanges(bandId, 0, 0);
		} catch (IOException e) {
			throw new StoreException(e.getMessage(), e);
		}
	}


	@Override
	protected PacketRangeList getAvailableRanges(BandId bandId, int connectTimeout, int readTimeout) throws StoreException, IOException {
		try {	
			
			// This try covers the request and the parsing. As a result, a 503 reaches the caller
			// as a StoreException carrying the busy exception's message rather than as
			// StoreBusyException.
			RdfHttpClient httpClient = (RdfHttpClient) connectAndGetAvailabilityForBand(bandId, connectTimeout, readTimeout);
			TriplesBundle bundle = httpClient.getResponseRdf();
			httpClient.end();
			return extractPacketRangeList(bundle, bandId);
		} catch (Exception e) {
            Log.error(this, 33, "Getting available ranges did not succeed!", e);
			throw new StoreException("Getting available ranges did not succeed! Error:" + e.getMessage());		
		}
	}


	private GenericHttpClient connectAndGetAvailabilityForBand(BandId bandId, int connectTimeout, int readTimeout) throws StoreException, IOException {
        if (Log.isVerbose()) Log.verbose(this, 34, "Trying to connect to the client:" + getIpAddress() + "; servlet: " + DATA_AVAILABILITY_FOR_BANDS);
		// HTTP retrieval of request of bandId 
		// <ipAddress>/retrieval/availability/bands?bandId=<bandId>&returnFormat=BRDF 
		StringBuffer httpString = new StringBuffer(HTTP_SCHEME);
		httpString.append(getIpAddress());
		httpString.append("/retrieval/availability/bands");
		httpString.append('?');
		httpString.append("bandId");
		httpString.append('=');
		httpString.append(bandId.toString());
		httpString.append('&');
		httpString.append(RETURN_FORMAT_PARAM);
		httpString.append('=');
		httpString.append(BRDF_RETURN_FORMAT);	
		RdfHttpClient httpClient = getRdfHttpClient(httpString.toString(), connectTimeout, readTimeout);
		httpClient.get();

		int statusCode = httpClient.getResponseCode();
		if (statusCode == 503) {
			httpClient.end();
			throw new StoreBusyException();
		}
		if (statusCode != 200) {
            Log.error(this, 35, "StatusCode = " + statusCode + " problem downloading available ranges! Error message: " + httpClient.getResponseMessage());
			httpClient.end();
			throw new StoreException(httpClient.getResponseMessage());
		}

		if (Log.isVerbose()) Log.verbose(this, 36, "Connection succeeded.");
		return httpClient;
	}


	@SuppressWarnings("unchecked")
	protected PacketRangeList extractPacketRangeList(TriplesBundle bundle, BandId bandId) throws Exception {
		if (Log.isDebug()) Log.debug(this, 37, "Started extracting packetRangeList from client's response.");

		PacketRangeList packetRanges = new PacketRangeList();	
		MetaBundle metaTriplesBundle = new MetaBundle(bundle);
		List<NmxField> bands = getAvailabilityBandsFromBundle(metaTriplesBundle);
		if (bands == null) return null;
		if (bands.size() > 1) {
			throw new StoreException("Extracted multiple bands from bundle when it should be maximum one!");
		}
		if (bands.size() == 1) {
			packetRanges = buildPacketRangesFromBundle(metaTriplesBundle, metaTriplesBundle.getParts(bands.get(0)));
			isBandIdValid(bandId, bands);
		}
		if (Log.isDebug()) Log.debug(this, 38, "Extracted " + packetRanges.size() + " packetRanges from message.");
		return packetRanges;
	}


	@SuppressWarnings("unchecked")
	private PacketRangeList buildPacketRangesFromBundle(MetaBundle bundle, List times) throws MultipleValuesException, Exception {
		PacketRangeList packetRanges = new PacketRangeList();
		for (Iterator iter = times.iterator(); iter.hasNext();) {
			NmxField time = (NmxField) iter.next();
			// The range type is read before the times are checked, so a part later skipped for
			// lacking times is still asked for its rdf:type.
			boolean isPacketRangeContiguous = isPacketRangeContiguous(bundle, time);
			List times1 = bundle.getPartsOfType(time, PredefinedTokens.NMX_TYPE_TIME);	
			if (! areTimesValid(bundle, times1)) continue;
			long startTime = getStartTime(bundle, times1);
			long endTime = getEndTime(bundle, times1);

			List seqNums = getSequenceRanges(bundle, time);
			int start = getStartSeqNum(bundle, seqNums);
			int end = getEndSeqNum(bundle, seqNums);

			PacketRange packetRange = null;
			if (isPacketRangeContiguous) {
				packetRange = new ContiguousPacketRange(startTime, endTime, start, end);
				if (Log.isDebug()) Log.debug(this, 39, "Extracted a contiguous packetRange");
			} else {
				packetRange = new SeparatePacketRange(startTime, endTime, start, end);
				if (Log.isDebug()) Log.debug(this, 40, "Extracted a separate packetRange");
			}
			packetRanges.add(packetRange);
		} 
		return packetRanges;
	}


	/**
	 * Returns false, meaning the caller skips the range, only when there are no time parts. Time
	 * parts that are present but incomplete throw instead. Only the first time part is inspected.
	 */
	private boolean areTimesValid(MetaBundle bundle, List times) throws Exception {
		if (times == null || times.size() == 0) return false;
		if (bundle.getObjectWithSubjectPredicate((NmxField) times.get(0), PredefinedTokens.NMX_TERMS_START_INCLUSIVE) == null || 
				bundle.getObjectWithSubjectPredicate((NmxField) times.get(0), PredefinedTokens.NMX_TERMS_END_EXCLUSIVE) == null) {
            Log.error(this, 41, "Can not extract times from triples!");
			throw new StoreException("Time field is null!");
		}
		return true;
	}


	private int getEndSeqNum(MetaBundle bundle, List seqNums) throws MultipleValuesException {
		// The end sequence number comes from the end-inclusive predicate, so both sequence bounds
		// belong to the range, while the time end comes from an exclusive predicate.
		return ((NmxNumber) bundle.getObjectWithSubjectPredicate((NmxField) seqNums.get(0), PredefinedTokens.NMX_TERMS_END_INCLUSIVE)).intValue();
	}


	private int getStartSeqNum(MetaBundle bundle, List seqNums) throws MultipleValuesException {
		// Reads the start-inclusive number from the first sequence part; checkIfSeqNumsValid has
		// already confirmed it is present.
		return ((NmxNumber) bundle.getObjectWithSubjectPredicate((NmxField) seqNums.get(0), PredefinedTokens.NMX_TERMS_START_INCLUSIVE)).intValue();
	}


	private List getSequenceRanges(MetaBundle bundle, NmxField time) throws Exception {
		// Every part must carry sequence numbers; an empty list here makes get(0) in
		// checkIfSeqNumsValid throw IndexOutOfBoundsException.
		List seqNums = bundle.getPartsOfType(time, PredefinedTokens.NMX_TYPE_SEQNUM);
		checkIfSeqNumsValid(bundle, seqNums);
		return seqNums;
	}


	private void checkIfSeqNumsValid(MetaBundle bundle, List seqNums) throws Exception {
		// Only the first sequence part is checked, and both its start and its end must be present.
		if (bundle.getObjectWithSubjectPredicate((NmxField) seqNums.get(0), PredefinedTokens.NMX_TERMS_START_INCLUSIVE) == null || 
				bundle.getObjectWithSubjectPredicate((NmxField) seqNums.get(0), PredefinedTokens.NMX_TERMS_END_INCLUSIVE) == null) {
			Log.error(this, 42, "Can not extract sequence numbers from triples!");
			throw new StoreException("Sequence number field is null!");
		}
	}


	private long getEndTime(MetaBundle bundle, List times1) throws MultipleValuesException {
		// End time comes from the end-exclusive predicate and is returned in nanoseconds via
		// getNanoseconds().
		return ((NmxTime) bundle.getObjectWithSubjectPredicate((NmxField) times1.get(0), PredefinedTokens.NMX_TERMS_END_EXCLUSIVE)).getNanoseconds();
	}


	private long getStartTime(MetaBundle bundle, List times1) throws MultipleValuesException {
		// Start time comes from the start-inclusive predicate of the first time part, also in
		// nanoseconds.
		return ((NmxTime) bundle.getObjectWithSubjectPredicate((NmxField) times1.get(0), PredefinedTokens.NMX_TERMS_START_INCLUSIVE)).getNanoseconds();
	}


	private boolean isPacketRangeContiguous(MetaBundle bundle, NmxField time) throws MultipleValuesException {
		// Any rdf:type other than the contiguous-range token produces a SeparatePacketRange in the
		// caller.
		Object objectType = bundle.getObjectWithSubjectPredicate(time, RdfSchema.RDF_TYPE);
		if (objectType.equals(PredefinedTokens.NMX_TYPE_CONTIGUOUS_PACKET_RANGE))	return true;
		return false;
	}


	/**
	 * Unlike the all-bands lookup, a missing availability resource is an error here rather than an
	 * empty result.
	 */
	private List getAvailabilityBandsFromBundle(MetaBundle bundle) throws Exception { 

		NmxField dataAvailability = bundle.getResource(PredefinedTokens.NMX_TYPE_DATA_AVAILABILITY);
		if (dataAvailability == null ) {
			Log.error(this, 43, "Can not extract data availability type");
			throw new StoreException("Available data field is null!");
		}
		return bundle.getPartsOfType(dataAvailability, PredefinedTokens.NMX_TYPE_BAND);
	}


	/***********************************************************
	 *         	Process packets as they arrive 
	 ***********************************************************/
	/**
	 * Gets the packets either by sequence or by time range and invokes 
	 * their corresponding methods in the handler
	 * @param packetHandler the handler to be invoked when a packet is processed
	 * @param sequenceRange The range of sequence numbers to get packets for
	 * @param timeRange The range of time to get packets for
	 */
	@Override
	public void getUsingSequenceAndTime(NpPacketHandler packetHandler, SequenceRange sequenceRange, TimeRange timeRange) 
	throws StoreException, NPException {
		// Zero timeouts are passed through to the timed overload.
		getUsingSequenceAndTime(packetHandler, sequenceRange, timeRange, 0, 0);
	} 


	/**
	 * Gets the packets either by sequence or by time range and invokes 
	 * their corresponding methods in the handler, sets the connect and 
	 * read timeouts for the http connection to the store
	 * @param packetHandler the handler to be invoked when a packet is processed
	 * @param sequenceRange The range of sequence numbers to get packets for
	 * @param timeRange The range of time to get packets for
	 * @param connectTimeout  the number of milliseconds to wait for 
	 * the socket connection to the server to be established. 
	 * @param readTimeout the time in milliseconds to wait when retrieving data over an 
	 * already established http connection
	 */
	@Override
	public void getUsingSequenceAndTime(NpPacketHandler packetHandler, SequenceRange sequenceRange, TimeRange timeRange, int connectTimeout, int readTimeout) throws StoreException, NPException {
		try {	

			// At least one range must be given; this IllegalArgumentException is caught below and
			// rethrown as StoreException.
			if (sequenceRange == null && timeRange == null) throw new IllegalArgumentException("Null parameters! At least one of the parameters sequenceRange or timeRange should not be null!");

			if (Log.isVerbose()) Log.verbose(this, 44, "Trying to connect to the client:" + getIpAddress() + "; servlet: " + GET_USING_SEQUENCE_AND_TIME);		
			//  <ipAddress>... /retrieval/latestPacket?bands=<bandId>&startTime=..&endTime=..&startSeqNum=..&endSeqNum=..
			// The handler must return a HashSet. Any other set type fails this cast, and the
			// failure surfaces as a StoreException.
			HashSet bandIds = (HashSet) packetHandler.getBandIds();
			// One request is made per band, in the set's iteration order. The loop stops at the
			// first failure, and packets from earlier bands have already reached the handler by
			// then.
			for (Iterator iterator = bandIds.iterator(); iterator.hasNext();) {				
				BandId bandId = (BandId) iterator.next();	
				// The band id's string form is sent as the bands parameter, so each request names
				// exactly one band.
				GenericHttpClient httpClient =  sendHttpRequestForBand(sequenceRange, timeRange, bandId.toString(), connectTimeout, readTimeout);
				if(Log.isVerbose()) Log.verbose(this, 45, "Connection succeeded.");	
				try {
					getAndProcessAPacket(packetHandler, bandId, httpClient);
				} finally {
					// end() runs even when processing throws, so each band's connection is
					// released before the next one opens or the error propagates.
					httpClient.end();
				}
			}

		} catch (StoreBusyException e) {  
			Log.error(this, 54, e.getMessage(), e);
			throw e;
		} catch (Exception e) {
            Log.error(this, 46, "Get using sequence and time range did not succeed!", e);
			throw new StoreException("Unable to get packets for sequence range and time range! Error: " + e.getMessage());
		}
	}    

	/**
	 * Returns the client open on 200 for the caller to read and end. A ConnectException becomes a
	 * StoreException with a fixed message. Other exceptions, including the StoreBusyException
	 * thrown for 503, pass through to getUsingSequenceAndTime's handlers.
	 */
	private GenericHttpClient sendHttpRequestForBand(SequenceRange sequenceRange, TimeRange timeRange, String bands, int connectTimeout, int readTimeout) throws Exception {
		GenericHttpClient httpClient = null;
		try {
			httpClient = getHttpClient(sequenceRange, timeRange, bands, connectTimeout, readTimeout);
			httpClient.get();

			int statusCode = httpClient.getResponseCode();
			if (statusCode == 503) {
				httpClient.end();
				throw new StoreBusyException();
			}
			if (statusCode != 200) {
                Log.error(this, 49, "StatusCode = " + statusCode + " problem downloading packets for the given time range and sequence range! Error message: " + httpClient.getResponseMessage());
				httpClient.end();
				throw new StoreException(httpClient.getResponseMessage());
			}
			return httpClient;
		} catch (ConnectException e) {	
            Log.error(this, 47, "Connection to get using sequence and time range did not succeed!");
			throw new StoreException("Unable to connect to get using sequence range and time range!");
		}	
	}

	/**
	 * Reads packets until the response body ends, waiting for bytes that have not yet arrived.
	 * Packets whose band differs from the requested band are
	 * dropped without being handed to the handler.
	 */
	private void getAndProcessAPacket(NpPacketHandler packetHandler, BandId bandId, GenericHttpClient httpClient) throws NPException, IOException {
		// The pushback wrapper lets hasMoreData peek one byte to detect the end of the body
		// without losing that byte.
		PushbackInputStream inputStream = new PushbackInputStream(httpClient.getResponseBodyAsStream());
		while (hasMoreData(inputStream)) {		
			// DataInputStream keeps no buffer of its own, so wrapping the same pushback stream
			// again on each pass skips no bytes.
			DataInputStream stream = new DataInputStream(inputStream);
			NPPacket packet = null;
			try {
				// A body that ends partway through a packet makes create throw an IOException,
				// which is reported as a StoreException.
				packet = NpPacketFactory.instance().create(stream);
			} catch (IOException e) {
                Log.error(this, 48, "Could not build packet from data stream!");
				throw new StoreException("Could not build packet from data stream!");
			}			
			if (packet.getBandId().equals(bandId)) {
				packetHandler.process(packet);
			}			
		}
	}

	/**
	 * Reads one byte and pushes it back; the default PushbackInputStream buffer holds exactly one
	 * byte, which is all a single unread needs.
	 */
	private static boolean hasMoreData(PushbackInputStream in) throws IOException {
		int next = in.read();
		if (next == -1) return false;
		in.unread(next);
		return true;
	}

	private GenericHttpClient getHttpClient(SequenceRange sequenceRange, TimeRange timeRange, String bands, int connectTimeout, int readTimeout) throws Exception {

		GenericHttpClient httpClient = null;

		// The empty strings stay only for an absent range, and that range's parameters are never
		// appended to the URL.
		String startTime = "";
		String endTime = "";
		String startSeqNum = "";
		String endSeqNum = "";
		if (timeRange != null) {
			startTime = (new Long(timeRange.getStart())).toString();
			endTime = (new Long(timeRange.getEnd())).toString();
		}

		if (sequenceRange != null) {
			startSeqNum = (new Integer(sequenceRange.getStart())).toString();
			endSeqNum = (new Integer(sequenceRange.getEnd())).toString();
		}

		// The path matches the latest-packet query, but the parameter here is bands rather than
		// bandId, together with range bounds.
		StringBuffer httpString = new StringBuffer(HTTP_SCHEME);
		httpString.append(getIpAddress());
		httpString.append("/retrieval/latestPacket");
		httpString.append('?');
		httpString.append("bands");
		httpString.append('=');
		httpString.append(bands);
		httpString.append('&');

		// 1. both are not null
		if(sequenceRange != null && timeRange != null) { 
			httpString.append("startTime");
			httpString.append('=');
			httpString.append(startTime);
			httpString.append('&');
			httpString.append("endTime");
			httpString.append('=');
			httpString.append(endTime);
			httpString.append('&');
			httpString.append("startSeqNum");
			httpString.append('=');
			httpString.append(startSeqNum);
			httpString.append('&');
			httpString.append("endSeqNum");
			httpString.append('=');
			httpString.append(endSeqNum);
			httpClient = getHttpClient(httpString.toString(), connectTimeout, readTimeout);	
		} else if ( sequenceRange == null && timeRange != null) {
			//2. only the timeRange is not null (and the sequence range is null)
			httpString.append("startTime");
			httpString.append('=');
			httpString.append(startTime);
			httpString.append('&');
			httpString.append("endTime");
			httpString.append('=');
			httpString.append(endTime);
			httpClient = getHttpClient(httpString.toString(), connectTimeout, readTimeout);				
		} else if ( sequenceRange != null && timeRange == null) {
			// 3. only the sequenceRange is not null
			httpString.append("startSeqNum");
			httpString.append('=');
			httpString.append(startSeqNum);
			httpString.append('&');
			httpString.append("endSeqNum");
			httpString.append('=');
			httpString.append(endSeqNum);
			httpClient = getHttpClient(httpString.toString(), connectTimeout, readTimeout);				
		}
		return httpClient;
	}



}
