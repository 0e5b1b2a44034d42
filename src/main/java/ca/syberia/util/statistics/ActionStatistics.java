package ca.syberia.util.statistics;

import ca.syberia.util.DateFormats;

import java.util.Map;

/**
 * Statistics of an action done again and again, such as a store request:
 * how often it was done and, for each value measured each time (several
 * may be measured together), the total, average, minimum and maximum, with
 * the times the minimum and maximum were seen.
 */
public class ActionStatistics
{
    private final String[] m_names;
    private long m_count;
    private final long[] m_totals;
    private final long[] m_mins;
    private final long[] m_maxs;
    private final long[] m_minTimes;
    private final long[] m_maxTimes;

    /**
     * @param names the names of the values measured, in the order completed() takes them
     */
    public ActionStatistics(String... names)
    {
        m_names = names;
        m_totals = new long[names.length];
        m_mins = new long[names.length];
        m_maxs = new long[names.length];
        m_minTimes = new long[names.length];
        m_maxTimes = new long[names.length];
    }

    /**
     * Records one completion of the action with the values measured, in the
     * order of the names; values beyond the names are ignored.
     */
    public synchronized void completed(long... values)
    {
        m_count++;
        int n = Math.min(values.length, m_names.length);
        for (int i = 0; i < n; i++)
        {
            long value = values[i];
            m_totals[i] += value;
            if (m_count == 1 || value > m_maxs[i])
            {
                m_maxs[i] = value;
                maxFound(i);
            }
            if (m_count == 1 || value < m_mins[i])
            {
                m_mins[i] = value;
                minFound(i);
            }
        }
    }

    /**
     * Called when a new maximum of a value is recorded; notes the time.
     */
    protected void maxFound(int index)
    {
        m_maxTimes[index] = System.currentTimeMillis();
    }

    /**
     * Called when a new minimum of a value is recorded; notes the time.
     */
    protected void minFound(int index)
    {
        m_minTimes[index] = System.currentTimeMillis();
    }

    /**
     * Formats a value of the given index for the report.
     */
    protected String format(int index, long value)
    {
        synchronized (StatisticsHelper.NO_DECIMALS)
        {
            return StatisticsHelper.NO_DECIMALS.format(value);
        }
    }

    /**
     * The maximum of a value and when it was seen.
     */
    protected String getMaxStatistic(int index)
    {
        return format(index, m_maxs[index]) + " at " +
            DateFormats.getISO8601NoZone().format(m_maxTimes[index]);
    }

    /**
     * The minimum of a value and when it was seen.
     */
    protected String getMinStatistic(int index)
    {
        return format(index, m_mins[index]) + " at " +
            DateFormats.getISO8601NoZone().format(m_minTimes[index]);
    }

    /**
     * Adds the statistics to the map, named "name Count", "name Total",
     * "name Average", "name Min" and "name Max", and returns the map.
     */
    public synchronized Map<String, String> addStatistics(Map<String, String> stats)
    {
        for (int i = 0; i < m_names.length; i++)
        {
            String name = m_names[i].trim() + " ";
            if (i == 0)
                stats.put(name + "Count", format(-1, m_count));
            if (m_count == 0)
                continue;
            stats.put(name + "Total", format(i, m_totals[i]));
            stats.put(name + "Average", format(i, m_totals[i] / m_count));
            stats.put(name + "Min", getMinStatistic(i));
            stats.put(name + "Max", getMaxStatistic(i));
        }
        return stats;
    }
}
