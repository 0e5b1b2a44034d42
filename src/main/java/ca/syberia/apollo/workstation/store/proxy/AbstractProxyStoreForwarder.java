/*
 * Wraps another AbstractProxyStore and sends nearly every query, lifecycle call and identity
 * method straight to it, so any number of forwarders built over one delegate share its strategy,
 * caches, retrieval mark and open or closed state. The constructor passes the delegate's address
 * and port to the superclass, but the address, port and address-and-port getters read them from
 * the delegate again on each call. clearCaches is the only override that also runs the superclass
 * version before forwarding. equals and hashCode resolve to the delegate, so a forwarder compares
 * equal to its delegate and to any other forwarder over an equal delegate.
 */
package ca.syberia.apollo.workstation.store.proxy;

import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.geographic.MapRegion;
import ca.syberia.geographic.positiontr.PositionTimeRangeList;
import ca.syberia.geographic.positiontr.PositionTimeRangeListTolerances;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.matcher.NpPacketMatcher;
import ca.syberia.range.AvailabilitySummary;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.PacketRange;
import ca.syberia.range.PacketRangeList;
import ca.syberia.range.SequenceRange;
import ca.syberia.range.TimeRange;
import ca.syberia.range.TimeRangeList;
import ca.syberia.store.exception.StoreException;
import ca.syberia.store.exception.TooManyGapsInStoreException;
import ca.syberia.store.handler.NpPacketHandler;
import ca.syberia.store.handler.availability.AvailableRangesProcessor;
import ca.syberia.store.handler.availability.AvailableTimesProcessor;
import ca.syberia.store.handler.availability.CheckedAvailableRangesProcessor;
import ca.syberia.store.handler.availability.CheckedAvailableTimesProcessor;
import ca.syberia.store.handler.availability.CheckedPacketGapsProcessor;
import ca.syberia.store.handler.availability.PacketGapsProcessor;
import ca.syberia.util.progress.ProgressMonitor;
import ca.syberia.web.HttpClientFactory;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A proxy store that forwards all method invocations to a {@link
 * #getDelegate() delegate} proxy store given in the constructor.  Multiple proxy
 * store instances will refer to the same instance of {@code ProxyStoreStrategy}, as long as they
 * are initialized with that delegate.
 */
public class AbstractProxyStoreForwarder extends AbstractProxyStore implements DelegatingProxyStore {
    /**
     * The delegate, to which all methods are forwarded.
     */
    private final AbstractProxyStore m_delegate;
    /**
     * Create a new instance that will forward all method invocations to {@code delegate}.
     *
     * @param delegate the delegate to initialize this instance with
     */
    public AbstractProxyStoreForwarder(AbstractProxyStore delegate) {
        // The delegate must be non-null: its address and port are read here, so a null delegate
        // fails with a NullPointerException before the field is set. The superclass gets null as
        // its first argument.
        super(null, delegate.getIpAddressOnly(), delegate.getPort());
        // Final and set once, so getDelegate always returns the instance given here, and every
        // forwarded call reaches that same object.
        m_delegate = delegate;
    }
    /**
     * Get the delegate proxy store instance.  All methods are forwarded to this instance.
     *
     * @return the delegate instance
     */
    @Override
    public final AbstractProxyStore getDelegate() {
        // Final so subclasses cannot hand out a different delegate; equals relies on this when it
        // unwraps another DelegatingProxyStore.
        return m_delegate;
    }
    @Override
    public boolean canRetrievePackets() {
        return m_delegate.canRetrievePackets();
    }
    @Override
    public void clearCaches() {
        // Clears this instance's superclass state first, then the delegate's. Because the delegate
        // may be shared, this also clears the caches seen by every other forwarder over the same
        // delegate.
        super.clearCaches();
        m_delegate.clearCaches();
    }
    @Override
    protected ProxyStoreStrategy<?> getStrategy() {
        // Any superclass logic running on this instance that asks for its strategy gets the
        // delegate's strategy object, so one strategy serves the delegate and all its forwarders.
        return m_delegate.getStrategy();
    }
    @Override
    public void close() {
        // Closes the shared delegate itself; nothing here counts users, so closing one forwarder
        // closes the store for every forwarder built on it.
        m_delegate.close();
    }
	@Override
    public boolean equals(Object obj) {
        // Unwraps one level: forwarders A and B over the same delegate D compare as D.equals(D),
        // so A.equals(B) is true.
        if (obj instanceof DelegatingProxyStore) {
        	return m_delegate.equals(((DelegatingProxyStore)obj).getDelegate());
        }
        // Otherwise the delegate is compared with the argument itself, so A.equals(D) gives
        // D.equals(D); a null argument goes to the delegate's equals as well.
        return m_delegate.equals(obj);
    }
    @Override
    public AvailabilitySummary getAvailabilitySummary(BandId band,
            AvailabilitySummary.AvailabilitySummaryParameters parameters) {
        return m_delegate.getAvailabilitySummary(band, parameters);
    }
    @Override
    public MapRegion getAvailableMapRegion(BandId bandId) {
        return m_delegate.getAvailableMapRegion(bandId);
    }
    @Override
    public Map<BandId, PositionTimeRangeList> getAvailablePositions(Set<BandId> bandIds,
            TimeRangeList timeRanges, PositionTimeRangeListTolerances tolerances)
        throws IOException, StoreException, TooManyGapsInStoreException {
        return m_delegate.getAvailablePositions(bandIds, timeRanges, tolerances);
    }
    @Override
    public List<PacketRange> getAvailableRanges(BandId band, TimeRange time)
        throws StoreException, TooManyGapsInStoreException {
        return m_delegate.getAvailableRanges(band, time);
    }
    @Override
    public TimeRangeList getAvailableTimes(BandId band, TimeRange time) throws StoreException,
            TooManyGapsInStoreException {
        return m_delegate.getAvailableTimes(band, time);
    }
    @Override
    public TimeRangeList getAvailableTimes(BandId band)
        throws StoreException, TooManyGapsInStoreException {
        return m_delegate.getAvailableTimes(band);
    }
    @Override
    public TimeRangeList getAvailableTimesClone(BandId band) throws StoreException, TooManyGapsInStoreException {
        // Whether the result is a copy is decided entirely by the delegate; nothing is copied
        // here.
        return m_delegate.getAvailableTimesClone(band);
    }
    @Override
    public Set<BandId> getBandIds() throws StoreException {
        return m_delegate.getBandIds();
    }
    @Override
    public Set<InstrumentId> getDataSources() throws StoreException {
        return m_delegate.getDataSources();
    }
	@Override
	public HttpClientFactory getHttpClientFactory() {
		return m_delegate.getHttpClientFactory();
	}
    @Override
    public String getIpAddressAndPort() {
        // Read from the delegate on each call rather than from the values passed to the superclass
        // constructor.
        return m_delegate.getIpAddressAndPort();
    }
    @Override
    public String getIpAddressOnly() {
        return m_delegate.getIpAddressOnly();
    }
    @Override
    public NPPacket getMetadataPacket(NPPacket packet) throws IOException {
        return m_delegate.getMetadataPacket(packet);
    }
    @Override
    public NPPacket getMostRecentMatchingPacket(BandId band, NpPacketMatcher matcher,
            InclusiveExclusiveTimeRange range) throws StoreException, IOException {
        return m_delegate.getMostRecentMatchingPacket(band, matcher, range);
    }
    @Override
    public NPPacket getMostRecentMatchingPacket(BandId band, NpPacketMatcher matcher,
            int maxNumPacketsToSearch) throws StoreException, IOException {
        return m_delegate.getMostRecentMatchingPacket(band, matcher, maxNumPacketsToSearch);
    }
    @Override
    public NPPacket getMostRecentPacket(BandId band) throws StoreException, IOException {
        return m_delegate.getMostRecentPacket(band);
    }
    @Override
    public long getMostRecentTime(BandId band) {
        // The delegate computes this value; this method adds no caching or adjustment of its own.
        return m_delegate.getMostRecentTime(band);
    }
    @Override
    public TimeRange getMostRecentTimeRange(BandId bandId, SequenceRange sequenceRange) {
        return m_delegate.getMostRecentTimeRange(bandId, sequenceRange);
    }
    @Override
    public long getOldestLivePacketTime(BandId band) throws StoreException {
        return m_delegate.getOldestLivePacketTime(band);
    }
    @Override
    public long getOldestLivePacketTime(ProgressMonitor monitor, BandId band) throws StoreException {
        return m_delegate.getOldestLivePacketTime(monitor, band);
    }
    @Override
    public int getNumberOfPackets(BandId band) throws StoreException {
        return m_delegate.getNumberOfPackets(band);
    }
    @Override
    public long getOverallAvailableStartTime(BandId band) throws StoreException {
        return m_delegate.getOverallAvailableStartTime(band);
    }
    @Override
    public TimeRange getOverallAvailableTime() throws StoreException {
        return m_delegate.getOverallAvailableTime();
    }
    @Override
    public TimeRange getOverallAvailableTime(BandId band) throws StoreException {
        return m_delegate.getOverallAvailableTime(band);
    }
    @Override
    public int getPort() {
        return m_delegate.getPort();
    }
    @Override
    public long getRetrievalMark() {
        return m_delegate.getRetrievalMark();
    }
    @Override
    public long getSpaceUsed() {
        return m_delegate.getSpaceUsed();
    }
    @Override
    public long getSpaceUsed(BandId bandId) throws StoreException {
        return m_delegate.getSpaceUsed(bandId);
    }
    @Override
    public Set<BandId> getTimeSeriesBandIds() throws StoreException {
        return m_delegate.getTimeSeriesBandIds();
    }
    @Override
    public void getUsingSequenceAndTime(NpPacketHandler handler,
            SequenceRange sequenceRange, TimeRange timeRange)
            throws IOException, StoreException {
        // The handler is passed through unchanged, so the delegate pushes packets to it directly
        // and any exception it raises reaches the caller.
        m_delegate.getUsingSequenceAndTime(handler, sequenceRange, timeRange);

    }
    @Override
    public int hashCode() {
        // Matches equals: a forwarder has the same hash as its delegate, so it and the delegate
        // land in the same hash bucket.
        return m_delegate.hashCode();
    }
    @Override
    public boolean isFastSeachBackwards() {
        return m_delegate.isFastSeachBackwards();
    }
    @Override
    public boolean isLocal() {
        return m_delegate.isLocal();
    }
    @Override
    public boolean isPositionIndexSupported() {
        return m_delegate.isPositionIndexSupported();
    }
    @Override
    public boolean isReadOnly() {
        return m_delegate.isReadOnly();
    }
    @Override
    public boolean isReady() {
        return m_delegate.isReady();
    }
    @Override
    public boolean isReindexable() {
        return m_delegate.isReindexable();
    }
    @Override
    public boolean isReliableGetAvailabilities() {
        return m_delegate.isReliableGetAvailabilities();
    }
    @Override
    public boolean isRetrievalStoreOnly() {
        return m_delegate.isRetrievalStoreOnly();
    }
    @Override
    public void open() {
        // Opens the shared delegate, which also affects every other forwarder that wraps it.
        m_delegate.open();
    }
    @Override
    public float percentUsed() {
        return m_delegate.percentUsed();
    }
    @Override
    public float percentUsed(BandId bandId) throws StoreException {
        return m_delegate.percentUsed(bandId);
    }
    @Override
    protected <V> V processAvailableRangesBackward(BandId band, AvailableRangesProcessor<V> processor) {
        // The protected processing entry points are also forwarded, so the superclass logic that
        // drives these processors runs against the delegate's data, not this instance's.
        return m_delegate.processAvailableRangesBackward(band, processor);
    }
    @Override
    protected <V> V processAvailableRangesBackward(BandId band, TimeRange time,
            AvailableRangesProcessor<V> processor) {
        return m_delegate.processAvailableRangesBackward(band, time, processor);
    }
    @Override
    public <V> V processAvailableTimes(BandId band, AvailableTimesProcessor<V> processor) {
        return m_delegate.processAvailableTimes(band, processor);
    }
    @Override
    protected <V> V processPacketGaps(BandId band, PacketGapsProcessor<V> processor) {
        return m_delegate.processPacketGaps(band, processor);
    }
    @Override
    protected <V> V processPacketGaps(BandId band, TimeRange time,
            PacketGapsProcessor<V> processor) {
        return m_delegate.processPacketGaps(band, time, processor);
    }
    @Override
    public void setRetrievalMark(long valueNanos) {
        // The mark is stored in the delegate, so every forwarder over it sees the new value.
        m_delegate.setRetrievalMark(valueNanos);
    }
    @Override
    public ProgressMonitor startReindex(boolean force) {
        // The monitor returned is the delegate's own, so progress and completion reflect the
        // delegate's reindex.
        return m_delegate.startReindex(force);
    }
    @Override
    public boolean supportsRetrievalMark() {
        return m_delegate.supportsRetrievalMark();
    }
    @Override
    public String toString() {
        // Log and debug output shows the delegate's text, so a forwarder cannot be told apart from
        // its delegate there.
        return m_delegate.toString();
    }
    @Override
    public void viewPacketRangesBackward(BandId band, PacketRangeList.RangeViewer viewer) {
        m_delegate.viewPacketRangesBackward(band, viewer);
    }
    @Override
    public void viewPacketRangesForward(BandId band, PacketRangeList.RangeViewer viewer) {
        m_delegate.viewPacketRangesForward(band, viewer);
    }
	@Override
	public <V> V processAvailableRanges(BandId band, AvailableRangesProcessor<V> processor) {
		return m_delegate.processAvailableRanges(band, processor);
	}
	@Override
	public <V, E extends Exception> V processAvailableRanges(
			BandId band,
			CheckedAvailableRangesProcessor<V, E> processor) throws E {
		// The processor's checked exception type E passes through unchanged from the delegate to
		// the caller.
		return m_delegate.processAvailableRanges(band, processor);
	}
	@Override
	public <V> V processAvailableRanges(
			BandId band, 
			TimeRange time,
			AvailableRangesProcessor<V> processor) {
		return m_delegate.processAvailableRanges(band, time, processor);
	}
	@Override
	public <V, E extends Exception> V processAvailableRanges(
			BandId band,
			TimeRange time,
			CheckedAvailableRangesProcessor<V, E> processor) throws E {
		return m_delegate.processAvailableRanges(band, time, processor);
	}
	@Override
	public <V, E extends Exception> V processAvailableTimes(
			BandId band,
			CheckedAvailableTimesProcessor<V, E> processor) throws E {
		return m_delegate.processAvailableTimes(band, processor);
	}
	@Override
	public <V> V processAvailableTimes(
			BandId band, 
			TimeRange time,
			AvailableTimesProcessor<V> processor) {
		return m_delegate.processAvailableTimes(band, time, processor);
	}
	@Override
	public <V, E extends Exception> V processAvailableTimes(
			BandId band, 
			TimeRange time,
			CheckedAvailableTimesProcessor<V, E> processor) throws E {
		return m_delegate.processAvailableTimes(band, time, processor);
	}
	@Override
	public <V, E extends Exception> V processPacketGaps(
			BandId band,
			CheckedPacketGapsProcessor<V, E> processor) throws E {
		return m_delegate.processPacketGaps(band, processor);
	}
	@Override
	public <V, E extends Exception> V processPacketGaps(
			BandId band,
			TimeRange time,
			CheckedPacketGapsProcessor<V, E> processor) throws E {
		return m_delegate.processPacketGaps(band, time, processor);
	}
	@Override
	protected PacketRangeList<PacketRange> getAvailableRanges(BandId band)
			throws StoreException, TooManyGapsInStoreException {
		// Returns the delegate's range list as the delegate returns it; whether it is a copy
		// depends on the delegate.
		return m_delegate.getAvailableRanges(band);
	}
}
