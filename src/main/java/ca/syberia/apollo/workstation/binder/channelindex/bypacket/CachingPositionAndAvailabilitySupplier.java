/*
 * Supplier whose position and availability answers are cached. It adds a way to list which data
 * sources currently hold cache entries, each with its channel group, and clear(), which empties
 * the cache.
 */
package ca.syberia.apollo.workstation.binder.channelindex.bypacket;

import ca.syberia.apollo.workstation.binder.channelindex.BinderChannelIndexUpdaterException;
import ca.syberia.apollo.workstation.binder.channelindex.PositionAndAvailabilitySupplier;
import ca.syberia.apollo.workstation.binder.channelindex.group.ChannelGroup;
import ca.syberia.field.InstrumentId;

import java.util.Map;

interface CachingPositionAndAvailabilitySupplier extends PositionAndAvailabilitySupplier
{
	Map< InstrumentId, ChannelGroup > getCachedInstrumentsAndAuthorityKeys() throws BinderChannelIndexUpdaterException;
	void clear();
}
