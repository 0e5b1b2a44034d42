/*
 * Drives a FileStore in a temporary folder through put, range and gap queries, reads, reopening,
 * recycling when full, and name lookup. Each packet is built from its sequence number alone: its
 * start time and samples are derived from it, so a read-back packet can be matched to what was
 * put. The read helper wraps a Collector handler limited to one band and hands it to
 * getUsingSequenceAndTime. The store in m_store is shared by each test's steps and closed after
 * each test. The last test uses the handler alone, without a store.
 */
package ca.syberia.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ca.syberia.apollo.retrieval.StoreFixture;
import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.geographic.MapLocation;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.payload.core.TimeSeriesPayload;
import ca.syberia.range.GapRange;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.PacketRange;
import ca.syberia.range.SequenceRange;
import ca.syberia.store.exception.NoStoreException;
import ca.syberia.store.handler.AbstractNpPacketHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The file store that holds the station's and the server's packets: packets put are read back,
 * the ranges and gaps it reports follow the packets, it keeps them across a close and a reopen,
 * drops retransmitted duplicates, and gives back its oldest segment when full.
 */
public class FileStoreTest
{
    @Rule
    public TemporaryFolder m_temp = new TemporaryFolder();

    /**
     * Start time of packet 0; packet n starts at T0 + n * SPAN.
     */
    private static final long T0 = 1300000000000000000L;
    /** 40 samples at 100 sps. */
    private static final long SPAN = 400000000L;
    /**
     * The two bands belong to different instruments, 5 and 6; B receives a single packet, so it
     * counts as a second band of the store.
     */
    private static final BandId A = new BandId(new InstrumentId(InstrumentId.TAURUS, 5), "Channel#_1");
    private static final BandId B = new BandId(new InstrumentId(InstrumentId.TAURUS, 6), "Channel#_2");
    /**
     * Bytes per segment; the full-store test sizes its store as a multiple of it.
     */
    private static final int SEGMENT = 65536;

    private FileStore m_store;

    @After
    public void closeStore()
    {
        if (m_store != null)
        {
            m_store.close();
        }
    }

    /**
     * Samples are seqNo * 1000 plus i for even i and minus i for odd i; for packet 2 that gives
     * 2000, 1999, 2002, 1997, …, so every packet's samples differ.
     */
    private static int[] samples(int seqNo)
    {
        int[] samples = new int[40];
        for (int i = 0; i < samples.length; i++)
        {
            samples[i] = seqNo * 1000 + i * (i % 2 == 0 ? 1 : -1);
        }
        return samples;
    }

    private static NPPacket packet(BandId band, int seqNo) throws IOException
    {
        // Packet 3, for example, starts at T0 + 1,200,000,000 and ends where packet 4 starts.
        return StoreFixture.timeSeries(band, seqNo, T0 + seqNo * SPAN, new MapLocation(1, 2), 100, samples(seqNo));
    }

    /**
     * Records every packet the handler passes on, in the order it receives them.
     */
    private static class Collector extends AbstractNpPacketHandler
    {
        final List<NPPacket> m_packets = new ArrayList<NPPacket>();

        protected void processPacket(NPPacket packet)
        {
            m_packets.add(packet);
        }
    }

    /**
     * Passing null as the time range leaves only the sequence filter; passing null for the
     * sequences as well reads every packet of the band.
     */
    private List<NPPacket> read(BandId band, SequenceRange sequences) throws IOException
    {
        Collector collector = new Collector();
        List<BandId> bands = new ArrayList<BandId>();
        bands.add(band);
        collector.setBandIds(bands);
        m_store.getUsingSequenceAndTime(collector, sequences, null);
        return collector.m_packets;
    }

    private FileStore create(long size) throws Exception
    {
        return new FileStore(null, m_temp.getRoot().getPath(), "test", size, size, SEGMENT, false);
    }

    /**
     * A holds 1–5 and 8–10. Packet 5 starts at T0 + 5 * SPAN, so the first range ends at T0 + 6 *
     * SPAN. The gap 6–7 runs from that end to the start of packet 8 at T0 + 8 * SPAN.
     */
    private void assertHolds(int[] seqNos)
    {
        List<PacketRange> ranges = m_store.getAvailableRangesClone(A);
        assertEquals(2, ranges.size());
        assertEquals(new SequenceRange(1, 5), new SequenceRange(ranges.get(0).getFirstSeqNo(), ranges.get(0).getLastSeqNo()));
        assertEquals(T0 + SPAN, ranges.get(0).getStartTime());
        assertEquals(T0 + 6 * SPAN, ranges.get(0).getEndTime());
        assertEquals(8, ranges.get(1).getFirstSeqNo());
        List<GapRange> gaps = m_store.getPacketGaps(A);
        assertEquals(1, gaps.size());
        assertEquals(6, gaps.get(0).getFirstSeqNo());
        assertEquals(7, gaps.get(0).getLastSeqNo());
        assertEquals(T0 + 6 * SPAN, gaps.get(0).getStartTime());
        assertEquals(T0 + 8 * SPAN, gaps.get(0).getEndTime());
        assertEquals(1, m_store.getNumDataGaps(A));
        assertTrue(m_store.hasBand(B));
        assertEquals(2, m_store.getBandIds().size());
    }

    @Test
    public void packetsPutAreReadBackAndKeptAcrossReopen() throws Exception
    {
        m_store = create(1024 * 1024);
        int[] seqNos = { 1, 2, 3, 4, 5, 8, 9, 10 };
        for (int i = 0; i < seqNos.length; i++)
        {
            assertTrue(m_store.put(packet(A, seqNos[i])));
        }
        assertTrue(m_store.put(packet(B, 1)));
        assertHolds(seqNos);

        // Both ends are included: 2, 3 and 4.
        List<NPPacket> some = read(A, new SequenceRange(2, 4));
        assertEquals(3, some.size());
        for (int i = 0; i < some.size(); i++)
        {
            assertEquals(2 + i, some.get(i).getSeqNo());
            assertArrayEquals(samples(2 + i), ((TimeSeriesPayload) some.get(i).getPayloads().get(0)).getSamples());
        }
        // A time window selects the packets it overlaps.
        Collector byTime = new Collector();
        byTime.addBandId(A);
        // The window [9 * SPAN, 20 * SPAN) after T0 overlaps only packets 9 and 10. Packet 8
        // covers [8 * SPAN, 9 * SPAN), which ends exactly where the window opens, so it is not
        // returned.
        m_store.getUsingSequenceAndTime(byTime, null, new InclusiveExclusiveTimeRange(T0 + 9 * SPAN, T0 + 20 * SPAN));
        assertEquals(2, byTime.m_packets.size());
        assertEquals(9, byTime.m_packets.get(0).getSeqNo());

        // A retransmitted packet already held is dropped; one filling the gap is kept.
        NPPacket again = packet(A, 3);
        again.setRetx(true);
        // Sequence 3 is already held, so put returns false.
        assertFalse(m_store.put(again));
        NPPacket filler = packet(A, 6);
        filler.setRetx(true);
        // Packet 6 closes part of the gap, which leaves 7–7 and extends the first range to 6.
        assertTrue(m_store.put(filler));
        assertEquals(1, m_store.getPacketGaps(A).size());
        assertEquals(7, m_store.getPacketGaps(A).get(0).getFirstSeqNo());

        // Closed and opened again from its files, it holds the same packets.
        m_store.close();
        // This constructor opens the existing files named "test" instead of creating a new store.
        m_store = new FileStore(m_temp.getRoot().getPath(), "test", false);
        assertEquals(2, m_store.getAvailableRangesClone(A).size());
        assertEquals(6, m_store.getAvailableRangesClone(A).get(0).getLastSeqNo());
        assertEquals(7, m_store.getPacketGaps(A).get(0).getFirstSeqNo());
        assertEquals(7, m_store.getPacketGaps(A).get(0).getLastSeqNo());
        // Nine packets are held: 1–5, 8, 9 and 10, plus 6 put last. Index 8 is therefore 6, and
        // index 7 is 10.
        List<NPPacket> all = read(A, null);
        assertEquals(9, all.size());
        // Packets come back in the order they were put.
        assertEquals(6, all.get(8).getSeqNo());
        assertArrayEquals(samples(10), ((TimeSeriesPayload) all.get(7).getPayloads().get(0)).getSamples());
        assertEquals(1, read(B, null).size());
        // It takes more packets after the reopen.
        assertTrue(m_store.put(packet(A, 7)));
        assertTrue(m_store.getPacketGaps(A).isEmpty());
        assertEquals(1, m_store.getAvailableRangesClone(A).size());
    }

    @Test
    public void aStoreOpenedByTwoUsersStaysOpenUntilBothClose() throws Exception
    {
        m_store = create(1024 * 1024);
        assertTrue(m_store.put(packet(A, 1)));
        // a second user of the open store, as the store registry hands its cached stores out
        m_store.open();
        m_store.close();
        assertEquals(1, read(A, null).size());
        m_store.close();
        assertTrue(m_store.isClosed());
        // opened again from its files, it serves the next user
        m_store.open();
        assertEquals(1, read(A, null).size());
    }

    @Test
    public void aFullStoreGivesBackItsOldestSegmentAndAMissingStoreIsRefused() throws Exception
    {
        try
        {
            // No files named "none" exist in the folder, so the constructor throws
            // NoStoreException.
            new FileStore(m_temp.getRoot().getPath(), "none", false);
            fail("opened a store that does not exist");
        }
        catch (NoStoreException expected)
        {
        }

        // Room for a few segments only.
        m_store = create(5L * SEGMENT);
        m_store.put(packet(A, 1));
        int seqNo = 2;
        // Packets with consecutive numbers are put until range 1 no longer starts at packet 1,
        // meaning the oldest segment was given back. The 10,000 bound stops the loop if that never
        // happens.
        while (m_store.getAvailableRangesClone(A).get(0).getFirstSeqNo() == 1)
        {
            m_store.put(packet(A, seqNo++));
            assertTrue("the store never recycled", seqNo < 10000);
        }
        List<PacketRange> ranges = m_store.getAvailableRangesClone(A);
        // Sequence numbers are consecutive, so one range remains. seqNo was incremented after the
        // last put, so that put used seqNo - 1.
        assertEquals(1, ranges.size());
        int oldest = ranges.get(0).getFirstSeqNo();
        assertTrue(oldest > 1);
        assertEquals(seqNo - 1, ranges.get(0).getLastSeqNo());
        List<NPPacket> held = read(A, null);
        // With oldest 40 and seqNo 200, for example, packets 40 to 199 are held: 160 in all, none
        // missing.
        assertEquals(seqNo - oldest, held.size());
        assertEquals(oldest, held.get(0).getSeqNo());
        assertTrue(read(A, new SequenceRange(1, oldest - 1)).isEmpty());
    }

    @Test
    public void aBandIsFoundByAStartOfItsNameThatOnlyItHas() throws Exception
    {
        m_store = create(1024 * 1024);
        assertTrue(m_store.put(packet(A, 1)));
        assertTrue(m_store.put(packet(B, 1)));
        // The text before the first '/' of A's name; only A starts with it, because B belongs to
        // another instrument.
        String station = A.toString().substring(0, A.toString().indexOf('/'));
        assertEquals(A, m_store.getBandId(station));
        // no band of the store starts with this name, though only A is of its station
        assertNull(m_store.getBandId(station + "/Channel#_9"));
    }

    @Test
    public void aPacketRepeatedFromEarlierInASequentialRunIsDropped() throws Exception
    {
        // Without a store, init and startNextBand prepare the handler to take A's packets directly
        // through process.
        Collector collector = new Collector();
        collector.init();
        collector.startNextBand(A);
        // The second 2 and the second 3 come after higher numbers were already passed on, so they
        // are dropped. 1, 2, 3, 4 and 6 remain; the missing 5 does not matter.
        int[] seqNos = { 1, 2, 3, 4, 2, 6, 3 };
        for (int i = 0; i < seqNos.length; i++)
        {
            collector.process(packet(A, seqNos[i]));
        }
        assertEquals(5, collector.m_packets.size());
    }
}
