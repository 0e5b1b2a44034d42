/*
 * Starts a Taurus debug station, a second workstation preloaded with a band that has a gap, and
 * then the workstation under test. The configuration of the workstation under test lists the
 * station and the second workstation as network stores in its registry. The tests open those
 * addresses through a test locator's store registry and read bands, ranges and packets through the
 * proxy stores it makes. They also post live packets to the second workstation and wait for them
 * in the first one's store, enable a file binder and wait for its list of unknown channels, and
 * find the station through multicast discovery on loopback. Each test restores its locator in a
 * finally block, and all processes are stopped after the class.
 */
package ca.syberia.apollo.workstation.application;

import static ca.syberia.apollo.retrieval.StoreFixture.POSITION;
import static ca.syberia.apollo.retrieval.StoreFixture.RATE;
import static ca.syberia.apollo.retrieval.StoreFixture.SECOND;
import static ca.syberia.apollo.retrieval.StoreFixture.T0;
import static ca.syberia.apollo.retrieval.StoreFixture.sample;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ca.syberia.apollo.StationProcess;
import ca.syberia.apollo.StationProcess.Client;
import ca.syberia.apollo.TaurusDebugStation;
import ca.syberia.apollo.core.store.registry.StoreSpecification;
import ca.syberia.apollo.discovery.AnnouncingNetworkDiscovery;
import ca.syberia.apollo.discovery.DiscoveryTest.LoopbackFactory;
import ca.syberia.apollo.discovery.NetworkDiscovery;
import ca.syberia.apollo.discovery.transport.ApolloDiscoveryTransportParamsBean;
import ca.syberia.apollo.discovery.transport.DiscoverySendTransport;
import ca.syberia.apollo.discovery.transport.DiscoveryTransport;
import ca.syberia.apollo.discovery.transport.udp.UdpDiscoveryListenReplyTransport;
import ca.syberia.apollo.discovery.transport.udp.UdpDiscoverySendTransport;
import ca.syberia.apollo.retrieval.StoreFixture;
import ca.syberia.apollo.workstation.services.DiscoveryFactoryService;
import ca.syberia.apollo.workstation.services.DiscoveryFactoryServiceImpl;
import ca.syberia.apollo.workstation.services.DiscoveryFactoryServiceLocator;
import ca.syberia.apollo.workstation.store.proxy.AbstractProxyStoreForwarder;
import ca.syberia.apollo.workstation.store.proxy.ProxyStoreFactory;
import ca.syberia.apollo.workstation.store.proxy.VersionThreeProxyStore;
import ca.syberia.apollo.workstation.store.proxy.VersionTwoProxyStore;
import ca.syberia.apollo.workstation.store.registry.DiscoveryStoreSpecification;
import ca.syberia.apollo.workstation.store.registry.NetworkStoreOpenerImpl;
import ca.syberia.apollo.workstation.store.registry.NetworkStoreSpecification;
import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.MultiField;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.payload.core.RDFPayload;
import ca.syberia.packet.payload.core.TimeSeriesPayload;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.PacketRange;
import ca.syberia.rdf.Triple;
import ca.syberia.store.RetrievalStore;
import ca.syberia.store.handler.AbstractNpPacketHandler;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The workstation and the stores of other instruments: a workstation started as bin/workstation
 * starts it, with a configuration written before its start that holds the network store
 * specifications "127.0.0.1:port" of a Taurus station and of a second workstation. The proxy
 * stores of both (made, as in the workstation, by its store registry and specification factory),
 * the live packets of the second pulled into the first's store, the binder channel index of the
 * registry's stores, and a station found through a discovery store specification.
 */
public class WorkstationRemotesTest
{
    /**
     * One folder serves the whole class: the station, both workstations and the binder file live
     * under it, and JUnit removes it after the processes are stopped.
     */
    @ClassRule
    public static TemporaryFolder s_temp = new TemporaryFolder();

    /** The station's first channel, a sine of period 2 s and amplitude 100000 from the ARM stand-in. */
    private static final InstrumentId STATION_TAURUS = new InstrumentId(InstrumentId.TAURUS, 1234);
    /** The channel of another Taurus that the second workstation holds: packets 0-4 and 7-9 from T0. */
    private static final BandId REMOTE_BAND = BandId.get(new InstrumentId(InstrumentId.TAURUS, 5678),
        PredefinedTokens.BAND_TIME_SERIES_1);
    /**
     * Seq s starts s seconds after T0, so ten packets end at T0 + 10 s, the end that start waits
     * for and that the ranges below are checked against.
     */
    private static final int COUNT = 10;
    /** The channel that the first workstation pulls from the second, and the one posted to push it. */
    private static final BandId PULLED_BAND = BandId.get(new InstrumentId(InstrumentId.TAURUS, 1357),
        PredefinedTokens.BAND_TIME_SERIES_1);
    /**
     * Packets of this band are posted only to keep the second workstation's output flowing; their
     * samples are never checked.
     */
    private static final BandId FILLER_BAND = BandId.get(new InstrumentId(InstrumentId.TAURUS, 2468),
        PredefinedTokens.BAND_TIME_SERIES_1);
    /**
     * Next sequence number of the filler packets, and also their offset in seconds from T0. It is
     * static so that a later pull continues where an earlier one stopped instead of posting the
     * same packets again.
     */
    private static int s_filler;

    /**
     * The station is entry 1 of the registry and is also the one announced in the discovery test.
     */
    private static TaurusDebugStation s_station;
    private static StationProcess s_remote;
    private static StationProcess s_workstation;

    /**
     * Order matters: the second workstation must hold its band before the first one starts, and
     * the first one's configuration must be on disk before its start.
     */
    @BeforeClass
    public static void start() throws Exception
    {
        s_station = TaurusDebugStation.start(s_temp.newFolder("taurus"), "1234", false);
        s_remote = WorkstationTest.start(s_temp.newFolder("remote"), StationProcess.freePort());
        // The band's metadata, with its start and position, is posted before its time series
        // packets.
        WorkstationTest.post(s_remote, StoreFixture.meta(REMOTE_BAND, PredefinedTokens.BAND_TIME_SERIES_1_META, T0, POSITION));
        // StoreFixture.SEQ_NOS leaves the gap that the version three proxy test expects to see as
        // two ranges.
        for (int s : StoreFixture.SEQ_NOS)
        {
            WorkstationTest.post(s_remote, StoreFixture.timeSeries(REMOTE_BAND, s));
        }
        // Waits up to 30 s until the second workstation reports the band ending at T0 + 10 s,
        // which means seq 9 is stored.
        waitForStored(s_remote, REMOTE_BAND, T0 + COUNT * SECOND);
        File dir = s_temp.newFolder("workstation");
        new File(dir, "config").mkdirs();
        // The registry gets a template entry, then the station as entry 1 and the second
        // workstation as entry 2.
        StationProcess.write(new File(dir, "config/apollo.ttl"), storeRegistry(address(s_station.station), address(s_remote)));
        s_workstation = WorkstationTest.start(dir, StationProcess.freePort());
    }

    @AfterClass
    public static void stop() throws InterruptedException
    {
        // Workstations stop first, then the station; a process still null because start failed
        // part way is skipped.
        for (StationProcess process : new StationProcess[] {s_workstation, s_remote})
        {
            if (process != null)
            {
                process.stop();
            }
        }
        if (s_station != null)
        {
            s_station.stop();
        }
    }

    private static String address(StationProcess process)
    {
        return process.url("").substring("http://".length());
    }

    /**
     * The store registry table of the configuration as the workstation saves it, the template of
     * its entries and an entry with a network store specification of each address.
     */
    private static String storeRegistry(String... addresses)
    {
        // The template entry ends in a bare ">", while entry e ends in "#_e>".
        String entry = "<apollo_0000/storeregistry/table/entry";
        String[][] parts = {{"specification", "07/types/StoreSpecificationExpression"},
            {"specification/type", "07/types/StoreSpecificationType"}, {"date", "07/types/StoreSpecificationDate"},
            {"name", "05/types/Name"}, {"used", "07/types/ConfigUsed"}};
        StringBuilder turtle = new StringBuilder("@prefix dc: <http://purl.org/dc/terms/> .\n"
            + "@prefix rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> .\n");
        // The loop runs addresses.length + 1 times: e = 0 writes the template, and e = 1..n write
        // the addresses in order.
        for (int e = 0; e <= addresses.length; e++)
        {
            String suffix = e == 0 ? ">" : "#_" + e + ">";
            StringBuilder hasParts = new StringBuilder();
            for (String[] part : parts)
            {
                // hasParts builds the comma-separated dc:hasPart list of the entry's five part
                // subjects, while each part is also typed on a line of its own.
                hasParts.append(hasParts.length() == 0 ? "" : ", ").append(entry).append('/').append(part[0]).append(suffix);
                turtle.append(entry).append('/').append(part[0]).append(suffix).append(" a <http://nmx.ca/").append(part[1])
                    .append("> .\n");
            }
            turtle.append(entry).append(suffix).append(" a <http://nmx.ca/07/types/StoreSpecification> ; dc:hasPart ")
                .append(hasParts).append(" .\n");
            // Only address entries are linked into the table and given values: the address as
            // specification, the network type, and date 0 as an xsd:long. Their name and used
            // parts are typed but get no values.
            if (e > 0)
            {
                turtle.append("<apollo_0000/storeregistry/table> dc:hasPart ").append(entry).append(suffix).append(" .\n")
                    .append(entry).append("/specification").append(suffix).append(" rdf:value \"").append(addresses[e - 1])
                    .append("\" .\n").append(entry).append("/specification/type").append(suffix)
                    .append(" rdf:value <http://nmx.ca/07/store/specification/type/network> .\n").append(entry)
                    .append("/date").append(suffix).append(" rdf:value \"0\"^^<http://www.w3.org/2001/XMLSchema#long> .\n");
            }
        }
        return turtle.toString();
    }

    /**
     * The waits look for an exclusiveEnd in the text of this availability answer.
     */
    private static String overallTime(StationProcess workstation, BandId band) throws Exception
    {
        return new Client().get(workstation.url("/retrieval/availability/overalltime?bandId=" + band)).text();
    }

    /** How the overall available time of a band ends at that time. */
    private static String end(long exclusiveEnd)
    {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The waits match this text exactly, so its pattern, UTC zone and quotes must agree with
        // the answer. Nanoseconds are divided by 1,000,000 for the Date: for example 5,500,000,000
        // ns gives 5,500 ms, printed at second 5 with the half second dropped.
        return "exclusiveEnd \"" + format.format(new Date(exclusiveEnd / 1000000)) + "\"";
    }

    /** Waits up to 30 s until the workstation's store holds the band's packets up to that time. */
    private static void waitForStored(StationProcess workstation, BandId band, long exclusiveEnd) throws Exception
    {
        String end = end(exclusiveEnd);
        String stored = "";
        // At most 120 tries 250 ms apart, about 30 s. The sleep comes first, and the last answer
        // becomes the failure message.
        for (int wait = 0; wait < 120 && !stored.contains(end); wait++)
        {
            Thread.sleep(250);
            stored = overallTime(workstation, band);
        }
        assertTrue(stored, stored.contains(end));
    }

    /**
     * Keeps every packet of its one band in arrival order; the tests read the list after
     * getUsingTime returns.
     */
    private static final class Collector extends AbstractNpPacketHandler
    {
        final List<NPPacket> m_packets = new ArrayList<NPPacket>();

        Collector(BandId band)
        {
            addBandId(band);
        }

        protected void processPacket(NPPacket packet)
        {
            m_packets.add(packet);
        }
    }

    /** The store of the network store specification, as the workstation's registry opens it. */
    private static RetrievalStore open(StoreFixture.Locator locator, String address)
    {
        // The registry's own specification factory makes the spec from type and address, and the
        // first retrieval store it yields is the proxy.
        StoreSpecification spec = locator.getStoreRegistry().getSpecificationFactory().load(NetworkStoreSpecification.TYPE, address);
        RetrievalStore store = locator.getStoreRegistry().getRetrievalStores(spec).iterator().next();
        // The store id is the address itself; the discovery test also relies on this.
        assertEquals(address, store.getStoreId());
        return store;
    }

    @Test
    public void theStationIsReadThroughAVersionTwoProxyStoreAsItHoldsItsData() throws Exception
    {
        // A fresh locator for each test; restore in finally undoes it even when an assertion
        // fails.
        StoreFixture.Locator locator = new StoreFixture.Locator(null);
        try
        {
            RetrievalStore proxy = open(locator, address(s_station.station));
            // For the station the registry hands out a forwarder wrapping the version two proxy.
            // The second workstation's store, below, is cast straight to VersionThreeProxyStore.
            assertTrue(((AbstractProxyStoreForwarder) proxy).getDelegate() instanceof VersionTwoProxyStore);

            // the last two seconds of the first range of the station's first channel
            BandId band = BandId.get(STATION_TAURUS, PredefinedTokens.BAND_TIME_SERIES_1);
            BandId soh = BandId.get(STATION_TAURUS, PredefinedTokens.BAND_SOH_ARM);
            assertTrue(proxy.getBandIds().toString(), proxy.getBandIds().contains(band) && proxy.getBandIds().contains(soh));
            InclusiveExclusiveTimeRange all = new InclusiveExclusiveTimeRange(0, Long.MAX_VALUE);
            // The end of the first available range; the two seconds before it are read.
            long end = proxy.getAvailableRanges(band, all).get(0).getEndTime();
            Collector series = new Collector(band);
            proxy.getUsingTime(series, new InclusiveExclusiveTimeRange(end - 2 * SECOND, end));
            // The two seconds yield two packets of 100 samples each.
            assertEquals(2, series.m_packets.size());
            int max = Integer.MIN_VALUE;
            int min = Integer.MAX_VALUE;
            for (NPPacket packet : series.m_packets)
            {
                int[] samples = ((TimeSeriesPayload) packet.getPayloads().get(0)).getSamples();
                assertEquals(100, samples.length);
                for (int sample : samples)
                {
                    max = Math.max(max, sample);
                    min = Math.min(min, sample);
                }
            }
            // With a period of 2 s, those two seconds span a full cycle, so both +100000 and
            // -100000 must appear among the samples.
            assertEquals(100000, max);
            assertEquals(-100000, min);

            // its state of health, labelled by the proxy's metadata: the supply voltage in mV
            Collector health = new Collector(soh);
            // The health read runs from the start of the first range to the end of the last,
            // covering all that the proxy holds.
            List<PacketRange> healthRanges = proxy.getAvailableRanges(soh, all);
            proxy.getUsingTime(health, new InclusiveExclusiveTimeRange(healthRanges.get(0).getStartTime(),
                healthRanges.get(healthRanges.size() - 1).getEndTime()));
            assertFalse(health.m_packets.isEmpty());
            NmxField supplyVoltage = MultiField.get(STATION_TAURUS, PredefinedTokens.RESOURCE_POWERSUPPLY_VOLTAGE);
            String voltage = null;
            // Scans the first health packet's RDF payload for the supply voltage subject; if
            // several triples match, the last one wins.
            for (Object triple : ((RDFPayload) health.m_packets.get(0).getPayloads().get(0)).getTriples())
            {
                if (((Triple) triple).getSubjectField().equals(supplyVoltage))
                {
                    voltage = ((Triple) triple).getObjectField().getString();
                }
            }
            // 12000 mV is 12 V.
            assertEquals("12000", voltage);
        }
        finally
        {
            locator.restore();
        }
    }

    @Test
    public void theSecondWorkstationIsReadThroughAVersionThreeProxyStoreAsItHoldsItsData() throws Exception
    {
        StoreFixture.Locator locator = new StoreFixture.Locator(null);
        try
        {
            VersionThreeProxyStore proxy = (VersionThreeProxyStore) open(locator, address(s_remote));
            assertTrue(proxy.getBandIds().toString(), proxy.getBandIds().contains(REMOTE_BAND));

            InclusiveExclusiveTimeRange all = new InclusiveExclusiveTimeRange(T0, T0 + COUNT * SECOND);
            List<PacketRange> ranges = proxy.getAvailableRanges(REMOTE_BAND, all);
            // Packets 0-4 and 7-9 make two ranges: seq 0 to 4 ending at T0 + 5 s, and a second
            // range starting with seq 7 at T0 + 7 s.
            assertEquals(2, ranges.size());
            assertEquals(0, ranges.get(0).getFirstSeqNo());
            assertEquals(4, ranges.get(0).getLastSeqNo());
            assertEquals(T0 + 5 * SECOND, ranges.get(0).getEndTime());
            assertEquals(7, ranges.get(1).getFirstSeqNo());
            assertEquals(T0 + 7 * SECOND, ranges.get(1).getStartTime());
            assertEquals(new InclusiveExclusiveTimeRange(T0 + 7 * SECOND, T0 + COUNT * SECOND),
                proxy.getAvailableTimes(REMOTE_BAND, all).get(1));
            // The overall time spans the gap, from T0 to T0 + 10 s, which equals the range asked.
            assertEquals(all, proxy.getOverallAvailableTime(REMOTE_BAND));
            assertEquals(9, proxy.getMostRecentPacket(REMOTE_BAND).getSeqNo());

            Collector collector = new Collector(REMOTE_BAND);
            // [T0 + 2 s, T0 + 8 s) yields seq 2, 3, 4 and 7: seq 5 and 6 were never posted, and
            // seq 8 starts at the exclusive end.
            proxy.getUsingTime(collector, new InclusiveExclusiveTimeRange(T0 + 2 * SECOND, T0 + 8 * SECOND));
            int[] seqNos = {2, 3, 4, 7};
            assertEquals(seqNos.length, collector.m_packets.size());
            for (int p = 0; p < seqNos.length; p++)
            {
                NPPacket packet = collector.m_packets.get(p);
                assertEquals(seqNos[p], packet.getSeqNo());
                // Each packet must hold exactly the RATE samples that StoreFixture.sample gives
                // for its seq number, so the proxy neither reorders nor alters them.
                int[] expected = new int[RATE];
                for (int i = 0; i < RATE; i++)
                {
                    expected[i] = sample(seqNos[p], i);
                }
                assertArrayEquals(expected, ((TimeSeriesPayload) packet.getPayloads().get(0)).getSamples());
            }
        }
        finally
        {
            locator.restore();
        }
    }

    @Test
    public void packetsPostedToTheSecondWorkstationArePulledIntoTheStoreAndTheWizardDownloadsThem() throws Exception
    {
        // The live connection is made as the workstation starts, and the second workstation sends
        // what it streams as its output buffer fills: packets of another Taurus fill it until
        // they arrive, and again after the channel's.
        pull(FILLER_BAND, "exclusiveEnd \"2020");
        // The pulled band's metadata goes first, then its ten packets starting at T0.
        WorkstationTest.post(s_remote, StoreFixture.meta(PULLED_BAND, PredefinedTokens.BAND_TIME_SERIES_1_META, T0, POSITION));
        WorkstationTest.post(s_remote, WorkstationTest.packets(PULLED_BAND, 0, COUNT, T0));
        // Filler keeps flowing until the first workstation's store holds the pulled band up to T0
        // + 10 s.
        pull(PULLED_BAND, end(T0 + COUNT * SECOND));
        // The MiniSEED download of the channel must hold exactly the samples of the ten posted
        // packets.
        assertEquals(WorkstationTest.samples(COUNT),
            WorkstationTest.downloadMiniSeed(s_workstation, "taurus_1357/digitizer/timeSeries1"));
    }

    /**
     * Posts packets of the filler Taurus to the second workstation until the first one's store
     * holds the band up to that end.
     */
    private static void pull(BandId band, String end) throws Exception
    {
        // The check comes before each batch, so nothing is posted when the store already holds the
        // band up to that end.
        for (int batch = 0; !overallTime(s_workstation, band).contains(end); batch++)
        {
            // At most 60 batches, 500 ms apart, before the test fails.
            assertTrue("not pulled from the second workstation: " + band, batch < 60);
            // A batch posts seq s_filler to s_filler + 29, starting s_filler seconds after T0. For
            // example, after two earlier batches the next starts at seq 60 and T0 + 60 s.
            WorkstationTest.post(s_remote, WorkstationTest.packets(FILLER_BAND, s_filler, 30, T0 + s_filler * SECOND));
            s_filler += 30;
            Thread.sleep(500);
        }
    }

    @Test
    public void theBinderChannelIndexListsTheChannelsOfTheRegistrysStores() throws Exception
    {
        // a file binder without records: the index writes each channel it finds no record of
        // beside it, with its position
        File binder = s_temp.newFile("binder.csv");
        // With only a header the binder has no records, so every channel of the registry's stores
        // counts as unknown.
        StationProcess.write(binder, "network,station,location,channel,instrument,channelIndex,start,end,sampleRate,azimuth,dip\n");
        // The binder URL and its enabling are sent to the running workstation, without a restart.
        WorkstationTest.configure(s_workstation, "@prefix rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> .\n"
            + "<apollo_0000/binder/binderurl> rdf:value \"" + binder.toURI() + "\" .\n"
            + "<apollo_0000/binder/enabled> rdf:value true .\n");
        // The index writes the unknown channels beside the binder file, under this name.
        File unknown = new File(binder.getParentFile(), "binder.unknown.csv");
        // The station's line is matched up to the space after its channel. The remote line must
        // also carry its position as six-decimal latitude and longitude.
        String station = "taurus_1234/digitizer/timeSeries1 ";
        String remote = "taurus_5678/digitizer/timeSeries1 45.500000N, 75.250000W";
        String listed = "";
        // Up to 120 tries 250 ms apart. The file is read again each time it exists, since it may
        // be written before both channels are in it.
        for (int wait = 0; wait < 120 && !(listed.contains(station) && listed.contains(remote)); wait++)
        {
            Thread.sleep(250);
            if (unknown.isFile())
            {
                listed = new String(Files.readAllBytes(unknown.toPath()), StandardCharsets.UTF_8);
            }
        }
        assertTrue(listed, listed.contains(station) && listed.contains(remote));
    }

    /**
     * The workstation's discovery of a discovery store specification, as DiscoveryFactoryServiceImpl
     * makes it, with its transports on the loopback interface (its factory's skip loopback, and
     * multicast on another interface would leave this machine).
     */
    private static final class DiscoveryLocator extends StoreFixture.Locator implements DiscoveryFactoryServiceLocator
    {
        /**
         * Both transports are bound here, so announcements and listening meet on loopback only.
         */
        private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
        /**
         * Every discovery the service makes, kept so that restore can shut each one down.
         */
        private final List<NetworkDiscovery> m_discoveries = Collections.synchronizedList(new ArrayList<NetworkDiscovery>());
        private final DiscoveryFactoryService m_service = new DiscoveryFactoryServiceImpl()
        {
            protected NetworkDiscovery createDiscovery(final DiscoveryStoreSpecTransportFactory factory)
            {
                // The spec's transport factory is replaced by one with the same group address,
                // port and params; only the interfaces its transports use differ.
                NetworkDiscovery discovery = super.createDiscovery(new DiscoveryStoreSpecTransportFactory(
                    factory.getInetAddress().getHostAddress(), factory.getPort(), factory.getParams())
                {
                    protected DiscoverySendTransport createSendTransport(InetAddress ifaceAddress)
                    {
                        // Sends to the group and port through loopback, ignoring the interface
                        // address passed in.
                        return new UdpDiscoverySendTransport(getInetAddress().getAddress(), getPort(), LOOPBACK);
                    }

                    protected DiscoveryTransport createListenReplyTransport(InetAddress[] ifaceAddresses, long waitMillis)
                    {
                        // Listens on the group and port on loopback only, ignoring the addresses
                        // passed in, with the given wait.
                        return UdpDiscoveryListenReplyTransport.getForInterfaceAddresses(getInetAddress().getAddress(),
                            getPort(), new InetAddress[] {LOOPBACK}, waitMillis);
                    }
                });
                m_discoveries.add(discovery);
                return discovery;
            }
        };

        DiscoveryLocator()
        {
            super(null);
        }

        public DiscoveryFactoryService getDiscoveryFactoryService()
        {
            return m_service;
        }

        /**
         * The recorded discoveries are shut down before the base locator is restored, so no
         * listener outlives the test.
         */
        public void restore()
        {
            for (NetworkDiscovery discovery : m_discoveries)
            {
                discovery.shutdown();
            }
            super.restore();
        }
    }

    /**
     * 60 s bounds the whole test, including the wait for store openers, which has no limit of its
     * own.
     */
    @Test(timeout = 60000)
    public void aStationWithDiscoveryOnIsFoundThroughADiscoveryStoreSpecification() throws Exception
    {
        DiscoveryLocator locator = new DiscoveryLocator();
        AnnouncingNetworkDiscovery stationDiscovery = null;
        try
        {
            int port = StationProcess.freePortPair();
            // These bytes are the same group as the spec's address string.
            byte[] group = {(byte) 239, (byte) 255, (byte) 91, (byte) 19};
            // The spec opens what it discovers through the proxy store factory.
            DiscoveryStoreSpecification spec = new DiscoveryStoreSpecification("239.255.91.19:" + port,
                new NetworkStoreOpenerImpl.NetworkStoreOpenerFactoryImpl(new ProxyStoreFactory()));
            // the station's discovery as MissionControl.startDiscovery makes it for its web port,
            // on the loopback interface
            int webPort = Integer.parseInt(address(s_station.station).split(":")[1]);
            // Announces the station's instrument id and web port on the spec's group and port; the
            // web port is the one after the colon of the station's address.
            stationDiscovery = new AnnouncingNetworkDiscovery(new LoopbackFactory(group, port,
                new ApolloDiscoveryTransportParamsBean()), STATION_TAURUS, webPort, null);
            stationDiscovery.start();

            // Polls every 250 ms until the discovery has produced a store opener.
            while (spec.getStoreOpeners().isEmpty())
            {
                Thread.sleep(250);
            }
            RetrievalStore store = locator.getStoreRegistry().getRetrievalStores(spec).iterator().next();
            // The discovered store has the same address as the station's network specification,
            // and the station's first channel among its bands.
            assertEquals(address(s_station.station), store.getStoreId());
            assertTrue(store.getBandIds().contains(BandId.get(STATION_TAURUS, PredefinedTokens.BAND_TIME_SERIES_1)));
        }
        finally
        {
            // The station's discovery is shut down first; the locator's restore then shuts down
            // the spec's discoveries.
            if (stationDiscovery != null)
            {
                stationDiscovery.shutdown();
            }
            locator.restore();
        }
    }
}
