/*
 * Wraps a ProxyStore and forwards each call unchanged, while recording in one shared flag whether
 * any forwarded call failed. Each method that calls the delegate does so inside a try block, and
 * on a caught exception sets the flag and rethrows the same exception object, so callers still see
 * the failure exactly as the delegate raised it. The flag stays set through later successful calls
 * until clearErrorState resets it, so a caller can clear it, run a series of store calls, possibly
 * from several threads, and then poll errorDetected once at the end. Runtime exceptions latch in
 * every forwarding method, IOException and TooManyGapsInStoreException latch only where they are
 * caught, and other checked exceptions such as StoreException pass through without setting the
 * flag.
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
import ca.syberia.range.GapRange;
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
import ca.syberia.util.progress.ProgressMonitor;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Error detecting forwarder that latches when an exception is detected, allowing
 * client to check when convenient whether an exception was encountered some time
 * during an operation.
 * <p>
 * This class is conservative in that it marks any exception as an error.
 *
 */
public class ErrorLatchingProxyStoreForwarder implements DelegatingProxyStore {
    /**
     * The wrapped store that receives every forwarded call; assigned once at construction and
     * never replaced.
     */
    private final ProxyStore m_delegate;
    /**
     * Latched failure flag: only the catch blocks below set it to true and only clearErrorState
     * sets it back to false. It is volatile so that a flag set by a thread running a store call is
     * visible to another thread polling errorDetected without locking; because both writes are
     * plain assignments, a concurrent clear and a concurrent failure race and the last write wins.
     */
    private volatile boolean m_errorDetected = false;

    /**
     * The flag starts cleared. The delegate is stored as given without a null check, so a null
     * delegate surfaces as a NullPointerException on the first forwarded call, which, being a
     * RuntimeException, also latches the flag.
     */
    public ErrorLatchingProxyStoreForwarder(ProxyStore delegate) {
        m_delegate = delegate;
    }

    /**
     * Returns the wrapped store itself rather than this wrapper, so failures in calls made
     * directly on the returned object are not recorded here.
     */
    @Override
    public ProxyStore getDelegate() {
        return m_delegate;
    }

    /**
     * True if any delegate call failed since construction or the last clearErrorState. Reading
     * does not reset the flag, so repeated checks keep returning true until it is cleared.
     */
    public boolean errorDetected() {
        return m_errorDetected;
    }

    /**
     * Call before an operation so that a later errorDetected reflects only that operation's calls.
     * It has no effect on calls already in flight: one that fails after the reset sets the flag
     * again.
     */
    public void clearErrorState() {
        m_errorDetected = false;
    }
    
    /**
     * Pattern shared by every forwarding method below: call the delegate, and on a
     * RuntimeException set the flag before rethrowing the same object, so the caller gets the
     * original exception type and stack trace. The flag must be set before the throw because
     * nothing in the method runs after it.
     */
    @Override
    public boolean canRetrievePackets() {
        try {
            return m_delegate.canRetrievePackets();
        } catch (RuntimeException e) {
            m_errorDetected = true;
            throw e;            
        }
    }
    
    /**
     * A failed open latches the flag like any other call, so a wrapper whose open threw reports
     * errorDetected as true until cleared, even if later calls succeed.
     */
    @Override
    public void open() {
        try {
            m_delegate.open();
        } catch (RuntimeException e) {
            m_errorDetected = true;
            throw e;            
        }
    }

    @Override
    public boolean hasBand(BandId band) {
        try {
            return m_delegate.hasBand(band);
        } catch (RuntimeException e) {
            m_errorDetected = true;
            throw e;            
        }
    }
    
    /**
     * Close failures latch too; because the flag outlives the call, errorDetected can still be
     * read after the store has been closed.
     */
    @Override
    public void close() {
        try {
            m_delegate.close();
        } catch (RuntimeException e) {
            m_errorDetected = true;
            throw e;            
        }
    }
    
    @Override
    public MapRegion getAvailableMapRegion(BandId bandId) {
        try {
            return m_delegate.getAvailableMapRegion(bandId);
        } catch (RuntimeException e) {
            m_errorDetected = true;
            throw e;            
        }
    }

    /**
     * StoreException is declared but not caught, so it reaches the caller without setting the
     * flag; only TooManyGapsInStoreException and runtime failures latch in this method.
     */
    @Override
    public List<PacketRange> getAvailableRangesClone(BandId band) throws StoreException,
            TooManyGapsInStoreException {
        try {
            return m_delegate.getAvailableRangesClone(band);
        } catch (TooManyGapsInStoreException e) {
            // It *might* be a legitimate issue if TooManyGapsInStoreException,
            // but more likely to be an error.  Assume error
            m_errorDetected = true;
            throw e;            
        } catch (RuntimeException e) {
            m_errorDetected = true;
            throw e;
        }
    }

    @Override
    public List<PacketRange> getAvailableRanges(BandId band, TimeRange time)
            throws StoreException, TooManyGapsInStoreException {
        try {
            return m_delegate.getAvailableRanges(band, time);
        } catch (TooManyGapsInStoreException e) {
            // It *might* be a legitimate issue if TooManyGapsInStoreException,
            // but more likely to be an error.  Assume error
            m_errorDetected = true;
            throw e;            
        } catch (RuntimeException e) {
            m_errorDetected = true;
            throw e;
        }
    }

    /**
     * The viewer is called back by the delegate, so a RuntimeException thrown by the viewer that
     * escapes the delegate is caught here as well and latched, since this catch cannot tell store
     * failures from viewer failures.
     */
    @Override
    public void viewPacketRangesForward(BandId band, PacketRangeList.RangeViewer viewer) throws StoreException {
        try {
            m_delegate.viewPacketRangesForward(band, viewer);
        } catch (RuntimeException e) {
            m_errorDetected = true;
            throw e;            
        }
    }

    @Override    
    public void viewPacketRangesBackward(BandId band, PacketRangeList.RangeViewer viewer) throws StoreException {
        try {
            m_delegate.viewPacketRangesBackward(band, viewer);
        } catch (RuntimeException e) {
            m_errorDetected = true;
            throw e;            
        }
    }
    
    @Override   
    public PacketRange getMostRecentAvailableRange(BandId band) throws StoreException {
        try {
            return m_delegate.getMostRecentAvailableRange(band);
        } catch (RuntimeException e) {
            m_errorDetected = true;
            throw e;            
        }
    }
    
    @Override    
    public TimeRangeList getAvailableTimesClone(BandId band) throws StoreException,
            TooManyGapsInStoreException {
        try {
            return m_delegate.getAvailableTimesClone(band);
        } catch (TooManyGapsInStoreException e) {
            // It *might* be a legitimate issue if TooManyGapsInStoreException,
            // but more likely to be an error.  Assume error
            m_errorDetected = true;
            throw e;            
        } catch (RuntimeException e) {
            m_errorDetected = true;
            throw e;
        } 
    }

    @Override    
    public TimeRangeList getAvailableTimes(BandId band, TimeRange time) throws StoreException,
            TooManyGapsInStoreException {
        try {
            return m_delegate.getAvailableTimes(band, time);
        } catch (TooManyGapsInStoreException e) {
            // It *might* be a legitimate issue if TooManyGapsInStoreException,
            // but more likely to be an error.  Assume error
            m_errorDetected = true;
            throw e;            
        } catch (RuntimeException e) {
            m_errorDetected = true;
            throw e;
        } 
    }

    /**
     * Resolves a band by its string form; whatever RuntimeException the delegate raises for an
     * unknown or malformed name is latched as an error.
     */
    @Override
    public BandId getBandId(String bandId) {
        try {
            return m_delegate.getBandId(bandId);
        } catch (RuntimeException e) {
            m_errorDetected = true;
            throw e;            
        }
    }

    @Override    
    public Set<BandId> getBandIds() throws StoreException {
        try {
            return m_delegate.getBandIds();
        } catch (RuntimeException e) {
            m_errorDetected = true;
            throw e;            
        } 
    }

    @Override
    public Set<BandId> getBandIds(String regex, boolean includeMeta) throws StoreException {
        try {
            return m_delegate.getBandIds(regex, includeMeta);
        } catch (RuntimeException e) {
            m_errorDetected = true;
            throw e;            
        } 
    }

    @Override
    public Set<BandId> getBandIds(String regex) throws StoreException {
        try {
            return m_delegate.getBandIds(regex);
        } catch (RuntimeException e) {
            m_errorDetected = true;
            throw e;            
        } 
    }

    @Override    
    public Set<InstrumentId> getDataSources() throws StoreException  {
        try {
            return m_delegate.getDataSources();
        } catch (RuntimeException e) {
            m_errorDetected = true;
            throw e;            
        } 
    }

    /**
     * Even plain identity getters latch on failure, in line with treating every runtime failure as
     * an error regardless of which call raised it.
     */
    @Override
    public String getId() {
        try {
            return m_delegate.getId();
        } catch (RuntimeException e) {
            m_errorDetected = true;
            throw e;            
        }
    }

    @Override
    public String getIpAddressAndPort() {
        try {
            return m_delegate.getIpAddressAndPort();
        } catch (RuntimeException e) {
            m_errorDetected = true;
            throw e;            
        }
    }

    @Override
    public Collection<BandId> getMetadataBandIds() {
        try {
            return m_delegate.getMetadataBandIds();
        } catch (RuntimeException e) {
            m_errorDetected = true;
            throw e;            
        }
    }

    /**
     * IOException gets its own catch because it is checked; both catch bodies are identical,
     * setting the flag and rethrowing the exception unchanged.
     */
    @Override
    public NPPacket getMetadataPacket(NPPacket packet) throws IOException {
        try {
            return m_delegate.getMetadataPacket(packet);
        } catch (IOException e) {
            m_errorDetected = true;
            throw e;            
        } catch (RuntimeException e) {
            m_errorDetected = true;
            throw e;            
        }
    }
    
    /**
     * This overload bounds the search by a time range and the next one by a packet count; both
     * latch IOException and runtime failures while letting StoreException through unlatched.
     */
    @Override
    public NPPacket getMostRecentMatchingPacket(BandId band, NpPacketMatcher matcher,
            InclusiveExclusiveTimeRange range) throws StoreException, IOException {
        try {
            return m_delegate.getMostRecentMatchingPacket(band, matcher, range);
        } catch (IOException e) {
            m_errorDetected = true;
            throw e;            
        } catch (RuntimeException e) {
            m_errorDetected = true;
            throw e;            
        }
    }

    @Override
    public NPPacket getMostRecentMatchingPacket(BandId band, NpPacketMatcher matcher,
            int maxNumPacketsToSearch) throws StoreException, IOException {
        try {
            return m_delegate.getMostRecentMatchingPacket(band, matcher, maxNumPacketsToSearch);
        } catch (IOException e) {
            m_errorDetected = true;
            throw e;            
        } catch (RuntimeException e) {
            m_errorDetected = true;
            throw e;            
        }
    }

    @Override
    public NPPacket getMostRecentPacket(BandId band) throws StoreException, IOException {
        try {
            return m_delegate.getMostRecentPacket(band);
        } catch (IOException e) {
            m_errorDetected = true;
            throw e;            
        } catch (RuntimeException e) {
            m_errorDetected = true;
            throw e;            
        }
    }

    /**
     * The returned time is passed back exactly as the delegate gives it, so any value the delegate
     * uses for an empty band reaches the caller unchanged.
     */
    @Override
    public long getMostRecentTime(BandId band) {
        try {
            return m_delegate.getMostRecentTime(band);
        } catch (RuntimeException e) {
            m_errorDetected = true;
            throw e;            
        }
    }

    @Override
    public int getNumDataGaps(BandId band) throws StoreException {
        try {
            return m_delegate.getNumDataGaps(band);
        } catch (RuntimeException e) {
            m_errorDetected = true;
            throw e;            
        }
    }
    
    @Override
    public int getNumTimeGaps(BandId band) throws StoreException {
        try {
            return m_delegate.getNumTimeGaps(band);
        } catch (RuntimeException e) {
            m_errorDetected = true;
            throw e;            
        }
    }

    @Override
    public long getOldestLivePacketTime(BandId band) throws StoreException {
        try {
            return m_delegate.getOldestLivePacketTime(band);
        } catch (RuntimeException e) {
            m_errorDetected = true;
            throw e;            
        }
    }

    /**
     * The progress monitor is passed straight through; this wrapper neither reports progress on it
     * nor checks it for cancellation.
     */
    @Override
    public long getOldestLivePacketTime(ProgressMonitor monitor, BandId band) throws StoreException {
        try {
            return m_delegate.getOldestLivePacketTime(monitor, band);
        } catch (RuntimeException e) {
            m_errorDetected = true;
            throw e;            
        }
    }

    @Override    
    public AvailabilitySummary getAvailabilitySummary(BandId band,
            AvailabilitySummary.AvailabilitySummaryParameters parameters) {
        try {
            return m_delegate.getAvailabilitySummary(band, parameters);
        } catch (RuntimeException e) {
            m_errorDetected = true;
            throw e;            
        }
    }
    
    @Override
    public TimeRange getOverallAvailableTime() throws StoreException {
        try {
            return m_delegate.getOverallAvailableTime();
        } catch (RuntimeException e) {
            m_errorDetected = true;
            throw e;            
        }
    }

    @Override
    public TimeRange getOverallAvailableTime(BandId band) throws StoreException {
        try {
            return m_delegate.getOverallAvailableTime(band);
        } catch (RuntimeException e) {
            m_errorDetected = true;
            throw e;            
        }
    }
    
    @Override
    public int getNumberOfPackets(BandId band) throws StoreException {
        try {
            return m_delegate.getNumberOfPackets(band);
        } catch (RuntimeException e) {
            m_errorDetected = true;
            throw e;            
        }
    }

    /**
     * Each of the three getPacketGaps overloads forwards its own arguments to the matching
     * delegate overload instead of calling another overload here, so any defaults for the omitted
     * startTime or params are whatever the delegate applies.
     */
    @Override
    public List<GapRange> getPacketGaps(BandId band, long startTime, PacketRangeList.GapListParameters params)
            throws StoreException {
        try {
            return m_delegate.getPacketGaps(band, startTime, params);
        } catch (RuntimeException e) {
            m_errorDetected = true;
            throw e;            
        }
    }
    
    @Override
    public List<GapRange> getPacketGaps(BandId band, long startTime) throws StoreException {
        try {
            return m_delegate.getPacketGaps(band, startTime);
        } catch (RuntimeException e) {
            m_errorDetected = true;
            throw e;            
        }
    }

    @Override
    public List<GapRange> getPacketGaps(BandId band) throws StoreException {
        try {
            return m_delegate.getPacketGaps(band);
        } catch (RuntimeException e) {
            m_errorDetected = true;
            throw e;            
        }
    }

    @Override    
    public long getSpaceUsed() {
        try {
            return m_delegate.getSpaceUsed();
        } catch (RuntimeException e) {
            m_errorDetected = true;
            throw e;            
        }
    }
    
    @Override
    public long getSpaceUsed(BandId bandId) throws StoreException {
        try {
            return m_delegate.getSpaceUsed(bandId);
        } catch (RuntimeException e) {
            m_errorDetected = true;
            throw e;            
        }
    }

    @Override
    public String getStoreId() {
        try {
            return m_delegate.getStoreId();
        } catch (RuntimeException e) {
            m_errorDetected = true;
            throw e;            
        }
    }

    /**
     * TooManyGapsInStoreException is treated as a failure here, the same as in the available-range
     * and available-time queries above.
     */
    @Override
    public TimeRangeList getTimeGaps(BandId band) throws StoreException,
            TooManyGapsInStoreException {
        try {
            return m_delegate.getTimeGaps(band);
        } catch (TooManyGapsInStoreException e) {
            m_errorDetected = true;
            throw e;            
        } catch (RuntimeException e) {
            m_errorDetected = true;
            throw e;
        }
    }

    @Override
    public Set<BandId> getTimeSeriesBandIds() throws StoreException {
        try {
            return m_delegate.getTimeSeriesBandIds();
        } catch (RuntimeException e) {
            m_errorDetected = true;
            throw e;            
        }
    }

    /**
     * The delegate pushes packets to the handler during this call, so a RuntimeException raised by
     * the handler that escapes the delegate is latched as a store failure too.
     */
    @Override
    public void getUsingSequenceAndTime(NpPacketHandler handler, SequenceRange sequenceRange,
            TimeRange timeRange) throws IOException, StoreException {
        try {
            m_delegate.getUsingSequenceAndTime(handler, sequenceRange, timeRange);
        } catch (IOException e) {
            m_errorDetected = true;
            throw e;            
        } catch (RuntimeException e) {
            m_errorDetected = true;
            throw e;            
        }
    }

    @Override
    public void getUsingTime(NpPacketHandler handler, TimeRange timeRange) throws IOException,
            StoreException {
        try {
            m_delegate.getUsingTime(handler, timeRange);
        } catch (IOException e) {
            m_errorDetected = true;
            throw e;            
        } catch (RuntimeException e) {
            m_errorDetected = true;
            throw e;            
        }
    }

    /**
     * The hash code comes from the delegate, and even this call latches if it throws.
     */
    @Override
    public int hashCode() {
        try {
            return m_delegate.hashCode();
        } catch (RuntimeException e) {
            m_errorDetected = true;
            throw e;            
        }
    }

    /**
     * Availability checks latch only runtime failures; a StoreException thrown here leaves the
     * flag unchanged.
     */
    @Override
    public boolean isAvailableTime(BandId band, TimeRange time) throws StoreException {
        try {
            return m_delegate.isAvailableTime(band, time);
        } catch (RuntimeException e) {
            m_errorDetected = true;
            throw e;            
        }
    }

    @Override
    public boolean isLocal() {
        try {
            return m_delegate.isLocal();
        } catch (RuntimeException e) {
            m_errorDetected = true;
            throw e;            
        }
    }

    @Override
    public boolean isFastSeachBackwards() {
        try {
            return m_delegate.isFastSeachBackwards();
        } catch (RuntimeException e) {
            m_errorDetected = true;
            throw e;            
        }
    }

    @Override
    public boolean isReliableGetAvailabilities() {
        try {
            return m_delegate.isReliableGetAvailabilities();
        } catch (RuntimeException e) {
            m_errorDetected = true;
            throw e;            
        }
    }
    
    @Override
    public boolean isPartiallyAvailableTime(BandId band, TimeRange time) throws StoreException {
        try {
            return m_delegate.isPartiallyAvailableTime(band, time);
        } catch (RuntimeException e) {
            m_errorDetected = true;
            throw e;            
        }
    }

    @Override
    public boolean isReadOnly() {
        try {
            return m_delegate.isReadOnly();
        } catch (RuntimeException e) {
            m_errorDetected = true;
            throw e;            
        }
    }

    @Override
    public boolean isReady() {
        try {
            return m_delegate.isReady();
        } catch (RuntimeException e) {
            m_errorDetected = true;
            throw e;            
        }
    }

    @Override
    public boolean isReindexable() {
        try {
            return m_delegate.isReindexable();
        } catch (RuntimeException e) {
            m_errorDetected = true;
            throw e;            
        }
    }

    @Override
    public float percentUsed() {
        try {
            return m_delegate.percentUsed();
        } catch (RuntimeException e) {
            m_errorDetected = true;
            throw e;            
        }
    }
    
    @Override    
    public float percentUsed(BandId bandId) throws StoreException {
        try {
            return m_delegate.percentUsed(bandId);
        } catch (RuntimeException e) {
            m_errorDetected = true;
            throw e;            
        }
    }
    
    /**
     * Only a failure to start the reindex is latched; failures reported later through the returned
     * monitor are never seen by this wrapper.
     */
    @Override    
    public ProgressMonitor startReindex(boolean force) throws StoreException {
        try {
            return m_delegate.startReindex(force);
        } catch (RuntimeException e) {
            m_errorDetected = true;
            throw e;            
        }
    }

    @Override    
    public long getRetrievalMark() {
        try {
            return m_delegate.getRetrievalMark();
        } catch (RuntimeException e) {
            m_errorDetected = true;
            throw e;            
        }
    }

    /**
     * The write path is forwarded the same way as the reads, with the value passed through
     * unchanged; a failed set latches the flag.
     */
    @Override    
    public void setRetrievalMark(long valueNanos) {
        try {
            m_delegate.setRetrievalMark(valueNanos);
        } catch (RuntimeException e) {
            m_errorDetected = true;
            throw e;            
        }
    }

    @Override    
    public boolean supportsRetrievalMark() {
        try {
            return m_delegate.supportsRetrievalMark();
        } catch (RuntimeException e) {
            m_errorDetected = true;
            throw e;            
        }
    }
    
    /**
     * A RuntimeException raised while clearing the delegate's caches latches the flag, just as for
     * queries.
     */
    @Override    
    public void clearCaches() {
        try {
            m_delegate.clearCaches();
        } catch (RuntimeException e) {
            m_errorDetected = true;
            throw e;            
        }
    }
    
    @Override    
    public long getOverallAvailableStartTime(BandId band) throws StoreException {
        try {
            return m_delegate.getOverallAvailableStartTime(band);
        } catch (RuntimeException e) {
            m_errorDetected = true;
            throw e;            
        }
    }
    
    @Override	
    public boolean isPositionIndexSupported() {
        try {
            return m_delegate.isPositionIndexSupported();
        } catch (RuntimeException e) {
            m_errorDetected = true;
            throw e;            
        }
    }

    /**
     * Three exception kinds latch here, IOException, TooManyGapsInStoreException and runtime
     * failures, each in its own catch with the same body.
     */
    @Override	
    public Map<BandId, PositionTimeRangeList> getAvailablePositions(Set<BandId> bandIds,
    		TimeRangeList timeRanges, PositionTimeRangeListTolerances tolerances)
    		throws IOException, TooManyGapsInStoreException {
        try {
        	return m_delegate.getAvailablePositions(bandIds, timeRanges, tolerances);
        } catch (IOException e) {
            m_errorDetected = true;
            throw e;            
        } catch (TooManyGapsInStoreException e) {
            m_errorDetected = true;
            throw e;            
        } catch (RuntimeException e) {
            m_errorDetected = true;
            throw e;            
        }
    }

    /**
     * The processor runs inside the delegate call, so a RuntimeException it throws that escapes
     * the delegate is latched as a store error.
     */
    @Override	
	public <V> V processAvailableRanges(BandId bandId, AvailableRangesProcessor<V> processor) {
        try {
        	return m_delegate.processAvailableRanges(bandId, processor);
        } catch (RuntimeException e) {
            m_errorDetected = true;
            throw e;            
        }
	}

    /**
     * In the checked-processor overloads the processor's declared exception type E is not caught:
     * it propagates without setting the flag, and only runtime failures latch.
     */
    @Override	
	public <V, E extends Exception> V processAvailableRanges(BandId band,
			CheckedAvailableRangesProcessor<V, E> processor) throws E {
        try {
        	return m_delegate.processAvailableRanges(band, processor);
        } catch (RuntimeException e) {
            m_errorDetected = true;
            throw e;            
        }
	}

    @Override	
	public <V> V processAvailableRanges(BandId band, TimeRange time,
			AvailableRangesProcessor<V> processor) {
        try {
        	return m_delegate.processAvailableRanges(band, time, processor);
        } catch (RuntimeException e) {
            m_errorDetected = true;
            throw e;            
        }
	}

    @Override	
	public <V, E extends Exception> V processAvailableRanges(BandId band, TimeRange time,
			CheckedAvailableRangesProcessor<V, E> processor) throws E {
        try {
        	return m_delegate.processAvailableRanges(band, time, processor);
        } catch (RuntimeException e) {
            m_errorDetected = true;
            throw e;            
        }
	}

    /**
     * Same as the unchecked range overload: a runtime failure from the delegate or the processor
     * latches the flag.
     */
    @Override	
	public <V> V processAvailableTimes(BandId band, AvailableTimesProcessor<V> processor) {
        try {
        	return m_delegate.processAvailableTimes(band, processor);
        } catch (RuntimeException e) {
            m_errorDetected = true;
            throw e;            
        }
	}

    /**
     * As with the checked range overloads, E passes through without setting the flag.
     */
    @Override	
	public <V, E extends Exception> V processAvailableTimes(BandId band,
			CheckedAvailableTimesProcessor<V, E> processor) throws E {
        try {
        	return m_delegate.processAvailableTimes(band, processor);
        } catch (RuntimeException e) {
            m_errorDetected = true;
            throw e;            
        }
	}

    @Override	
	public <V> V processAvailableTimes(BandId band, TimeRange time,
			AvailableTimesProcessor<V> processor) {
        try {
        	return m_delegate.processAvailableTimes(band, time, processor);
        } catch (RuntimeException e) {
            m_errorDetected = true;
            throw e;            
        }
	}

    /**
     * Last of the eight processor overloads; each forwards the band, the optional time range and
     * the processor unchanged and latches only runtime failures.
     */
    @Override	
	public <V, E extends Exception> V processAvailableTimes(BandId band, TimeRange time,
			CheckedAvailableTimesProcessor<V, E> processor) throws E {
        try {
        	return m_delegate.processAvailableTimes(band, time, processor);
        } catch (RuntimeException e) {
            m_errorDetected = true;
            throw e;            
        }
	}	
}
