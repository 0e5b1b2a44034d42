package ca.syberia.store;

import static org.junit.Assert.assertEquals;

import ca.syberia.np.InstrumentId;
import ca.syberia.np.NPPacket;
import ca.syberia.np.PacketMaker;
import ca.syberia.np.tokens.BandId;
import ca.syberia.np.tokens.PredefinedTokens;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.InclusiveInclusiveTimeRange;
import ca.syberia.range.TimeRange;
import ca.syberia.store.handler.NPPacketHandler;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reading the station's store by time: a range's end is taken or left out as its kind says.
 */
public class StoreTimeBoundaryTest
{
    private static final InstrumentId SOURCE = new InstrumentId(11, 4322);
    private static final BandId BAND = new BandId(SOURCE, PredefinedTokens.BAND_TIME_SERIES_1);
    private static final long SECOND = 1000000000L;
    private static final long T0 = 1700000000L * SECOND;

    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    private NPStore m_store;

    /** One-second packets starting at 20, 21, 22 and 23 s. */
    @Before
    public void fillStore() throws Exception
    {
        m_store = NPStore.instance(m_folder.getRoot().getPath(), "test", 4 << 20, 4 << 20, 64 << 10, new MetaManager(SOURCE));
        for (int second = 20; second <= 23; second++)
        {
            m_store.put(PacketMaker.read(PacketMaker.timeSeries(SOURCE, PredefinedTokens.BAND_TIME_SERIES_1, second, T0 + second * SECOND, 10, new int[10])));
        }
        m_store.flush();
    }

    @After
    public void shutdownStore()
    {
        m_store.shutdown();
    }

    /**
     * [21, 23) gives the packets starting at 21 and 22 s, [21, 23] also the one at 23 s; the packet
     * ending at 21 s is in neither. Read first from the store's cache of recent packets, then, after
     * reopening the store, from its clusters, where a range inside one packet still gets that packet.
     */
    @Test
    public void takesTheEndOfATimeRangeOnlyWhenItIsInclusive() throws Exception
    {
        assertEquals("[21, 22]", read(new InclusiveExclusiveTimeRange(T0 + 21 * SECOND, T0 + 23 * SECOND)));
        assertEquals("[21, 22, 23]", read(new InclusiveInclusiveTimeRange(T0 + 21 * SECOND, T0 + 23 * SECOND)));
        m_store.shutdown();
        m_store = NPStore.instance(m_folder.getRoot().getPath(), "test", 4 << 20, 4 << 20, 64 << 10, new MetaManager(SOURCE));
        assertEquals("[21, 22]", read(new InclusiveExclusiveTimeRange(T0 + 21 * SECOND, T0 + 23 * SECOND)));
        assertEquals("[21, 22, 23]", read(new InclusiveInclusiveTimeRange(T0 + 21 * SECOND, T0 + 23 * SECOND)));
        assertEquals("[21]", read(new InclusiveExclusiveTimeRange(T0 + 21 * SECOND + SECOND / 2, T0 + 22 * SECOND)));
    }

    private String read(TimeRange range) throws Exception
    {
        final List<Integer> seconds = new ArrayList<Integer>();
        NPPacketHandler handler = new NPPacketHandler()
        {
            protected void processPacket(NPPacket packet)
            {
                seconds.add((int) ((packet.getTime() - T0) / SECOND));
            }
        };
        handler.addBandName(BAND.toString());
        m_store.getUsingTime(handler, range);
        return seconds.toString();
    }
}
