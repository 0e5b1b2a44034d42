/*
 * Wraps a RetrievalStore so that each data query runs while holding this wrapper's monitor, and
 * first reopens the delegate if it reports that it is not ready. Query methods all follow the same
 * steps: call verifyReady, then forward the arguments unchanged and return the delegate's result
 * or exception. The control and identity methods skip the readiness check and forward directly.
 * isReady always answers true. Every public method is synchronized on this instance, so threads
 * that go through the wrapper reach the delegate one at a time.
 */
package ca.syberia.apollo.workstation.store;

import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.geographic.MapRegion;
import ca.syberia.geographic.positiontr.PositionTimeRangeList;
import ca.syberia.geographic.positiontr.PositionTimeRangeListTolerances;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.matcher.NpPacketMatcher;
import ca.syberia.range.AvailabilitySummary;
import ca.syberia.range.GapRange;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.PacketRange;
import ca.syberia.range.PacketRangeList;
import ca.syberia.range.SequenceRange;
import ca.syberia.range.TimeRange;
import ca.syberia.range.TimeRangeList;
import ca.syberia.store.RetrievalStore;
import ca.syberia.store.exception.StoreException;
import ca.syberia.store.exception.TooManyGapsInStoreException;
import ca.syberia.store.handler.NpPacketHandler;
import ca.syberia.store.handler.availability.AvailableRangesProcessor;
import ca.syberia.store.handler.availability.AvailableTimesProcessor;
import ca.syberia.store.handler.availability.CheckedAvailableRangesProcessor;
import ca.syberia.store.handler.availability.CheckedAvailableTimesProcessor;
import ca.syberia.util.Log;
import ca.syberia.util.progress.ProgressMonitor;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Forwards store calls to a delegate, synchronized, re-opening the delegate automatically whenever it is not ready.
 */
public class SynchronizingReopeningRetrievalStoreForwarder implements RetrievalStore {

	/**
	 * The one store that receives every call. It is never replaced after construction. The lock
	 * that guards it is this wrapper's monitor, so code that calls the delegate directly is not
	 * serialized with calls made through the wrapper.
	 */
	private final RetrievalStore m_delegate;

	/**
	 * The delegate is stored as given, without a null check. A null delegate would first fail with
	 * a NullPointerException on the first forwarded call.
	 */
	public SynchronizingReopeningRetrievalStoreForwarder(final RetrievalStore delegate) {
		m_delegate = delegate;
	}

	/**
	 * Called only from synchronized methods, so the isReady test and the open call cannot
	 * interleave with another thread's close through this wrapper. isReady is not checked again
	 * after open. The forwarded call that follows runs in whatever state open leaves the delegate.
	 */
	private void verifyReady() {
		if (!m_delegate.isReady()) {
			// Logs at debug level 1 so each automatic reopen shows up in the log and is not
			// silent.
			Log.debug(this,1,"Closed store is being re-opened automatically...");
			m_delegate.open();
		}
	}

	/**
	 * Typical query: the readiness check and the forwarded call run under one lock acquisition. A
	 * close() from another thread therefore cannot fall between the reopen and the query.
	 */
	public synchronized MapRegion getAvailableMapRegion(final BandId bandId) {
		verifyReady();
		return m_delegate.getAvailableMapRegion(bandId);
	}

	public synchronized <V> V processAvailableRanges(BandId bandId, AvailableRangesProcessor<V> processor) {
		verifyReady();
		return m_delegate.processAvailableRanges(bandId, processor);
	}

	/**
	 * The checked variant lets the processor's exception type E pass through unchanged. If the
	 * delegate calls the processor during this call, the processor runs with this wrapper's lock
	 * held. If it then waits on another thread that also uses this wrapper, both threads block.
	 */
	public synchronized <V, E extends Exception> V processAvailableRanges(BandId band, CheckedAvailableRangesProcessor<V, E> processor) throws E {
		verifyReady();
		return m_delegate.processAvailableRanges(band, processor);
	}

	public synchronized <V> V processAvailableRanges(BandId band, TimeRange time, AvailableRangesProcessor<V> processor) {
		verifyReady();
		return m_delegate.processAvailableRanges(band, time, processor);
	}

	public synchronized <V, E extends Exception> V processAvailableRanges(BandId band, TimeRange time, CheckedAvailableRangesProcessor<V, E> processor) throws E {
		verifyReady();
		return m_delegate.processAvailableRanges(band, time, processor);
	}

	public synchronized <V> V processAvailableTimes(BandId band, AvailableTimesProcessor<V> processor) {
		verifyReady();
		return m_delegate.processAvailableTimes(band, processor);
	}

	public synchronized <V, E extends Exception> V processAvailableTimes(BandId band, CheckedAvailableTimesProcessor<V, E> processor) throws E {
		verifyReady();
		return m_delegate.processAvailableTimes(band, processor);
	}

	public synchronized <V> V processAvailableTimes(BandId band, TimeRange time, AvailableTimesProcessor<V> processor) {
		verifyReady();
		return m_delegate.processAvailableTimes(band, time, processor);
	}

	public synchronized <V, E extends Exception> V processAvailableTimes(BandId band, TimeRange time, CheckedAvailableTimesProcessor<V, E> processor) throws E {
		verifyReady();
		return m_delegate.processAvailableTimes(band, time, processor);
	}

	/**
	 * The TooManyGapsInStoreException and StoreException raised by the delegate reach the caller
	 * untouched. The wrapper adds no retry after a failure, even one caused by a closed store.
	 */
	public synchronized List<PacketRange> getAvailableRanges(BandId band, TimeRange tr) throws StoreException, TooManyGapsInStoreException {
		verifyReady();
		return m_delegate.getAvailableRanges(band, tr);
	}

	public synchronized List<PacketRange> getAvailableRangesClone(BandId band) throws StoreException, TooManyGapsInStoreException {
		verifyReady();
		return m_delegate.getAvailableRangesClone(band);
	}

	/**
	 * If the delegate walks the ranges by calling the viewer inline, each viewer callback runs
	 * inside this synchronized block. Any other thread using the wrapper waits until the whole
	 * forward walk finishes.
	 */
	public synchronized void viewPacketRangesForward(final BandId band, final PacketRangeList.RangeViewer viewer) throws StoreException {
		verifyReady();
		m_delegate.viewPacketRangesForward(band, viewer);
	}

	public synchronized void viewPacketRangesBackward(BandId band, PacketRangeList.RangeViewer viewer) throws StoreException {
		verifyReady();
		m_delegate.viewPacketRangesBackward(band, viewer);
	}

	public synchronized PacketRange getMostRecentAvailableRange(BandId band) throws StoreException {
		verifyReady();
		return m_delegate.getMostRecentAvailableRange(band);
	}

	public synchronized TimeRangeList getAvailableTimesClone(BandId band) throws StoreException, TooManyGapsInStoreException {
		verifyReady();
		return m_delegate.getAvailableTimesClone(band);
	}

	public synchronized TimeRangeList getAvailableTimes(BandId band, TimeRange tr) throws StoreException, TooManyGapsInStoreException {
		verifyReady();
		return m_delegate.getAvailableTimes(band, tr);
	}

	public synchronized AvailabilitySummary getAvailabilitySummary(BandId band, AvailabilitySummary.AvailabilitySummaryParameters parameters) {
		verifyReady();
		return m_delegate.getAvailabilitySummary(band, parameters);
	}

	public synchronized BandId getBandId(final String bandId) {
		verifyReady();
		return m_delegate.getBandId(bandId);
	}

	public synchronized Set<BandId> getBandIds() throws StoreException {
		verifyReady();
		return m_delegate.getBandIds();
	}

	public synchronized Set<BandId> getBandIds(final String regex) throws StoreException {
		verifyReady();
		return m_delegate.getBandIds(regex);
	}

	public synchronized Set<BandId> getBandIds(String regex, boolean addDecodedBand) throws StoreException {
		verifyReady();
		return m_delegate.getBandIds(regex, addDecodedBand);
	}

	public synchronized Set<InstrumentId> getDataSources() throws StoreException {
		verifyReady();
		return m_delegate.getDataSources();
	}

	/**
	 * maxNumPacketsToSearch is passed through without any bounds check here. How zero or negative
	 * values behave is decided by the delegate.
	 */
	public synchronized NPPacket getMostRecentMatchingPacket(BandId band, NpPacketMatcher matcher, final int maxNumPacketsToSearch) throws StoreException, IOException {
		verifyReady();
		return m_delegate.getMostRecentMatchingPacket(band, matcher, maxNumPacketsToSearch);
	}

	public synchronized NPPacket getMostRecentMatchingPacket(BandId band, NpPacketMatcher matcher, InclusiveExclusiveTimeRange timeRange) throws StoreException, IOException {
		verifyReady();
		return m_delegate.getMostRecentMatchingPacket(band, matcher, timeRange);
	}

	public synchronized NPPacket getMostRecentPacket(BandId band) throws StoreException, IOException {
		verifyReady();
		return m_delegate.getMostRecentPacket(band);
	}

	/**
	 * Even simple numeric queries like this one go through verifyReady. Reading a value from a
	 * closed delegate therefore reopens it first.
	 */
	public synchronized long getMostRecentTime(final BandId band) {
		verifyReady();
		return m_delegate.getMostRecentTime(band);
	}

	public synchronized int getNumDataGaps(final BandId band) throws StoreException {
		verifyReady();
		return m_delegate.getNumDataGaps(band);
	}

	public synchronized int getNumTimeGaps(final BandId band) throws StoreException {
		verifyReady();
		return m_delegate.getNumTimeGaps(band);
	}

	public synchronized long getOldestLivePacketTime(final BandId tsBandId) throws StoreException {
		verifyReady();
		return m_delegate.getOldestLivePacketTime(tsBandId);
	}

	public synchronized long getOldestLivePacketTime(final ProgressMonitor monitor, final BandId tsBandId) throws StoreException {
		verifyReady();
		return m_delegate.getOldestLivePacketTime(monitor, tsBandId);
	}

	public synchronized TimeRange getOverallAvailableTime(final BandId bandId) throws StoreException {
		verifyReady();
		return m_delegate.getOverallAvailableTime(bandId);
	}

	public synchronized TimeRange getOverallAvailableTime() throws StoreException {
		verifyReady();
		return m_delegate.getOverallAvailableTime();
	}

	public synchronized int getNumberOfPackets(final BandId band) throws StoreException {
		verifyReady();
		return m_delegate.getNumberOfPackets(band);
	}

	public synchronized List<GapRange> getPacketGaps(BandId band) throws StoreException {
		verifyReady();
		return m_delegate.getPacketGaps(band);
	}

	public synchronized List<GapRange> getPacketGaps(BandId band, long timeNanos) throws StoreException {
		verifyReady();
		return m_delegate.getPacketGaps(band, timeNanos);
	}

	public synchronized List<GapRange> getPacketGaps(BandId band, long timeNanos, PacketRangeList.GapListParameters params) throws StoreException {
		verifyReady();
		return m_delegate.getPacketGaps(band, timeNanos, params);
	}

	/**
	 * Space queries also trigger a reopen. Checking usage on a closed store therefore has the side
	 * effect of opening it.
	 */
	public synchronized long getSpaceUsed() {
		verifyReady();
		return m_delegate.getSpaceUsed();
	}

	public synchronized long getSpaceUsed(BandId bandId) throws StoreException {
		verifyReady();
		return m_delegate.getSpaceUsed(bandId);
	}

	public synchronized TimeRangeList getTimeGaps(BandId band) throws StoreException, TooManyGapsInStoreException {
		verifyReady();
		return m_delegate.getTimeGaps(band);
	}

	public synchronized Set<BandId> getTimeSeriesBandIds() throws StoreException {
		verifyReady();
		return m_delegate.getTimeSeriesBandIds();
	}

	public synchronized boolean isAvailableTime(BandId band, TimeRange tr) throws StoreException {
		verifyReady();
		return m_delegate.isAvailableTime(band, tr);
	}

	public synchronized boolean isPartiallyAvailableTime(BandId band, TimeRange tr) throws StoreException {
		verifyReady();
		return m_delegate.isPartiallyAvailableTime(band, tr);
	}

	public synchronized boolean hasBand(final BandId band) {
		verifyReady();
		return m_delegate.hasBand(band);
	}

	public synchronized float percentUsed() {
		verifyReady();
		return m_delegate.percentUsed();
	}

	public synchronized float percentUsed(final BandId bandId) throws StoreException {
		verifyReady();
		return m_delegate.percentUsed(bandId);
	}

	/**
	 * The lock is held only until the delegate returns the ProgressMonitor. Reindex work that
	 * continues after the return is not serialized with later calls through this wrapper.
	 */
	public synchronized ProgressMonitor startReindex(final boolean runNow) throws StoreException {
		verifyReady();
		return m_delegate.startReindex(runNow);
	}

	/**
	 * The handler receives packets while the lock is held, if the delegate delivers them during
	 * the call. A slow handler delays every other thread that uses this wrapper.
	 */
	public synchronized void getUsingSequenceAndTime(NpPacketHandler handler, SequenceRange requestedSequenceRange, TimeRange requestedTimeRange) throws IOException, StoreException {
		verifyReady();
		m_delegate.getUsingSequenceAndTime(handler, requestedSequenceRange, requestedTimeRange);
	}

	public synchronized void getUsingTime(final NpPacketHandler handler, final TimeRange timeRange) throws IOException, StoreException {
		verifyReady();
		m_delegate.getUsingTime(handler, timeRange);
	}

	public synchronized Collection<BandId> getMetadataBandIds() {
		verifyReady();
		return m_delegate.getMetadataBandIds();
	}

	public synchronized NPPacket getMetadataPacket(NPPacket packet) throws IOException {
		verifyReady();
		return m_delegate.getMetadataPacket(packet);
	}

	public synchronized long getRetrievalMark() {
		verifyReady();
		return m_delegate.getRetrievalMark();
	}

	/**
	 * The setter reopens the delegate before writing. The new mark is therefore always handed to a
	 * delegate on which open has been attempted.
	 */
	public synchronized void setRetrievalMark(long value) {
		verifyReady();
		m_delegate.setRetrievalMark(value);
	}

	public synchronized long getOverallAvailableStartTime(BandId band) throws StoreException {
		verifyReady();
		return m_delegate.getOverallAvailableStartTime(band);
	}

	public synchronized boolean isPositionIndexSupported() {
		verifyReady();
		return m_delegate.isPositionIndexSupported();
	}

	public synchronized Map<BandId, PositionTimeRangeList> getAvailablePositions(
			Set<BandId> bandIds,
			TimeRangeList timeRangeList,
			PositionTimeRangeListTolerances tolerances
	) throws IOException, StoreException, TooManyGapsInStoreException {
		// The position lookup forwards all three arguments as one call. The per-band map comes
		// from a single delegate call made under one lock.
		verifyReady();
		return m_delegate.getAvailablePositions(bandIds, timeRangeList, tolerances);
	}

	// Control-related stuff

	public synchronized boolean isReady() {
		// Reports ready regardless of the delegate's state, because every query method reopens on
		// demand. Callers that poll readiness never see the closed state.
		return true;
	}

	public synchronized void open() {
		// Forwards without testing isReady. Calling open on an already open delegate behaves
		// however the delegate handles a repeated open.
		m_delegate.open();
	}

	public synchronized void close() {
		// Closes the delegate, but the next query method reopens it through verifyReady. A close
		// here therefore lasts only until the next data request.
		m_delegate.close();
	}

	public synchronized String getId() {
		// Identity and capability queries from here down skip verifyReady. They run against a
		// closed delegate without reopening it, still under the same lock.
		return m_delegate.getId();
	}

	public synchronized String getStoreId() {
		return m_delegate.getStoreId();
	}

	public synchronized boolean isLocal() {
		return m_delegate.isLocal();
	}

	public synchronized boolean isReadOnly() {
		return m_delegate.isReadOnly();
	}

	public synchronized boolean isReindexable() {
		return m_delegate.isReindexable();
	}

	public synchronized boolean supportsRetrievalMark() {
		return m_delegate.supportsRetrievalMark();
	}

	public synchronized boolean canRetrievePackets() {
		return m_delegate.canRetrievePackets();
	}

}
