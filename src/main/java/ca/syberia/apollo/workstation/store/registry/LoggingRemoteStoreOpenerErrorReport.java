/*
 * Reports problems found while checking a remote proxy store's metadata and availability times by
 * logging a warning that names the store's address and port; nothing is thrown or retried.
 * Exception reports attach the exception, while invalid-set reports list the set's contents.
 */
package ca.syberia.apollo.workstation.store.registry;

import ca.syberia.apollo.workstation.store.proxy.ProxyStore;
import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.util.Log;

import java.util.Set;

/**
 * <code>LoggingRemoteStoreOpenerErrorReport</code> simply logs the reported errors as warnings.
 *
 */
public class LoggingRemoteStoreOpenerErrorReport implements RemoteStoreOpenerErrorReport {

	public LoggingRemoteStoreOpenerErrorReport() {
	}

	@Override
	public void reportExceptionValidatingMetadata(ProxyStore store, Exception x) {
		// Each report method passes its own code, 1 to 4, to Log.warning.
		Log.warning(this, 3, "failed to validate metadata for store " + store.getIpAddressAndPort(), x);
	}

	@Override
	public void reportInvalidMetadata(ProxyStore store, Set<InstrumentId> invalidMetadataSources) {
		// An empty set is still logged, since nothing checks its size.
		Log.warning(this, 1, "store " + store.getIpAddressAndPort() + " has missing or incomplete metadata for data sources: " + invalidMetadataSources.toString());
	}

	@Override
	public void reportExceptionValidatingTimes(ProxyStore store, Exception x) {
		Log.warning(this, 4, "failed to validate availabilities for store " + store.getIpAddressAndPort(), x);
	}

	@Override
	public void reportInvalidTimes(ProxyStore store, Set<BandId> invalidTimesBands) {
		Log.warning(this, 2, "store " + store.getIpAddressAndPort() + " has invalid availability for bands: " + invalidTimesBands.toString());
	}

}
