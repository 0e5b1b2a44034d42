package ca.syberia.util.seismic;

import ca.syberia.util.BigEndian;

/**
 * The sample rate of a time series, in samples per second.  Most rates are
 * whole numbers (100 sps); others need floating point (0.1 sps, 2.5 sps),
 * and callers check isFloatingPoint() before using getSampleRate().
 * Rates are values: equal rates are equal objects.
 */
public class SampleRate
{
    private static final int FLOAT_SIZE = 4;

    private final double m_samplesPerSecond;

    public SampleRate(int samplesPerSecond)
    {
        m_samplesPerSecond = samplesPerSecond;
    }

    public SampleRate(double samplesPerSecond)
    {
        m_samplesPerSecond = samplesPerSecond;
    }

    /**
     * The rate rounded to a whole number of samples per second.
     */
    public int getSampleRate()
    {
        return (int)Math.round(getSampleRateAsDouble());
    }

    public double getSampleRateAsDouble()
    {
        return m_samplesPerSecond;
    }

    /**
     * True if the rate is not a whole number, so getSampleRate() is not exact.
     */
    public boolean isFloatingPoint()
    {
        double rate = getSampleRateAsDouble();
        return rate != Math.rint(rate);
    }

    /**
     * True for a rate given as a SEED factor and multiplier ({@link FractionalSampleRate}).
     */
    public boolean isFractional()
    {
        return false;
    }

    /**
     * The rate as a 4-byte IEEE float, most significant byte first, as SEED
     * blockette 100 holds it.
     */
    public byte[] getBytes()
    {
        byte[] bytes = new byte[FLOAT_SIZE];
        BigEndian.writeFloat(bytes, 0, (float)getSampleRateAsDouble());
        return bytes;
    }

    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (!(obj instanceof SampleRate))
            return false;
        SampleRate other = (SampleRate)obj;
        return isFractional() == other.isFractional() &&
            Double.compare(getSampleRateAsDouble(), other.getSampleRateAsDouble()) == 0;
    }

    public int hashCode()
    {
        long bits = Double.doubleToLongBits(getSampleRateAsDouble());
        return (int)(bits ^ (bits >>> 32));
    }

    public String toString()
    {
        return isFloatingPoint() ? getSampleRateAsDouble() + " sps" : getSampleRate() + " sps";
    }
}
