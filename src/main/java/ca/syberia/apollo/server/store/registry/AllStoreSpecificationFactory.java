/*
 * Maps a type token and an expression string to a concrete store specification, maps an open
 * retrieval store back to a specification, and validates expressions by type. Tokens are tested in
 * the order file, directory, network, discovery. A discovery specification is looked up in the
 * global store registry and reused when one matches; otherwise it is added there.
 */
package ca.syberia.apollo.server.store.registry;

import ca.syberia.apollo.core.store.registry.DefaultDirectoryStoreSpecExpressionValidator;
import ca.syberia.apollo.core.store.registry.DefaultFileStoreSpecExpressionValidator;
import ca.syberia.apollo.core.store.registry.DirectoryStoreSpecification;
import ca.syberia.apollo.core.store.registry.FileStoreSpecification;
import ca.syberia.apollo.core.store.registry.StoreRegistry;
import ca.syberia.apollo.core.store.registry.StoreRegistryFinder;
import ca.syberia.apollo.core.store.registry.StoreSpecification;
import ca.syberia.apollo.core.store.registry.StoreSpecificationFactory;
import ca.syberia.apollo.server.store.proxy.ProxyStore;
import ca.syberia.field.NmxField;
import ca.syberia.store.LocalRetrievalStore;
import ca.syberia.store.RetrievalStore;

import java.io.File;
import java.util.Date;
import java.util.Iterator;

public class AllStoreSpecificationFactory implements StoreSpecificationFactory {

	public StoreSpecification load(NmxField specClassName, String spec) {
		return load(specClassName,spec,new Date());
	}
	
    /**
     * Returns null for any token other than the four handled, so callers must check the result.
     * Only the discovery branch may reuse an existing object; the other three always build a new
     * specification stamped with lastSeen.
     */
    public StoreSpecification load(NmxField specClassName, String spec, Date lastSeen) {
		if (specClassName.equals(FileStoreSpecification.TYPE))
			return new FileStoreSpecification(spec, lastSeen);
        if (specClassName.equals(DirectoryStoreSpecification.TYPE))
            return new DirectoryStoreSpecification(spec, lastSeen);
		if (specClassName.equals(NetworkStoreSpecification.TYPE))
			return new NetworkStoreSpecification(spec, lastSeen);
		if (specClassName.equals(DiscoveryStoreSpecification.TYPE))
			return getDiscoveryStoreSpecification(spec,lastSeen);
		return null;
	}

    public StoreSpecification load(RetrievalStore store) {
        // A local store maps to a file specification built from directory, platform separator and
        // prefix; for example, directory data and prefix run give data/run on Unix. A non-local
        // store must be a ProxyStore, or the cast throws ClassCastException.
        if (store.isLocal()) {
            LocalRetrievalStore localStore = (LocalRetrievalStore)store;
            return new FileStoreSpecification(localStore.getStoreDirectory() + File.separatorChar + localStore.getFilePrefix());
        } else {
            return new NetworkStoreSpecification(((ProxyStore)store).getIpAddress());
        }
    }

    private StoreSpecification getDiscoveryStoreSpecification(String aSpec, Date aDate) {    
		// Reusing a match avoids building another DiscoveryStoreSpecification, whose constructor
		// starts a discovery service. The trimmed input is compared with the expression of each
		// registered discovery specification.
		StoreRegistry storeRegistry = StoreRegistryFinder.get();
		Iterator specIter = storeRegistry.getStoreSpecifications().iterator();
		while (specIter.hasNext()) {
			StoreSpecification spec = (StoreSpecification)specIter.next();
			if (spec.getType().equals(DiscoveryStoreSpecification.TYPE))
				if (aSpec.trim().equals(spec.getExpression()))
					return spec;
		}
		
		// this specification does not exist yet, so add this new one
		DiscoveryStoreSpecification newDiscoveryStoreSpec = new DiscoveryStoreSpecification(aSpec, aDate);
		// The new specification is built from the untrimmed input and registered here, so later
		// lookups with the same expression return it.
		storeRegistry.addStoreSpecification(newDiscoveryStoreSpec);
		return newDiscoveryStoreSpec;
	}
    
	/**
	 * Returns the chosen validator's message, or a message naming the token when it is none of the
	 * four; the network and discovery evaluators return an empty string on success.
	 */
	public String isValidSpecification(NmxField specClassName, String spec) {
		if (specClassName.equals(FileStoreSpecification.TYPE))
			return DefaultFileStoreSpecExpressionValidator.isFullyValidExpression(spec);
        if (specClassName.equals(DirectoryStoreSpecification.TYPE))
            return DefaultDirectoryStoreSpecExpressionValidator.isFullyValidExpression(spec);
		if (specClassName.equals(NetworkStoreSpecification.TYPE))
			return DefaultNetworkStoreSpecExpressionEvaluator.isValidExpression(spec);
		if (specClassName.equals(DiscoveryStoreSpecification.TYPE))
			return DefaultDiscoveryStoreSpecExpressionEvaluator.isValidExpression(spec);
		else
			return "Invalid store specification type -- " + specClassName;
	}

}
