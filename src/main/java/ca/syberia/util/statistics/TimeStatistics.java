package ca.syberia.util.statistics;

import ca.syberia.util.datetime.ElapsedTimeFormat;

/**
 * {@link ActionStatistics} whose first value is a time in milliseconds,
 * reported as a length of time.
 */
public class TimeStatistics extends ActionStatistics
{
    /**
     * @param names the names of the values; the first one is the time
     */
    public TimeStatistics(String... names)
    {
        super(names);
    }

    protected String format(int index, long value)
    {
        if (index == 0)
            return ElapsedTimeFormat.format(value);
        return super.format(index, value);
    }
}
