package ca.syberia.apollo.workstation.client;

import ca.syberia.apollo.core.acq.shortTermComplete.ShortTermCompleteConfiguration;
import ca.syberia.apollo.discovery.NetworkInstrument;
import ca.syberia.apollo.workstation.util.IpAddressAndPort;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

/**
 * Registry for HttpSources. This class is threadsafe.
 */
@ThreadSafe
public class HttpSourceRegistry
{
	/**
	 * All reads and writes of this HashMap happen while holding m_mutex. The key is the IP and
	 * port, so there is at most one description per endpoint.
	 */
	private final Map<IpAddressAndPort, HttpSourceDescription> m_sources = new HashMap<>();
	private final Object m_mutex = new Object();
	
	/**
	 * Created eagerly. The constructor is private, so get() is the only way to reach the registry.
	 */
	private static final HttpSourceRegistry REGISTRY = new HttpSourceRegistry();
	
	public static HttpSourceRegistry get()
	{
		return REGISTRY;
	}
	
	private HttpSourceRegistry()
	{
	}

	public Collection<HttpSourceDescription> getAllSources()
	{
		final ArrayList<HttpSourceDescription> list;
		synchronized (m_mutex)
		{
			// The copy is taken under the lock so callers can iterate while other threads add or
			// remove sources. Later registry changes do not show in the returned list.
			list = new ArrayList<>(m_sources.values());
		}
		
		return list;
	}

	/**
	 * Removes the source of an instrument from the registry, unless that source is enabled.
	 * 
	 * @param instrument
	 *            the instrument.
	 *            
	 * @return true if the source was removed.
	 */
	public boolean removeSourceIfNotEnabled(NetworkInstrument instrument)
	{
		synchronized (m_mutex)
		{
			// The lookup, enabled check and removal run under one lock, so no other thread can add
			// or replace the entry in between. Returns false when no source exists for the
			// endpoint.
			final IpAddressAndPort key = getServerKey(instrument);
			final HttpSourceDescription source = m_sources.get(key);
			if (source != null && source.isEnabled() == false)
			{
				m_sources.remove(key);
				return true;
			}
			
			return false;
		}
	}
	
	/**
	 * Adds a source or finds an existing source in the registry. If an existing source is not found one is
	 * created and added.
	 * 
	 * @param host
	 *            the name of the source.
	 * @param ipWithPort
	 *            the source in the form "x.x.x.x:p'.
	 * @param filter
	 *            the filter to use. Null for no filter.
	 * @param shortTermComplete
	 *            the short term complete to use. Null for no short term complete.
	 * @param enabled
	 *            if True the source should be streaming.
	 *            
	 * @return the existing or newly added source.
	 */
	public HttpSourceDescription getSource(String host, String ipWithPort, String filter, ShortTermCompleteConfiguration
			shortTermComplete, boolean enabled)
	{
		// The add uses these settings only when it creates a new source. The setters below also
		// apply them to an existing source, and they run outside the registry lock.
		final HttpSourceDescription source = addSourceIfDoesNotExists(host, ipWithPort, filter, shortTermComplete, enabled);
		source.setEnabled(enabled);
		source.setFilter(filter);
		source.setShortTermComplete(shortTermComplete);
		
		return source;
	}

	/**
	 * Adds a source or finds an existing source in the registry. If an existing source is not found one is
	 * created and added.
	 * 
	 * @param host
	 *            the name of the source.
	 * @param ipWithPort
	 *            the source in the form "x.x.x.x:p'.
	 *            
	 * @return the existing or newly added source.
	 */
	public HttpSourceDescription getSource(String host, String ipWithPort)
	{
		// An existing source keeps its current filter, short term complete and enabled state. A
		// new one starts disabled, with no filter and no short term complete.
		return addSourceIfDoesNotExists(host, ipWithPort, null, null, false);
	}
	
	/**
	 * Adds a source or finds an existing source in the registry. If an existing source is not found one is
	 * created and added.
	 * 
	 * @param host
	 *            the name of the source.
	 * @param ipWithPort
	 *            the source in the form "x.x.x.x:p'.
	 * @param filter
	 *            the filter to use. Null for no filter.
	 * @param shortTermComplete
	 *            the short term complete to use. Null for no short term complete.
	 * @param enabled
	 *            if True the source should be streaming.
	 *            
	 * @return the existing or newly added source.
	 */
	public HttpSourceDescription addSourceIfDoesNotExists(String host, String ipWithPort, String filter, ShortTermCompleteConfiguration
			shortTermComplete, boolean enabled)
	{
		synchronized (m_mutex)
		{
			// Sources are keyed by the parsed IP and port, so two host names with the same
			// ipWithPort share one source. The host of an existing source is never updated here.
			final IpAddressAndPort key = IpAddressAndPort.get(ipWithPort);
			HttpSourceDescription source = m_sources.get(key);
			if (source == null)
			{
				// No instrument is given, so this source is identified only by its IP, port and
				// host.
				source = new HttpSourceDescription(null, filter, shortTermComplete, enabled);
				source.setIpWithPort(ipWithPort);
				source.setHost(host);
				
				addSource(key, source);
			}
			
			return source;
		}
	}
	
	/**
	 * Adds a source or finds an existing source in the registry. If an existing source is not found one is
	 * created and added.
	 * 
	 * @param instrument
	 *            the instrument representing the source to find or add.
	 *            
	 * @return the existing or newly added source.
	 */
	public HttpSourceDescription getSource(NetworkInstrument instrument)
	{
		// Like the String overload without settings, this leaves an existing source's settings
		// untouched. A new source starts disabled.
		return addSourceIfDoesNotExist(instrument, null, null, false);
	}
	
	/**
	 * Adds a source or finds an existing source in the registry. If an existing source is not found one is
	 * created and added.
	 * 
	 * @param instrument
	 *            the instrument representing the source to find or add.
	 * @param filter
	 *            the filter to use. Null for no filter.
	 * @param shortTermComplete
	 *            the short term complete to use. Null for no short term complete.
	 * @param enabled
	 *            if True the source should be streaming.
	 *            
	 * @return the existing or newly added source.
	 */
	public HttpSourceDescription getSource(NetworkInstrument instrument, String filter, ShortTermCompleteConfiguration
			shortTermComplete, boolean enabled)
	{
		// Overwrites the settings of an existing source too, outside the registry lock.
		final HttpSourceDescription source = addSourceIfDoesNotExist(instrument, filter, shortTermComplete, enabled);
		source.setEnabled(enabled);
		source.setFilter(filter);
		source.setShortTermComplete(shortTermComplete);
		
		return source;
	}

	/**
	 * Adds a source if it does not currently exists.
	 * 
	 * @param instrument
	 *            the instrument representing the source to find or add.
	 * @param filter
	 *            the filter to use. Null for no filter.
	 * @param shortTermComplete
	 *            the short term complete to use. Null for no short term complete.
	 * @param enabled
	 *            if True the source should be streaming.
	 *            
	 * @return the existing or newly added source.
	 */
	HttpSourceDescription addSourceIfDoesNotExist(NetworkInstrument instrument, String filter, ShortTermCompleteConfiguration
			shortTermComplete, boolean enabled)
	{
		// Rejected before taking the lock because the key is derived from the instrument.
		if (instrument == null)
		{
			throw new IllegalArgumentException();
		}
		
		synchronized (m_mutex)
		{
			final IpAddressAndPort key = getServerKey(instrument);
			HttpSourceDescription source = m_sources.get(key);
			// An existing entry is reused rather than replaced, so objects already returned to
			// callers stay current. Only its instrument changes when the IDs differ.
			if (source == null)
			{
				source = new HttpSourceDescription(instrument, filter, shortTermComplete, enabled);
				addSource(key, source);
			}
			else if (instrument.getInstrumentId().equals(source.getInstrumentId()) == false)
			{
				// The instruments have the same IP and port but are different instruments.
				source.setInstrument(instrument);
			}
			
			return source;
		}
	}

	/**
	 * The caller must hold m_mutex.
	 */
	private void addSource(IpAddressAndPort key, HttpSourceDescription source)
	{
		m_sources.put(key, source);
	}

	/**
	 * Add and remove both derive the key here, so they find the same entry.
	 */
	private IpAddressAndPort getServerKey(NetworkInstrument instrument)
	{
		return IpAddressAndPort.get(instrument);
	}
}
