/*
 * Builds index updaters for a binder from a set of store specifications. It first visits every
 * retrieval store; if each one supports a position index, it builds an updater that uses the store
 * index. If any store lacks one, or the check raises an exception, it falls back to an updater
 * that reads availability from store bands. Other methods wrap an existing updater to run in the
 * background, either repeatedly or once, and notify an observer.
 */
package ca.syberia.apollo.workstation.binder.channelindex;

import ca.syberia.apollo.core.store.registry.StoreSpecification;
import ca.syberia.apollo.workstation.binder.channelindex.bypacket.ByPacketBinderChannelIndexUpdater;
import ca.syberia.apollo.workstation.binder.channelindex.bypacket.StoreBandPositionAndAvailabilitySupplier;
import ca.syberia.apollo.workstation.binder.channelindex.bystoreindex.AvailablePositionsSupplier;
import ca.syberia.apollo.workstation.binder.channelindex.bystoreindex.ByStoreIndexAvailablePositionsSupplier;
import ca.syberia.apollo.workstation.binder.channelindex.bystoreindex.ByStoreIndexBinderChannelIndexUpdater;
import ca.syberia.apollo.workstation.binder.channelindex.group.ChannelGroupProvider;
import ca.syberia.apollo.workstation.binder.channelindex.group.TimeSeriesChannelGroupProvider;
import ca.syberia.apollo.workstation.store.StoreProcessor;
import ca.syberia.binder.api.Binder;
import ca.syberia.store.RetrievalStore;
import ca.syberia.util.Log;
import ca.syberia.workstation.functor.ProcedureT;

import java.util.Collection;
import java.util.List;

public class BinderChannelIndexUpdaterFactory {

	private BinderChannelIndexUpdaterFactory() {
		// static factory, no instances
	}

	public static BinderChannelIndexUpdater createTimeSeriesBinderChannelIndexUpdater(Binder binder, BinderChannelIndexUpdaterParameters parameters,
			Collection<StoreSpecification> specifications) {

		// Time-series version: the same selection logic as below, with
		// TimeSeriesChannelGroupProvider deciding how channels are grouped.
		ChannelGroupProvider channelGroups= new TimeSeriesChannelGroupProvider();
		return createBinderChannelIndexUpdater(binder, parameters, specifications, channelGroups);
	}

	public static BinderChannelIndexUpdater createBinderChannelIndexUpdater(Binder binder, BinderChannelIndexUpdaterParameters parameters,
			Collection<StoreSpecification> specifications, ChannelGroupProvider channelGroups) {

		if (isSupportStorePositionIndex(specifications)) {
			// The tolerances from the parameters are used only on this store-index path.
			AvailablePositionsSupplier positionsSource= new ByStoreIndexAvailablePositionsSupplier(specifications, channelGroups, parameters.getTolerances());
			return ByStoreIndexBinderChannelIndexUpdater.create(binder, parameters, positionsSource);
		} else {
			PositionAndAvailabilitySupplier source= new StoreBandPositionAndAvailabilitySupplier(specifications, channelGroups);
			return ByPacketBinderChannelIndexUpdater.create(binder, source, parameters);
		}
	}

	private static boolean isSupportStorePositionIndex(Collection<StoreSpecification> specifications) {
		IsStorePositionIndexSupported isSupported= new IsStorePositionIndexSupported();
		// Errors are gathered rather than thrown, so a failing store does not stop the other
		// stores from being visited.
		List<Exception> exceptions= StoreProcessor.processRetrievalStores(specifications, isSupported);
		if (exceptions.size() > 0) {
			// Only the last exception is logged, and any exception makes the result false, so the
			// more general by-packet path is chosen.
			Log.warning(BinderChannelIndexUpdaterFactory.class, 1, "Could not determine Store Position Index support", exceptions.get(exceptions.size() - 1));
			return false;
		}
		return isSupported.isSupported();
	}

	public static BackgroundBinderChannelIndexUpdater createBackgroundChannelIndexUpdater(BinderChannelIndexUpdater updater, BinderChannelIndexObserver observer) {
		return BackgroundBinderChannelIndexUpdater.create(updater, observer);
	}

	public static BackgroundBinderChannelIndexUpdater createBackgroundChannelIndexSingleRunUpdater(BinderChannelIndexUpdater updater, BinderChannelIndexObserver observer) {
		return BackgroundBinderChannelIndexSingleRunUpdater.create(updater, observer);
	}

	/**
	 * Starts as true and changes to false for good at the first store without a position index; if
	 * no store is visited, the result stays true.
	 */
	static final class IsStorePositionIndexSupported implements ProcedureT<RetrievalStore> {
		private boolean m_supported= true;

		public boolean isSupported() {
			return m_supported;
		}

		@Override
		public void run(RetrievalStore store) throws Exception, InterruptedException {
			if (m_supported) {
				if (!store.isPositionIndexSupported()) {
					m_supported= false;
				}
			}
		}
	}
}
