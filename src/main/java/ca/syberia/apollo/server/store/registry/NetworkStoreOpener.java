/*
 * Opens a remote store for an IP address through ProxyStoreFactory; the display name passed to the
 * base class is kept apart from the address.
 */
package ca.syberia.apollo.server.store.registry;

import ca.syberia.apollo.core.store.registry.AbstractStoreOpener;
import ca.syberia.apollo.server.store.proxy.ProxyStoreFactory;
import ca.syberia.store.RetrievalStore;
import ca.syberia.util.Log;

import java.io.IOException;

public class NetworkStoreOpener extends AbstractStoreOpener {

	public NetworkStoreOpener(String name, String ipAddress) {
		super(name);
		m_ipAddress = ipAddress;
	}
	
	public String getIpAddress() {
		return m_ipAddress;
	}
	
	/**
	 * On IOException the failure is logged and null is returned, so callers must handle a null
	 * store.
	 */
	public RetrievalStore openRetrievalStore() {
		try {
			return new ProxyStoreFactory().createProxyStore(getIpAddress());
		} catch (IOException ex) {
			Log.error(this,1,"Unable to create proxy store for " +
				"IP Address " + getIpAddress(),ex);		
		}
		return null;
	}

	private final String m_ipAddress;
	
}
