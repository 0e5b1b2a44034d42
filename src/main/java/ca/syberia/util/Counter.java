package ca.syberia.util;

/**
 * A simple counter which is resetable.  This is useful to show statistics.
 *
 */
public class Counter
{
	private int m_total = 0;
	private int m_resetableValue = 0;
	
	public Counter()
	{
	}
	
	public int increment()
	{
		++ m_resetableValue;
		return ++ m_total;
	}
	
	public void increment( int i )
	{
		m_resetableValue += i;
		m_total += i;
	}
	
	public int get()
	{
		return m_total;
	}
	
	/**
	 * Sets both the total and the resettable value.
	 */
	public void set( int i )
	{
		m_resetableValue = i;
		m_total = i;
	}
	
	/**
	 * Clears only the resettable value; get() keeps returning the running total.
	 */
	public int reset()
	{
		int oldValue = m_resetableValue;
		m_resetableValue = 0;
		
		return oldValue;
	}
	
	public int peek()
	{
		return m_resetableValue;
	}
}
