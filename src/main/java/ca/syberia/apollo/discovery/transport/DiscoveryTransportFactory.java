package ca.syberia.apollo.discovery.transport;

/**
 * Interface defining a way to create transports that are used for discovery.
 */
public interface DiscoveryTransportFactory {
	
	/**
	 * Get the existing reply transport.
	 * 
	 * @return the transport.
	 */
	public DiscoveryReplyTransport getReplyTransport();
	
	/**
	 * Get the existing listen transport.
	 * 
	 * @return the transport
	 */
	public DiscoveryListenTransport getListenTransport(); 
	
	/**
	 * Get a list of all send transports. It may be all those created.
	 * 
	 * @return all send transports, never <code>null</code>.
	 */
	public Iterable<DiscoverySendTransport> getAllSendTransports(); 
	
	/**
	 * Recreate an existing discovery transport for the given network interface name
	 * given that the existing transport does not match the given parameters. After this method returns, all most 
	 * recent changes will be reflected in the returned transport.
	 * 
	 * @param networkInterfaceName name of the interface, may be <code>null</code> to 
	 * represent the default.
	 * @return a version of the transport, same object if not modified.
	 * @throws IllegalArgumentException if no transport exists for the given name.
	 */
	public DiscoveryTransport recreateTransportByName(String networkInterfaceName);
	
	/**
	 * Close all transports made by this factory to ensure that they not running.
	 * Resources should be cleaned-up, and more transports should not be created
	 * after this point.
	 */
	public void closeAllTransports();
	
	/**
	 * Get the discovery params used by this factory.
	 * 
	 * @return the discovery params. Never <code>null</code>.
	 */
	public DiscoveryTransportParamsBean getParams();
}
