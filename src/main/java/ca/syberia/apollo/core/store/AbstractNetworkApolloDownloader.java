/*
 * Downloads an RDF model from a networked instrument over HTTP. A subclass sets the target through
 * setTargetInstrument and builds the URL in makeUrl; download appends the BRDF return format,
 * issues a GET through a client from the factory and decodes the binary reply. Every failure,
 * whether no client, a non-200 code, an empty body or a decoding error, is logged and yields the
 * model from RdfModelFactory.load(0) instead of an exception. A 404 also sets the is404 flag.
 */
package ca.syberia.apollo.core.store;

import ca.syberia.apollo.discovery.NetworkInstrument;
import ca.syberia.cfg.ValidationException;
import ca.syberia.cfg.validate.IpAddressValidator;
import ca.syberia.field.InstrumentId;
import ca.syberia.rdf.RdfModel;
import ca.syberia.rdf.RdfModelFactory;
import ca.syberia.rdf.BinaryRdfReader;
import ca.syberia.util.DataBuffer;
import ca.syberia.util.Log;
import ca.syberia.web.GenericHttpClient;
import ca.syberia.web.HttpClientFactory;

import java.io.IOException;
import java.net.MalformedURLException;

public abstract class AbstractNetworkApolloDownloader {

    private String m_ipAddress;
    private InstrumentId m_id;
    private HttpClientFactory m_clientFactory;

    /**
     * Only ever set to true within this class, so once a 404 is seen it stays set for the
     * instance.
     */
    private boolean m_is404 = false;  // has the instrument indicated page doesn't exist

    private static final String RETURN_FORMAT = "BRDF";


    public RdfModel download() {
        String url = makeUrl();
        // makeUrl must already carry a query string because the format is joined with '&'; for
        // example .../data?x=1 becomes .../data?x=1&returnFormat=BRDF.
        url = url + "&returnFormat=" + RETURN_FORMAT;

        GenericHttpClient client = makeRequest(url);

        return getRequestResults(client);

    }

    public void setHttpClientFactory ( HttpClientFactory factory) {
        m_clientFactory = factory;
    }

    private GenericHttpClient getHttpClient(String url) throws Exception {
        // A default factory is created on first use when none was injected; a later
        // setHttpClientFactory call replaces it.
        if (m_clientFactory == null) {
            // default client
            m_clientFactory = new HttpClientFactory(true);
        }
        return m_clientFactory.getHttpClient(url);
    }

    /**
     * Returns null when no client could be created; if the GET itself fails the client is still
     * returned and its response code decides the outcome.
     */
    private  GenericHttpClient makeRequest(String url) {
        GenericHttpClient client = null;
        Log.verbose(this, 14, "url: " + url);
        try {
            client = getHttpClient(url);
        } catch (MalformedURLException e) {
            Log.error(this, 15,
                    "Malformed URL for data availability.",
                    e);
        } catch (IOException e) {
            Log.error(this, 16,
                    "IO Problem getting data availability.",
                    e);
        } catch (Exception e) {
            Log.error(this, 19,
                    "Unable to create client.",
                    e);
        }

        try {
            if (client != null) {
                client.get();
            } else {
                Log.error(this, 17,
                        "Could not create client for ipaddress: " + m_ipAddress + " Failed data availability request.");

            }
        } catch (IOException e) {
            Log.error(this, 18,
                    "IO Problem getting data availability.",
                    e);
        }

        return client;
    }

    protected void setTargetInstrument(NetworkInstrument networkInstrument) throws ValidationException {
        String ipAddress = networkInstrument.getAddress().getHostAddress();
        setTargetInstrument(ipAddress, networkInstrument.getInstrumentId());
    }

    protected void setTargetInstrument(String ipAddress, InstrumentId id) throws ValidationException {

        IpAddressValidator validator = new IpAddressValidator();
        validator.isValid(ipAddress);
        m_ipAddress = ipAddress;
        m_id = id;

    }

    /**
     * Reads the triples returned by the request, or an empty model if the request failed.
     *
     * @param client client that made the request
     */
    public RdfModel getRequestResults(GenericHttpClient client) {
        // A null client from makeRequest makes this call throw NullPointerException, which the
        // final catch turns into the fallback model.
        try {
            int code = client.getResponseCode();
            if (code == 404) {
                Log.verbose(this, 19,
                        "Unable to download; Not Found Error." + m_ipAddress);
                setIs404(true);
                return RdfModelFactory.load(0);
            }
            // Any code other than 404 and 200, for example 500 or 302, is logged with the server's
            // message and returns the fallback model.
            if (code != 200) {
                Log.error(this, 19,
                        "Failed to download for : " + m_ipAddress + "; Error: " + client.getResponseMessage() + " Code: " + code);
                return RdfModelFactory.load(0);
            }
            DataBuffer buffer = client.getDataBufferReceived();
            // A 200 reply with zero bytes counts as a failure, so the reader is never given an
            // empty buffer.
            if (buffer.getLength() == 0) {
                Log.error(this, 20,
                        "Failed to download for : " + m_ipAddress + "; buffer returned no bytes" );
                return RdfModelFactory.load(0);
            }

            byte[] bytes = buffer.getBuffer();
            BinaryRdfReader reader = new BinaryRdfReader();
            return reader.read(bytes);

        } catch (Exception e) {
            Log.error(this, 20,
                    "Problem downloading data availability for : " + m_ipAddress + ";", e);
            return RdfModelFactory.load(0);
        }

    }


    protected abstract String makeUrl();

    private void setIs404(boolean is) {
        m_is404 = is;
    }

    public boolean is404() {
        return m_is404;
    }


    protected String getIpAddress() {
        return m_ipAddress;
    }

    protected InstrumentId getInstrumentId() {
        return m_id;
    }
}
