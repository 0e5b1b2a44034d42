package ca.syberia.range;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * How much of a band's data is available in each interval of a time range: the
 * intervals are intervalWidth long and counted from the requested start time; the summary
 * runs from the first interval holding data to the last one.
 * <p>
 * A gap is the time between two packet ranges that don't follow each other; a time tear is
 * a gap that misses no sequence number. When time tears are ignored, they are counted only
 * as time tears, not as gaps.
 */
public class AvailabilitySummary implements Iterable<AvailabilitySummary.AvailabilityIntervalSummary>
{
    /**
     * The time range, interval width and time tear handling of a summary.
     */
    public static class AvailabilitySummaryParameters
    {
        private final long m_startTime;
        private final long m_endTime;
        private final long m_intervalWidth;
        private final boolean m_ignoreTimeTears;

        /**
         * @param startTime start of the first interval, in nanoseconds.
         * @param endTime end (not included) of the summary, in nanoseconds.
         * @param intervalWidth width of each interval, in nanoseconds.
         */
        public AvailabilitySummaryParameters(long startTime, long endTime, long intervalWidth,
                                             boolean ignoreTimeTears)
        {
            m_startTime = startTime;
            m_endTime = endTime;
            m_intervalWidth = intervalWidth;
            m_ignoreTimeTears = ignoreTimeTears;
        }

        public long getStartTime()
        {
            return m_startTime;
        }

        public long getEndTime()
        {
            return m_endTime;
        }

        public long getIntervalWidth()
        {
            return m_intervalWidth;
        }

        public boolean isIgnoreTimeTears()
        {
            return m_ignoreTimeTears;
        }
    }

    /**
     * The availability of one interval.
     */
    public static class AvailabilityIntervalSummary
    {
        private final double m_availabilityPercentage;
        private final int m_numberOfGapsAndTimeTears;
        private final int m_numberOfTimeTears;

        AvailabilityIntervalSummary(double availabilityPercentage, int numberOfGapsAndTimeTears,
                                    int numberOfTimeTears)
        {
            m_availabilityPercentage = availabilityPercentage;
            m_numberOfGapsAndTimeTears = numberOfGapsAndTimeTears;
            m_numberOfTimeTears = numberOfTimeTears;
        }

        /**
         * The part of the interval covered by data, 0 to 100.
         */
        public double getAvailabilityPercentage()
        {
            return m_availabilityPercentage;
        }

        /**
         * The gaps starting in the interval, time tears included unless they are ignored.
         */
        public int getNumberOfGapsAndTimeTears()
        {
            return m_numberOfGapsAndTimeTears;
        }

        public int getNumberOfTimeTears()
        {
            return m_numberOfTimeTears;
        }
    }

    private final long m_startTime;
    private final long m_intervalWidth;
    private final boolean m_ignoreTimeTears;
    private final List<AvailabilityIntervalSummary> m_intervals;
    private final int m_totalNumberGaps;
    private final int m_totalNumberGapsTimeTear;

    private AvailabilitySummary(long startTime, long intervalWidth, boolean ignoreTimeTears,
                                List<AvailabilityIntervalSummary> intervals,
                                int totalNumberGaps, int totalNumberGapsTimeTear)
    {
        m_startTime = startTime;
        m_intervalWidth = intervalWidth;
        m_ignoreTimeTears = ignoreTimeTears;
        m_intervals = intervals;
        m_totalNumberGaps = totalNumberGaps;
        m_totalNumberGapsTimeTear = totalNumberGapsTimeTear;
    }

    /**
     * Summarizes the given packet ranges of one band.
     */
    public AvailabilitySummary(Collection<? extends PacketRangeIF> ranges,
                               AvailabilitySummaryParameters parameters)
    {
        long width = parameters.getIntervalWidth();
        long start = parameters.getStartTime();
        long end = parameters.getEndTime();
        PacketRangeList<PacketRangeIF> list = new PacketRangeList<PacketRangeIF>();
        for (Iterator<? extends PacketRangeIF> it = ranges.iterator(); it.hasNext();)
        {
            list.add(it.next());
        }
        TimeRange requested = new InclusiveExclusiveTimeRange(start, end);
        TimeRangeList times = list.getTimeRanges().subList(start, end);

        int gaps = 0;
        int timeTears = 0;
        List<GapRange> gapList = new ArrayList<GapRange>();
        for (Iterator<GapRange> it = list.getGaps(-1).iterator(); it.hasNext();)
        {
            GapRange gap = it.next();
            if (!requested.contains(gap.getStartTime()))
            {
                continue;
            }
            gapList.add(gap);
            if (gap.isTimeTear())
            {
                timeTears++;
            }
            if (!gap.isTimeTear() || !parameters.isIgnoreTimeTears())
            {
                gaps++;
            }
        }

        m_intervalWidth = width;
        m_ignoreTimeTears = parameters.isIgnoreTimeTears();
        m_totalNumberGaps = gaps;
        m_totalNumberGapsTimeTear = timeTears;
        m_intervals = new ArrayList<AvailabilityIntervalSummary>();
        if (times.isEmpty() || width <= 0)
        {
            m_startTime = start;
            return;
        }
        long firstIndex = (times.getMinStart() - start) / width;
        long lastIndex = (times.getMaxEnd() - 1 - start) / width;
        m_startTime = start + firstIndex * width;
        for (long i = firstIndex; i <= lastIndex; i++)
        {
            long intervalStart = start + i * width;
            long intervalEnd = Math.min(intervalStart + width, end);
            long covered = 0;
            for (Iterator<TimeRange> it = times.subList(intervalStart, intervalEnd).iterator(); it.hasNext();)
            {
                covered += it.next().getSpan();
            }
            int intervalGaps = 0;
            int intervalTimeTears = 0;
            for (Iterator<GapRange> it = gapList.iterator(); it.hasNext();)
            {
                GapRange gap = it.next();
                if (gap.getStartTime() >= intervalStart && gap.getStartTime() < intervalEnd)
                {
                    if (gap.isTimeTear())
                    {
                        intervalTimeTears++;
                    }
                    if (!gap.isTimeTear() || !parameters.isIgnoreTimeTears())
                    {
                        intervalGaps++;
                    }
                }
            }
            double percentage = Math.min(100.0, 100.0 * covered / width);
            m_intervals.add(new AvailabilityIntervalSummary(percentage, intervalGaps, intervalTimeTears));
        }
    }

    /**
     * One summary of several summaries made with the same interval width and start time:
     * per interval, the mean availability (an interval missing from a summary counts as
     * no data) and the sums of gaps and time tears.
     */
    public static AvailabilitySummary combine(boolean ignoreTimeTears, Collection<AvailabilitySummary> summaries)
    {
        long start = Long.MAX_VALUE;
        long end = Long.MIN_VALUE;
        long width = 0;
        int totalGaps = 0;
        int totalTimeTears = 0;
        for (Iterator<AvailabilitySummary> it = summaries.iterator(); it.hasNext();)
        {
            AvailabilitySummary summary = it.next();
            totalTimeTears += summary.getTotalNumberGapsTimeTear();
            totalGaps += summary.adjustGaps(summary.getTotalNumberGaps(),
                                            summary.getTotalNumberGapsTimeTear(), ignoreTimeTears);
            if (summary.getNumIntervals() > 0)
            {
                start = Math.min(start, summary.getStartTime());
                end = Math.max(end, summary.getEndTime());
                width = summary.m_intervalWidth;
            }
        }
        List<AvailabilityIntervalSummary> intervals = new ArrayList<AvailabilityIntervalSummary>();
        if (width <= 0)
        {
            return new AvailabilitySummary(0, width, ignoreTimeTears, intervals, totalGaps, totalTimeTears);
        }
        int numIntervals = (int) ((end - start) / width);
        int numSummaries = summaries.size();
        for (int i = 0; i < numIntervals; i++)
        {
            long intervalStart = start + i * width;
            double percentage = 0;
            int gaps = 0;
            int timeTears = 0;
            for (Iterator<AvailabilitySummary> it = summaries.iterator(); it.hasNext();)
            {
                AvailabilitySummary summary = it.next();
                AvailabilityIntervalSummary interval = summary.getInterval(intervalStart);
                if (interval != null)
                {
                    percentage += interval.getAvailabilityPercentage();
                    timeTears += interval.getNumberOfTimeTears();
                    gaps += summary.adjustGaps(interval.getNumberOfGapsAndTimeTears(),
                                               interval.getNumberOfTimeTears(), ignoreTimeTears);
                }
            }
            intervals.add(new AvailabilityIntervalSummary(percentage / numSummaries, gaps, timeTears));
        }
        return new AvailabilitySummary(start, width, ignoreTimeTears, intervals, totalGaps, totalTimeTears);
    }

    /**
     * The interval of this summary starting at the given time, or null.
     */
    private AvailabilityIntervalSummary getInterval(long intervalStart)
    {
        if (m_intervalWidth <= 0 || intervalStart < m_startTime)
        {
            return null;
        }
        long index = (intervalStart - m_startTime) / m_intervalWidth;
        return index < m_intervals.size() ? m_intervals.get((int) index) : null;
    }

    /**
     * The number of gaps counted as given, with time tears counted as gaps unless
     * ignoreTimeTears is set.
     */
    private int adjustGaps(int gaps, int timeTears, boolean ignoreTimeTears)
    {
        if (ignoreTimeTears && !m_ignoreTimeTears)
        {
            return gaps - timeTears;
        }
        if (!ignoreTimeTears && m_ignoreTimeTears)
        {
            return gaps + timeTears;
        }
        return gaps;
    }

    public int getNumIntervals()
    {
        return m_intervals.size();
    }

    /**
     * The start of the first interval.
     */
    public long getStartTime()
    {
        return m_startTime;
    }

    /**
     * The end of the last interval.
     */
    public long getEndTime()
    {
        return m_startTime + m_intervals.size() * m_intervalWidth;
    }

    public int getTotalNumberGaps()
    {
        return m_totalNumberGaps;
    }

    public int getTotalNumberGapsTimeTear()
    {
        return m_totalNumberGapsTimeTear;
    }

    public Iterator<AvailabilityIntervalSummary> iterator()
    {
        return Collections.unmodifiableList(m_intervals).iterator();
    }
}
