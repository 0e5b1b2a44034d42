package ca.syberia.apollo.workstation.store.registry;

import ca.syberia.apollo.workstation.util.IpAddressAndPort;

/**
 * <code>NetworkStoreOpenerFactory</code> creates the {@link NetworkStoreOpener}
 * used to open the store of a discovered instrument.
 */
public interface NetworkStoreOpenerFactory {

	/**
	 * @param endPoint address and port of the instrument
	 * @return an appropriate opener
	 */
	public NetworkStoreOpener createNetworkStoreOpener(IpAddressAndPort endPoint);

}
