/*
 * Answers availability queries for a version-three proxy store. Constrained ranges are cut from
 * the band's full range list, and only when the request lies clear of one end of it. Available
 * times and overall time are computed by StoreAvailabilityHelper from the store itself.
 */
package ca.syberia.apollo.workstation.store.proxy;

import ca.syberia.field.BandId;
import ca.syberia.range.PacketRange;
import ca.syberia.range.PacketRangeList;
import ca.syberia.range.TimeRange;
import ca.syberia.range.TimeRangeList;
import ca.syberia.store.StoreAvailabilityHelper;
import ca.syberia.store.exception.StoreException;
import ca.syberia.store.exception.TooManyGapsInStoreException;

import java.util.List;

/**
 * Strategy that derives constrained available ranges from the full list of
 * available ranges of a band, and computes available times and overall
 * available time through {@link StoreAvailabilityHelper}.
 */
public class AvailableTimesAndConstrainedRangesWorkaroundStrategy extends VersionThreeProxyStoreStrategy {
	/**
	 * Creates an instance with the provided helper.
	 *
	 * @param helper The helper.
	 */
	public AvailableTimesAndConstrainedRangesWorkaroundStrategy(VersionThreeProxyStoreHelper helper, String ipAndPort) {
		super(helper, ipAndPort);
	}
	@Override
	public List<PacketRange> getAvailableRanges(VersionThreeProxyStore store, BandId band, TimeRange time) throws StoreException, TooManyGapsInStoreException {
		// Gets the band's full range list through the two-argument method, which may itself be
		// overridden.
		PacketRangeList<PacketRange> availableRanges = getAvailableRanges(store, band);
		// An empty or single-range list skips trimming and is returned whole, whatever the
		// requested time.
		if (availableRanges.size() > 1) {
			PacketRange first = availableRanges.getFirstRange();
			PacketRange last = availableRanges.getLastRange();
			// For example, with ranges [0,10] and [20,30], a request for [12,25] trims because 10
			// < 12. A request for [5,25] fails both tests, so the whole list is returned,
			// including ranges partly outside the request.
			if (first.getEndTime() < time.getStart() || last.getStartTime() > time.getEnd()) {
				return availableRanges.sublist(time);
			}
		}
		return availableRanges.getListClone();
	}
	@Override
	public TimeRange getOverallAvailableTime(VersionThreeProxyStore store, BandId bandId) {
		return StoreAvailabilityHelper.getOverallAvailableTime(store, bandId);
	}
	@Override
	public TimeRangeList getAvailableTimes(VersionThreeProxyStore store, BandId band)
			throws StoreException, TooManyGapsInStoreException {
		return StoreAvailabilityHelper.getAvailableTimes(store, band);
	}
	@Override
	public TimeRangeList getAvailableTimes(VersionThreeProxyStore store, BandId band, TimeRange timeRange)
			throws StoreException, TooManyGapsInStoreException {
		return StoreAvailabilityHelper.getAvailableTimes(store, band, timeRange);
	}
}
