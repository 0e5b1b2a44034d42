/*
 * Answers availability and position queries for a channel group by scanning the retrieval stores
 * listed in the store specifications, one band at a time over the bands the group names for
 * determining positions. Availability is the union of every band's results from all stores
 * containing the key. Position tries the bands in set order and returns the first band's position
 * found, scanning stores only until the collector asks to stop. Store failures are gathered into
 * exception lists and raised only when a band yields no result at all.
 */
package ca.syberia.apollo.workstation.binder.channelindex.bypacket;

import ca.syberia.apollo.core.store.registry.StoreSpecification;
import ca.syberia.apollo.workstation.binder.channelindex.BandAvailabilityCollector;
import ca.syberia.apollo.workstation.binder.channelindex.BinderChannelIndexUpdaterException;
import ca.syberia.apollo.workstation.binder.channelindex.PositionAndAvailabilitySupplier;
import ca.syberia.apollo.workstation.binder.channelindex.group.ChannelGroup;
import ca.syberia.apollo.workstation.binder.channelindex.group.ChannelGroupProvider;
import ca.syberia.apollo.workstation.store.StoreProcessor;
import ca.syberia.field.BandId;
import ca.syberia.geographic.Position;
import ca.syberia.geographic.positiontr.PositionTimeRangesException;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.TimeRange;
import ca.syberia.range.TimeRangeList;
import ca.syberia.store.RetrievalStore;
import ca.syberia.store.exception.StoreException;
import ca.syberia.store.exception.TooManyGapsInStoreException;
import ca.syberia.util.EqualsHelper;
import ca.syberia.workstation.functor.FunctionT1TResult;
import ca.syberia.workstation.functor.ProcedureT;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Implementation of PositionAndAvailabilitySupplier that iterates the contents of a RetrievalStore to
 * determine the positions and availabilities.
 */
public final class StoreBandPositionAndAvailabilitySupplier implements PositionAndAvailabilitySupplier {

	private final ChannelGroupProvider m_channelGroups;
	private final Collection<StoreSpecification> m_specifications;

	public StoreBandPositionAndAvailabilitySupplier(Collection<StoreSpecification> specifications, ChannelGroupProvider channelGroups) {
		m_specifications = specifications;
		m_channelGroups = channelGroups;
	}

	private Collection<StoreSpecification> getSpecifications() {
		return m_specifications;
	}

	/**
	 * Gets the channel groups of the store specifications from the channel group provider.
	 */
	public Set<ChannelGroup> getChannelGroups() throws BinderChannelIndexUpdaterException {
		return m_channelGroups.getChannelGroups(getSpecifications());
	}

	/**
	 * Processes all the Retrieval stores for the key and get all the times in the given timerange that the bands are present.
	 */
	public TimeRangeList getAvailableTimes(ChannelGroup key, TimeRange rangeOfInterest) throws PositionTimeRangesException {
		// Availability must be bounded; a null range is rejected before any store is read.
		if ( rangeOfInterest == null )
			throw new IllegalArgumentException("Must scope the availability by timerange");
		
		TimeRangeList availabilityNanos = new TimeRangeList();

		try {
			// Each band gets its own collector scoped to the range; exceptions from the store pass
			// are appended to that collector, so one failing store does not discard data found in
			// others.
			for ( BandId band: getBandIdsToDeterminePositions(key)) {

				BandAvailabilityCollector collector = new BandAvailabilityCollector(band, rangeOfInterest);
				collector.getExceptions().addAll(StoreProcessor.processRetrievalStoresContainingKey(getSpecifications(), key, collector));
				// Results of all bands are merged into a single list.
				availabilityNanos.addAll(checkAvailabilityResults(band, collector));
			} 
			return availabilityNanos;
		} catch (BinderChannelIndexUpdaterException e) {
			throw new PositionTimeRangesException("Error getting availability for " + key, e);
		}
	}

	/**
	 * Processes retrieval stores until a position is found.
	 */
	public Position getPosition(ChannelGroup key, long whenNanos) throws PositionTimeRangesException {
		try {
			// Bands are tried in the order of the set; the first one giving a non-null position
			// ends the search.
			for (BandId band: getBandIdsToDeterminePositions(key)) {

				RetrievalStorePositionCollector collector = new RetrievalStorePositionCollector(band, whenNanos);
				List<Exception> exceptions = processRetrievalStoresContainingKeyNearTime(key, whenNanos, collector);
				// Store errors only matter when nothing was found; if a position exists, the
				// exceptions are dropped.
				if ( collector.getPosition() == null && exceptions.size() > 0 ) {
					throw new PositionAndAvailabilitySupplierException("at least one exception thrown getting position of " + band.toString() +
							" near " + whenNanos, StoreProcessor.getLast(exceptions));
				}
				Position position = collector.checkPositionResults(band, whenNanos);
				if ( position != null )
					return position;
			}

		} catch (BinderChannelIndexUpdaterException e) {
			throw new PositionTimeRangesException("Error getting position for " + key, e);
		} 
		// Reached when no band gave a position, including when the group has no bands.
		return null;
	}

	/**
	 * Wraps the action in a procedure created per call, so its stop flag starts true each time.
	 * Once the action returns anything that isEquals does not treat as true, later stores are
	 * still passed in but ignored.
	 */
	protected List<Exception> processRetrievalStoresContainingKeyNearTime(
			final ChannelGroup key,
			final long whenNanos,
			FunctionT1TResult<RetrievalStore,Boolean> action) {
		return StoreProcessor.processRetrievalStores(getSpecifications(),

				new ProcedureT<RetrievalStore>() {

					private boolean m_keepRunning = true;

					public void run(RetrievalStore retrievalStore) throws Exception, InterruptedException {
						if ( m_keepRunning ) {

							// The action only sees stores holding the key and data at the
							// requested time.
							if ( doesStoreContainKeyNearTime(retrievalStore, key, whenNanos) )
								m_keepRunning = EqualsHelper.isTrue(action.evaluate(retrievalStore));
						}
					}
				} 
				);
	}

	/**
	 * Asks the store for a window of two nanoseconds around the time and then checks the exact
	 * instant. Example: whenNanos 1000 queries 999 inclusive to 1001 exclusive, then tests that
	 * 1000 is contained. Store errors become supplier exceptions naming the band and store.
	 */
	protected boolean hasDataForBandNearTime(RetrievalStore store, BandId bandId, long whenNanos) throws BinderChannelIndexUpdaterException {
		try {
			TimeRangeList bandAvailability = 
				store.getAvailableTimes(bandId, 
						new InclusiveExclusiveTimeRange(whenNanos - 1, whenNanos + 1));
			return bandAvailability.contains(whenNanos);
		} catch (TooManyGapsInStoreException e) {
			throw new PositionAndAvailabilitySupplierException("Too many gaps to get availability of " + bandId + " from " + store.getStoreId(), e);
		} catch (StoreException e) {
			throw new PositionAndAvailabilitySupplierException("Could not get availabilities of " + bandId + " from " + store.getStoreId(), e);
		} 
	}

	/**
	 * Any of the group's position bands qualifies the store, so in getPosition a store passes even
	 * when only another band of the group has data at that time.
	 */
	protected boolean doesStoreContainKeyNearTime(RetrievalStore retrievalStore, ChannelGroup key, long whenNanos) 
			throws BinderChannelIndexUpdaterException {
		if ( StoreProcessor.doesStoreContainKey(retrievalStore, key) ) {
			for ( BandId band: getBandIdsToDeterminePositions(key) ) {
				if ( hasDataForBandNearTime(retrievalStore, band, whenNanos))
					return true;
			}
		}
		return false;
	}

	protected Set<BandId> getBandIdsToDeterminePositions(ChannelGroup key) throws BinderChannelIndexUpdaterException {
		return key.getBandIdsToDeterminePositions(getSpecifications());
	}

	/**
	 * An empty list is returned as is when no exceptions were recorded; only empty plus failures
	 * throws, using the last exception as the cause.
	 */
	protected static TimeRangeList checkAvailabilityResults(BandId key,
			BandAvailabilityCollector collector)
					throws BinderChannelIndexUpdaterException {

		TimeRangeList list = collector.getAvailabilityList();
		List<Exception> exceptions = collector.getExceptions();
		if ( list.isEmpty() && exceptions.size() > 0 ) {
			throw new PositionAndAvailabilitySupplierException("empty availability found for " + key.toString() +
					" and at least one exception thrown", StoreProcessor.getLast(exceptions));
		}
		return list;
	}

}
