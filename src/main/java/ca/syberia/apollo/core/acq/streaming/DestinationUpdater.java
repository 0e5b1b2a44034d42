package ca.syberia.apollo.core.acq.streaming;

import java.net.InetAddress;

/**
*
* Used to update the destination to the client
*
*/

public interface DestinationUpdater
{
	/*
	 Set the data receivers address
	 */
	public void updateAddress( InetAddress address );
	
	/*
	 Set the data receivers port
	 */
	public void updatePort( int port );
	
	/**
	 * Return the data receivers address
	 */
	public InetAddress getAddress();
	
	/**
	 * Return the data receivers port
	 */
	public int getPort();
}
