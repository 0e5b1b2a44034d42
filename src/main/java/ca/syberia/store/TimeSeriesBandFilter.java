package ca.syberia.store;

import ca.syberia.field.BandId;

/**
 * Accepts the time series bands only.
 */
public class TimeSeriesBandFilter implements BandFilter
{
    public boolean accept(BandId bandId)
    {
        return bandId != null && bandId.isTimeSeries();
    }
}
