package ca.syberia.servlet.waveform;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Computes statistics based on the data in the Store.
 */
public class DataStatistics {

	/**
	 * Scale applied to RMS and mean in DataStatisticsResults; 100 keeps two decimals, so a mean of
	 * 2.5 is reported as 250. MULTIPLIER_PLACES must stay equal to the number of zeros in
	 * MULTIPLIER.
	 */
	public static final int MULTIPLIER = 100;
	public static final int MULTIPLIER_PLACES = 2;	// how many decimals is MULTIPLIER shift

	/**
	 * Constructs statistics for the named channel, computed over a window of timeWindow seconds.
	 */
	public DataStatistics(String channelName, int timeWindow) {
		m_channelName = channelName;
		m_samplesList = new LinkedList();
		setTimeWindow(timeWindow);
	}

	public String getChannelName() {
		return m_channelName;
	}

	/**
	 * Checks if the window of accumulated data is as large (in seconds) as the requested window.
	 */
	public boolean isReady() {
		// The rate is 0 until the first add, and checking it first avoids dividing by zero.
		// Integer division truncates, so 250 samples at 100 Hz count as 2 seconds.
		return (getSampleRate() == 0)
		    ? false
		    : getNumSamples() / getSampleRate() >= getTimeWindow();
	}

	/**
	 * Length of time that results should be computed over.
	 */
	public int getTimeWindow() {
		return m_timeWindow;
	}

	/**
	 * Set the length of time (in seconds) that the results should be computed over.
	 */
	public void setTimeWindow(int timeWindow) {
		m_timeWindow = timeWindow;
	}

	/**
	 * Returns the <code>DataStatisticsResults</code> corresponding to the data held in the
	 * <code>DataStatistics</code> object.
	 * Results are computed if they haven't been computed previously.
	 */
	public synchronized DataStatisticsResults getResults() {
		if (m_results == null) {
			compute();
		}
		return m_results;
	}

	/**
	 * Removes the previously computed results, so that they will be recomputed when next requested.
	 */
	private void clearResults() {
		m_results = null;
	}
	/**
	 * Returns the most recent time corresponding to the data held in the <code>DataStatistics</code> object.
	 */
	public long getTime() {
		return m_time;
	}
    
    public long getTimeInMillis() {
        // Truncating division by 1,000,000, the same factor HistoricTrace uses to turn
        // milliseconds into store time.
        return (m_time / 1000000);    
    }

	/**
	 * Returns the list of <code>int[]</code> arrays that contain the data used for the RMS, mean,
	 * minimum and maximum computations.
	 */
	protected LinkedList getSampleList() {
		return m_samplesList;
	}

	/**
	 * The number of samples currently held in the <code>DataStatistics</code> object.
	 */
	protected int getNumSamples() {
		return m_numSamples;
	}

	/**
	 * Nasty hack here so that we don't have to incrementNumSamples(-getNumSamples()).
	 */
	private void setNumSamples(int num) {
		m_numSamples = num;
	}

	private void incrementNumSamples(int byNum) {
		m_numSamples += byNum;
	}

	/**
	 * The sample rate of the data currently held in the <code>DataStatistics</code> object.
	 */
	protected int getSampleRate() {
		return m_sampleRate;
	}

	private void setSampleRate(int rate) {
		m_sampleRate = rate;
	}

	/**
	 * Add a <code>int[]</code> array of samples onto the histroy of samples.
	 * Also remove enough of the oldest samples such that the samples held represent a window
	 * of at most <code>m_timeWindow</code> seconds of data, and remove all saved results to
	 * indicate that results need to be recomputed.
	 */
	public synchronized void add(long time, int sampleRate, int[] samples) {
		// don't add old data
		if (time <= m_time) {
			// Rejects duplicate and out-of-order blocks. m_time starts at 0, so only positive
			// times are accepted at first.
			return;
		}

		// clear previous data if the sample rate has changed
		if (sampleRate != getSampleRate()) {
			// Blocks of different rates cannot share one window, so a rate change discards all
			// held data. sampleRate must be nonzero, since the trimming loop divides by it.
			setSampleRate(sampleRate);
			getSampleList().clear();
			setNumSamples(0);
		}

		m_time = time;
		getSampleList().addLast(samples);
		incrementNumSamples(samples.length);
		// The cached results no longer match the data and will be recomputed on the next request.
		clearResults();
		int numInFirst = ((int[])getSampleList().getFirst()).length;
		// Drops the oldest block only while the rest still covers the window. At 100 Hz with a 10
		// s window and 100-sample blocks, 1200 held samples are trimmed to 1000.
		while (((getNumSamples() - numInFirst) / sampleRate) >= getTimeWindow()) {
			incrementNumSamples(-numInFirst);
			getSampleList().removeFirst();
			// Blocks may differ in length, so the size of the new first block is read again.
			numInFirst = ((int[])getSampleList().getFirst()).length;
		}
	}

	/**
	 * Calculate the RMS, mean, minimum and maximum values.
	 * The RMS and mean in the results are scaled by MULTIPLIER.
	 */
	private void compute() {
		long sum = 0;
		int min = Integer.MAX_VALUE;
		int max = Integer.MIN_VALUE;

		Iterator iter = getSampleList().iterator();
		while (iter.hasNext()) {
			int[] samples = (int[])iter.next();
			for (int i = 0; i < samples.length; i++) {
				sum += samples[i];
				min = Math.min(min, samples[i]);
				max = Math.max(max, samples[i]);
			}
		}

		// Choose a fixed-point shift from the magnitude of the sum of squares,
		// so that the squared deviations stay within 64 bits.
		long range = (max - min);
		// (max - min)^2 * count bounds the sum of squared deviations before scaling.
		range = range * range;
		range = (range > Long.MAX_VALUE / getNumSamples()) ? Long.MAX_VALUE : range * (long)getNumSamples();
		// Each bound is 2^k - 1 and is paired with a shift so that bound * 2^(2*shift) stays below
		// 2^63, e.g. 2^15 * 2^48. Wider spreads get less fractional precision. The bounds equal
		// MAX_INT16 through MAX_INT56.
		if (range < MAX_INT16) {
			m_shift = 24;
		} else if (range < MAX_INT24) {
			m_shift = 20;
		} else if (range < MAX_INT32) {
			m_shift = 16;
		} else if (range < MAX_INT40) {
			m_shift = 12;
		} else if (range < MAX_INT48) {
			m_shift = 8;
		} else if (range < MAX_INT56) {
			m_shift = 4;
		} else {
			m_shift = 0;
		}

		// Mean in fixed point, scaled by 2^m_shift: a sum of 250 over 100 samples with shift 24
		// gives 41943040.
		m_lastComputedMean = (sum << m_shift) / getNumSamples();
		sum = 0;
		Iterator squareIter = getSampleList().iterator();
		while (squareIter.hasNext()) {
			int[] samples = (int[])squareIter.next();
			for (int i = 0; i < samples.length; i++) {
				// Samples are widened to long before shifting, so a shift of up to 24 bits cannot
				// overflow an int.
				sum += (((long)samples[i] << m_shift) - m_lastComputedMean) * (((long)samples[i] << m_shift) - m_lastComputedMean);
			}
		}


		// Square root of the mean squared deviation; it stays in the same 2^m_shift scale as the
		// mean.
		m_lastComputedRms = lsqrt(sum / getNumSamples());
		// Converts from 2^m_shift scale to MULTIPLIER scale: 41943040 * 100 / 2^24 = 250. min and
		// max stay raw sample values.
		m_results = new DataStatisticsResults(getChannelName(),
		                                      (int)((1L * m_lastComputedRms * MULTIPLIER) / (1 << m_shift)),
		                                      (int)((1L * m_lastComputedMean * MULTIPLIER) / (1 << m_shift)),
		                                      min, max);
	}

	/**
	 * Raw values are in units of 1/getMultiplier(). They are computed first if the results were
	 * cleared.
	 */
	protected int getRmsRaw() {
		if (m_results == null) {
			compute();
		}
		return m_lastComputedRms;
	}

	protected long getMeanRaw() {
		if (m_results == null) {
			compute();
		}
		return m_lastComputedMean;
	}

	protected int getMultiplier() {
		if (m_results == null) {
			compute();
		}
		// m_shift is 0 to 24, so this is 1 to 16777216.
		return 1 << m_shift;
	}

	/**
	 * Integer square root of a long, computed bit by bit, returned as an int.
	 */
	protected static int lsqrt(long value) {
		// Integer square root, rounded down, of a non-negative value. Each of the 32 steps brings
		// in the next two bits from the top, so all 64 bits are consumed; lsqrt(10) is 3.
		long rem = 0;
		long root = 0;
		long divisor = 0;

		for (int i = 0; i < 32; i++) {
			root <<= 1;
			rem = ((rem << 2) + ((value >> 62) & 3));
			value <<= 2;
			// 2*root + 1 is how much adding one to the current root adds to its square, and it is
			// tested against the remainder.
			divisor = (root << 1) + 1;
			if (divisor <= rem) {
				rem -= divisor;
				root++;
			}
		}

		return (int)root;
	}

	private String m_channelName;
	private int m_sampleRate;	                // the sample rate of the data on which to calculate stats
	private LinkedList m_samplesList;	        // list of samples used to calculate stats
	private int m_numSamples;                   // size of the list of samples used to calculate stats
	private int m_timeWindow;
	private DataStatisticsResults m_results;	// cached results of last calculation
	private long m_time;                        // time of last received samples, used to prevent duplicate data
	
	/**
	 * Last raw RMS and mean, in units of 1/2^m_shift.
	 */
	int m_lastComputedRms;
	long m_lastComputedMean;
	private int m_shift;

	private static final long MAX_INT16 = 32767L;
	private static final long MAX_INT24 = 8388607L;
	private static final long MAX_INT32 = 2147483647L;
	private static final long MAX_INT40 = 549755813887L;
	private static final long MAX_INT48 = 140737488355327L;
	private static final long MAX_INT56 = 36028797018963967L;
}
