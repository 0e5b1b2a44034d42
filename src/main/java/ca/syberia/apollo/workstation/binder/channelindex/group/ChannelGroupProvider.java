/*
 * Builds the set of channel groups found in a collection of store specifications, reporting
 * failure with BinderChannelIndexUpdaterException.
 */
package ca.syberia.apollo.workstation.binder.channelindex.group;

import ca.syberia.apollo.core.store.registry.StoreSpecification;
import ca.syberia.apollo.workstation.binder.channelindex.BinderChannelIndexUpdaterException;

import java.util.Collection;
import java.util.Set;

public interface ChannelGroupProvider {

	Set<ChannelGroup> getChannelGroups(Collection<StoreSpecification> storeSpecifications) throws BinderChannelIndexUpdaterException;
	
}
