/*
 * Counts from zero up to a fixed maximum. next() and advanceBy() throw IllegalArgumentException
 * rather than pass the maximum, and isDone() is true when no room remains.
 */
package ca.syberia.apollo.core.binex;

public class LimitCounter
{
	private int m_count=0;
	private final int m_max;
	
	LimitCounter( final int max )
	{
		 m_max=max;
	}

	/**
	 * Carries the old position over under a new limit. For example, position 6240 with a new
	 * maximum of 10240 leaves 4000 remaining.
	 */
	LimitCounter( final LimitCounter oldCounter, final int newMax )
	{
		this( newMax );
		m_count=oldCounter.currentPosition();
		if( m_count > newMax )
		{
			throw new IllegalArgumentException( "Can't start past the max");
		}
	}

	public void next() 
	{
		final int newCount = m_count + 1;
		checkNewCount( newCount );
		m_count=newCount;
	}
	
	public void advanceBy( final int amountToSkip ) 
	{
		final int newCount = m_count + amountToSkip;
		checkNewCount( newCount );
		m_count=newCount;
	}
	
	
	private void checkNewCount( final int newCount )
	{
		if( newCount > m_max )
		{
			throw new IllegalArgumentException( "Can't advance to " + newCount + " Current is " + m_count + " max is: " + m_max );
		}
	}

	public void advanceAll() 
	{
		advanceBy( countRemaining() );
	}

	public int countRemaining() 
	{
		return m_max - m_count;
	}

	public int currentPosition() 
	{
		return m_count;
	}

	public boolean isDone() 
	{
		return countRemaining() == 0;
	}
}
