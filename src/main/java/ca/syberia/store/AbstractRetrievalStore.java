package ca.syberia.store;

import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.geographic.Position;
import ca.syberia.geographic.positiontr.PositionAtTimeSupplier;
import ca.syberia.geographic.positiontr.PositionTimeRangeList;
import ca.syberia.geographic.positiontr.PositionTimeRangeListBuilder;
import ca.syberia.geographic.positiontr.PositionTimeRangeListTolerances;
import ca.syberia.geographic.positiontr.PositionTimeRangesException;
import ca.syberia.meta.AbstractMetadata;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.matcher.NpPacketMatcher;
import ca.syberia.range.AvailabilitySummary;
import ca.syberia.range.EmptyTimeRange;
import ca.syberia.range.GapRange;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.LongRange;
import ca.syberia.range.PacketRange;
import ca.syberia.range.PacketRangeList;
import ca.syberia.range.SequenceRange;
import ca.syberia.range.TimeRange;
import ca.syberia.range.TimeRangeList;
import ca.syberia.store.exception.StoreException;
import ca.syberia.store.exception.TooManyGapsInStoreException;
import ca.syberia.store.handler.AbstractNpPacketHandler;
import ca.syberia.store.handler.NpPacketHandler;
import ca.syberia.store.handler.availability.AvailableRangesProcessor;
import ca.syberia.store.handler.availability.AvailableTimesProcessor;
import ca.syberia.store.handler.availability.CheckedAvailableRangesProcessor;
import ca.syberia.store.handler.availability.CheckedAvailableTimesProcessor;
import ca.syberia.store.handler.availability.CheckedPacketGapsProcessor;
import ca.syberia.store.handler.availability.PacketGapsProcessor;
import ca.syberia.util.progress.ProgressMonitor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Base of the retrieval stores: everything a store can say about its availability is worked out
 * here from the available packet ranges of each band (getAvailableRanges), and packet searches
 * are built on getUsingSequenceAndTime. A subclass supplies the bands, the ranges, the packets and
 * its space figures.
 */
public abstract class AbstractRetrievalStore implements RetrievalStore
{
    /**
     * The available packet ranges of the band, oldest first; empty if the store holds nothing of
     * it. Callers must not change the list.
     */
    protected abstract PacketRangeList<PacketRange> getAvailableRanges(BandId bandId)
        throws StoreException, TooManyGapsInStoreException;

    /**
     * The store id, unless a subclass names its stores otherwise.
     */
    public String getId()
    {
        return getStoreId();
    }

    /**
     * This base holds no file or connection that could be reopened; stores that do override it.
     */
    public void open()
    {
        // every request of this base goes to getAvailableRanges and getUsingSequenceAndTime,
        // which reach the data themselves, so there is nothing to reopen here
    }

    /**
     * True for a store that packets can only be read from, i.e. one that is not a Store.
     */
    public boolean isRetrievalStoreOnly()
    {
        return !(this instanceof Store);
    }

    public boolean canRetrievePackets()
    {
        return true;
    }

    /**
     * Positions are found by looking at the packets, not through an index.
     */
    public boolean isPositionIndexSupported()
    {
        return false;
    }

    // ------------------------------------------------------------------ bands

    public boolean hasBand(BandId band)
    {
        if (band == null)
        {
            return false;
        }
        return getBandIds().contains(band);
    }

    /**
     * Finds the band whose name is given. The name may be a full band id or the start of one
     * that only one band of the store has (station or network names shortened); null if no band
     * or more than one band matches.
     */
    public BandId getBandId(String bandName)
    {
        if (bandName == null)
        {
            return null;
        }
        Set<BandId> bands = getBandIds();
        try
        {
            BandId bandId = new BandId(bandName);
            if (bands.contains(bandId))
            {
                return bandId;
            }
        }
        catch (RuntimeException e)
        {
            // not a full band id: looked up by its start below
        }
        StringTokenizer tokenizer = new StringTokenizer(bandName, "/", true);
        if (tokenizer.hasMoreTokens())
        {
            StringBuffer prefix = new StringBuffer();
            while (tokenizer.hasMoreTokens())
            {
                prefix.append(tokenizer.nextToken());
                Set<BandId> matching = getBandIds(prefix.toString() + "*");
                if (matching.size() == 1 && matching.iterator().next().toString().startsWith(bandName))
                {
                    return matching.iterator().next();
                }
            }
        }
        return null;
    }

    public Set<BandId> getBandIds(String regex) throws StoreException
    {
        return getBandIds(regex, true);
    }

    /**
     * The bands whose name matches the pattern, where '*' stands for any run of characters and
     * '?' for any one character.
     */
    public Set<BandId> getBandIds(String regex, boolean includeMeta) throws StoreException
    {
        Set<BandId> result = new LinkedHashSet<BandId>();
        for (Iterator<BandId> it = getBandIds().iterator(); it.hasNext();)
        {
            BandId band = it.next();
            if (band != null && (regex == null || matchesPattern(band.toString(), regex))
                && (includeMeta || !band.isMeta()))
            {
                result.add(band);
            }
        }
        return result;
    }

    /**
     * Matches the whole string against a pattern of '*' (any run) and '?' (any one character).
     */
    protected static boolean matchesPattern(String string, String pattern)
    {
        int s = 0;
        int p = 0;
        int starPattern = -1;
        int starString = 0;
        while (s < string.length())
        {
            if (p < pattern.length() && (pattern.charAt(p) == '?' || pattern.charAt(p) == string.charAt(s)))
            {
                s++;
                p++;
            }
            else if (p < pattern.length() && pattern.charAt(p) == '*')
            {
                starPattern = p++;
                starString = s;
            }
            else if (starPattern >= 0)
            {
                p = starPattern + 1;
                s = ++starString;
            }
            else
            {
                return false;
            }
        }
        while (p < pattern.length() && pattern.charAt(p) == '*')
        {
            p++;
        }
        return p == pattern.length();
    }

    public Set<BandId> getTimeSeriesBandIds() throws StoreException
    {
        Set<BandId> result = new LinkedHashSet<BandId>();
        for (Iterator<BandId> it = getBandIds().iterator(); it.hasNext();)
        {
            BandId band = it.next();
            if (band.isTimeSeries())
            {
                result.add(band);
            }
        }
        return result;
    }

    public Collection<BandId> getMetadataBandIds()
    {
        List<BandId> result = new ArrayList<BandId>();
        for (Iterator<BandId> it = getBandIds().iterator(); it.hasNext();)
        {
            BandId band = it.next();
            if (band.isMeta())
            {
                result.add(band);
            }
        }
        return result;
    }

    public Set<InstrumentId> getDataSources() throws StoreException
    {
        Set<InstrumentId> result = new HashSet<InstrumentId>();
        for (Iterator<BandId> it = getBandIds().iterator(); it.hasNext();)
        {
            result.add(it.next().getDataSource());
        }
        return result;
    }

    // ------------------------------------------------------------------ availability

    /**
     * From the oldest start to the latest end over all bands; empty if the store holds nothing.
     */
    public TimeRange getOverallAvailableTime() throws StoreException
    {
        long start = Long.MAX_VALUE;
        long end = Long.MIN_VALUE;
        for (Iterator<BandId> it = getBandIds().iterator(); it.hasNext();)
        {
            TimeRange bandTime = getOverallAvailableTime(it.next());
            if (bandTime != null && bandTime != EmptyTimeRange.instance())
            {
                start = Math.min(start, bandTime.getStart());
                end = Math.max(end, bandTime.getEnd());
            }
        }
        if (start > end)
        {
            return EmptyTimeRange.instance();
        }
        return new InclusiveExclusiveTimeRange(start, end);
    }

    /**
     * From the start of the band's first range to the end of its last, gaps included; empty if the
     * store holds nothing of the band.
     */
    public TimeRange getOverallAvailableTime(BandId band) throws StoreException
    {
        PacketRangeList<PacketRange> ranges = getRangesOrFail(band);
        if (ranges.size() == 0)
        {
            return EmptyTimeRange.instance();
        }
        return new InclusiveExclusiveTimeRange(ranges.getFirstRange().getStartTime(), ranges.getLastRange().getEndTime());
    }

    /**
     * The start of the band's oldest data, or -1 if there is none.
     */
    public long getOverallAvailableStartTime(BandId band) throws StoreException
    {
        PacketRangeList<PacketRange> ranges = getRangesOrFail(band);
        return ranges.size() == 0 ? -1L : ranges.getFirstRange().getStartTime();
    }

    /**
     * The start of the band's oldest data, or 0 if there is none; stores that can tell live
     * packets from retransmitted ones override it.
     */
    public long getOldestLivePacketTime(BandId band) throws StoreException
    {
        PacketRangeList<PacketRange> ranges = getRangesOrFail(band);
        return ranges.size() == 0 ? 0L : ranges.getFirstRange().getStartTime();
    }

    /**
     * As getOldestLivePacketTime(band); the monitor is done at the end.
     */
    public long getOldestLivePacketTime(ProgressMonitor monitor, BandId band) throws StoreException
    {
        try
        {
            return getOldestLivePacketTime(band);
        }
        finally
        {
            if (monitor != null)
            {
                monitor.setDone(this);
            }
        }
    }

    /**
     * The end of the band's newest data, or 0 if there is none.
     */
    public long getMostRecentTime(BandId band)
    {
        PacketRangeList<PacketRange> ranges = getRangesOrFail(band);
        return ranges.size() == 0 ? 0L : ranges.getLastRange().getEndTime();
    }

    /**
     * The time of the most recent available range that holds packets of the sequence range, or
     * null if none does.
     */
    public TimeRange getMostRecentTimeRange(BandId bandId, SequenceRange sequenceRange)
    {
        List<PacketRange> ranges = getRangesOrFail(bandId).getListClone();
        for (int i = ranges.size() - 1; i >= 0; i--)
        {
            PacketRange range = ranges.get(i);
            if (sequenceRange == null
                || (range.getFirstSeqNo() <= sequenceRange.getEnd() && range.getLastSeqNo() >= sequenceRange.getStart()))
            {
                return range.getTime();
            }
        }
        return null;
    }

    /**
     * The number of packets the band's ranges hold, counted from their sequence numbers.
     */
    public int getNumberOfPackets(BandId band) throws StoreException
    {
        int count = 0;
        for (Iterator<PacketRange> it = getRangesOrFail(band).iterator(); it.hasNext();)
        {
            PacketRange range = it.next();
            if (range.getLastSeqNo() >= range.getFirstSeqNo())
            {
                count += range.getLastSeqNo() - range.getFirstSeqNo() + 1;
            }
        }
        return count;
    }

    public List<PacketRange> getAvailableRangesClone(BandId band) throws StoreException, TooManyGapsInStoreException
    {
        return getAvailableRanges(band).getListClone();
    }

    /**
     * The band's ranges that overlap the time.
     */
    public List<PacketRange> getAvailableRanges(BandId band, TimeRange time)
        throws StoreException, TooManyGapsInStoreException
    {
        PacketRangeList<PacketRange> ranges = getAvailableRanges(band);
        return time == null ? ranges.getListClone() : ranges.sublist(time);
    }

    public PacketRange getMostRecentAvailableRange(BandId band) throws StoreException
    {
        return getRangesOrFail(band).getLastRange();
    }

    public void viewPacketRangesForward(BandId band, PacketRangeList.RangeViewer viewer) throws StoreException
    {
        List<PacketRange> ranges = getRangesOrFail(band).getListClone();
        for (int i = 0; i < ranges.size(); i++)
        {
            if (view(viewer, ranges.get(i)))
            {
                return;
            }
        }
    }

    public void viewPacketRangesBackward(BandId band, PacketRangeList.RangeViewer viewer) throws StoreException
    {
        List<PacketRange> ranges = getRangesOrFail(band).getListClone();
        for (int i = ranges.size() - 1; i >= 0; i--)
        {
            if (view(viewer, ranges.get(i)))
            {
                return;
            }
        }
    }

    private static boolean view(PacketRangeList.RangeViewer viewer, PacketRange range)
    {
        return viewer.viewRange(range.getStartTime(), range.getEndTime(), range.getFirstSeqNo(),
                                range.getLastSeqNo(), range.isInstantaneous());
    }

    /**
     * The times of the band's ranges, merged where they touch.
     */
    protected TimeRangeList getAvailableTimes(BandId bandId) throws StoreException, TooManyGapsInStoreException
    {
        return getAvailableRanges(bandId).getTimeRanges();
    }

    public TimeRangeList getAvailableTimesClone(BandId band) throws StoreException, TooManyGapsInStoreException
    {
        return new TimeRangeList(getAvailableTimes(band));
    }

    /**
     * The band's available times cut to the given time.
     */
    public TimeRangeList getAvailableTimes(BandId band, TimeRange time) throws StoreException, TooManyGapsInStoreException
    {
        TimeRangeList times = getAvailableTimes(band);
        if (time == null)
        {
            return new TimeRangeList(times);
        }
        TimeRangeList result = new TimeRangeList();
        for (Iterator<TimeRange> it = times.iterator(); it.hasNext();)
        {
            LongRange common = it.next().intersect(time);
            if (common != null)
            {
                result.merge(common);
            }
        }
        return result;
    }

    /**
     * The times between the band's ranges.
     */
    public TimeRangeList getTimeGaps(BandId band) throws StoreException, TooManyGapsInStoreException
    {
        TimeRangeList gaps = new TimeRangeList();
        PacketRange previous = null;
        for (Iterator<PacketRange> it = getAvailableRanges(band).iterator(); it.hasNext();)
        {
            PacketRange range = it.next();
            if (previous != null && previous.getEndTime() < range.getStartTime())
            {
                gaps.add(new InclusiveExclusiveTimeRange(previous.getEndTime(), range.getStartTime()));
            }
            previous = range;
        }
        return gaps;
    }

    /**
     * True if one available range of the band holds all of the time.
     */
    public boolean isAvailableTime(BandId band, TimeRange time) throws StoreException
    {
        return getTimesOrFail(band).contains(time);
    }

    public boolean isPartiallyAvailableTime(BandId band, TimeRange time) throws StoreException
    {
        for (Iterator<TimeRange> it = getTimesOrFail(band).iterator(); it.hasNext();)
        {
            if (it.next().doesOverlap(time))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * The gaps of the band that miss packets, time tears left out.
     */
    public int getNumDataGaps(BandId band) throws StoreException
    {
        int count = 0;
        for (Iterator<GapRange> it = getPacketGaps(band).iterator(); it.hasNext();)
        {
            if (it.next().getExpectedNumPackets() > 0)
            {
                count++;
            }
        }
        return count;
    }

    public int getNumTimeGaps(BandId band) throws StoreException
    {
        try
        {
            return getTimeGaps(band).size();
        }
        catch (TooManyGapsInStoreException e)
        {
            throw new StoreException(e.getMessage(), e);
        }
    }

    public List<GapRange> getPacketGaps(BandId band) throws StoreException
    {
        return getPacketGaps(band, -1L);
    }

    /**
     * The gaps of the band that end after the time (all of them for a negative time).
     */
    public List<GapRange> getPacketGaps(BandId band, long startTime) throws StoreException
    {
        return getRangesOrFail(band).getGaps(startTime);
    }

    public List<GapRange> getPacketGaps(BandId band, long startTime, PacketRangeList.GapListParameters params)
        throws StoreException
    {
        return getRangesOrFail(band).getGaps(startTime, params);
    }

    public AvailabilitySummary getAvailabilitySummary(BandId band, AvailabilitySummary.AvailabilitySummaryParameters parameters)
    {
        try
        {
            List<PacketRange> ranges = getAvailableRanges(band,
                new InclusiveExclusiveTimeRange(parameters.getStartTime(), parameters.getEndTime()));
            return new AvailabilitySummary(ranges, parameters);
        }
        catch (TooManyGapsInStoreException e)
        {
            throw new StoreException("Too many gaps to summarize " + band + ": " + e.getMessage(), e);
        }
    }

    /**
     * Where each band's source was during the given times, taken from the positions of its
     * packets: a time range whose first and last packets were at the same place (within the
     * tolerance) counts as spent there, others are halved until they are.
     */
    public Map<BandId, PositionTimeRangeList> getAvailablePositions(Set<BandId> bandIds, TimeRangeList timeRanges,
            PositionTimeRangeListTolerances tolerances) throws IOException, StoreException, TooManyGapsInStoreException
    {
        Map<BandId, PositionTimeRangeList> result = new HashMap<BandId, PositionTimeRangeList>();
        PositionTimeRangeListBuilder<BandId> builder =
            new PositionTimeRangeListBuilder<BandId>(new PacketPositionSupplier(), tolerances);
        for (Iterator<BandId> it = bandIds.iterator(); it.hasNext();)
        {
            BandId band = it.next();
            TimeRangeList available = new TimeRangeList();
            for (Iterator<TimeRange> times = timeRanges.iterator(); times.hasNext();)
            {
                available.merge(getAvailableTimes(band, times.next()));
            }
            try
            {
                ProgressMonitor monitor = new ProgressMonitor("Positions of " + band);
                result.put(band, builder.getPositionTimesForKeyDuringTimeRanges(monitor, band, available, false));
            }
            catch (PositionTimeRangesException e)
            {
                throw new StoreException("Could not find the positions of " + band + " in " + getId(), e);
            }
        }
        return result;
    }

    /**
     * The position of the newest packet of the band with a position that started at or before the
     * time, within the available range holding the time.
     */
    protected Position getPositionAt(BandId band, long whenNanos) throws IOException, StoreException
    {
        PacketRange holding = null;
        for (Iterator<PacketRange> it = getRangesOrFail(band).iterator(); it.hasNext() && holding == null;)
        {
            PacketRange range = it.next();
            if (range.getStartTime() <= whenNanos && (whenNanos < range.getEndTime() || range.getStartTime() == whenNanos))
            {
                holding = range;
            }
        }
        if (holding == null)
        {
            return null;
        }
        NPPacket packet = getMostRecentMatchingPacket(band, new NpPacketMatcher()
        {
            public boolean matches(NPPacket candidate)
            {
                return candidate.getPosition() != null;
            }
        }, new InclusiveExclusiveTimeRange(holding.getStartTime(), whenNanos + 1));
        return packet == null ? null : packet.getPosition();
    }

    private class PacketPositionSupplier implements PositionAtTimeSupplier<BandId>
    {
        public Position getPosition(BandId band, long whenNanos) throws PositionTimeRangesException
        {
            try
            {
                return getPositionAt(band, whenNanos);
            }
            catch (IOException e)
            {
                throw new PositionTimeRangesException("Could not read the packets of " + band, e);
            }
            catch (StoreException e)
            {
                throw new PositionTimeRangesException("Could not read the packets of " + band, e);
            }
        }
    }

    // ------------------------------------------------------------------ processors

    public <V> V processAvailableRanges(BandId band, AvailableRangesProcessor<V> processor)
    {
        return processor.processRanges(getRangesOrFail(band).getListClone());
    }

    public <V, E extends Exception> V processAvailableRanges(BandId band, CheckedAvailableRangesProcessor<V, E> processor) throws E
    {
        return processor.processRanges(getRangesOrFail(band).getListClone());
    }

    public <V> V processAvailableRanges(BandId band, TimeRange time, AvailableRangesProcessor<V> processor)
    {
        return processor.processRanges(getRangesOrFail(band).sublist(time));
    }

    public <V, E extends Exception> V processAvailableRanges(BandId band, TimeRange time,
            CheckedAvailableRangesProcessor<V, E> processor) throws E
    {
        return processor.processRanges(getRangesOrFail(band).sublist(time));
    }

    /**
     * Hands the ranges over newest first.
     */
    protected <V> V processAvailableRangesBackward(BandId band, AvailableRangesProcessor<V> processor)
    {
        List<PacketRange> ranges = getRangesOrFail(band).getListClone();
        Collections.reverse(ranges);
        return processor.processRanges(ranges);
    }

    protected <V> V processAvailableRangesBackward(BandId band, TimeRange time, AvailableRangesProcessor<V> processor)
    {
        List<PacketRange> ranges = getRangesOrFail(band).sublist(time);
        Collections.reverse(ranges);
        return processor.processRanges(ranges);
    }

    public <V> V processAvailableTimes(BandId band, AvailableTimesProcessor<V> processor)
    {
        return processor.processRanges(toList(getTimesOrFail(band)));
    }

    public <V, E extends Exception> V processAvailableTimes(BandId band, CheckedAvailableTimesProcessor<V, E> processor) throws E
    {
        return processor.processRanges(toList(getTimesOrFail(band)));
    }

    public <V> V processAvailableTimes(BandId band, TimeRange time, AvailableTimesProcessor<V> processor)
    {
        return processor.processRanges(toList(getTimesOrFail(band, time)));
    }

    public <V, E extends Exception> V processAvailableTimes(BandId band, TimeRange time,
            CheckedAvailableTimesProcessor<V, E> processor) throws E
    {
        return processor.processRanges(toList(getTimesOrFail(band, time)));
    }

    protected <V> V processPacketGaps(BandId band, PacketGapsProcessor<V> processor)
    {
        return processor.processRanges(getPacketGaps(band));
    }

    protected <V, E extends Exception> V processPacketGaps(BandId band, CheckedPacketGapsProcessor<V, E> processor) throws E
    {
        return processor.processRanges(getPacketGaps(band));
    }

    protected <V> V processPacketGaps(BandId band, TimeRange time, PacketGapsProcessor<V> processor)
    {
        return processor.processRanges(getPacketGaps(band, time));
    }

    protected <V, E extends Exception> V processPacketGaps(BandId band, TimeRange time,
            CheckedPacketGapsProcessor<V, E> processor) throws E
    {
        return processor.processRanges(getPacketGaps(band, time));
    }

    /**
     * The gaps of the band that overlap the time.
     */
    private List<GapRange> getPacketGaps(BandId band, TimeRange time)
    {
        List<GapRange> result = new ArrayList<GapRange>();
        for (Iterator<GapRange> it = getPacketGaps(band).iterator(); it.hasNext();)
        {
            GapRange gap = it.next();
            if (time == null || (gap.getStartTime() < time.getEnd() && gap.getEndTime() > time.getStart()))
            {
                result.add(gap);
            }
        }
        return result;
    }

    private static List<TimeRange> toList(TimeRangeList times)
    {
        List<TimeRange> list = new ArrayList<TimeRange>(times.size());
        for (Iterator<TimeRange> it = times.iterator(); it.hasNext();)
        {
            list.add(it.next());
        }
        return list;
    }

    /**
     * The band's ranges, with too many gaps reported as a StoreException, for the requests that
     * declare no TooManyGapsInStoreException.
     */
    private PacketRangeList<PacketRange> getRangesOrFail(BandId band)
    {
        try
        {
            return getAvailableRanges(band);
        }
        catch (TooManyGapsInStoreException e)
        {
            throw new StoreException("Too many gaps in " + band + ": " + e.getMessage(), e);
        }
    }

    private TimeRangeList getTimesOrFail(BandId band)
    {
        try
        {
            return getAvailableTimes(band);
        }
        catch (TooManyGapsInStoreException e)
        {
            throw new StoreException("Too many gaps in " + band + ": " + e.getMessage(), e);
        }
    }

    private TimeRangeList getTimesOrFail(BandId band, TimeRange time)
    {
        try
        {
            return getAvailableTimes(band, time);
        }
        catch (TooManyGapsInStoreException e)
        {
            throw new StoreException("Too many gaps in " + band + ": " + e.getMessage(), e);
        }
    }

    // ------------------------------------------------------------------ packets

    /**
     * Looks at the band's packets from the newest back, at most maxNumPacketsToSearch of them.
     */
    public NPPacket getMostRecentMatchingPacket(BandId band, NpPacketMatcher matcher, int maxNumPacketsToSearch)
        throws StoreException, IOException
    {
        List<PacketRange> ranges = getRangesOrFail(band).getListClone();
        int left = maxNumPacketsToSearch;
        for (int i = ranges.size() - 1; i >= 0 && left > 0; i--)
        {
            PacketRange range = ranges.get(i);
            int first = range.getFirstSeqNo();
            int last = range.getLastSeqNo();
            if (last >= first && last - first + 1 > left)
            {
                first = last - left + 1;
            }
            List<NPPacket> packets = getPackets(band, last >= first ? new SequenceRange(first, last) : null, range.getTime());
            for (int p = packets.size() - 1; p >= 0 && left > 0; p--, left--)
            {
                NPPacket packet = packets.get(p);
                if (matcher.matches(packet))
                {
                    return packet;
                }
            }
        }
        return null;
    }

    /**
     * The newest packet in the time range that the matcher accepts, looking at one available
     * range at a time from the newest back.
     */
    public NPPacket getMostRecentMatchingPacket(BandId band, NpPacketMatcher matcher, InclusiveExclusiveTimeRange range)
        throws StoreException, IOException
    {
        List<PacketRange> ranges = getRangesOrFail(band).sublist(range);
        for (int i = ranges.size() - 1; i >= 0; i--)
        {
            LongRange common = ranges.get(i).getTime().intersect(range);
            TimeRange time = common == null ? range : new InclusiveExclusiveTimeRange(common.getStart(),
                Math.max(common.getStart() + 1, common.isEndInclusive() ? common.getEnd() + 1 : common.getEnd()));
            List<NPPacket> packets = getPackets(band, null, time);
            for (int p = packets.size() - 1; p >= 0; p--)
            {
                NPPacket packet = packets.get(p);
                if (range.contains(packet.getTime()) && matcher.matches(packet))
                {
                    return packet;
                }
            }
        }
        return null;
    }

    /**
     * The packet of the band's metadata band whose sequence number is the packet's meta
     * sequence number, the newest one not after the packet if there are several; null if the
     * store has none.
     */
    public NPPacket getMetadataPacket(NPPacket packet) throws IOException
    {
        if (packet == null || packet.getMetaSeqNo() < 0)
        {
            return null;
        }
        BandId metaBand = AbstractMetadata.getMetadataBandId(packet.getBandId());
        if (!hasBand(metaBand))
        {
            return null;
        }
        List<NPPacket> candidates = getPackets(metaBand, new SequenceRange(packet.getMetaSeqNo(), packet.getMetaSeqNo()), null);
        NPPacket best = null;
        for (Iterator<NPPacket> it = candidates.iterator(); it.hasNext();)
        {
            NPPacket candidate = it.next();
            boolean notAfter = candidate.getTime() <= packet.getTime();
            if (best == null
                || (notAfter && (best.getTime() > packet.getTime() || candidate.getTime() > best.getTime()))
                || (!notAfter && best.getTime() > packet.getTime() && candidate.getTime() < best.getTime()))
            {
                best = candidate;
            }
        }
        return best;
    }

    public void getUsingTime(NpPacketHandler handler, TimeRange timeRange) throws IOException, StoreException
    {
        getUsingSequenceAndTime(handler, null, timeRange);
    }

    /**
     * The band's packets in the ranges, in the order the store hands them over.
     */
    protected List<NPPacket> getPackets(BandId band, SequenceRange sequences, TimeRange time)
        throws IOException, StoreException
    {
        final List<NPPacket> packets = new ArrayList<NPPacket>();
        AbstractNpPacketHandler collector = new AbstractNpPacketHandler()
        {
            protected void processPacket(NPPacket packet)
            {
                packets.add(packet);
            }
        };
        collector.addBandId(band);
        collector.setRequest(time, sequences);
        getUsingSequenceAndTime(collector, sequences, time);
        return packets;
    }

    // ------------------------------------------------------------------ retrieval mark

    /**
     * A store keeps no retrieval mark unless a subclass says otherwise.
     */
    public boolean supportsRetrievalMark()
    {
        return false;
    }

    public long getRetrievalMark()
    {
        throw new IllegalStateException("Store " + getId() + " keeps no retrieval mark");
    }

    public void setRetrievalMark(long valueNanos)
    {
        throw new IllegalStateException("Store " + getId() + " keeps no retrieval mark");
    }

    public String toString()
    {
        return getClass().getName() + "[" + getId() + "]";
    }
}
