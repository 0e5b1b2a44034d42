/*
 * Runs as a loop whose body reads one packet per pass from the parser that a subclass supplies,
 * counts it, and hands it to every registered observer. An exception thrown by one observer is
 * logged through the throttled reporter, and the remaining observers are still notified. A failure
 * while reading or parsing is logged and passed to the subclass's onFailure(), which decides how
 * to recover before the next pass.
 */
package ca.syberia.apollo.core.binex;

import ca.syberia.util.Log;
import ca.syberia.util.LoopRunner;
import ca.syberia.util.logging.LogMessageThrottle;

import java.util.HashSet;
import java.util.Set;

public abstract class BinexService extends LoopRunner
{
	/**
	 * A HashSet, so adding an observer that is equal to one already registered has no effect, and
	 * the order of notification is not fixed.
	 */
	private final Set<BinexPacketObserver> m_observers = new HashSet<BinexPacketObserver>();
	final LogMessageThrottle m_logReporter=new LogMessageThrottle( 5000L );
	private volatile int m_packetsReceived=0;
	private volatile int m_bytesReceived=0;
	
	public BinexService(){};
	
	public void addObserver( BinexPacketObserver observer )
	{
		if( observer == null ){ throw new IllegalArgumentException("Observer can't be null"); }
		m_observers.add( observer );
	}

	protected void notifyObservers( BinexPacket newPacket ) 
	{
		for( BinexPacketObserver observer : m_observers )
		{
			try
			{
				observer.receiveBinexPacket( newPacket );
			}
			catch( Exception e )
			{
				m_logReporter.report(this, 5, Log.ERROR, "Error notifying observer, continuing " + observer, e );
			}
		}
	}

	public int getNumberOfPacketsReceived()
	{
		return m_packetsReceived;
	}
	public int getNumberOfBytesReceived()
	{
		return m_bytesReceived;
	}
	
	@Override
	protected void body() 
	{
		try
		{
			// getParser() is called on every pass, so a subclass can rebuild its parser here after
			// onFailure() has discarded it.
			final BinexPacket packet = getParser().getPacket();
			m_packetsReceived++;
			// Adds the length of the whole packet, as returned by getAllPacketBytes(), to the byte
			// count.
			m_bytesReceived += packet.getAllPacketBytes().getLength();
			notifyObservers( packet );
		}
		catch( Exception e )
		{
			m_logReporter.report(this, 1, Log.ERROR, "Problem with BINEX Byte Source or parser", e );
			onFailure();
		}
	}//body()

	abstract BinexPacketRecognizer getParser();
	abstract void onFailure();
}//class
