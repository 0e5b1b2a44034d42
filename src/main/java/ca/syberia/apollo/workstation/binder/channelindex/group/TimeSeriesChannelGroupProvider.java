/*
 * Turns the bands found across a collection of store specifications into channel groups, one per
 * time-series band. getChannelGroups hands the specifications to StoreProcessor, which gathers
 * every band in the stores, and the private helper filters that set and wraps each kept band.
 */
package ca.syberia.apollo.workstation.binder.channelindex.group;

import ca.syberia.apollo.core.store.registry.StoreSpecification;
import ca.syberia.apollo.workstation.binder.channelindex.BinderChannelIndexUpdaterException;
import ca.syberia.apollo.workstation.store.StoreProcessor;
import ca.syberia.field.BandId;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class TimeSeriesChannelGroupProvider
        implements ChannelGroupProvider {

    @Override
    public Set<ChannelGroup> getChannelGroups(Collection<StoreSpecification> specifications)
            throws BinderChannelIndexUpdaterException {
        return getAllTimeSeriesBandsAsChannelGroups(specifications);
    }

    private Set<ChannelGroup> getAllTimeSeriesBandsAsChannelGroups(Collection<StoreSpecification> specifications)
            throws BinderChannelIndexUpdaterException {
        Set<BandId> allBands = StoreProcessor.getAllBandsInStores(specifications);
        Set<ChannelGroup> result = new HashSet<>();
        for (BandId bandId : allBands) {
            if (bandId.isTimeSeries()) {
                // Each group is built from the band's time-series channel, its data source and the
                // band itself; equal groups collapse into one in the HashSet.
                result.add(new SingleChannelGroup(BandId.getTimeSeriesChannel(bandId), bandId.getDataSource(), bandId));
            }
        }
        return result;
    }
}
