package ca.syberia.apollo.workstation.store.proxy;

import ca.syberia.field.BandId;
import ca.syberia.range.PacketRange;
import ca.syberia.range.PacketRangeList;
import ca.syberia.range.TimeRange;
import ca.syberia.range.TimeRangeList;
import ca.syberia.store.exception.StoreException;
import ca.syberia.store.exception.TooManyGapsInStoreException;

import java.util.List;
import java.util.Set;

/**
 * Provides remote Store functionality to ProxyStore instances.
 * 
 * @param <S> The underlying type of the ProxyStore.
 *
 */
public interface ProxyStoreStrategy<S extends AbstractProxyStore>
{

	void clearCaches();

    /**
     * Provides the same functionality as ProxyStore.getBandIds(). This method is performed on behalf of
     * a ProxyStore. If this method completes normally, this method sets the failedLastOperation() flag
     * of the proxy store parameter to false. If it hits an exception, this method sets the flag to true.
     * If this method is not being called on behalf of a ProxyStore, this method does not alter the fail last
     * operation flag of the store.
     *
     * @param proxyStore The proxy store on behalf of which this operation is being performed.
     */
    Set<BandId> getBandIds(S proxyStore) throws StoreException;

    /**
     * The parameter named availableTimes is the proxy store the call is made on behalf of.
     * ProxyStoreFactory passes null as the store when it probes three-argument getAvailableTimes
     * support.
     */
    List<PacketRange> getAvailableRanges(S availableTimes, BandId band, TimeRange timeRange) throws StoreException, TooManyGapsInStoreException;

    PacketRangeList<PacketRange> getAvailableRanges(S availableTimes, BandId band) throws StoreException, TooManyGapsInStoreException;

    TimeRangeList getAvailableTimes(S availableTimes, BandId bandId) throws StoreException, TooManyGapsInStoreException;

    TimeRangeList getAvailableTimes(S availableTimes, BandId bandId, TimeRange timeRange) throws StoreException, TooManyGapsInStoreException;

    /**
     * Unlike the other queries, this declares no StoreException, so implementations must not throw
     * it.
     */
    TimeRange getOverallAvailableTime(S availableTimes, BandId bandProduct);
}
