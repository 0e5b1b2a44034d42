package ca.syberia.cfg;

import ca.syberia.apollo.MissionControl;
import ca.syberia.cfg.ApolloConfig.ResourceOwner;
import ca.syberia.rdf.ResourceInfo;
import ca.syberia.rdf.TurtleTriplesBundle;
import ca.syberia.util.Log;
import ca.syberia.web.HttpClient;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * ResourceOwnerProxy is the base proxy for any requests
 * that are sent to resource owners.
 *
 * It handles all direct communication with Resource Owners.
 *
 * It handles dynamic discovery of the resources an owner
 * knows about and caches that information for speedy
 * processing.
 *
 * It also provides some default retries and failure
 * handling.
 *
 */
public class ResourceOwnerProxy
	extends ResourceOwner {
    /**
     * m_dataUrl and m_metadataUrl are fetched with GET in addToRDF; the verify, accept and commit
     * URLs receive POSTs.
     */
    protected String m_dataUrl;
    protected String m_metadataUrl;
    private String m_name;
    private String m_verifyUrl;
    private String m_acceptUrl;
    private String m_commitUrl;


    /**
     * The data cache and the subject-URI cache are dropped together by accept, so the next
     * addToRDF fetches fresh data. An empty bundle counts as no cache, so an owner returning no
     * subjects is fetched on every call.
     */
    private TurtleTriplesBundle m_cachedData = null;
    private TurtleTriplesBundle m_cachedMetadata = null;
    private HashMap m_equivalentToResourceUriCache = null;
    private HashSet m_resourceUriCache = null;

    // Commit is just a POST to tell the owner to activate
    // the supplied config
    // We keep track of whether we are pending a commit or not
    // There is no need to do anything when nothing has been changed
    private boolean m_needCommit = false;

    /**
     * Shared by every proxy; looked up lazily and kept once non-null.
     */
    private static String m_armUri;

	/**
	 * Total attempts, not retries. A request is repeated only while the status is 0 or 503. After
	 * two 503s the sleeps add 2 x 1000 ms.
	 */
	private static final int maxNumHTTPRetries = 3;
	private static final long timeBetweenRetriesms = 1000L;

    private ResourceOwnerObservable m_observable;


	/**
	 * Create a new ResourceOwnerProxy
	 *
	 * @param ownerUri Me, as a Resource Owner
	 * @param dataUrl Where to get my data from
	 * @param metadataUrl Where to get metada from
	 * @param verifyUrl Where to tell me to verify my data
	 * @param acceptUrl Where to tell me to accept proposed data
	 * @param commitUrl Where to tell me to commit a change
	 * @param name Human friendly name
     */
    public ResourceOwnerProxy(String ownerUri, String dataUrl, String metadataUrl,
    						  String verifyUrl, String acceptUrl, String commitUrl,
    						  String name) {

    	super(ownerUri);

    	m_dataUrl = dataUrl;
    	m_metadataUrl = metadataUrl;

    	m_name = name;

            m_verifyUrl = verifyUrl;
            m_acceptUrl = acceptUrl;
            m_commitUrl = commitUrl;

    }

    /**
     * Call my resource owner's verify url with their subset of the
     * changes to be proposed.
     *
     * @param rdf The full set of changes to verify
     */
    protected void verify(TurtleTriplesBundle rdf, List messages)
            throws ValidationException {

    	try {

            // Only this owner's subset is sent. If none of the changes are its own, nothing is
            // posted and verify succeeds.
            TurtleTriplesBundle myResources = getMyResources(rdf);
            if (myResources.getSubjects().size() != 0) {

                // POST this to the correct verify URI
                Result response = post(m_verifyUrl, myResources);
                processResponse(response, ConfigResponse.VERIFY, messages);
            }


    	}
        catch (Exception e) {
            Log.debug(this, 771, "Error during verify from owner " + getOwnerUri());
            // Any failure, including an error response from processResponse, surfaces as a
            // ValidationException. Messages added before the throw stay in the list.
            throw new ValidationException(e.getMessage());
        }
    }

    /**
     * Accept proposed changes
     */
    protected void accept(TurtleTriplesBundle rdf, List messages) throws Exception {

        TurtleTriplesBundle myResources = getMyResources(rdf);
        if (myResources.getSubjects().size() != 0) {

            // The caches are cleared and the commit flag set before the post, so a failed accept
            // still forces a refetch and a later commit attempt. Metadata is left cached.
            m_cachedData = null;
            m_resourceUriCache = null;
            m_needCommit = true;
            Result response = post(m_acceptUrl, (String)null);
            processResponse(response, ConfigResponse.ACCEPT, messages);
            // You should wait for commits

        }
    }

    /**
     * Commit a change (toss the switch on )
     */
    protected void commit(List messages) throws CommitException {

        try {
            // Nothing is posted unless an accept for this owner happened since the last successful
            // commit.
            if (m_needCommit) {
                Result response = post(m_commitUrl, (String)null);
                processResponse(response, ConfigResponse.COMMIT, messages);
                // Reached only when processResponse did not throw, so a failed commit leaves the
                // flag set and the next commit retries.
                if (response.isResultOK()) {
                    m_needCommit = false;
                }
            }
        }
        catch (Exception e) {
            Log.error(this, 888, "Error during commit", e);
            throw new CommitException(e.getMessage());
        }
    }

    /**
     * Add my data and metadata to the supplied
     * ResourceInfo
     */
    public void addToRDF(ResourceInfo rdf) throws Exception {


        // Data and metadata are cached independently; either may come from cache while the other
        // is fetched.
        boolean usedCachedData = getCachedData(rdf.getData());
        if (!usedCachedData) {

            long startTime = 0;

            Log.debug(this, 873, "Using Fresh Data");
            Result result = doGet(m_dataUrl);
            // A 2xx with no body is a failure too.
            if (!result.isResultOK() || result.resultBody == null) {
                throw new Exception("Could not get data for "
                        + m_name
                        + " ("
                        + m_dataUrl
                        + ") because status is " + result.status);

            }

            // startTime is only set when debug logging is on, and the elapsed time is only
            // computed under the same check.
            if (Log.isDebug()) {
                Log.debug(this, 303, "Parsing data Response");
                startTime = new Date().getTime();
            }
            TurtleTriplesBundle responseTriples = new TurtleTriplesBundle(result.resultBody);

            if (Log.isDebug()) {
                Log.debug(this, 303, "Done Parsing data response which took " + (new Date().getTime() - startTime));
                Log.debug(this, 101, "Response Data has " + responseTriples.getAllTriples().size() + " triples");
            }
            rdf.getData().addAllTriplesFrom(responseTriples);

            // populate caches
            m_cachedData = responseTriples;
            // The subject-URI cache is the set of subjects of the data response; getResourceUris
            // reads it.
            m_resourceUriCache = new HashSet(responseTriples.getSubjects());

	    }
        if (usedCachedData) {
            Log.debug(this, 9021, "Using Cached Data");
        }

        // Nothing here clears the metadata cache, so after the first non-empty fetch metadata is
        // not requested again.
        boolean usedCachedMetadata = getCachedMetadata(rdf.getMetaData());
        if (!usedCachedMetadata) {
            Log.debug(this, 370, "Using fresh meta data");
            long startTime = 0;
            Result result = doGet(m_metadataUrl);
            if (!result.isResultOK() || result.resultBody == null) {
                throw new  Exception("Could not get metadata for "
                        + m_name
                        + " because status is "
                        + result.status);
            }
            if (Log.isDebug()) {
                Log.debug(this, 309, "Parsing metadata");
                startTime = new Date().getTime();
            }
            TurtleTriplesBundle responseTriples = new TurtleTriplesBundle(result.resultBody);
            if (Log.isDebug()) {
                Log.debug(this, 310, "Done Parsing meta response which took " + (new Date().getTime() - startTime));
                Log.debug(this, 102, "Meta Response Data has " + responseTriples.getAllTriples().size() + " triples");
            }
            rdf.getMetaData().addAllTriplesFrom(responseTriples);
            m_cachedMetadata = responseTriples;
        }
        if (usedCachedMetadata) {
            Log.debug(this, 638, "Using cached metadata");
        }

    }

    /**
     * Use trusty old get to request information
     *
     * @param url The url to get with
     * @return The status code and body of the response
     */
    protected Result doGet(String url) throws Exception {

		try {

			int statusCode = 0;
			int numTries = 0;
			long startTime = 0;
			String resultString = null;

			// Status 0 means no response code has been read yet, so the first pass always runs. A
			// 0 after a try repeats without the pause; any other status ends the loop.
			while ((statusCode == 0 || statusCode == 503) &&
				   numTries < maxNumHTTPRetries) {

		        if (Log.isDebug()) {
					startTime = (new Date()).getTime();
	                Log.debug(this, 1, " Getting from " + url +
	                                   " at " + startTime +
						               " number of retries is " + numTries);
				}

                // Pauses only after a 503, never before the first attempt.
                if (statusCode == 503) {
                	// pause before retrying
                    Thread.sleep(timeBetweenRetriesms);
                }

                HttpClient client = new HttpClient(url);
                client.setRequestHeader("Content-Type", "application/turtle");
                client.setUseHTTPOneDotZero();

                try {
                client.get();
				// Counted after get(), but an exception from the client is not retried; it goes
				// straight to the catch.
				numTries++;
				statusCode = client.getResponseCode();
                resultString = client.getResponseBodyAsString();
                }
                finally {
				client.end();
                }

		        if (Log.isDebug()) {
	                Log.debug(this, 2, " Completed get from " + url +
	                                   " which took " + ((new Date()).getTime() - startTime) + "ms." +
						               "  Status code was " + statusCode);
				}

			}

			// After three 503s, the 503 is returned rather than thrown; callers check isResultOK.
			return new Result(statusCode, resultString);

		}
		catch (Exception e) {
			// The owner name and URL are added so the log and the caller's message identify the
			// owner.
			String message = "Unable to connect with " + m_name + " (" + url + ") because: " + e.getMessage();
			Log.error(this, 99, message, e);
			throw new  Exception(message, e);
		}
    }


    /*
     * Post the supplied changes to the supplied process.
     */
    protected Result post(String url, TurtleTriplesBundle triples) throws Exception {

        // Serialises the bundle to Turtle and sends it as the request body.
        return post(url, triples.writeTriples());

    }

    /*
     * Post the supplied to the supplied process.
     */
    protected Result post(String url, String body) throws Exception {

        try {

			int numTries = 0;
			int statusCode = 0;
			String resultString = "";
			long startTime = 0;

			while ((statusCode == 0 || statusCode == 503) &&
				   numTries < maxNumHTTPRetries) {

		        if (Log.isDebug()) {
                    startTime = (new Date()).getTime();
		            Log.debug(this, 3, " Posting to " + url +
		                               " at " + startTime +
					                   " number of retries is " + numTries);
		        }

	            if (statusCode == 503) {
	                // pause before retrying
	                Thread.sleep(timeBetweenRetriesms);
	            }

				HttpClient client = new HttpClient(url);
				client.setRequestHeader("Content-Type", "application/turtle");
				client.setUseHTTPOneDotZero();

				// Counted before posting; like doGet this allows three attempts, and client
				// exceptions are not retried.
				numTries++;
				try {
				// A null body sends a POST with no content; accept and commit use this.
				if (body == null) {
					client.post();
				}
				else {
					client.post(body);
				}

                statusCode = client.getResponseCode();
                resultString = client.getResponseBodyAsString();
				}
				finally {
				client.end();
				}

		        if (Log.isDebug()) {
	                Log.debug(this, 4, " Completed post to " + url +
	                                   " which took " + ((new Date()).getTime() - startTime) + "ms. " +
	                                   " Status code is " + statusCode);
		        }

		   }

		   return new Result(statusCode, resultString);

        }
        catch (Exception e) {
            String message = "Unable to connect with " + m_name + " because: " + e.getMessage();
            Log.error(this, 99, message, e);
            throw new  Exception(message, e);
        }
    }

    /**
     * Raw HTTP status and body of the last attempt.
     */
    protected static class Result {

        public int status;
        public String resultBody;

        public Result(int status, String resultBody) {
            this.status = status;
            this.resultBody = resultBody;
        }

        public boolean isResultOK() {
        	// Only 2xx counts as OK: 204 is OK, while 0, 304 and 503 are not.
        	return (status >= 200 && status < 300);
        }

   }

    /**
     * find out if the cached data is any good
     */
    private boolean isCacheGood(TurtleTriplesBundle cache) {
        if (cache == null || cache.getSubjects().size() == 0) {
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Get the list of uris from the resource
     */
    private boolean getCachedResourceList(HashSet dataToPopulate) {

        // Leaves the set untouched when nothing is cached, so callers get an empty set.
        if (m_resourceUriCache != null && m_resourceUriCache.size() != 0) {
            dataToPopulate.addAll(m_resourceUriCache);
        }
        return false;
    }

    /**
     * Do cached data if we can, fill up the data
     * structure
     */
    private boolean getCachedData(TurtleTriplesBundle dataToPopulate) {

        if (isCacheGood(m_cachedData)) {
            dataToPopulate.addAllTriplesFrom(m_cachedData);
            return true;
        }
        else {
            return false;
        }
    }


    /**
     * Do cached schema if we can, fill up the
     * meta data structure
     */
    private boolean getCachedMetadata(TurtleTriplesBundle schemaToPopulate) {

        if (isCacheGood(m_cachedMetadata)) {
            schemaToPopulate.addAllTriplesFrom(m_cachedMetadata);
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Tack all the messages together
     */
    private String buildMessage(List messages) {
        // Each message ends with a newline; an empty list gives an empty string.
        StringBuffer answer = new StringBuffer();
        Iterator iterator = messages.iterator();

        while (iterator.hasNext()) {

            answer.append(iterator.next().toString());
             answer.append("\n");

        }
        return answer.toString();
    }

    /**
     *
     * Convert the Result from a Verify request into something
     * useable.  If the result is not ok, populate the messages
     * structure with HumanMessages to give the operator a clue
     * as to what is going on
     */
    protected void processResponse(Result result, ConfigResponse.ActivityType action, List messages) throws Exception {

        if (result==null) return;

		// Fires for every non-null result before the status is checked, so observers hear about
		// failed requests too.
		notifyObservers();

        boolean emptyMessage = (result.resultBody.length() == 0);

        // 2xx with an empty body is plain success and adds no messages.
        if (result.isResultOK() && emptyMessage) {

            return;

        }
        else if (!result.isResultOK() && emptyMessage){

    	    // Non-2xx with no body: the status code becomes the error text.
    	    ConfigResponse response = new ConfigResponse(ConfigResponse.ERROR,
		                                                 action,
                                                        m_name,
                                                        String.valueOf(result.status));
		    messages.add(response);
		    Log.error(this, 82, response.getMessage());

            throw new Exception(response.getMessage());
        }

        // A non-2xx with a body is an error even if the body holds no error triples. Any error
        // triple also makes a 2xx fail; warnings and info do not.
        boolean foundError = !result.isResultOK();
        try {

            TurtleTriplesBundle resultBundle = new TurtleTriplesBundle(result.resultBody);

            // Only the first subject in the set's iteration order is read. A body with no subjects
            // throws here and is handled below.
            String subject = resultBundle.getSubjects().toArray()[0].toString();
            Collection errorMessages = resultBundle.getObjectsForSubjectAndPredicate(subject,
                                                                                     "http://nmx.ca/05/terms/error");
            Iterator iterator = errorMessages.iterator();

            while (iterator.hasNext()) {
	            ConfigResponse response = new ConfigResponse(ConfigResponse.ERROR,
		                                                     action,
	                                                         m_name,
	                                                         iterator.next().toString());
                messages.add(response);
                foundError = true;
            }

            errorMessages = resultBundle.getObjectsForSubjectAndPredicate(subject,
                                                                          "http://nmx.ca/05/terms/warning");
            iterator = errorMessages.iterator();
            while (iterator.hasNext()) {
	            ConfigResponse response = new ConfigResponse(ConfigResponse.WARNING,
		                                                     action,
	                                                         m_name,
	                                                         iterator.next().toString());
                messages.add(response);
            }

            errorMessages = resultBundle.getObjectsForSubjectAndPredicate(subject,
                                                                          "http://nmx.ca/05/terms/info");
            iterator = errorMessages.iterator();
            while (iterator.hasNext()) {
	            ConfigResponse response = new ConfigResponse(ConfigResponse.INFO,
		                                                     action,
	                                                         m_name,
	                                                         iterator.next().toString());
                messages.add(response);
            }
        }
        catch (Exception e) {
                // A parse failure adds a plain String, not a ConfigResponse, and on a 2xx does not
                // cause a throw.
                Log.error(this, 1, "Could not parse response from " + m_name, e);
                // So someone is choking on something
                try {
                    messages.add("Unknown problem from " + m_name + result.resultBody);
                }
                catch (Exception addMessageException) {
                }
        }

        if (foundError) {
            // The size check covers the whole shared list, including earlier owners' messages, so
            // the raw body is added only when the list is empty.
            if (messages.size() == 0 && result.resultBody != null) {
                // its not a human being returning this
	            ConfigResponse response = new ConfigResponse(ConfigResponse.ERROR,
		                                                     action,
	                                                        m_name,
	                                                         result.resultBody);
                messages.add(response);
            }
            // The thrown text joins every message in the list, not only this response's.
            throw new  Exception(buildMessage(messages));
        }
    }

    /**
     * Get a hashmap of equivalentToResourceUri to resourceUri.
     *
     * used by auto-completer
     *
     * @todo Will become stale over time with the current caching strategy.
     */
    protected HashMap getEquivalentToResourceUriMap () {

        if (m_equivalentToResourceUriCache == null) {

            TurtleTriplesBundle data = new TurtleTriplesBundle();
            TurtleTriplesBundle metaData = new TurtleTriplesBundle();

            // With no cached data or metadata, a throwaway empty map is returned and nothing is
            // stored, so a later call tries again.
            if (!getCachedData(data)) return new HashMap();
            if (!getCachedMetadata(metaData)) return new HashMap();

            // Built once; accept does not clear it. A key that occurs more than once keeps the
            // last URI in iteration order.
            m_equivalentToResourceUriCache = new HashMap();

            // Attaches the metadata so ResourceInfo can resolve each resource's equivalent.
            data.setMetaData(metaData);

            ResourceInfo allData = new ResourceInfo(data);

            Iterator iter = allData.getAllResourceUris().iterator();
            while (iter.hasNext()) {
                String nextResourceUri = (String)iter.next();
                String nextResourceType = allData.getEquivalentForResource(nextResourceUri);
                if (nextResourceUri != null) {
                    m_equivalentToResourceUriCache.put(nextResourceType,nextResourceUri);
                }
            }
        }
        return m_equivalentToResourceUriCache;
    }

    /**
     * Get a list of all the resource uris in this owner
     */
    protected HashSet getResourceUris () {

        // Always a new set, so callers may modify it without touching the cache.
        HashSet answer = new HashSet();
        getCachedResourceList(answer);
        return answer;
    }


    protected static String getArmUri() {

        if (m_armUri == null && MissionControl.instance() != null) {
            m_armUri = MissionControl.instance().getArmUri();
        }

        return m_armUri;
    }


    /**
     * Subscribes to notifications about all resources being updated
     * Will only be called with all resources at one amount a time, not
     *  individually
     *
     * @param o The observer
     */
    public void addAllResourceObserver(Observer o) {
        // Created lazily, so owners without observers skip notification.
        if (m_observable == null) {
            m_observable = new ResourceOwnerObservable();
        }
        m_observable.addObserver(o);

    }

    /**
     * Unsubscribes from notifications
     *
     * @param o The observer
     */
    public void removeAllResourceObserver(Observer o) {
        if (m_observable != null) {
            m_observable.deleteObserver(o);
        }
    }

    /**
     * Notify observers if this owner has observers
     */
    private void notifyObservers() {
        if (m_observable != null) {
            m_observable.notifyObservers();
        }
    }

    /**
     * Observable only notifies when its changed flag is set, and the flag is cleared after each
     * notify. setChanged is therefore needed on every call. Observers receive a null argument.
     */
    class ResourceOwnerObservable extends Observable {
        public void notifyObservers() {
            setChanged();
            super.notifyObservers();
        }

    }


}
