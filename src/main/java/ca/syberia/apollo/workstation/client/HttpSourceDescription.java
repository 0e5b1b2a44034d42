/*
 * Describes one HTTP data source: an instrument, a packet filter, a short-term-complete setting
 * and an enabled flag, plus a live connection status and display strings. The first group is
 * serialized; status, host and observers are transient, and readResolve replaces a deserialized
 * copy with the instance returned by HttpSourceRegistry. Setters notify registered observers
 * synchronously, some only when the value actually changes. Equality and hashing use only the
 * filter and the instrument.
 */
package ca.syberia.apollo.workstation.client;

import ca.syberia.apollo.core.acq.shortTermComplete.DisabledShortTermCompleteConfiguration;
import ca.syberia.apollo.core.acq.shortTermComplete.ShortTermCompleteConfiguration;
import ca.syberia.apollo.discovery.NetworkInstrument;
import ca.syberia.field.InstrumentId;
import ca.syberia.util.EqualsHelper;
import ca.syberia.util.StringHelper;
import ca.syberia.util.collections.CopyOnAddList;

import java.io.Serializable;

public class HttpSourceDescription implements Serializable
{
	private static final String DEFAULT_FILTER = "*";
	
	/**
	 * Called on the thread that made the change, while the observer list's lock is held.
	 */
	public static interface HttpSourceObserver
	{
		public void changed(HttpSourceDescription source);
	}
	
	public static enum SourceStatus
	{
		CONNECTED("Connected"),
		RECEIVING("Receiving"),
		BUSY("Busy"),
		NOT_SUPPORTED("Not supported"),
		NOT_AVAILABLE("Not available"),
		NOT_CONNECTED("Not connected"),
		ERROR("Error"),
		;
		
		private String m_label;
		
		private SourceStatus(String label)
		{
			m_label = label;
		}
		
		public String toString()
		{
			return m_label;
		}
	}
	
	private static final ShortTermCompleteConfiguration DEFAULT_SHORTTERMCOMPLETE = DisabledShortTermCompleteConfiguration.INSTANCE;
	
	private volatile NetworkInstrument m_instrument;
	/**
	 * Serialized so that a source without an instrument can still be found again through the
	 * registry when deserialized.
	 */
	private volatile String m_ipWithPort;
	private volatile String m_filter;
	private volatile ShortTermCompleteConfiguration m_shortTermComplete;
	private volatile boolean m_enabled;
	
	// transients
	private transient volatile String m_host;
	private transient volatile SourceStatus m_status;
	private transient volatile String m_statusMessage;
	private transient volatile CopyOnAddList<HttpSourceObserver> m_observers;

	/**
	 * Null filter or short-term-complete values fall back to the defaults; without an instrument,
	 * host and ip-with-port stay null.
	 */
	HttpSourceDescription(NetworkInstrument instrument, String filter, ShortTermCompleteConfiguration shortTermComplete, boolean enabled)
	{
		m_instrument = instrument;
		m_filter = (filter == null ? DEFAULT_FILTER : filter);
		m_shortTermComplete = (shortTermComplete == null ? DEFAULT_SHORTTERMCOMPLETE : shortTermComplete);
		m_enabled = enabled;
		
		m_status = SourceStatus.NOT_CONNECTED;
		m_statusMessage = "";
		
		if (m_instrument != null)
		{
			m_host = "";
			m_ipWithPort = getIpWithPort(instrument);
		}
		
		m_observers = new CopyOnAddList<HttpSourceObserver>();
	}
	
	/**
	 * Callers receive the registry's instance instead of this copy, whose transient status and
	 * observers deserialization leaves null; a copy without an instrument is looked up by its
	 * ip-with-port text.
	 */
	private Object readResolve()
	{
		HttpSourceDescription source;
		if (m_instrument == null)
		{
			source = HttpSourceRegistry.get().getSource(null, m_ipWithPort, m_filter, m_shortTermComplete, m_enabled);
		}
		else
		{
			source = HttpSourceRegistry.get().getSource(m_instrument, m_filter, m_shortTermComplete, m_enabled);
		}
		return source;
	}
	
	public void addObserver(HttpSourceObserver observer)
	{
		synchronized(m_observers)
		{
			m_observers.add(observer);
		}
	}
	
	public void removeObserver(HttpSourceObserver observerToRemove)
	{
		synchronized(m_observers)
		{
			for (HttpSourceObserver observer : m_observers)
			{
				if (observer.equals(observerToRemove))
				{
					m_observers.remove(observer);
					// Removes only the first equal observer, then stops.
					break;
				}
			}
		}
	}
	
	private void notifyObservers()
	{
		// Observers run while the list lock is held, so another thread adding or removing an
		// observer waits until notification ends.
		synchronized(m_observers)
		{
			for (HttpSourceObserver observer : m_observers)
			{
				observer.changed(this);
			}
		}
	}

	private static String getHost(NetworkInstrument instrument)
	{
		return appendPort(instrument.getAddress().getHostName(), instrument.getHttpPort());
	}
	
	private static String getIpWithPort(NetworkInstrument instrument)
	{
		return appendPort(instrument.getAddress().getHostAddress(), instrument.getHttpPort());
	}
	
	private static String appendPort(String host, int port)
	{
		// Port 80 is left out: port 80 gives "host", port 8080 gives "host:8080".
		if (port == 80)
			return host;
		return host + ":" + port;
	}
	
	public SourceStatus getStatus()
	{
		return m_status;
	}
	
	public String getStatusMessage()
	{
		// Falls back to the status label: after setStatus(BUSY) this returns "Busy".
		if (m_statusMessage == null || StringHelper.isEmpty(m_statusMessage))
		{
			return m_status.toString();
		}
		
		return m_statusMessage;
	}
	
	public void setStatus(SourceStatus status)
	{
		setStatus(status, "");
	}
	
	public void setStatus(SourceStatus status, String message)
	{
		if (status == null)
			throw new IllegalArgumentException();
		
		// A null message never triggers a change by itself, but when the status changes it is
		// stored as ""; calling setStatus(ERROR, "x") twice notifies only once.
		if (!status.equals(m_status) || (message != null && !message.equals(m_statusMessage)))
		{
			m_status = status;
			m_statusMessage = message == null ? "" : message;
			
			notifyObservers();
		}
	}

	public InstrumentId getInstrumentId()
	{
		return m_instrument == null ? null : m_instrument.getInstrumentId();
	}

	public NetworkInstrument getInstrument()
	{
		return m_instrument;
	}
	
	public void setInstrument(NetworkInstrument instrument)
	{
		m_instrument = instrument;
		notifyObservers();
	}
	
	public String getFilter()
	{
		return m_filter;
	}
	
	public void setFilter(String filter)
	{
		m_filter = (filter == null ? DEFAULT_FILTER : filter);
		notifyObservers();
	}
	
	public ShortTermCompleteConfiguration getShortTermComplete()
	{
		return m_shortTermComplete;
	}
	
	public void setShortTermComplete(ShortTermCompleteConfiguration shortTermComplete)
	{
		m_shortTermComplete = (shortTermComplete == null ? DEFAULT_SHORTTERMCOMPLETE : shortTermComplete);
		notifyObservers();
	}
	
	public boolean isEnabled()
	{
		return m_enabled;
	}
	
	public void setEnabled(boolean selected)
	{
		if (selected != m_enabled)
		{
			m_enabled = selected;
			notifyObservers();
		}
	}
	
	public String getHost()
	{
		return m_host;
	}
	
	public void setHost(String host)
	{
		if (m_host == null || !m_host.equals(host))
		{
			m_host = host;
			notifyObservers();
		}
	}
	
	public void setIpWithPort(String ipWithPort)
	{
		if (m_ipWithPort == null || !m_ipWithPort.equals(ipWithPort))
		{
			m_ipWithPort = ipWithPort;
			notifyObservers();
		}
	}
	
	/**
	 * Rebuilds both strings from the current instrument and always notifies; the host comes from
	 * InetAddress.getHostName, which may do a reverse name lookup.
	 */
	public void setIpWithPortAndHost()
	{
		NetworkInstrument instrument = getInstrument();
		if (instrument != null)
		{
			m_ipWithPort = getIpWithPort(instrument);
			m_host = getHost(instrument);
			notifyObservers();
		}
	}
	
	public String getIpWithPort()
	{
		return m_ipWithPort;
	}

	public int hashCode()
	{
		// Kept in step with equals, which uses only the filter and instrument; a null filter
		// hashes as 31.
		return (m_filter == null ? 31 : m_filter.hashCode()) ^ (m_instrument == null ? 0 : m_instrument.hashCode());
	}

	public boolean equals(Object obj)
	{
		if (!(obj instanceof HttpSourceDescription))
			return false;
		HttpSourceDescription that = (HttpSourceDescription) obj;
		return 
			EqualsHelper.equalsCheckingNull(this.m_filter, that.m_filter) && 
			EqualsHelper.equalsCheckingNull(this.m_instrument, that.m_instrument);
	}

	public String toString()
	{
		return m_instrument + " " + m_ipWithPort;
	}

}
