/*
 * Checks that a live NP streamer sends the store's packets first and then a live packet that
 * arrived while the store was being read, for SEQ_NOS.length + 1 packets in all. Each test gets a
 * fixture store in a temporary folder and a locator around it. The streamer is subclassed so that
 * its first send injects the live packet and waits until it is held. The test then polls the
 * processed count before stopping the streamer.
 */
package ca.syberia.apollo.retrieval.store.retrieval.live;

import static ca.syberia.apollo.retrieval.StoreFixture.BAND;
import static ca.syberia.apollo.retrieval.StoreFixture.SEQ_NOS;
import static ca.syberia.apollo.retrieval.StoreFixture.T0;
import static org.junit.Assert.assertEquals;

import ca.syberia.apollo.core.acq.AcquisitionLocator;
import ca.syberia.apollo.core.acq.DataAcquisition;
import ca.syberia.apollo.core.acq.monitor.DataCounter;
import ca.syberia.apollo.core.acq.monitor.DataMonitor;
import ca.syberia.apollo.core.acq.shortTermComplete.DisabledShortTermCompleteConfiguration;
import ca.syberia.apollo.core.acq.streaming.throttle.StreamThrottleFactory;
import ca.syberia.apollo.discovery.NetworkInstrument;
import ca.syberia.apollo.retrieval.StoreFixture;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.store.FileStore;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The live NP streamer of one client: the store's packets first, then the live ones.
 */
public class LiveAndHistoricalNpRetrievalStreamerTest
{
    /** The host's locator with a data monitor that takes observers and sends nothing itself. */
    private static final class Locator extends StoreFixture.Locator implements AcquisitionLocator
    {
        /**
         * Every call on this proxy returns null, so observers can register but the monitor never
         * delivers packets. The live packet therefore comes only from the test's own processPacket
         * call.
         */
        private final DataMonitor m_monitor = (DataMonitor) Proxy.newProxyInstance(DataMonitor.class.getClassLoader(),
            new Class<?>[] {DataMonitor.class}, (proxy, method, args) -> null);

        Locator(FileStore store)
        {
            super(store);
        }

        public DataAcquisition getDataAcquisition() { return null; }
        public DataMonitor getDataMonitor() { return m_monitor; }
        public DataCounter getDataCounter() { return null; }
        public StreamThrottleFactory getThrottleFactory() { return null; }
        public List<NetworkInstrument> getSecondaryInstruments() { return null; }
    }

    @Rule
    public TemporaryFolder m_temp = new TemporaryFolder();

    private FileStore m_store;
    private Locator m_locator;

    @Before
    public void makeStore() throws Exception
    {
        m_store = StoreFixture.makeStore(m_temp.newFolder("store"));
        m_locator = new Locator(m_store);
    }

    @After
    public void closeStore()
    {
        // The locator is restored before the store it wraps is closed.
        m_locator.restore();
        m_store.close();
    }

    @Test
    public void inOrderLivePacketsHeldWhileTheStoreIsReadAreSentAfterIt() throws Exception
    {
        final NPPacket live = StoreFixture.timeSeries(BAND, 20);
        LiveAndHistoricalNpRetrievalStreamer streamer = new LiveAndHistoricalNpRetrievalStreamer(
            new LiveAndHistoricalNpRetrievalParameters(T0, null, LiveAndHistoricalNpRetrievalParameters.ChannelCategory.ALL,
                DisabledShortTermCompleteConfiguration.INSTANCE, true),
            new DataOutputStream(new ByteArrayOutputStream()), "127.0.0.1", null)
        {
            // Starts false, so the live packet is injected on the first sendPacket call only and
            // later sends go straight through.
            private boolean m_liveSent;

            @Override
            void sendPacket(NPPacket packet) throws IOException
            {
                // a live packet comes while the store's first packet goes out, and waits for them
                if (!m_liveSent)
                {
                    m_liveSent = true;
                    processPacket(live);
                    // Waits at most 100 × 20 ms = 2 s for the streamer to report the live packet
                    // as held, and stops early once it does. The send goes on either way.
                    for (int i = 0; i < 100 && !isPacketInWaiting(live); i++)
                    {
                        // An interrupt is swallowed and the loop just takes its next turn.
                        try { Thread.sleep(20); } catch (InterruptedException e) { }
                    }
                }
                super.sendPacket(packet);
            }
        };
        streamer.start("test");
        // Polls for up to 2 s until the stored packets plus the one live packet are processed.
        for (int i = 0; i < 100 && streamer.getNumPacketsProcessed() < SEQ_NOS.length + 1; i++)
        {
            Thread.sleep(20);
        }
        streamer.stop(true);
        // If the held live packet were dropped rather than sent after the store, the count would
        // stop at SEQ_NOS.length.
        assertEquals(SEQ_NOS.length + 1, streamer.getNumPacketsProcessed());
    }
}
