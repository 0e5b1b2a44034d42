/*
 * Pairs a payload with the BandServer it came from. The address, port and locality getters all
 * delegate to that server, so a null server makes them throw NullPointerException.
 */
package ca.syberia.apollo.core.acq;

import java.net.InetAddress;

/**
 * Decorate an object with an address.
 */
public class Addressable<T> {
	private final BandServer m_source;
    private final T m_object;

	public Addressable(BandServer dataSource, T object) {
		m_source = dataSource;
        m_object = object;
	}

	public T getObject() {
		return m_object;
	}

	public BandServer getBandServer() {
		return m_source;
	}

	public InetAddress getInetAddress() {
		return m_source.getInetAddress();
	}

	public int getPort() {
		return m_source.getPort();
	}

	public String getIpAddressWithPort() {
		return m_source.getIpAddressWithPort();
	}

	/**
	 * Locality is the server's isInternal flag, not a test of the address.
	 */
	public boolean isLocal() { 
	    return m_source.isInternal(); 
	}
}
