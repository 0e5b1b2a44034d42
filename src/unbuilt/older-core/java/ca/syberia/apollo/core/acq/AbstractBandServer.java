/*
 * Base for band server addresses: holds an IP address and an optional port, renders them as
 * protocol:ip[:port], and defines equality by protocol, address and port. Subclasses supply the
 * protocol and whether the server is internal.
 */
package ca.syberia.apollo.core.acq;

public abstract class AbstractBandServer implements BandServer {

	private static final char PORT_SEPARATOR = ':';
	private final String m_ipAddress;
	private int m_port = 0;
		
	
	public AbstractBandServer(String ipAddress) {
		int index = ipAddress.indexOf(PORT_SEPARATOR);
		if (index > -1) {
			if (index < ipAddress.length() - 1) {
				m_port = Integer.parseInt(ipAddress.substring(index + 1));
			}
			m_ipAddress = ipAddress.substring(0, index);
		} else {
			m_ipAddress = ipAddress;			
		}	
		
	}
	
	public AbstractBandServer(String ipAddress, int port) {
		m_ipAddress = ipAddress;
		m_port = port;		
	}



	public abstract String getProtocol();
	

	public abstract boolean isInternal();
	
	public boolean isOnNmxBus() {
		return m_ipAddress.startsWith("1.");
	}
		
	
	public final String getIpAddress() {
		return m_ipAddress;
	}

	
	public final int getPort() {
		return m_port;
	}
	

	public void setPort(int port) {
		m_port = port;		
	}
	
	
	/**
	 * A port of 0 or below is left out, so an unset port gives the bare address.
	 */
	public final String getIpAddressWithPort() {
		if (m_port <= 0) {
			return m_ipAddress;
		}
		return m_ipAddress + PORT_SEPARATOR + m_port;
	}
	

	public String toString() {	
		return  getProtocol() + PORT_SEPARATOR + getIpAddressWithPort();		
	}
	
	
	
	/**
	 * Derived from toString, which covers protocol, address and port, so objects that are equal
	 * hash alike. setPort changes the hash, so the port must be settled before the object is used
	 * as a map key.
	 */
	public int hashCode() {
		return toString().hashCode();
	}	

	
	public boolean equals(Object obj) {		
		if (obj == null) {
			return false;
		} else if (obj instanceof BandServer) {
			final BandServer that = (BandServer) obj;
			return this.getPort() == that.getPort() 
				&& this.getIpAddress().equals(that.getIpAddress())				
				&& this.getProtocol().equals(that.getProtocol());
		} else {
			return false;
		}
	}

}
