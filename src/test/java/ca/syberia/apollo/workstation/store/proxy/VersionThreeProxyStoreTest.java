package ca.syberia.apollo.workstation.store.proxy;

import static ca.syberia.apollo.retrieval.StoreFixture.BAND;
import static ca.syberia.apollo.retrieval.StoreFixture.TAURUS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ca.syberia.apollo.StationProcess;
import ca.syberia.apollo.retrieval.StoreFixture;
import ca.syberia.apollo.retrieval.store.availability.AvailableBandsServlet;
import ca.syberia.apollo.retrieval.store.availability.AvailableTimesServlet;
import ca.syberia.apollo.retrieval.store.availability.DataAvailabilityServlet;
import ca.syberia.field.BandId;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.store.FileStore;
import ca.syberia.workstation.util.cache.UpdatingMemoizer;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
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
 * The cache of the workstation's proxy of a store on a data server: a store is served by the
 * retrieval servlets in Jetty on 127.0.0.1, and the proxy that ProxyStoreFactory makes of it
 * (a version three store) keeps the bands it read until its background update. Reading through
 * the proxy of a real workstation: WorkstationRemotesTest.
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
            AvailableTimesServlet.BASE_URI + "/*", AvailableTimesServlet.class.getName(),
            DataAvailabilityServlet.BASE_URI + "*", DataAvailabilityServlet.class.getName());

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
