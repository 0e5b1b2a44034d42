package ca.syberia.apollo.workstation.store.proxy;

import static ca.syberia.apollo.retrieval.StoreFixture.BAND;
import static ca.syberia.apollo.retrieval.StoreFixture.RATE;
import static ca.syberia.apollo.retrieval.StoreFixture.SECOND;
import static ca.syberia.apollo.retrieval.StoreFixture.T0;
import static ca.syberia.apollo.retrieval.StoreFixture.TAURUS;
import static ca.syberia.apollo.retrieval.StoreFixture.sample;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ca.syberia.apollo.StationProcess;
import ca.syberia.apollo.retrieval.StoreFixture;
import ca.syberia.apollo.retrieval.store.availability.AvailableBandsServlet;
import ca.syberia.apollo.retrieval.store.availability.AvailableTimesServlet;
import ca.syberia.apollo.retrieval.store.availability.DataAvailabilityForBandsServlet;
import ca.syberia.apollo.retrieval.store.availability.DataAvailabilityServlet;
import ca.syberia.apollo.retrieval.store.availability.OverallAvailableTimeServlet;
import ca.syberia.apollo.retrieval.store.retrieval.servlet.LatestPacketServlet;
import ca.syberia.apollo.retrieval.store.retrieval.servlet.UseSequenceAndTimeServlet;
import ca.syberia.field.BandId;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.payload.core.TimeSeriesPayload;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.PacketRange;
import ca.syberia.range.TimeRange;
import ca.syberia.range.TimeRangeList;
import ca.syberia.store.FileStore;
import ca.syberia.store.handler.AbstractNpPacketHandler;
import ca.syberia.workstation.util.cache.UpdatingMemoizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mortbay.jetty.Server;

/**
 * The workstation's proxy of a store on a data server: a store is served by the retrieval
 * servlets (006) in Jetty on 127.0.0.1, and the proxy that ProxyStoreFactory makes of it (a
 * version three store) reads its bands, availability and packets over HTTP.
 */
public class VersionThreeProxyStoreTest
{
    @Rule
    public TemporaryFolder m_temp = new TemporaryFolder();

    private FileStore m_store;
    private StoreFixture.Locator m_locator;
    private Server m_server;
    private VersionThreeProxyStore m_proxy;

    @Before
    public void start() throws Exception
    {
        m_store = StoreFixture.makeStore(m_temp.newFolder("store"));
        m_locator = new StoreFixture.Locator(m_store);
        int port = StationProcess.freePort();
        m_server = StoreFixture.startServer(port,
            AvailableBandsServlet.BASE_URI + "/*", AvailableBandsServlet.class.getName(),
            DataAvailabilityForBandsServlet.BASE_URI + "/*", DataAvailabilityForBandsServlet.class.getName(),
            AvailableTimesServlet.BASE_URI + "/*", AvailableTimesServlet.class.getName(),
            OverallAvailableTimeServlet.BASE_URI + "/*", OverallAvailableTimeServlet.class.getName(),
            DataAvailabilityServlet.BASE_URI + "*", DataAvailabilityServlet.class.getName(),
            LatestPacketServlet.BASE_URI + "/*", LatestPacketServlet.class.getName(),
            UseSequenceAndTimeServlet.BASE_URI + "/*", UseSequenceAndTimeServlet.class.getName());

        // made by the factory and put in the workstation's store registry
        m_proxy = (VersionThreeProxyStore) new ProxyStoreFactory().createProxyStore("127.0.0.1", port);
        assertSame(m_proxy, m_locator.getStoreRegistry().getRetrievalStore("127.0.0.1:" + port));
    }

    @After
    public void stop() throws Exception
    {
        m_server.stop();
        m_locator.restore();
        m_store.close();
    }

    private static final class Collector extends AbstractNpPacketHandler
    {
        final List<NPPacket> m_packets = new ArrayList<NPPacket>();

        protected void processPacket(NPPacket packet)
        {
            m_packets.add(packet);
        }
    }

    @Test
    public void proxyReadsTheBandsAvailabilityAndPacketsOfTheServersStore() throws Exception
    {
        assertEquals(Collections.singleton(BAND), m_proxy.getBandIds());

        TimeRange all = new InclusiveExclusiveTimeRange(T0, T0 + 10 * SECOND);
        List<PacketRange> ranges = m_proxy.getAvailableRanges(BAND, all);
        assertEquals(2, ranges.size());
        assertEquals(0, ranges.get(0).getFirstSeqNo());
        assertEquals(4, ranges.get(0).getLastSeqNo());
        assertEquals(T0 + 5 * SECOND, ranges.get(0).getEndTime());
        assertEquals(7, ranges.get(1).getFirstSeqNo());
        assertEquals(T0 + 7 * SECOND, ranges.get(1).getStartTime());

        TimeRangeList times = m_proxy.getAvailableTimes(BAND, all);
        assertEquals(2, times.size());
        assertEquals(new InclusiveExclusiveTimeRange(T0, T0 + 5 * SECOND), times.get(0));
        assertEquals(new InclusiveExclusiveTimeRange(T0 + 7 * SECOND, T0 + 10 * SECOND), times.get(1));
        assertEquals(new InclusiveExclusiveTimeRange(T0, T0 + 10 * SECOND), m_proxy.getOverallAvailableTime(BAND));
        assertEquals(T0, m_proxy.getOldestLivePacketTime(BAND));

        assertEquals(9, m_proxy.getMostRecentPacket(BAND).getSeqNo());
        // a band the store does not hold: the server answers 410, no packet
        assertNull(m_proxy.getMostRecentPacket(BandId.get(TAURUS, PredefinedTokens.BAND_TIME_SERIES_2)));

        Collector collector = new Collector();
        collector.addBandId(BAND);
        m_proxy.getUsingTime(collector, new InclusiveExclusiveTimeRange(T0 + 2 * SECOND, T0 + 8 * SECOND));
        int[] seqNos = {2, 3, 4, 7};
        assertEquals(seqNos.length, collector.m_packets.size());
        for (int p = 0; p < seqNos.length; p++)
        {
            NPPacket packet = collector.m_packets.get(p);
            assertEquals(seqNos[p], packet.getSeqNo());
            int[] expected = new int[RATE];
            for (int i = 0; i < RATE; i++)
            {
                expected[i] = sample(seqNos[p], i);
            }
            assertArrayEquals(expected, ((TimeSeriesPayload) packet.getPayloads().get(0)).getSamples());
        }
    }

    @Test
    public void cachedBandsAreRefreshedByTheBackgroundUpdate() throws Exception
    {
        assertEquals(Collections.singleton(BAND), m_proxy.getBandIds());
        BandId second = BandId.get(TAURUS, PredefinedTokens.BAND_TIME_SERIES_2);
        m_store.put(StoreFixture.timeSeries(second, 0));
        // kept from the first answer until the cache is updated
        assertEquals(Collections.singleton(BAND), m_proxy.getBandIds());

        UpdatingMemoizer.CompatibleScheduledThreadPoolExecutor executor =
            UpdatingMemoizer.createCompatibleScheduledThreadPoolExecutor(1, Executors.defaultThreadFactory());
        try
        {
            final CountDownLatch updated = new CountDownLatch(1);
            ((UpdatingProxyStoreStrategy<?>) m_proxy.getStrategy()).startUpdates(executor, new Runnable()
            {
                public void run()
                {
                    updated.countDown();
                }
            });
            assertTrue(updated.await(10, TimeUnit.SECONDS));
            assertEquals(new HashSet<BandId>(Arrays.asList(BAND, second)), m_proxy.getBandIds());
        }
        finally
        {
            executor.shutdownNow();
        }
    }
}
