/*
 * Serves the combined list of discovered network instruments over HTTP as RDF, and lets a POST
 * trigger a new discovery query. init collects every registered service that implements
 * ObservableDiscovery. Each GET merges their instruments through getInventory, turns them into an
 * RDF model and lets RetrievalRequestHandler choose the output format. Proxied instruments are
 * rewritten to point at this host's default interface address and web port before they are
 * returned. A POST carrying the sendQuery parameter asks the main discovery service to send a
 * query instead of returning the list.
 */
package ca.syberia.apollo.core.discovery;

import ca.syberia.apollo.core.ApolloServiceLocator;
import ca.syberia.apollo.core.servlet.ErrorResponse;
import ca.syberia.apollo.core.servlet.RetrievalRequestHandler;
import ca.syberia.apollo.discovery.ApolloDiscoveryLocator;
import ca.syberia.apollo.discovery.Discovery;
import ca.syberia.apollo.discovery.NetworkInstrument;
import ca.syberia.apollo.discovery.NetworkInstrumentImpl;
import ca.syberia.apollo.discovery.NetworkInstrumentRdfUtil;
import ca.syberia.apollo.discovery.ObservableDiscovery;
import ca.syberia.apollo.discovery.SimpleNetworkDiscovery;
import ca.syberia.field.NmxTime;
import ca.syberia.rdf.RdfModel;
import ca.syberia.util.GlobalServiceLocator;
import ca.syberia.util.Log;
import ca.syberia.util.NetworkHelper;
import ca.syberia.util.Service;
import ca.syberia.util.Time;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DiscoveryServlet extends HttpServlet {
    /**
     * Only the presence of this parameter matters; its value is never read.
     */
    public static final String SEND_QUERY_PARAM = "sendQuery";

    /**
     * Filled once in init; as a HashSet it holds each equal service instance only once.
     */
    private final Collection<ObservableDiscovery> m_discoveries;

    public DiscoveryServlet() {
        m_discoveries = new HashSet<ObservableDiscovery>();
    }

    public void init() throws ServletException {
        // Find all discovery instances
        Collection<Service> services = GlobalServiceLocator.getAllServices();
        // A null service collection leaves the set empty, so a GET then returns an empty
        // inventory.
        if (services != null) {
            for (Service service : services) {
                if (service instanceof ObservableDiscovery) {
                    m_discoveries.add((ObservableDiscovery) service);
                    if (Log.isDebug()) {
                        Log.debug(this, 1, "Found a discovery instance "
                                + service.getClass().getName());
                    }
                }
            }
        }
    }

    private Discovery getApolloDiscovery() {
        // CSOFF
        ApolloDiscoveryLocator locator =
                (ApolloDiscoveryLocator) GlobalServiceLocator.getServiceLocator();
        // Works only when the global locator also implements ApolloDiscoveryLocator; otherwise the
        // cast above throws ClassCastException.
        return locator.getApolloDiscovery();
        // CSON
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (request.getParameter(SEND_QUERY_PARAM) != null) {
            // The discovery must be a SimpleNetworkDiscovery. The query is sent and 202 Accepted
            // is returned with no body, so any new results appear only on a later GET.
            SimpleNetworkDiscovery discovery = (SimpleNetworkDiscovery) getApolloDiscovery();
            discovery.sendQuery();
            response.setStatus(HttpServletResponse.SC_ACCEPTED);
        } else {
            // Without the parameter a POST behaves exactly like a GET.
            doGet(request, response);
        }
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        RetrievalRequestHandler retrievalRequestHandler =
                createRequestHandler(request, response);

        // Gather inventory from all existing discovery instances
        NetworkInstrument[] neighbours = getInventory();

        // Stuff into an RDF model
        RdfModel bundle = NetworkInstrumentRdfUtil.getTriples(neighbours);
        // Failures while choosing the format or writing the model are logged and turned into a 500
        // error response. Errors while building the inventory or the RDF model are not caught
        // here.
        try {
            String chosenExt = retrievalRequestHandler.getReturnFormat();
            retrievalRequestHandler.writeResponseIntoFormatAndSend(bundle, chosenExt);
        } catch (Exception e) {
            Log.warning(this, 500, "Caught exception trying to serve request!", e);
            ErrorResponse.sendErrorMessage(this, response, 500, null, e);
        }

    }

    private NetworkInstrument[] getInventory() {
        // Merge results
        Collection<NetworkInstrument> result = new HashSet<NetworkInstrument>();
        for (ObservableDiscovery discovery : m_discoveries) {
            // Each ObservableDiscovery is expected to be a Discovery as well; otherwise this cast
            // throws.
            Discovery disc = (Discovery) discovery;
            NetworkInstrument[] neighbours = disc.getNetworkInstruments();
            for (int i = 0; i < neighbours.length; i++) {
                // CSOFF
                if (neighbours[i].isProxiedInstrument()) {
                    // Removes any already merged entry equal to the proxied instrument before the
                    // replacement is added.
                    result.remove(neighbours[i]);
                    try {
                        InetAddress address = NetworkHelper.getDefaultInterfaceAddress();
                        // The replacement keeps the instrument id, boot time and time-to-live, but
                        // uses the default interface address and this server's web port. The boot
                        // time in milliseconds also becomes the NmxTime start value after
                        // conversion to nanoseconds.
                        neighbours[i] =
                                new NetworkInstrumentImpl(
                                        neighbours[i].getInstrumentId(),
                                        address,
                                        neighbours[i].getBootTime(),
                                        neighbours[i].getTimeToLive(),
                                        NmxTime
                                                .get(Time.millisToNanos(neighbours[i]
                                                        .getBootTime())),
                                        getHttpPort());
                    } catch (UnknownHostException e) {
                        // If the address lookup fails, the proxied instrument is added unchanged.
                        Log.warning(this, 2, "Cannot get default interface address", e);
                    }
                }
                result.add(neighbours[i]);
                // CSON
            }
        }

        // Copies the merged set into an array; the order follows HashSet iteration and is not
        // defined.
        NetworkInstrument[] instruments = new NetworkInstrument[result.size()];
        int index = 0;
        Iterator<NetworkInstrument> iter = result.iterator();
        while (iter.hasNext()) {
            instruments[index++] = iter.next();
        }

        return instruments;
    }

    private RetrievalRequestHandler createRequestHandler(
            HttpServletRequest request,
            HttpServletResponse response) {
        return new RetrievalRequestHandler(request, response);
    }

    private int getHttpPort() {
        // CSOFF
        ApolloServiceLocator locator =
                (ApolloServiceLocator) GlobalServiceLocator.getServiceLocator();
        // Requires the global locator to be an ApolloServiceLocator.
        return locator.getWebPortNumber();
        // CSON
    }
}
