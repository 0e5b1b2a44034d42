/*
 * Talks to a remote configuration service over HTTP through five RDF clients, one each for the
 * data, metadata, propose, accept and commit endpoints. Reads use GET and parse the body into a
 * MetaBundle, or throw with the status code. Writes use POST, then turn any error, warning and
 * info statements in the response RDF into ConfigResponse entries appended to the caller's list,
 * and throw when an error is found. Every public request first sets the URI base on its client,
 * and both constructors end by calling setUseHTTPOneDotZero on each client.
 */
package ca.syberia.cfg.proxy;

import ca.syberia.cfg.ConfigGateway;
import ca.syberia.cfg.ConfigResponse;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxSchema;
import ca.syberia.rdf.MetaBundle;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.util.Log;
import ca.syberia.web.GenericHttpClient;
import ca.syberia.web.HttpClient;
import ca.syberia.web.HttpRetryClient;
import ca.syberia.web.RdfHttpClient;
import ca.syberia.web.RdfHttpClientImpl;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class HttpConfigGateway implements ConfigGateway {
    /**
     * Relative endpoint paths, joined to the host string by getUrl.
     */
    private static final String COMMIT_URL = "config/commit";
    private static final String ACCEPT_URL = "config/accept";
    private static final String PROPOSE_URL = "config/propose";
    private static final String METADATA_URL = "config/metadata";
    private static final String DATA_URL = "config/data";
    /**
     * Each client keeps the state of its last request, and that state is read back after get or
     * post to check status, content and body.
     */
    private final RdfHttpClient m_dataClient, m_metadataClient, m_proposeClient,
            m_acceptClient, m_commitClient;
    private final String m_baseUrl;
    private final String m_name;
    private final String m_uriBase;

    /**
     * Builds each client as an HttpRetryClient around an HttpClient for the joined URL, with name
     * as the remote name. Each client is then wrapped as an RDF client of binary type. The
     * parameter order differs from the other constructor, where the base URL comes first.
     */
    public HttpConfigGateway(final String name, final String host, final String uriBase) throws MalformedURLException {
        m_name = name;
        m_baseUrl = host;
        m_uriBase = uriBase;
        m_dataClient = getClient(name, getUrl(host, DATA_URL));
        m_metadataClient = getClient(name, getUrl(host, METADATA_URL));
        m_proposeClient = getClient(name, getUrl(host, PROPOSE_URL));
        m_acceptClient = getClient(name, getUrl(host, ACCEPT_URL));
        m_commitClient = getClient(name, getUrl(host, COMMIT_URL));
        initClients();
    }

    /**
     * Uses the given clients as they are, but still runs initClients on them, so every client
     * passed in must be non-null.
     */
    public HttpConfigGateway(final String baseUrl, final String name, final String uriBase, final RdfHttpClient dataClient,
                             final RdfHttpClient metadataClient, final RdfHttpClient proposeClient, final RdfHttpClient acceptClient,
                             final RdfHttpClient commitClient) {
        m_name = name;
        m_uriBase = uriBase;
        m_dataClient = dataClient;
        m_metadataClient = metadataClient;
        m_proposeClient = proposeClient;
        m_acceptClient = acceptClient;
        m_commitClient = commitClient;
        m_baseUrl = baseUrl;
        initClients();
    }

    public String getBaseUrl() {
        return m_baseUrl;
    }

    /**
     * Needs both an OK status and a non-empty body, so an OK response with no content also throws.
     * startTime is only taken when debug is on, and the elapsed time is only logged then.
     */
    public MetaBundle getData() throws Exception {
        Log.debug(this, 873, "Getting Fresh Data");
        m_dataClient.setBase(getUriBase());
        m_dataClient.get();
        if (m_dataClient.isResultOK() && m_dataClient.hasContent()) {
            long startTime = 0;
            if (Log.isDebug()) {
                Log.debug(this, 303, "Parsing data Response");
                startTime = System.currentTimeMillis();
            }
            MetaBundle responseTriples =
                    new MetaBundle(m_dataClient.getResponseRdf());
            if (Log.isDebug()) {
                Log.debug(this, 303, new StringBuffer().append("Done Parsing data response which took ").append(System.currentTimeMillis() - startTime).toString());
                Log.debug(this, 101, new StringBuffer().append("Response Data has ").append(responseTriples.size()).append(" triples").toString());
            }
            return responseTriples;
        } else {
            throw new Exception(new StringBuffer().append("Could not get data for ").append(m_name).append(" because status is ").append(m_dataClient.getResponseCode()).toString());
        }
    }

    /**
     * Follows the same GET, check and parse steps as getData, against the metadata endpoint.
     */
    public MetaBundle getMetadata() throws Exception {
        if (Log.isDebug()) {
            Log.debug(this, 370, "Getting fresh meta data");
        }
        m_metadataClient.setBase(getUriBase());
        m_metadataClient.get();
        if (m_metadataClient.isResultOK() && m_metadataClient.hasContent()) {
            long startTime = 0;
            if (Log.isDebug()) {
                Log.debug(this, 309, "Parsing metadata");
                startTime = System.currentTimeMillis();
            }
            TriplesBundle rdf = m_metadataClient.getResponseRdf();
            MetaBundle responseTriples = new MetaBundle(rdf);
            if (Log.isDebug()) {
                Log.debug(this, 310, new StringBuffer().append("Done Parsing meta response which took ").append(System.currentTimeMillis() - startTime).toString());
                Log.debug(this, 102, new StringBuffer().append("Meta Response Data has ").append(responseTriples.size()).append(" triples").toString());
            }
            return responseTriples;
        } else {
            throw new Exception(new StringBuffer().append("Could not get metadata for ").append(m_name).append(" because status is ").append(m_metadataClient.getResponseCode()).toString());
        }
    }

    /**
     * processPostResponse may throw first. The second status check matters when it returns early,
     * for example when getResponseRdf gives null, where a non-OK status would otherwise go
     * unnoticed.
     */
    public void propose(final TriplesBundle proposal, final List messages) throws Exception {
        m_proposeClient.setBase(getUriBase());
        m_proposeClient.post(proposal);
        processPostResponse(m_proposeClient, ConfigResponse.PROPOSE, messages);
        requireResultOK(m_proposeClient, ConfigResponse.PROPOSE, messages);
    }

    /**
     * Posts with no body and applies the same two checks as propose.
     */
    public void accept(final List messages) throws Exception {
        m_acceptClient.setBase(getUriBase());
        m_acceptClient.post();
        processPostResponse(m_acceptClient, ConfigResponse.ACCEPT, messages);
        requireResultOK(m_acceptClient, ConfigResponse.ACCEPT, messages);
    }

    /**
     * The ERROR entry, whose text is the status code, is added to messages before the throw, so
     * the caller's list keeps it.
     */
    private void requireResultOK(final RdfHttpClient client, final ConfigResponse.ActivityType action, final List messages) throws Exception {
        if (!client.isResultOK()) {
            ConfigResponse response = new ConfigResponse(ConfigResponse.ERROR, action, m_name, String.valueOf(client.getResponseCode()));
            messages.add(response);
            Log.error(this, 82, response.getMessage());
            throw new Exception(response.getMessage());
        }
    }

    /**
     * Unlike propose and accept, a non-OK status is returned rather than checked again. It still
     * throws inside processPostResponse when there is no body or when the body holds errors, so
     * false comes back only when the body is present but parses to null.
     */
    public boolean commit(final List messages) throws Exception {
        m_commitClient.setBase(getUriBase());
        m_commitClient.post();
        processPostResponse(m_commitClient, ConfigResponse.COMMIT, messages);
        return m_commitClient.isResultOK();
    }

    private void processPostResponse(final RdfHttpClient client, final ConfigResponse.ActivityType action, final List messages) throws Exception {
        if (client == null) {
            return;
        }
        boolean emptyMessage = false;
        // With no body only the status can be judged, so a non-OK status throws here and an OK one
        // returns with no messages added.
        if (!client.hasContent()) {
            emptyMessage = true;
        }
        if (emptyMessage) {
            requireResultOK(client, action, messages);
            return;
        }
        // A non-OK status counts as an error even if the body holds no error statements.
        boolean foundError = !client.isResultOK();
        try {
            TriplesBundle resultBundle = client.getResponseRdf();
            if (resultBundle == null) {
                return;
            }
            // Only the first subject is read, and statements about other subjects are ignored. A
            // bundle with no subjects throws NoSuchElementException, which the catch below turns
            // into a fallback message.
            NmxField subject = (NmxField) resultBundle.getSubjects().iterator().next();
            // Comparing sizes tells whether the error pass added anything, whatever the list held
            // before. For example, 2 entries before and 3 error objects gives 5, so foundError is
            // set.
            int numMessages = messages.size();
            addMessages(messages, resultBundle, action, ConfigResponse.ERROR, subject, NmxSchema.TERMS_ERROR);
            if (numMessages < messages.size()) {
                foundError = true;
            }
            // Warnings and info are collected but never set foundError.
            addMessages(messages, resultBundle, action, ConfigResponse.WARNING, subject, NmxSchema.TERMS_WARNING);
            addMessages(messages, resultBundle, action, ConfigResponse.INFO, subject, NmxSchema.TERMS_INFO);
        } catch (Exception e) {
            Log.error(this, 3, new StringBuffer().append("Could not parse response from ").append(m_name).toString(), e);
            try {
                addErrorMessageWithBody(messages, client, action);
            } catch (Exception addMessageException) {
                messages.add(new StringBuffer().append("Unknown problem from ").append(m_name).toString());
            }
        }
        if (foundError) {
            if (messages.size() == 0) { // This likely occurs when an error is returned but the body doesn't contain nmx:error statements
                addErrorMessageWithBody(messages, client, action);
            }
            // The exception text joins every entry in the list, including entries the caller had
            // added before this call.
            throw new Exception(buildMessage(messages));
        }
    }

    /**
     * Each object found for the subject and predicate becomes one entry of the given type, with
     * its toString as the text. If nothing is found, nothing is added.
     */
    private void addMessages(final List messages, final TriplesBundle resultBundle,
                             final ConfigResponse.ActivityType action, final ConfigResponse.MessageType configResponseType,
                             final NmxField subject, final NmxField messagePredicate) {
        Collection foundMessages = resultBundle.getObjectsWithSubjectPredicate(subject, messagePredicate);
        Iterator i = foundMessages.iterator();
        while (i.hasNext()) {
            ConfigResponse response = new ConfigResponse(configResponseType, action, m_name, i.next().toString());
            messages.add(response);
        }
    }

    /**
     * Each entry is followed by a newline, so the result ends with one, and an empty list gives an
     * empty string.
     */
    private String buildMessage(final List messages) {
        StringBuffer answer = new StringBuffer();
        Iterator i = messages.iterator();
        while (i.hasNext()) {
            answer.append(i.next().toString());
            answer.append("\n");
        }
        return answer.toString();
    }

    /**
     * Adds one ERROR entry per triple in the response RDF. On IOException it adds the raw body as
     * a single entry instead, and adds nothing if the body is null. Other exceptions propagate,
     * which is why the parse-failure path wraps this call.
     */
    private void addErrorMessageWithBody(final List messages, final RdfHttpClient client, final ConfigResponse.ActivityType action) {
        try {
            TriplesBundle responseRdf = client.getResponseRdf();
            Iterator it = responseRdf.iterator();
            while (it.hasNext()) {
                messages.add(new ConfigResponse(ConfigResponse.ERROR, action, m_name, it.next().toString()));
            }
        } catch (IOException e) {
            String resultString = client.getResponseBodyAsString();
            if (resultString != null) {
                ConfigResponse response = new ConfigResponse(ConfigResponse.ERROR, action, m_name, resultString);
                messages.add(response);
            }
        }
    }

    private RdfHttpClient getRdfClient(final GenericHttpClient client) {
        return new RdfHttpClientImpl(client, RdfHttpClient.TYPE_BRDF, null);
    }

    private String getUriBase() {
        return m_uriBase;
    }

    /**
     * Protected so it can be overridden. It runs as the last step of both constructors.
     */
    protected void initClients() {
        initClient(m_dataClient);
        initClient(m_metadataClient);
        initClient(m_proposeClient);
        initClient(m_acceptClient);
        initClient(m_commitClient);
    }

    private void initClient(final RdfHttpClient client) {
        client.setUseHTTPOneDotZero();
    }

    private RdfHttpClient getClient(final String name, final String url) throws MalformedURLException {
        HttpRetryClient client = new HttpRetryClient(new HttpClient(url));
        client.setRemoteEnglishName(name);
        return getRdfClient(client);
    }

    private String getUrl(final String host, final String url) {
        return new StringBuffer().append(host).append(url).toString();
    }

}
