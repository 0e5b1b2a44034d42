package ca.syberia.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ca.syberia.np.InstrumentId;
import ca.syberia.np.NPPacket;
import ca.syberia.np.PacketMaker;
import ca.syberia.np.payload.TimeSeriesPayload;
import ca.syberia.np.tokens.BandId;
import ca.syberia.np.tokens.PredefinedTokens;
import ca.syberia.range.GapRange;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.SequenceRange;
import ca.syberia.store.handler.NPPacketHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The station's store (NPStore): packets put in, the gaps between them and reading them back by
 * sequence number and by time.
 */
public class NPStoreTest
{
    private static final InstrumentId SOURCE = new InstrumentId(11, 4321);
    private static final BandId BAND = new BandId(SOURCE, PredefinedTokens.BAND_TIME_SERIES_1);
    private static final long SECOND = 1000000000L;
    private static final long T0 = 1700000000L * SECOND;

    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    private NPStore m_store;

    /** Ten-sample one-second packets 0 to 4 and 8 to 9; packet n holds n*100 to n*100+9. */
    @Before
    public void fillStore() throws Exception
    {
        m_store = NPStore.instance(m_folder.getRoot().getPath(), "test", 4 << 20, 4 << 20, 64 << 10, new MetaManager(SOURCE));
        int[] seqNos = {0, 1, 2, 3, 4, 8, 9};
        for (int seqNo : seqNos)
        {
            int[] samples = new int[10];
            for (int i = 0; i < samples.length; i++)
            {
                samples[i] = seqNo * 100 + i;
            }
            m_store.put(PacketMaker.read(PacketMaker.timeSeries(SOURCE, PredefinedTokens.BAND_TIME_SERIES_1, seqNo, T0 + seqNo * SECOND, 10, samples)));
        }
        m_store.flush();
    }

    @After
    public void shutdownStore()
    {
        m_store.shutdown();
    }

    @Test
    public void listsTheMissingPacketsAsOneGapWithInclusiveEnds() throws Exception
    {
        assertTrue(m_store.getBandIds().contains(BAND));
        assertEquals(new SequenceRange(0, 9), m_store.getOverallAvailableSequence(BAND));
        List gaps = m_store.getPacketGaps(BAND);
        assertEquals(1, gaps.size());
        GapRange gap = (GapRange) gaps.get(0);
        assertEquals(5, gap.getFirstSeqNo());
        assertEquals(7, gap.getLastSeqNo());
        assertEquals(3, gap.getExpectedNumPackets());
        assertEquals(T0 + 5 * SECOND, gap.getStartTime());
        assertEquals(T0 + 8 * SECOND, gap.getEndTime());
        // Gaps that end before the given time are left out.
        assertEquals(0, m_store.getPacketGaps(BAND, T0 + 9 * SECOND).size());
    }

    @Test
    public void findsABandByAStartOfItsNameThatOnlyItHas() throws Exception
    {
        String station = BAND.toString().substring(0, BAND.toString().indexOf('/'));
        assertEquals(BAND, m_store.getBandId(station));
        // no band of the store starts with this name, though only BAND is of its station
        assertNull(m_store.getBandId(station + "/Channel#_9"));
    }

    @Test
    public void readsBySequenceRangeWithBothEndsIncluded() throws Exception
    {
        Collector collector = new Collector();
        m_store.getUsingSequence(collector, new SequenceRange(2, 4));
        assertEquals("[2, 3, 4]", collector.m_seqNos.toString());
        int[] expected = {300, 301, 302, 303, 304, 305, 306, 307, 308, 309};
        assertArrayEquals(expected, collector.m_samples.get(1));

        collector = new Collector();
        m_store.getUsingSequence(collector, new SequenceRange(4, 8));
        assertEquals("[4, 8]", collector.m_seqNos.toString());
        assertEquals(9, m_store.getMostRecentPacket(BAND).getSeqNo());
    }

    @Test
    public void readsByTimeForAHandlerWithoutProgressMonitor() throws Exception
    {
        // As the waveform trace reads: a handler that nobody follows the progress of.
        Collector collector = new Collector();
        m_store.getUsingTime(collector, new InclusiveExclusiveTimeRange(T0 + 8 * SECOND + SECOND / 2, T0 + 9 * SECOND + SECOND / 2));
        assertEquals("[8, 9]", collector.m_seqNos.toString());
    }

    @Test
    public void opensTheSameStoreAgainAfterClose() throws Exception
    {
        // The store was made under the file id "test"; opening it again must not make another.
        m_store.close();
        m_store.open();
        Collector collector = new Collector();
        m_store.getUsingSequence(collector, new SequenceRange(8, 9));
        assertEquals("[8, 9]", collector.m_seqNos.toString());
    }

    @Test
    public void shrinkingFreesOnlyTheOldestSegmentsThatDoNotFit() throws Exception
    {
        // Packets of 800 random samples fill 64 KB clusters until 14 of the 64 segments are used.
        Random random = new Random(1);
        int seqNo = 10;
        while (m_store.getAllocator().getNumSegments() - m_store.getAllocator().getNumFreeSegments() < 14)
        {
            int[] samples = new int[800];
            for (int i = 0; i < samples.length; i++)
            {
                samples[i] = random.nextInt(1 << 14);
            }
            m_store.put(PacketMaker.read(PacketMaker.timeSeries(SOURCE, PredefinedTokens.BAND_TIME_SERIES_1, seqNo, T0 + seqNo * SECOND, 800, samples)));
            seqNo++;
        }
        m_store.flush();

        // 8 segments: fewer than are used, and fewer than are free.
        long newSize = 8L * (64 << 10);
        new StoreResizer(m_store, newSize, newSize).run();
        assertEquals(newSize, m_store.getSize());
        // Only the oldest clusters are gone; the newest packets are still there, without gaps.
        SequenceRange kept = m_store.getOverallAvailableSequence(BAND);
        assertTrue(kept.toString(), kept.getStart() > 9 && kept.getEnd() == seqNo - 1);
        assertEquals(0, m_store.getPacketGaps(BAND).size());
        Collector collector = new Collector();
        m_store.getUsingSequence(collector, new SequenceRange(seqNo - 2, seqNo - 1));
        assertEquals(2, collector.m_seqNos.size());
    }

    private static class Collector extends NPPacketHandler
    {
        final List<Integer> m_seqNos = new ArrayList<Integer>();
        final List<int[]> m_samples = new ArrayList<int[]>();

        Collector()
        {
            addBandName(BAND.toString());
        }

        protected void processPacket(NPPacket packet)
        {
            m_seqNos.add(packet.getSeqNo());
            m_samples.add(((TimeSeriesPayload) packet.getPayloads().get(0)).getSamples());
        }
    }
}
