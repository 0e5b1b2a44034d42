package ca.syberia.apollo.core.acq;

import java.net.InetAddress;

/**
 * Describes an endpoint serving band data; its port can change after creation through setPort.
 */
public interface BandServer
{
	@Override
	public int hashCode();

	public String getProtocol();
	public boolean isInternal();

	public boolean isOnNmxBus();

	public boolean isNp();

	public String getIpAddress();

	public InetAddress getInetAddress();

	/*
	 * @return The port number of this BandServer
	 */
	public int getPort();

	/*
	 * @param port the port that the server is using
	 */
	public void setPort(int port);
	
	/**
	 * @return the band server ip address with its port i.e. "127.0.0.1:53000" 
	 */
	public String getIpAddressWithPort();
}
