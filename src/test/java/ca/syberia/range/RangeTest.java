package ca.syberia.range;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

import org.junit.Test;

/**
 * Range arithmetic that the stores' availability and gap lists rest on: inclusive and exclusive
 * ends, merging, removal, gaps, and packet ranges.
 */
public class RangeTest
{
    private static TimeRange ie(long start, long end)
    {
        return new InclusiveExclusiveTimeRange(start, end);
    }

    private static TimeRange ii(long start, long end)
    {
        return new InclusiveInclusiveTimeRange(start, end);
    }

    @Test
    public void unionIntersectAndRemoveRespectTheEndKind()
    {
        // [0,10) and [10,20) adjoin; [0,10] and [11,20] adjoin; [0,10) and [11,20) do not.
        assertEquals(ie(0, 20), ie(0, 10).union(ie(10, 20)));
        assertEquals(ii(0, 20), ii(0, 10).union(ii(11, 20)));
        assertNull(ie(0, 10).union(ie(11, 20)));
        assertNull(ii(0, 10).union(ii(12, 20)));
        // Mixed kinds: the result takes the receiver's kind and holds the same values.
        LongRange mixed = ii(0, 5).union(ie(6, 10));
        assertTrue(mixed.isEndInclusive());
        assertEquals(9, mixed.getEnd());

        assertTrue(ii(0, 10).contains(10));
        assertFalse(ie(0, 10).contains(10));
        assertTrue(ie(0, 10).contains(ie(0, 10)));
        assertTrue(ii(0, 9).contains(ie(0, 10)));
        assertFalse(ie(0, 10).contains(ii(0, 10)));
        assertEquals(ie(0, 11), ii(0, 10));
        assertEquals(11, ii(0, 10).getSpan());
        assertEquals(0, ie(5, 5).getSpan());

        assertEquals(ii(5, 10), ii(0, 10).intersect(ie(5, 11)));
        assertNull(ie(0, 10).intersect(ie(10, 20)));
        assertEquals(ii(10, 10), ii(0, 10).intersect(ii(10, 20)));

        // Gap between two ranges, in the receiver's kind.
        assertEquals(ii(6, 7), ii(0, 5).inverse(ii(8, 10)));
        assertEquals(ie(10, 20), ie(0, 10).inverse(ie(20, 30)));
        assertNull(ie(0, 10).inverse(ie(10, 20)));

        // Removing the middle leaves two parts; removing a covering range leaves none.
        LongRangeList parts = ii(0, 10).remove(ii(3, 5));
        assertEquals(2, parts.size());
        assertEquals(ii(0, 2), parts.get(0));
        assertEquals(ii(6, 10), parts.get(1));
        parts = ie(0, 10).remove(ie(3, 5));
        assertEquals(ie(0, 3), parts.get(0));
        assertEquals(ie(5, 10), parts.get(1));
        assertTrue(ie(3, 5).remove(ie(0, 10)).isEmpty());
        assertEquals(ie(0, 10), ie(0, 10).remove(ie(10, 20)).get(0));
    }

    @Test
    public void listMergesRemovesAndListsGaps() throws IOException
    {
        TimeRangeList list = new TimeRangeList(new TimeRange[] { ie(20, 30), ie(0, 10), ie(40, 50) });
        assertEquals(3, list.size());
        assertEquals(0, list.getMinStart());
        assertEquals(50, list.getMaxEnd());
        // Filling the first gap exactly merges three ranges into one.
        list.add(ie(10, 20));
        assertEquals(2, list.size());
        assertEquals(ie(0, 30), list.get(0));
        // Overlapping both remaining ranges merges everything.
        list.add(ie(25, 45));
        assertEquals(1, list.size());
        assertEquals(ie(0, 50), list.get(0));

        // Removing across ranges keeps the parts outside.
        TimeRangeList holes = new TimeRangeList(new TimeRange[] { ie(0, 10), ie(12, 14), ie(20, 30) });
        holes.remove(ie(5, 25));
        assertEquals(2, holes.size());
        assertEquals(ie(0, 5), holes.get(0));
        assertEquals(ie(25, 30), holes.get(1));
        // Removing one value from an exclusive-end list splits its range around the value.
        holes.remove(Long.valueOf(2));
        assertEquals(ie(0, 2), holes.get(0));
        assertEquals(ie(3, 5), holes.get(1));
        assertTrue(holes.contains(Long.valueOf(3)));
        assertFalse(holes.contains(Long.valueOf(2)));

        // The gaps between the ranges, and only between them.
        LongRangeList gaps = new TimeRangeList(new TimeRange[] { ie(0, 10), ie(20, 30), ie(35, 40) }).inverse();
        assertEquals(2, gaps.size());
        assertEquals(ie(10, 20), gaps.get(0));
        assertEquals(ie(30, 35), gaps.get(1));

        // subList clips ranges to the window.
        TimeRangeList sub = new TimeRangeList(new TimeRange[] { ie(0, 10), ie(20, 30) }).subList(5, 25);
        assertEquals(ie(5, 10), sub.get(0));
        assertEquals(ie(20, 25), sub.get(1));

        // Written and read back, the list is the same.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        list.add(ie(100, 200));
        list.write(new DataOutputStream(bytes));
        LongRangeList read = new LongRangeList(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())),
            new ObjectLoader()
            {
                public Object readObject(DataInput in) throws IOException
                {
                    return ie(in.readLong(), in.readLong());
                }
            });
        assertEquals(list, read);

        // Int ranges (sequence numbers) merge when they adjoin.
        IntRangeList ints = new IntRangeList();
        ints.add(new IntRange(6, 10));
        ints.add(new IntRange(1, 5));
        ints.add(new IntRange(20, 30));
        assertEquals(2, ints.size());
        assertEquals(1, ints.getMinStart());
        assertEquals(30, ints.getMaxEnd());
    }

    @Test
    public void packetRangesMergeOnlyWhenTheyFollowOnAndReportGaps()
    {
        PacketRangeList<PacketRange> list = new PacketRangeList<PacketRange>();
        // Contiguous (time series) packets: 1 second each, sequence numbers 1..10 then 11..20.
        list.add(new ContiguousPacketRange(0, 10, 1, 10));
        list.add(new ContiguousPacketRange(10, 20, 11, 20));
        assertEquals(1, list.size());
        assertEquals(20, list.getFirstRange().getLastSeqNo());
        assertEquals(20, list.getFirstRange().getEndTime());
        // A later run after missing packets 21..24 stays apart, and the gap is reported.
        list.add(new ContiguousPacketRange(25, 30, 26, 30));
        // Out of order arrival of a middle piece adjoining the first range.
        list.add(new ContiguousPacketRange(20, 22, 21, 22));
        assertEquals(2, list.size());
        List<GapRange> gaps = list.getGaps(-1);
        assertEquals(1, gaps.size());
        GapRange gap = gaps.get(0);
        assertEquals(22, gap.getStartTime());
        assertEquals(25, gap.getEndTime());
        assertEquals(23, gap.getFirstSeqNo());
        assertEquals(25, gap.getLastSeqNo());
        assertEquals(3, gap.getExpectedNumPackets());
        assertTrue(list.contains(5L, 5));
        assertFalse(list.contains(23L, 24));
        assertTrue(list.containsAllSequences(new SequenceRange(1, 22)));
        assertFalse(list.containsAllSequences(new SequenceRange(1, 26)));
        // Filling the gap merges everything.
        list.add(new ContiguousPacketRange(22, 25, 23, 25));
        assertEquals(1, list.size());
        assertTrue(list.getGaps(-1).isEmpty());

        // A sequence reset (time goes on, numbers start again) is not merged.
        PacketRangeList<PacketRange> reset = new PacketRangeList<PacketRange>();
        reset.add(new ContiguousPacketRange(0, 10, 100, 109));
        reset.add(new ContiguousPacketRange(10, 20, 1, 10));
        assertEquals(2, reset.size());

        // Instantaneous packets: the end time is inclusive, the next packet comes later.
        PacketRangeList<PacketRange> soh = new PacketRangeList<PacketRange>();
        soh.add(new SeparatePacketRange(0, 10, 1, 2));
        soh.add(new SeparatePacketRange(20, 30, 3, 4));
        assertEquals(1, soh.size());
        assertTrue(soh.getFirstRange().getTime().contains(30));
        // Instantaneous and contiguous ranges never merge.
        assertFalse(new SeparatePacketRange(0, 10, 1, 2).isMergeAllowed(new ContiguousPacketRange(10, 20, 3, 4)));
    }
}
