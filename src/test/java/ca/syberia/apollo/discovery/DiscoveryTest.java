/*
 * Exercises instrument discovery end to end over UDP on loopback, and its message encoding and
 * address filter on their own. The timing test runs two AnnouncingNetworkDiscovery instances
 * through LoopbackFactory, whose transports share one group and port, and watches the server's
 * Recorder queues for the station appearing and, once it is shut down, being dropped. The query
 * test builds the station's discovery from SimpleNetworkDiscoveryTransportFactory and talks to it
 * through two raw sockets, m_queries sending and m_replies receiving. The fields holding live
 * discoveries and sockets are shared only so that stop can close whatever a test left open,
 * including after a failed assertion.
 */
package ca.syberia.apollo.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ca.syberia.apollo.StationProcess;
import ca.syberia.apollo.discovery.message.BinaryDiscoveryMessage;
import ca.syberia.apollo.discovery.message.DiscoveryMessage;
import ca.syberia.apollo.discovery.message.DiscoveryMessageFactory;
import ca.syberia.apollo.discovery.message.RdfDiscoveryMessage;
import ca.syberia.apollo.discovery.transport.AbstractNetworkDiscoveryTransportFactory;
import ca.syberia.apollo.discovery.transport.ApolloDiscoveryTransportParamsBean;
import ca.syberia.apollo.discovery.transport.DiscoverySendTransport;
import ca.syberia.apollo.discovery.transport.DiscoveryTransport;
import ca.syberia.apollo.discovery.transport.DiscoveryTransportParamsBean;
import ca.syberia.apollo.discovery.transport.SimpleNetworkDiscoveryTransportFactory;
import ca.syberia.apollo.discovery.transport.udp.UdpDiscoveryListenReplyTransport;
import ca.syberia.apollo.discovery.transport.udp.UdpDiscoverySendTransport;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.IpAddressField;
import ca.syberia.field.NmxTime;
import ca.syberia.field.TokenConstants;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * Instrument discovery over UDP on the loopback interface: announcing instances find each other
 * and drop one that falls silent after its time to live, the station's discovery (as
 * MissionControl builds it) answers queries, messages encode and decode, and the link-local
 * management filter refuses the right addresses.
 */
public class DiscoveryTest
{
    /**
     * Every socket and expected address below is bound to this; the URL and getInstrument checks
     * assume it prints as 127.0.0.1.
     */
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    /** An administratively scoped group; the transports below join and send it on loopback only. */
    private static final byte[] GROUP = { (byte) 239, (byte) 255, (byte) 91, (byte) 17 };

    /**
     * Serial 1234 of the Taurus model, so the serial-0 Taurus query in the query test matches it
     * by model alone.
     */
    private static final InstrumentId STATION = new InstrumentId(InstrumentId.TAURUS, 1234);

    /**
     * Identity of the second, server-side instance in the timing test; only this one carries the
     * Recorder.
     */
    private static final InstrumentId SERVER = new InstrumentId(InstrumentId.APOLLO, 77);

    /**
     * Boot time handed to every announcing instance and expected back unchanged in decoded
     * announcements and replies.
     */
    private static final NmxTime BOOT = NmxTime.get(1300000000000000000L);

    /**
     * Set back to null once a test shuts it down itself, so stop does not shut it down a second
     * time.
     */
    private SimpleNetworkDiscovery m_first;
    private SimpleNetworkDiscovery m_second;
    /**
     * Sends from the port one above m_replies, so the station's replies land on m_replies.
     */
    private DatagramSocket m_queries;
    private DatagramSocket m_replies;

    /**
     * Runs after every test, passed or failed; a null field was never opened or was already closed
     * by the test.
     */
    @After
    public void stop()
    {
        for (SimpleNetworkDiscovery discovery : new SimpleNetworkDiscovery[] { m_first, m_second })
        {
            if (discovery != null)
                discovery.shutdown();
        }
        for (DatagramSocket socket : new DatagramSocket[] { m_queries, m_replies })
        {
            if (socket != null)
                socket.close();
        }
    }

    /**
     * A 30 s ceiling keeps a lost datagram from hanging the build; the bounded waits below add up
     * to about 17.5 s at most.
     */
    @Test(timeout = 30000)
    public void announcingInstancesFindEachOtherAndDropOneThatFallsSilent() throws Exception
    {
        int port = StationProcess.freePortPair();
        // Queries and announcements every second, an instrument lives 2 s after it was last heard.
        DiscoveryTransportParamsBean params = new Params(1, 1, 1, 2);
        // Registered only on the server, so discovered and gone record what the server sees of the
        // station.
        Recorder heard = new Recorder();
        // Both factories use the same group and port, so each instance's announcements reach the
        // other's listener.
        m_second = new AnnouncingNetworkDiscovery(new LoopbackFactory(GROUP, port, params), SERVER, 8080, BOOT);
        m_second.addObserver(heard);
        m_second.start();
        m_first = new AnnouncingNetworkDiscovery(new LoopbackFactory(GROUP, port, params), STATION, 40000, BOOT);
        m_first.start();

        // Up to 5 s for the first announcement; with a 1 s announce period several announcements
        // fit in that window.
        NetworkInstrument station = heard.discovered.poll(5, TimeUnit.SECONDS);
        assertNotNull("the server did not hear the station's announcement", station);
        assertEquals(STATION, station.getInstrumentId());
        assertEquals(LOOPBACK, station.getAddress());
        assertEquals(40000, station.getHttpPort());
        // The instrument reports boot time in milliseconds: BOOT's nanoseconds divided by 1000000.
        assertEquals(BOOT.getNanoseconds() / 1000000, station.getBootTime());
        assertEquals("http://127.0.0.1:40000/", station.getUrl());
        // 2000 ms is the 2 s lifetime set through Params above.
        assertEquals(2000, station.getTimeToLive());
        assertTrue(m_second.isDiscovered(STATION));
        // Instruments can also be looked up by their address string.
        assertEquals(station, m_second.getInstrument("127.0.0.1"));
        // The station hears the server too, and neither lists itself.
        for (int i = 0; i < 50 && !m_first.isDiscovered(SERVER); i++)
            Thread.sleep(100);
        // The loop above polls at most 50 times 100 ms, about 5 s, since no Recorder is attached
        // to the station to block on.
        assertTrue(m_first.isDiscovered(SERVER));
        assertEquals(1, m_first.getNumInstruments());
        assertEquals(1, m_second.getNumInstruments());

        // While the station keeps announcing it outlives its time to live.
        Thread.sleep(2500);
        // 2.5 s is longer than the 2 s lifetime, so the station still being listed means each
        // announcement renewed it.
        assertTrue(m_second.isDiscovered(STATION));
        assertTrue(heard.gone.isEmpty());

        m_first.shutdown();
        // Cleared so stop does not shut down the station again.
        m_first = null;
        // No more announcements arrive, so within 5 s the 2 s lifetime lapses and the server must
        // report the station gone.
        NetworkInstrument gone = heard.gone.poll(5, TimeUnit.SECONDS);
        assertNotNull("the silent station was not dropped", gone);
        assertEquals(STATION, gone.getInstrumentId());
        assertFalse(m_second.isDiscovered(STATION));
        // Zero instruments shows the dropped station was removed from the list, not just reported.
        assertEquals(0, m_second.getNumInstruments());
    }

    @Test(timeout = 30000)
    public void stationDiscoveryAnswersQueriesForAnyOrItsOwnInstrument() throws Exception
    {
        final int port = StationProcess.freePortPair();
        // Points the station's transports at the loopback address itself rather than a group, on
        // the free port.
        ApolloDiscoveryConfiguration cfg = new ApolloDiscoveryConfiguration()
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
        // As MissionControl.startDiscovery builds it, here with a unicast loopback address.
        m_first = new AnnouncingNetworkDiscovery(new SimpleNetworkDiscoveryTransportFactory(
                new String[] { AbstractNetworkDiscoveryTransportFactory.DEFAULT_NETWORK_INTERFACE_NAME },
                new ApolloDiscoveryTransportParamsBean(), cfg), STATION, 8080, BOOT);
        m_first.start();

        // Replies go to the querying port minus one.
        int replyPort = StationProcess.freePortPair();
        // The 5 s timeout turns a missing reply into a SocketTimeoutException failure instead of a
        // hang.
        m_replies = new DatagramSocket(replyPort, LOOPBACK);
        m_replies.setSoTimeout(5000);
        // Sending from replyPort + 1 makes the reply port come out as replyPort.
        m_queries = new DatagramSocket(replyPort + 1, LOOPBACK);

        // Neither another Taurus serial nor a serial-0 query for another model matches STATION, so
        // only the third query should draw the single reply read below.
        query(port, new InstrumentId(InstrumentId.TAURUS, 999));
        query(port, new InstrumentId(InstrumentId.CYGNUS, 0));
        query(port, TokenConstants.UNKNOWN_INSTRUMENT);
        DiscoveryMessage reply = receiveReply();
        assertEquals(DiscoveryMessage.MESSAGE_REPLY, reply.getType());
        assertEquals(STATION, reply.getInstrumentId());
        assertEquals(8080, reply.getHttpPort());
        // The reply echoes the HTTP port and boot time the station's discovery was built with.
        assertEquals(BOOT, reply.getBootTime());
        // Only the query for any instrument was answered.
        m_replies.setSoTimeout(300);
        // The expected reply has already been read, so a short wait is enough; any further
        // datagram means a wrong query was answered.
        assertNoReply();

        // Serial 0 stands for any instrument of the model; an exact id is answered too.
        query(port, new InstrumentId(InstrumentId.TAURUS, 0));
        query(port, STATION);
        // Each of the two queries must bring its own reply, read in turn with the longer timeout
        // back in place.
        m_replies.setSoTimeout(5000);
        assertEquals(STATION, receiveReply().getInstrumentId());
        assertEquals(STATION, receiveReply().getInstrumentId());
    }

    @Test
    public void stationFactoryKeepsATransportThatMatchesItsConfiguration() throws Exception
    {
        // Here the configured address is GROUP rather than loopback, unlike the query test.
        final int port = StationProcess.freePortPair();
        ApolloDiscoveryConfiguration cfg = new ApolloDiscoveryConfiguration()
        {
            public byte[] getIpAddress()
            {
                return GROUP;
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
        SimpleNetworkDiscoveryTransportFactory factory = new SimpleNetworkDiscoveryTransportFactory(
                new String[] { AbstractNetworkDiscoveryTransportFactory.DEFAULT_NETWORK_INTERFACE_NAME },
                new ApolloDiscoveryTransportParamsBean(), cfg);
        try
        {
            DiscoverySendTransport send = factory.getAllSendTransports().iterator().next();
            // Recreating by the same interface name must return the very same object, since that
            // transport still matches the configuration.
            assertSame(send, factory.recreateTransportByName(send.getNetworkInterfaceName()));
        }
        finally
        {
            // In finally so the factory's sockets are closed even when the assertion fails; stop
            // knows nothing of this factory.
            factory.closeAllTransports();
        }
    }

    @Test
    public void factoryTriesAgainAfterListenTransportCouldNotBeCreated() throws Exception
    {
        final int port = StationProcess.freePortPair();
        // A one-element array lets the anonymous subclass flip the flag, so only the first
        // creation returns null.
        final boolean[] failed = { false };
        // The first listen/reply transport cannot be opened, as when its port is busy.
        LoopbackFactory factory = new LoopbackFactory(GROUP, port, new Params(1, 1, 1, 2))
        {
            protected DiscoveryTransport createListenReplyTransport(InetAddress[] ifaceAddresses, long waitMillis)
            {
                if (!failed[0])
                {
                    failed[0] = true;
                    return null;
                }
                return super.createListenReplyTransport(ifaceAddresses, waitMillis);
            }
        };
        try
        {
            // With no listen transport created, the factory must throw IllegalArgumentException;
            // reaching the next line means the null went unnoticed.
            factory.getListenTransport();
            throw new AssertionError("no listen transport, yet no error");
        }
        catch (IllegalArgumentException expected)
        {
        }
        try
        {
            // The second call must try creation again and succeed, so the first failure is not
            // kept.
            assertNotNull(factory.getListenTransport());
            // Send transports are also present once the listen transport exists.
            assertTrue(factory.getAllSendTransports().iterator().hasNext());
        }
        finally
        {
            factory.closeAllTransports();
        }
    }

    @Test
    public void sendTransportOnBusyPortIsNotOkayUntilThePortIsFree() throws Exception
    {
        int port = StationProcess.freePortPair();
        // Another program holds the send port, one above the discovery port.
        m_replies = new DatagramSocket(port + 1, LOOPBACK);
        UdpDiscoverySendTransport transport = new UdpDiscoverySendTransport(LOOPBACK.getAddress(), port, LOOPBACK);
        try
        {
            // Asked twice while the port is held, so a repeated check keeps failing rather than
            // passing on a retry.
            assertFalse(transport.isOkay());
            assertFalse(transport.isOkay());
            assertNotNull(transport.getNotOkayReason());
            m_replies.close();
            // Once the other socket closes, the same transport object becomes okay without being
            // rebuilt.
            assertTrue(transport.isOkay());
        }
        finally
        {
            transport.close();
        }
    }

    @Test
    public void messagesEncodeAndDecode() throws Exception
    {
        InetAddress sender = InetAddress.getByAddress(new byte[] { 10, 1, 2, 3 });

        BinaryDiscoveryMessage announcement = BinaryDiscoveryMessage.createAnnouncement(STATION, 8080, BOOT);
        byte[] data = announcement.getData();
        // An announcement with port 8080 and a boot time takes 18 bytes; with only the default
        // port 80 and no boot time it takes 8, the same as a query.
        assertEquals(18, data.length);
        DiscoveryMessage read = DiscoveryMessageFactory.parse(data, sender);
        assertEquals(DiscoveryMessage.MESSAGE_ANNOUNCEMENT, read.getType());
        assertEquals(STATION, read.getInstrumentId());
        assertEquals(8080, read.getHttpPort());
        assertEquals(BOOT, read.getBootTime());
        // The address is the sender's.
        assertEquals(sender, read.getInetAddress());

        // The default port is left out, a port above 32767 survives, a query carries no port.
        assertEquals(8, BinaryDiscoveryMessage.createAnnouncement(STATION, 80).getData().length);
        // Parsing the 8-byte form still yields port 80 although the port was left out of the data.
        assertEquals(80, DiscoveryMessageFactory.parse(BinaryDiscoveryMessage.createAnnouncement(STATION, 80)
                .getData(), sender).getHttpPort());
        DiscoveryMessage reply = DiscoveryMessageFactory.parse(BinaryDiscoveryMessage.createReply(STATION,
                null, 40000, null).getData(), sender);
        assertEquals(DiscoveryMessage.MESSAGE_REPLY, reply.getType());
        assertEquals(40000, reply.getHttpPort());
        // A reply built with a null boot time decodes with a null boot time.
        assertNull(reply.getBootTime());
        byte[] query = BinaryDiscoveryMessage.createQuery(TokenConstants.UNKNOWN_INSTRUMENT).getData();
        assertEquals(8, query.length);
        DiscoveryMessage readQuery = DiscoveryMessageFactory.parse(query, sender);
        assertEquals(DiscoveryMessage.MESSAGE_QUERY, readQuery.getType());
        assertEquals(TokenConstants.UNKNOWN_INSTRUMENT, readQuery.getInstrumentId());
        // A received datagram sits at the start of the whole 64-byte receive buffer.
        assertEquals(announcement.getInstrumentId(), DiscoveryMessageFactory.parse(
                Arrays.copyOf(data, 64), sender).getInstrumentId());
        // The trailing zeros of the padded buffer must not disturb the boot time either.
        assertEquals(BOOT, DiscoveryMessageFactory.parse(Arrays.copyOf(data, 64), sender).getBootTime());
        // Too short to hold a type and an id.
        assertNull(DiscoveryMessageFactory.parse(Arrays.copyOf(query, 7), sender));

        // The RDF form carries its own address.
        RdfDiscoveryMessage rdf = new RdfDiscoveryMessage(DiscoveryMessage.MESSAGE_REPLY, STATION,
                IpAddressField.get(new byte[] { (byte) 192, (byte) 168, 1, 20 }), 8080, BOOT);
        // The factory recognises the RDF encoding and returns an RdfDiscoveryMessage, whose
        // address comes from its content, not from the sender 10.1.2.3.
        DiscoveryMessage readRdf = DiscoveryMessageFactory.parse(rdf.getData(), sender);
        assertTrue(readRdf instanceof RdfDiscoveryMessage);
        assertEquals(DiscoveryMessage.MESSAGE_REPLY, readRdf.getType());
        assertEquals(STATION, readRdf.getInstrumentId());
        assertEquals(InetAddress.getByAddress(new byte[] { (byte) 192, (byte) 168, 1, 20 }), readRdf.getInetAddress());
        assertEquals(8080, readRdf.getHttpPort());
        assertEquals(BOOT, readRdf.getBootTime());
        // Equality covers the whole decoded message, not just the fields checked above.
        assertEquals(rdf, readRdf);
    }

    @Test
    public void linkLocalManagementAddressesAreRefused() throws Exception
    {
        DiscoveryFilter filter = new LinkLocalManagementInterfaceDiscoveryFilter();
        // 169.254.n.n with n below 16 is a management interface.
        for (String refused : new String[] { "169.254.0.0", "169.254.5.5", "169.254.15.15" })
            assertFalse(refused, accepts(filter, refused));
        for (String accepted : new String[] { "169.254.5.6", "169.254.16.16", "169.254.200.200", "169.253.5.5",
                "10.254.5.5", "192.168.1.20" })
            assertTrue(accepted, accepts(filter, accepted));
    }

    /**
     * Builds a real announcement and asks the filter about it; the port and payload are the same
     * in every case, so only the sender address varies.
     */
    private static boolean accepts(DiscoveryFilter filter, String address) throws Exception
    {
        InetAddress sender = InetAddress.getByName(address);
        byte[] data = BinaryDiscoveryMessage.createAnnouncement(STATION, 8080, BOOT).getData();
        return filter.shouldProcess(new DiscoveryPacket(sender, 6777, data, data.length),
                DiscoveryMessageFactory.parse(data, sender));
    }

    /**
     * Sends a query datagram from m_queries to the station's discovery port on loopback.
     */
    private void query(int port, InstrumentId id) throws IOException
    {
        byte[] data = BinaryDiscoveryMessage.createQuery(id).getData();
        m_queries.send(new DatagramPacket(data, data.length, LOOPBACK, port));
    }

    /**
     * Blocks up to the socket's current timeout; the 64-byte buffer is trimmed to the received
     * length before parsing, and the sender address comes from the datagram.
     */
    private DiscoveryMessage receiveReply() throws Exception
    {
        DatagramPacket packet = new DatagramPacket(new byte[64], 64);
        m_replies.receive(packet);
        return DiscoveryMessageFactory.parse(Arrays.copyOf(packet.getData(), packet.getLength()), packet
                .getAddress());
    }

    /**
     * Passes only when the receive times out; any datagram arriving within the timeout fails the
     * test.
     */
    private void assertNoReply() throws IOException
    {
        try
        {
            m_replies.receive(new DatagramPacket(new byte[64], 64));
            throw new AssertionError("unexpected reply");
        }
        catch (SocketTimeoutException expected)
        {
        }
    }

    /** Timings in seconds, as the transport parameters give them. */
    private static class Params implements DiscoveryTransportParamsBean
    {
        private final int m_announce;
        private final int m_query;
        private final int m_listen;
        private final int m_maxUnanswered;

        /**
         * Argument order is announce, query, listen and maximum unanswered queries, so Params(1,
         * 1, 1, 2) gives 1 s periods and a limit of 2.
         */
        Params(int announce, int query, int listen, int maxUnanswered)
        {
            m_announce = announce;
            m_query = query;
            m_listen = listen;
            m_maxUnanswered = maxUnanswered;
        }

        public int getAnnouncePeriod()
        {
            return m_announce;
        }

        public int getQueryPeriod()
        {
            return m_query;
        }

        public int getListenPeriod()
        {
            return m_listen;
        }

        /**
         * True for every test that uses these params.
         */
        public boolean willInventoryNetworkInstruments()
        {
            return true;
        }

        public int getMaxUnansweredQueries()
        {
            return m_maxUnanswered;
        }
    }

    /**
     * The project's factory with its UDP transports joined and sending on the loopback interface
     * only (the factory itself skips loopback interfaces, so the send and listen addresses are
     * pinned here), so no datagram leaves the machine.
     */
    public static class LoopbackFactory extends AbstractNetworkDiscoveryTransportFactory
    {
        private final byte[] m_group;
        private final int m_port;

        public LoopbackFactory(byte[] group, int port, DiscoveryTransportParamsBean params)
        {
            // An empty interface-name list; the overrides below disregard the interface addresses
            // they are given and use LOOPBACK.
            super(new String[0], params);
            m_group = group;
            m_port = port;
        }

        protected DiscoverySendTransport createSendTransport(InetAddress ifaceAddress)
        {
            // Sends to the group and port from LOOPBACK, whatever ifaceAddress is passed in.
            return new UdpDiscoverySendTransport(m_group, m_port, LOOPBACK);
        }

        protected DiscoveryTransport createListenReplyTransport(InetAddress[] ifaceAddresses, long waitMillis)
        {
            // Listens on the group and port through the loopback address alone.
            return UdpDiscoveryListenReplyTransport.getForInterfaceAddresses(m_group, m_port,
                    new InetAddress[] { LOOPBACK }, waitMillis);
        }

        /**
         * False for every transport passed in.
         */
        protected boolean shouldRecreateTransport(DiscoveryTransport transport)
        {
            return false;
        }
    }

    /**
     * LinkedBlockingQueue lets the test thread wait on poll with a timeout for instruments the
     * observer callbacks add.
     */
    private static class Recorder implements DiscoveryObserver
    {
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
}
