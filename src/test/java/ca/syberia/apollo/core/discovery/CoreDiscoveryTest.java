/*
 * Runs discovery over loopback in four cases: the servlet's inventory and query, the instrument
 * tree builder against that servlet, the project discovery's inventory and time-out over unicast
 * UDP, and the project discovery finding a station's announcing discovery through a multicast
 * group. Each test installs a Locator as the global service locator; keepLocator saves the
 * previous one before the test and stop puts it back. stop also shuts down whichever server,
 * discoveries and socket the test created, skipping those left null. Recorder turns observer
 * callbacks into blocking queues, so a test can wait with a time-out for an instrument found or
 * gone.
 */
package ca.syberia.apollo.core.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ca.syberia.apollo.StationProcess;
import ca.syberia.apollo.discovery.AnnouncingNetworkDiscovery;
import ca.syberia.apollo.discovery.ApolloDiscoveryConfiguration;
import ca.syberia.apollo.discovery.ApolloDiscoveryLocator;
import ca.syberia.apollo.discovery.Discovery;
import ca.syberia.apollo.discovery.DiscoveryPacket;
import ca.syberia.apollo.discovery.DiscoveryTest.LoopbackFactory;
import ca.syberia.apollo.discovery.SimpleNetworkDiscovery;
import ca.syberia.apollo.discovery.message.DiscoveryMessage;
import ca.syberia.apollo.discovery.message.DiscoveryMessageFactory;
import ca.syberia.apollo.discovery.transport.AbstractNetworkDiscoveryTransportFactory;
import ca.syberia.apollo.discovery.transport.ApolloDiscoveryTransportParamsBean;
import ca.syberia.apollo.discovery.transport.SimpleNetworkDiscoveryTransportFactory;
import ca.syberia.apollo.retrieval.StoreFixture;
import ca.syberia.apollo.server.store.registry.ApolloProjectDiscovery;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.InstrumentIdLocator;
import ca.syberia.field.IpAddressField;
import ca.syberia.field.NmxTime;
import ca.syberia.field.TokenConstants;
import ca.syberia.rdf.BinaryRdfBlockReader;
import ca.syberia.util.GlobalServiceLocator;
import ca.syberia.util.ServiceLocator;
import ca.syberia.web.GenericHttpClient;
import ca.syberia.web.HttpClient;
import ca.syberia.web.HttpClientFactory;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mortbay.jetty.Server;

/**
 * The core's discovery: DiscoveryServlet (/discovery/subtending) serves the inventory of the
 * Apollo discovery as RDF and sends a query on a POST with sendQuery; the project server's
 * discovery (ApolloProjectDiscovery on UdpDiscoveryTransport) inventories an instrument that
 * replies and drops it when it falls silent, and finds a station's discovery.
 */
public class CoreDiscoveryTest
{
    /**
     * Instruments are seen at this address, and the assertions compare found addresses with it.
     */
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    private static final InstrumentId SERVER = new InstrumentId(InstrumentId.APOLLO, 77);

    private static final InstrumentId STATION = new InstrumentId(InstrumentId.TAURUS, 1234);

    /**
     * Saved before each test because every test replaces the process-wide locator.
     */
    private ServiceLocator m_previousLocator;
    private Server m_server;
    private SimpleNetworkDiscovery m_apolloDiscovery;
    private ApolloProjectDiscovery m_projectDiscovery;
    private AnnouncingNetworkDiscovery m_stationDiscovery;
    private DatagramSocket m_instrument;

    @Before
    public void keepLocator()
    {
        m_previousLocator = GlobalServiceLocator.getServiceLocator();
    }

    @After
    public void stop() throws InterruptedException
    {
        // Each field is set only by the tests that use it, so the others are null here.
        if (m_server != null)
            m_server.stop();
        if (m_apolloDiscovery != null)
            m_apolloDiscovery.shutdown();
        if (m_projectDiscovery != null)
            m_projectDiscovery.shutdown();
        if (m_stationDiscovery != null)
            m_stationDiscovery.shutdown();
        if (m_instrument != null)
            m_instrument.close();
        GlobalServiceLocator.setServiceLocator(m_previousLocator);
    }

    @Test(timeout = 30000)
    public void servletServesInventoryAsRdfAndSendsQueryOnPost() throws Exception
    {
        ApolloDiscoveryConfiguration cfg = loopbackConfiguration(StationProcess.freePortPair());
        SimpleNetworkDiscoveryTransportFactory factory = new SimpleNetworkDiscoveryTransportFactory(
                new String[] { AbstractNetworkDiscoveryTransportFactory.DEFAULT_NETWORK_INTERFACE_NAME },
                new ApolloDiscoveryTransportParamsBean(), cfg);
        m_apolloDiscovery = new SimpleNetworkDiscovery(factory, SERVER);
        InetAddress stationAddress = InetAddress.getByAddress(new byte[] { (byte) 192, (byte) 168, 1, 20 });
        // A simulated announcement puts the station into the inventory without any network
        // traffic.
        m_apolloDiscovery.handleAnnouncementOrReply(ca.syberia.apollo.discovery.message.BinaryDiscoveryMessage
                .createSimulatedReceivedAnnouncement(STATION, IpAddressField.get(stationAddress.getAddress()), 8080,
                        NmxTime.get(1300000000000000000L)));
        // Set before the servlet starts, since the servlet reaches the discovery through this
        // locator.
        GlobalServiceLocator.setServiceLocator(new Locator(m_apolloDiscovery));

        // Registered as ApolloServletApp registers it.
        int httpPort = StationProcess.freePort();
        m_server = StoreFixture.startServer(httpPort, "/discovery/subtending", "ca.syberia.apollo.core.discovery.DiscoveryServlet");
        String url = "http://127.0.0.1:" + httpPort + "/discovery/subtending";

        // Read as InstrumentTreeBuilderImpl reads a subtending inventory.
        HttpClient get = new HttpClient(url + "?returnFormat=BRDF");
        // BRDF asks for the binary RDF form, read back below with BinaryRdfBlockReader.
        get.get();
        assertEquals(200, get.getResponseCode());
        InputStream in = get.getResponseBodyAsStream();
        NetworkInstrument[] instruments = NetworkInstrumentRdfUtil.getInstruments(new BinaryRdfBlockReader().read(in));
        in.close();
        assertEquals(1, instruments.length);
        assertEquals(STATION, instruments[0].getInstrumentId());
        assertEquals(stationAddress, instruments[0].getAddress());

        // Without returnFormat the servlet answers in Turtle.
        HttpClient turtle = new HttpClient(url);
        turtle.get();
        assertEquals(200, turtle.getResponseCode());
        assertTrue(turtle.getContentType(), turtle.getContentType().contains("turtle"));
        assertTrue(turtle.getResponseBodyAsString().contains("192.168.1.20"));

        // With sendQuery the POST sends a discovery query, and the servlet answers 202 Accepted.
        HttpClient post = new HttpClient(url + "?" + DiscoveryServlet.SEND_QUERY_PARAM + "=true");
        post.post("");
        assertEquals(202, post.getResponseCode());
        // The query for any instrument went to the configured discovery address and port.
        DiscoveryPacket packet = factory.getListenTransport().receiveMessage(64);
        // Only the received length is parsed, so the unused tail of the buffer is left out.
        DiscoveryMessage query = DiscoveryMessageFactory.parse(Arrays.copyOf(packet.getData(), packet.getLength()),
                packet.getAddress());
        assertEquals(DiscoveryMessage.MESSAGE_QUERY, query.getType());
        assertEquals(TokenConstants.UNKNOWN_INSTRUMENT, query.getInstrumentId());
    }

    @Test(timeout = 30000)
    public void treeBuilderKeepsRootAndRediscoveredInstrument() throws Exception
    {
        ApolloDiscoveryConfiguration cfg = loopbackConfiguration(StationProcess.freePortPair());
        m_apolloDiscovery = new SimpleNetworkDiscovery(new SimpleNetworkDiscoveryTransportFactory(
                new String[] { AbstractNetworkDiscoveryTransportFactory.DEFAULT_NETWORK_INTERFACE_NAME },
                new ApolloDiscoveryTransportParamsBean(), cfg), SERVER);
        // Here the station is announced at the loopback address with web port 8080; the client
        // factory below points every request at the servlet's port regardless.
        m_apolloDiscovery.handleAnnouncementOrReply(ca.syberia.apollo.discovery.message.BinaryDiscoveryMessage
                .createSimulatedReceivedAnnouncement(STATION, IpAddressField.get(LOOPBACK.getAddress()), 8080,
                        NmxTime.get(1300000000000000000L)));
        GlobalServiceLocator.setServiceLocator(new Locator(m_apolloDiscovery));
        final int httpPort = StationProcess.freePort();
        m_server = StoreFixture.startServer(httpPort, "/discovery/subtending", "ca.syberia.apollo.core.discovery.DiscoveryServlet");

        // The tree of this server; every instrument's inventory is asked of the servlet above.
        InstrumentTreeBuilderImpl builder = new InstrumentTreeBuilderImpl(new NetworkInstrumentImpl(SERVER, LOOPBACK,
                System.currentTimeMillis()));
        builder.setHttpClientFactory(new HttpClientFactory()
        {
            public GenericHttpClient getHttpClient(String url) throws Exception
            {
                return super.getHttpClient(url.replaceFirst("//[^/]*/", "//127.0.0.1:" + httpPort + "/"));
            }
        });
        builder.enableDebugMode();
        builder.buildInstrumentTree();
        // Two nodes: the server as root and the announced station.
        assertEquals(2, builder.getTree().getAllTreeNodes().size());

        // Found again after the time-out (2 s in debug mode), the station and the root stay.
        Thread.sleep(2500);
        // The sleep has passed the debug time-out, so cleanupTree would drop anything this rebuild
        // did not find again.
        builder.buildInstrumentTree();
        builder.cleanupTree();
        assertNotNull("the root was removed", builder.getTree().getRoot());
        assertEquals(2, builder.getTree().getAllTreeNodes().size());
    }

    @Test(timeout = 30000)
    public void projectDiscoveryInventoriesReplyingInstrumentAndDropsItWhenSilent() throws Exception
    {
        // No Apollo discovery in the locator; only the server's instrument id is asked of it here.
        GlobalServiceLocator.setServiceLocator(new Locator(null));
        int port = StationProcess.freePortPair();
        // As DiscoveryStoreSpecification builds it, here with a unicast loopback address.
        UdpDiscoveryTransport transport = new UdpDiscoveryTransport("127.0.0.1", port, null);
        // The instrument below runs on this host, whose packets the transport ignores by default.
        transport.setLocal(true);
        // Queries every second; an instrument is gone after three unanswered ones.
        m_projectDiscovery = new ApolloProjectDiscovery(new SingleTransportFactory(transport), SERVER, null, 1);
        // The observer is added before start so that no callback is missed.
        Recorder heard = new Recorder();
        m_projectDiscovery.addObserver(heard);
        m_projectDiscovery.start();

        // An instrument replies from its discovery port to the discovery port.
        m_instrument = new DatagramSocket(0, LOOPBACK);
        // A reply for STATION built in memory and sent as a raw datagram to the discovery port.
        byte[] reply = new BinaryDiscoveryMessage(3, STATION, null).getData();
        m_instrument.send(new DatagramPacket(reply, reply.length, LOOPBACK, port));
        // poll waits at most 5 s and returns null if nothing was inventoried.
        NetworkInstrument station = heard.discovered.poll(5, TimeUnit.SECONDS);
        assertNotNull("the reply was not inventoried", station);
        assertEquals(STATION, station.getInstrumentId());
        assertEquals(LOOPBACK, station.getAddress());
        assertEquals(3000, station.getTimeToLive());
        // The inventory can also be looked up by the sender's address in dotted form.
        assertEquals(station, m_projectDiscovery.getInstrument("127.0.0.1"));
        // When the reply was heard, so the test can tell whether the drop came too early.
        long heardAt = System.currentTimeMillis();

        NetworkInstrument gone = heard.gone.poll(10, TimeUnit.SECONDS);
        assertNotNull("the silent instrument was not dropped", gone);
        // With a query each second and three unanswered before the drop, the drop comes about 3000
        // ms after the reply; 2900 leaves room for timer slack.
        assertTrue(System.currentTimeMillis() - heardAt >= 2900);
        assertEquals(STATION, gone.getInstrumentId());
        // Both ways of reading the inventory are empty after the drop.
        assertEquals(0, m_projectDiscovery.getNumInstruments());
        assertFalse(m_projectDiscovery.getInstruments().hasNext());
    }

    @Test(timeout = 30000)
    public void projectDiscoveryFindsStationDiscovery() throws Exception
    {
        GlobalServiceLocator.setServiceLocator(new Locator(null));
        final int port = StationProcess.freePortPair();
        // An administratively scoped group, joined and sent to on the loopback interface only.
        final byte[] group = { (byte) 239, (byte) 255, (byte) 91, (byte) 18 };
        // As DiscoveryStoreSpecification builds it for "group:port", pinned to the loopback interface.
        UdpDiscoveryTransport transport = new UdpDiscoveryTransport(InetAddress.getByAddress(group).getHostAddress(),
                port, NetworkInterface.getByInetAddress(LOOPBACK).getName());
        transport.setLocal(true);
        m_projectDiscovery = new ApolloProjectDiscovery(new SingleTransportFactory(transport), SERVER, null);
        Recorder heard = new Recorder();
        m_projectDiscovery.addObserver(heard);
        m_projectDiscovery.start();

        // As MissionControl.startDiscovery builds it (station parameters, no boot time) for a station on
        // its default web port 80, with its UDP transports pinned to loopback (its factory skips loopback).
        m_stationDiscovery = new AnnouncingNetworkDiscovery(new LoopbackFactory(group, port,
                new ApolloDiscoveryTransportParamsBean()), STATION, 80, null);
        // Started after the project discovery, which is already listening when the station begins.
        m_stationDiscovery.start();

        NetworkInstrument station = heard.discovered.poll(5, TimeUnit.SECONDS);
        assertNotNull("the data server did not find the station", station);
        assertEquals(STATION, station.getInstrumentId());
        assertEquals(LOOPBACK, station.getAddress());
    }

    /** The server's locator as the servlet and undiscovery see it. */
    public static class Locator implements ApolloDiscoveryLocator, InstrumentIdLocator
    {
        /**
         * null in the project-discovery tests, which do not use it.
         */
        private final Discovery m_apollo;

        Locator(Discovery apollo)
        {
            m_apollo = apollo;
        }

        public Discovery getApolloDiscovery()
        {
            return m_apollo;
        }

        public InstrumentId getInstrumentId()
        {
            // Always SERVER, the server side's identity in every test.
            return SERVER;
        }
    }

    /** One transport, as DiscoveryStoreSpecification's factory gives it. */
    private static class SingleTransportFactory implements NetworkDiscoveryTransportFactory
    {
        private final UdpDiscoveryTransport m_transport;

        SingleTransportFactory(UdpDiscoveryTransport transport)
        {
            m_transport = transport;
        }

        public InetAddress getInetAddress()
        {
            // With a single transport, its destination and port stand for the whole factory.
            return m_transport.getDestination();
        }

        public int getPort()
        {
            return m_transport.getPort();
        }

        public Iterator getAllTransports()
        {
            List<DiscoveryTransport> transports = new ArrayList<DiscoveryTransport>();
            transports.add(m_transport);
            return transports.iterator();
        }

        public void closeAllTransports()
        {
            m_transport.close();
        }

        /**
         * Any name gives back the same transport rather than a new one.
         */
        public DiscoveryTransport recreateTransportByName(String name)
        {
            return m_transport;
        }
    }

    private static class Recorder implements DiscoveryObserver
    {
        /**
         * Unbounded queues filled by the callbacks and drained by the test with poll time-outs.
         */
        final BlockingQueue<NetworkInstrument> discovered = new LinkedBlockingQueue<NetworkInstrument>();
        final BlockingQueue<NetworkInstrument> gone = new LinkedBlockingQueue<NetworkInstrument>();

        public void instrumentDiscovered(NetworkInstrument instrument)
        {
            discovered.add(instrument);
        }

        public void instrumentGone(NetworkInstrument instrument)
        {
            gone.add(instrument);
        }
    }

    /** Discovery on the loopback address and the given port, enabled. */
    private static ApolloDiscoveryConfiguration loopbackConfiguration(final int port)
    {
        // The port is captured from the final argument, so each test gets its own port.
        return new ApolloDiscoveryConfiguration()
        {
            public byte[] getIpAddress()
            {
                return LOOPBACK.getAddress();
            }

            public int getPortNumber()
            {
                return port;
            }

            public boolean isEnableDiscovery()
            {
                return true;
            }
        };
    }
}
