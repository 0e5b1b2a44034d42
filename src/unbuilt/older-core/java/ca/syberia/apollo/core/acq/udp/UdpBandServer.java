package ca.syberia.apollo.core.acq.udp;

import ca.syberia.apollo.core.acq.AbstractBandServer;

/**
 *  A wrapper for an external UDP band server
 */
public class UdpBandServer extends AbstractBandServer
{
	// -----------------------------------------------------------------
	/**
	 *  Create a UDP band server with the given port number
	 */
  public UdpBandServer(String ipAddress, int port)
	{
    // The address and port are kept by AbstractBandServer; this class adds only the protocol and
    // the internal flag.
    super(ipAddress, port);
	}
	
  // -----------------------------------------------------------------
  /**
   *  Create a UDP band server
   */
  public UdpBandServer(String ipAddress)
  {
    super(ipAddress);
  }

  // -----------------------------------------------------------------
  /* (non-Javadoc)
   * @see ca.syberia.apollo.core.acq.AbstractBandServer#getProtocol()
   */
  public final String getProtocol()
  {
  	// Returns the shared UDP constant, so callers can compare it with UdpBandServer.UDP.
  	return UDP;
  }

	// -----------------------------------------------------------------
	/**
	 *  Always return false -- UDP is for EXTERNAL band servers
	 */
	public final boolean isInternal()
	{
  	return false;
	}

	// -----------------------------------------------------------------
	public static final String UDP = "udp";
	
}
