/*
 * Builds a channel group's position list by running one collector over every retrieval store in
 * the specifications. The collector skips stores holding none of the group's position bands, asks
 * the rest for positions per band using the current tolerances, and merges everything into one
 * list. Store failures raise an error only when no positions were found.
 */
package ca.syberia.apollo.workstation.binder.channelindex.bystoreindex;

import ca.syberia.apollo.core.store.registry.StoreSpecification;
import ca.syberia.apollo.workstation.binder.channelindex.BinderChannelIndexUpdaterException;
import ca.syberia.apollo.workstation.binder.channelindex.group.ChannelGroup;
import ca.syberia.apollo.workstation.binder.channelindex.group.ChannelGroupProvider;
import ca.syberia.apollo.workstation.store.StoreProcessor;
import ca.syberia.field.BandId;
import ca.syberia.geographic.positiontr.PositionTimeRangeList;
import ca.syberia.geographic.positiontr.PositionTimeRangeListTolerances;
import ca.syberia.geographic.positiontr.PositionTimeRangesException;
import ca.syberia.range.TimeRange;
import ca.syberia.range.TimeRangeList;
import ca.syberia.store.RetrievalStore;
import ca.syberia.workstation.functor.ProcedureT;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ByStoreIndexAvailablePositionsSupplier extends AbstractAvailablePositionsSupplier {
	

	private final ChannelGroupProvider m_channelGroups;
	private final Collection<StoreSpecification> m_specifications;

	public ByStoreIndexAvailablePositionsSupplier(
			Collection<StoreSpecification> specifications, 
			ChannelGroupProvider channelGroups, PositionTimeRangeListTolerances tolerances) {
		
		super( tolerances );
		
		m_specifications = specifications;
		m_channelGroups = channelGroups;
	}

	private Collection<StoreSpecification> getSpecifications() {
		return m_specifications;
	}

	public Set<ChannelGroup> getChannelGroups() throws BinderChannelIndexUpdaterException {
		return m_channelGroups.getChannelGroups(getSpecifications());
	}

	@Override
	public PositionTimeRangeList getAvailablePositions(ChannelGroup channelGroup, TimeRange time) throws PositionTimeRangesException {

		try {
			// Tolerances are read at call time, so a later setTolerances affects the next call.
			Set<BandId> bandIds = channelGroup.getBandIdsToDeterminePositions(getSpecifications());
			AvailablePositionsCollector collector = new AvailablePositionsCollector(bandIds, time, getTolerances());

			// The collector visits every store; the returned list holds the exceptions thrown
			// while processing them.
			List<Exception> exceptions = StoreProcessor.processRetrievalStores(getSpecifications(), collector);

			PositionTimeRangeList result = collector.getPositions();
			// Failures are reported only when nothing was collected; partial results win over
			// errors.
			if ( (result == null || result.isEmpty() ) &&  exceptions.size() > 0 )
				throw new BinderChannelIndexUpdaterException("Could not determine positions for " + channelGroup, StoreProcessor.getLast(exceptions));

			// Can be null when no store contains any of the bands and nothing failed; the base
			// class treats null as empty.
			return result; 
		} catch (BinderChannelIndexUpdaterException e) {
			throw new PositionTimeRangesException("Error getting available positions", e);
		}
	}

	
	/**
	 * Stateful and created per call, so positions from one query never leak into another.
	 */
	private static final class AvailablePositionsCollector implements ProcedureT<RetrievalStore> {
	
		private final Set<BandId> m_bandIds;
		private final PositionTimeRangeListTolerances m_tolerances;
		/** The returned value. */
		private PositionTimeRangeList m_positions;
		/**
		 * Wrapped into a single-range list for each store query.
		 */
		private final TimeRange m_time;
	
		AvailablePositionsCollector(Set<BandId> bandId, TimeRange time, PositionTimeRangeListTolerances tolerances) {
			m_bandIds = bandId;
			m_time = time;
			m_tolerances = tolerances;
		}
	
		@Override
		public void run(RetrievalStore store) throws Exception, InterruptedException {
			// Stores without any requested band are skipped before the store is queried.
			if ( ! containsAnyBand(store)) {
				return;
			}
	
			// The store answers for all bands at once, keyed by band.
			final Map<BandId, PositionTimeRangeList> availablePositions = 
					store.getAvailablePositions(m_bandIds, new TimeRangeList(m_time), m_tolerances);
			for (PositionTimeRangeList positions : availablePositions.values()) {
				// The first list is adopted by reference and later lists are appended to it, so
				// that object from the store is extended in place; merge order follows the map's
				// iteration order.
				if (m_positions == null) {
					m_positions = positions;
				} else {
					m_positions.addAll(positions);
				}
			}
		}
	
		/**
		 * True as soon as one requested band appears in the store's bands.
		 */
		private boolean containsAnyBand(RetrievalStore store) {
				final Collection<BandId> bandsFromStore = StoreProcessor.getBandsFromStore(store);
				for (BandId bandId : m_bandIds) {
					if (bandsFromStore.contains(bandId)) {
						return true;
					}
			}
			return false;
		}
	
		PositionTimeRangeList getPositions() {
			return m_positions;
		}
	}

}
