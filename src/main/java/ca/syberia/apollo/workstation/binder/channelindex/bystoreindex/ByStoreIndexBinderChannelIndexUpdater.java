/*
 * Plugs an AvailablePositionsSupplier into the base updater. The factories construct the updater
 * and then apply parameters; initPositionAndAvailabilitySupplier pushes the tolerances onto the
 * source and wraps it in a caching supplier; createPositionTimeRangesSupplier hands that same
 * cache to the by-store-index time range source. The latter relies on the init step having run
 * first, otherwise a null cache is passed on.
 */
package ca.syberia.apollo.workstation.binder.channelindex.bystoreindex;

import ca.syberia.apollo.workstation.binder.channelindex.AbstractBinderChannelIndexUpdater;
import ca.syberia.apollo.workstation.binder.channelindex.BinderChannelIndexUpdater;
import ca.syberia.apollo.workstation.binder.channelindex.BinderChannelIndexUpdaterException;
import ca.syberia.apollo.workstation.binder.channelindex.BinderChannelIndexUpdaterParameters;
import ca.syberia.apollo.workstation.binder.channelindex.PositionAndAvailabilitySupplier;
import ca.syberia.apollo.workstation.binder.channelindex.PositionTimeRangesSupplier;
import ca.syberia.binder.api.Binder;

public class ByStoreIndexBinderChannelIndexUpdater extends AbstractBinderChannelIndexUpdater {

	private final AvailablePositionsSupplier m_positionsSource;
	
	/**
	 * Volatile and replaced with a new cache on each init, so a later init is seen by later
	 * createPositionTimeRangesSupplier calls.
	 */
	private volatile CachingAvailablePositionsSupplier m_cachingPositionsSource;

	public static BinderChannelIndexUpdater create(Binder binder, AvailablePositionsSupplier positionsSource) {
		// Uses the default builder's parameters.
		return create(binder, BinderChannelIndexUpdaterParameters.defaultBuilder().build(), positionsSource);
	}

	public static BinderChannelIndexUpdater create(Binder binder,
			BinderChannelIndexUpdaterParameters parameters,
			AvailablePositionsSupplier positionsSource) {

		BinderChannelIndexUpdater updater = new ByStoreIndexBinderChannelIndexUpdater(binder, positionsSource);
		// Parameters are applied after construction through setParameters.
		updater.setParameters(parameters); 
		return updater;
	}


	private ByStoreIndexBinderChannelIndexUpdater(Binder binder, AvailablePositionsSupplier positionsSource) {
		super(binder);
		m_positionsSource = positionsSource;
	}

	@Override
	protected PositionAndAvailabilitySupplier initPositionAndAvailabilitySupplier(BinderChannelIndexUpdaterParameters parameters) {
		// Tolerances are set on the shared source itself, so they apply to any other user of it.
		m_positionsSource.setTolerances(parameters.getTolerances());
		m_cachingPositionsSource = new CachingAvailablePositionsSupplier(m_positionsSource);
		return m_cachingPositionsSource;
	}

	@Override 
	protected PositionTimeRangesSupplier createPositionTimeRangesSupplier() throws BinderChannelIndexUpdaterException {
		
		BinderChannelIndexUpdaterParameters parameters = getParameters();
		return new ByStoreIndexPositionTimeRangesSource(parameters, m_cachingPositionsSource);
	}
}
