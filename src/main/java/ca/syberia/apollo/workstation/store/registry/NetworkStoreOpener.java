package ca.syberia.apollo.workstation.store.registry;

import ca.syberia.apollo.core.store.registry.StoreOpener;
import ca.syberia.apollo.workstation.util.IpAddressAndPort;
import ca.syberia.store.RetrievalStore;

/**
 * <code>NetworkStoreOpener</code> adds an endpoint {@link IpAddressAndPort}
 * to the {@link StoreOpener} contract as well as a {@link #getStoreOrNull()}
 * functionality so as to be able to determine if the store was opened.
 */
public interface NetworkStoreOpener extends StoreOpener {

	/**
	 * @return the endPoint
	 */
	public IpAddressAndPort getEndPoint();

	/**
	 * Resets the opener so that its store can be opened again.
	 */
	public void clear();

	/**
	 * @return the store or {@code null} if the store wasn't open
	 */
	public RetrievalStore getStoreOrNull();

}
