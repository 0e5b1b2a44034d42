/*
 * Holds one channel's RMS, mean, minimum and maximum, set once by the constructor and afterwards
 * only read through the getters.
 */
package ca.syberia.servlet.waveform;

/**
 * An rms, mean, min and max value for a given <code>DataStatistics</code>.
 */
public class DataStatisticsResults {

	protected DataStatisticsResults(String channelName, int rms, int mean, int min, int max) {
		m_channelName = channelName;
		m_rms = rms;
		m_mean = mean;
		m_min = min;
		m_max = max;
	}

	public String getChannelName() {
		return m_channelName;
	}

	public int getRms() {
		return m_rms;
	}

	public int getMean() {
		return m_mean;
	}

	public int getMin() {
		return m_min;
	}

	public int getMax() {
		return m_max;
	}
	private String m_channelName;
	/**
	 * RMS and mean arrive scaled by DataStatistics.MULTIPLIER, so a mean of 1.25 reads as 125; min
	 * and max are raw sample values.
	 */
	private int m_rms;
	private int m_mean;
	private int m_min;
	private int m_max;
}
