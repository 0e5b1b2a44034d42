package ca.syberia.util.seismic;

/**
 * A sample rate given as a SEED sample rate factor and multiplier:
 * factor &gt; 0 gives samples per second, factor &lt; 0 seconds per sample;
 * multiplier &gt; 0 multiplies, multiplier &lt; 0 divides.  For example
 * factor 1 and multiplier -10 is 0.1 sps, factor -10 and multiplier 1 is
 * also 0.1 sps, factor 40 and multiplier 1 is 40 sps.
 */
public class FractionalSampleRate extends SampleRate
{
    private final int m_factor;
    private final int m_multiplier;

    public FractionalSampleRate(int factor, int multiplier)
    {
        super(toSamplesPerSecond(factor, multiplier));
        m_factor = factor;
        m_multiplier = multiplier;
    }

    private static double toSamplesPerSecond(int factor, int multiplier)
    {
        if (factor == 0 || multiplier == 0)
            return 0;
        double rate = (factor > 0) ? factor : -1.0 / factor;
        return (multiplier > 0) ? rate * multiplier : rate / -multiplier;
    }

    public int getFactor()
    {
        return m_factor;
    }

    public int getMultiplier()
    {
        return m_multiplier;
    }

    public boolean isFractional()
    {
        return true;
    }
}
