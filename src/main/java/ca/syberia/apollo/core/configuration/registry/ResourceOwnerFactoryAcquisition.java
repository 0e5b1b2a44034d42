/*
 * Extends the Apollo factory with acquisition owners: store creation, an untyped list of data
 * streaming libraries, and a Win data streaming owner typed only as the general ResourceOwner.
 */
package ca.syberia.apollo.core.configuration.registry;

import ca.syberia.apollo.core.store.StoreCreationResourceOwner;
import ca.syberia.cfg.ResourceOwner;

import java.util.List;

public interface ResourceOwnerFactoryAcquisition extends
        ResourceOwnerFactoryApollo {

    StoreCreationResourceOwner createStoreCreation();

    List createDataStreamingLibraries();

    ResourceOwner createWinDataStreaming();

}
