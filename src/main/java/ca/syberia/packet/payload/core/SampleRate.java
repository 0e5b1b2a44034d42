package ca.syberia.packet.payload.core;

/**
 * The sample rate of a time series payload. Besides the rate itself it gives the SEED sample rate
 * factor and multiplier that express it in a record header.
 */
public class SampleRate extends ca.syberia.util.seismic.SampleRate
{
	/**
	 * Largest factor that fits the 16-bit SEED field.
	 */
	private static final int MAX_FACTOR = Short.MAX_VALUE;

	/**
	 * @param samplesPerSecond a whole number of samples per second
	 */
	public SampleRate(int samplesPerSecond)
	{
		super(samplesPerSecond);
	}

	/**
	 * @param samplesPerSecond samples per second, possibly fractional
	 */
	public SampleRate(double samplesPerSecond)
	{
		super(samplesPerSecond);
	}

	/**
	 * True if the rate is not a whole number of samples per second.
	 */
	public boolean isDouble()
	{
		return isFloatingPoint();
	}

	/**
	 * The SEED sample rate factor: samples per second when positive, seconds per sample when
	 * negative. A rate that is neither a whole number of samples per second nor of seconds per
	 * sample is scaled up by a power of ten, which the multiplier then divides by.
	 */
	public int getFactor()
	{
		double rate = getSampleRateAsDouble();
		if (rate <= 0)
			return 0;
		if (!isFloatingPoint())
			return getSampleRate();
		if (isWholePeriod())
			return -(int) Math.round(1.0 / rate);
		return (int) Math.round(rate * getScale());
	}

	/**
	 * The SEED sample rate multiplier that goes with getFactor(): 1, or minus the power of ten
	 * the factor was scaled by.
	 */
	public int getMultiplier()
	{
		if (getSampleRateAsDouble() <= 0 || !isFloatingPoint() || isWholePeriod())
			return 1;
		return -getScale();
	}

	/**
	 * True if a sample lasts a whole number of seconds that fits the factor.
	 */
	private boolean isWholePeriod()
	{
		double period = 1.0 / getSampleRateAsDouble();
		return Math.abs(period - Math.rint(period)) < 1e-9 && period <= MAX_FACTOR;
	}

	/**
	 * The smallest power of ten, up to 10000, that makes the rate whole while it fits the factor,
	 * or the largest that fits when none does.
	 */
	private int getScale()
	{
		double rate = getSampleRateAsDouble();
		int scale = 1;
		while (scale < 10000 && rate * scale * 10 <= MAX_FACTOR) {
			scale *= 10;
			double scaled = rate * scale;
			if (Math.abs(scaled - Math.rint(scaled)) < 1e-9)
				break;
		}
		return scale;
	}
}
