/*
 * Holds a timestamp either as a count of nanoseconds since the epoch or as an ISO 8601 string, and
 * fills in the other form on first request. The conversion goes through milliseconds, so
 * 1,500,000,999 ns formats as 1500 ms. A string that cannot be parsed surfaces as
 * IllegalArgumentException from getNumber.
 */
package ca.syberia.np.tokens;

import ca.syberia.util.DateFormats;

import java.text.ParseException;

public class NanosecondsTime extends AlgorithmToken
{
	private static final byte ALGORITHM_ID = 1;
	private static final long NS_PER_MS = 1000000;
	
	/**
	 * Long.MIN_VALUE marks "no number yet", so that one value can never be held as a real time.
	 */
	private long m_time = Long.MIN_VALUE;
	private String m_string;

	public NanosecondsTime(long number)
	{
		m_time = number;
	}
	
	public NanosecondsTime(String string)
	{
		m_string = string;
	}
	
	public byte getAlgorithmId()
	{
		return ALGORITHM_ID; 
	}
	
	public int getNumBytesToUse(long number)
	{
		// Always need nine bytes for nanoseconds since the epoch.
		return 9;
	}

	public String getString()
	{
		if (m_string == null && m_time > Long.MIN_VALUE)
		{
			m_string = DateFormats.getISO8601().format(m_time / NS_PER_MS);
		}
		
		return m_string;
	}

	public long getNumber()
	{
		if ((m_time == Long.MIN_VALUE) && (m_string != null))
		{
			try
			{
				m_time = DateFormats.getISO8601().parseToMillis(m_string) * NS_PER_MS;
			}
			catch (ParseException bork)
			{
				throw new IllegalArgumentException("Not an ISO 8601 date: " + m_string, bork);
			}
		}
		
		return m_time;
	}
}
