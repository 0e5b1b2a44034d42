/*
 * Wraps the file store built by the base opener in a
 * SynchronizingReopeningRetrievalStoreForwarder, runs missing-metadata processing on that wrapped
 * store, and returns the wrapper.
 */
package ca.syberia.apollo.workstation.store.registry;

import ca.syberia.apollo.core.meta.MetadataSourceWithMissingModel;
import ca.syberia.apollo.core.store.registry.FileStoreOpener;
import ca.syberia.apollo.workstation.store.SynchronizingReopeningRetrievalStoreForwarder;
import ca.syberia.io.SegmentAllocationException;
import ca.syberia.store.RetrievalStore;
import ca.syberia.store.exception.StoreException;

import java.io.IOException;

public class FileStoreOpenerWorkstation extends FileStoreOpener {

	public FileStoreOpenerWorkstation(String storeID, String storePath, String fileID) {
		super(storeID, storePath, fileID);
	}

	@Override
	protected RetrievalStore createFileStore()
			throws IOException, StoreException, SegmentAllocationException {
		RetrievalStore store = new SynchronizingReopeningRetrievalStoreForwarder(super.createFileStore());
		// Metadata processing is given the wrapper rather than the raw store, so it goes through
		// the same forwarder that callers receive.
		MetadataSourceWithMissingModel.processMissingMetadata(store);
		return store;
	}

}
