package ca.syberia.apollo.core.discovery;

import ca.syberia.field.MyInstrumentId;
import ca.syberia.util.Log;

import java.util.Iterator;
import java.util.TimerTask;

/**
 * A periodic sweep that drops dead instruments and queries those possibly gone. Our own instrument
 * is skipped.
 */
public class UndiscoverTimerTask extends TimerTask
{
	private final AbstractNetworkDiscovery m_discovery;

	public UndiscoverTimerTask(AbstractNetworkDiscovery discovery)
	{
		m_discovery = discovery;
	}

	public void run()
	{
		// Any exception ends this sweep silently. Left uncaught, an exception would cancel the
		// Timer thread and stop all later sweeps.
		try
		{
			Iterator it = m_discovery.getInstruments();
			while (it.hasNext())
			{
				NetworkInstrument instrument = (NetworkInstrument) it.next();
	
				if (!MyInstrumentId.get().equals(instrument.getInstrumentId()))
				{
					if (!instrument.isAlive())
					{
						// Removed through the iterator so the loop can continue, and before
						// instrumentGone is notified.
						it.remove();
						m_discovery.instrumentGone(instrument);
					}
					// Query if more than a third of the time to live has passed
					else if (instrument.isPossiblyGone())
					{
						// The query precedes sentQuery. After 3 unanswered queries past the time
						// to live, isAlive turns false.
						m_discovery.sendQuery(instrument.getAddress(), instrument.getInstrumentId());
						// Inform the instrument that a message was sent to it
						instrument.sentQuery();
					
					    if (Log.isDebug())
						    Log.debug(this, 1, "Query sent to " + instrument.getAddress());
					}
				}
			}
		}
		catch (Exception ex)
		{
			/* Ignored */
		}
	}
}
