package ca.syberia.apollo.discovery;

import ca.syberia.apollo.discovery.transport.DiscoverySendTransport;
import ca.syberia.field.InstrumentId;

import java.net.InetAddress;

/**
 * A NetworkDiscovery object sends discovery query packets and listens for such packets.
 */
public interface NetworkDiscovery extends ObservableDiscovery
{


	/**
	 * Sends a query to a broadcast address
	 * 
	 * @param transport
	 *            the transport used for sending
	 * @param broadcastAddress
	 *            direct broadcast address
	 * @param queryId
	 *            the model AND/OR serial number of the instrument you are
	 *            looking for
	 */
	public void sendQuery(DiscoverySendTransport transport, InetAddress broadcastAddress, InstrumentId queryId);

	/**
	 * sends a query using the given transport for all discovered instruments to report.
	 * 
	 * @param transport
	 *            the transport used for sending
	 */
	public void sendQuery(DiscoverySendTransport transport);

	/**
	 * sets the amount of time between sending out queries
	 */
	public void setQueryPeriod(int periodSecs);

	/** starts discovery */
	public void start();

	/** stops discovery */
	public void shutdown();

}
