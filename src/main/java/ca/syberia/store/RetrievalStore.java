package ca.syberia.store;

import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.geographic.MapRegion;
import ca.syberia.geographic.positiontr.PositionTimeRangeList;
import ca.syberia.geographic.positiontr.PositionTimeRangeListTolerances;
import ca.syberia.meta.MetadataSource;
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
 * A store that packets can be read from: a local store file or a remote store reached through a
 * proxy. Times are nanoseconds since the epoch. Its metadata packets make it a metadata source.
 */
public interface RetrievalStore extends MetadataSource
{
    /**
     * An id that tells this store apart from the others of a registry.
     */
    String getId();

    String getStoreId();

    boolean isReady();

    void open();

    void close();

    boolean isLocal();

    boolean isReadOnly();

    boolean isReindexable();

    /**
     * Starts reindexing the store, and returns the monitor that follows it.
     */
    ProgressMonitor startReindex(boolean force) throws StoreException;

    boolean canRetrievePackets();

    boolean isPositionIndexSupported();

    // ------------------------------------------------------------------ bands

    boolean hasBand(BandId band);

    BandId getBandId(String bandId);

    Set<BandId> getBandIds() throws StoreException;

    Set<BandId> getBandIds(String regex) throws StoreException;

    /**
     * @param includeMeta whether the metadata bands of matching data sources are included too
     */
    Set<BandId> getBandIds(String regex, boolean includeMeta) throws StoreException;

    Set<BandId> getTimeSeriesBandIds() throws StoreException;

    Collection<BandId> getMetadataBandIds();

    Set<InstrumentId> getDataSources() throws StoreException;

    // ------------------------------------------------------------------ space

    float percentUsed();

    float percentUsed(BandId bandId) throws StoreException;

    long getSpaceUsed();

    long getSpaceUsed(BandId bandId) throws StoreException;

    // ------------------------------------------------------------------ availability

    TimeRange getOverallAvailableTime() throws StoreException;

    TimeRange getOverallAvailableTime(BandId band) throws StoreException;

    long getOverallAvailableStartTime(BandId band) throws StoreException;

    long getMostRecentTime(BandId band);

    long getOldestLivePacketTime(BandId band) throws StoreException;

    long getOldestLivePacketTime(ProgressMonitor monitor, BandId band) throws StoreException;

    int getNumberOfPackets(BandId band) throws StoreException;

    List<PacketRange> getAvailableRangesClone(BandId band) throws StoreException, TooManyGapsInStoreException;

    List<PacketRange> getAvailableRanges(BandId band, TimeRange time) throws StoreException, TooManyGapsInStoreException;

    PacketRange getMostRecentAvailableRange(BandId band) throws StoreException;

    void viewPacketRangesForward(BandId band, PacketRangeList.RangeViewer viewer) throws StoreException;

    void viewPacketRangesBackward(BandId band, PacketRangeList.RangeViewer viewer) throws StoreException;

    TimeRangeList getAvailableTimesClone(BandId band) throws StoreException, TooManyGapsInStoreException;

    TimeRangeList getAvailableTimes(BandId band, TimeRange time) throws StoreException, TooManyGapsInStoreException;

    TimeRangeList getTimeGaps(BandId band) throws StoreException, TooManyGapsInStoreException;

    boolean isAvailableTime(BandId band, TimeRange time) throws StoreException;

    boolean isPartiallyAvailableTime(BandId band, TimeRange time) throws StoreException;

    int getNumDataGaps(BandId band) throws StoreException;

    int getNumTimeGaps(BandId band) throws StoreException;

    List<GapRange> getPacketGaps(BandId band) throws StoreException;

    List<GapRange> getPacketGaps(BandId band, long startTime) throws StoreException;

    List<GapRange> getPacketGaps(BandId band, long startTime, PacketRangeList.GapListParameters params) throws StoreException;

    AvailabilitySummary getAvailabilitySummary(BandId band, AvailabilitySummary.AvailabilitySummaryParameters parameters);

    MapRegion getAvailableMapRegion(BandId bandId);

    Map<BandId, PositionTimeRangeList> getAvailablePositions(Set<BandId> bandIds, TimeRangeList timeRanges,
            PositionTimeRangeListTolerances tolerances) throws IOException, StoreException, TooManyGapsInStoreException;

    <V> V processAvailableRanges(BandId band, AvailableRangesProcessor<V> processor);

    <V, E extends Exception> V processAvailableRanges(BandId band, CheckedAvailableRangesProcessor<V, E> processor) throws E;

    <V> V processAvailableRanges(BandId band, TimeRange time, AvailableRangesProcessor<V> processor);

    <V, E extends Exception> V processAvailableRanges(BandId band, TimeRange time, CheckedAvailableRangesProcessor<V, E> processor) throws E;

    <V> V processAvailableTimes(BandId band, AvailableTimesProcessor<V> processor);

    <V, E extends Exception> V processAvailableTimes(BandId band, CheckedAvailableTimesProcessor<V, E> processor) throws E;

    <V> V processAvailableTimes(BandId band, TimeRange time, AvailableTimesProcessor<V> processor);

    <V, E extends Exception> V processAvailableTimes(BandId band, TimeRange time, CheckedAvailableTimesProcessor<V, E> processor) throws E;

    // ------------------------------------------------------------------ packets

    NPPacket getMostRecentPacket(BandId band) throws StoreException, IOException;

    /**
     * The most recent packet of the band that the matcher accepts, looking at no more than
     * maxNumPacketsToSearch packets; null if none.
     */
    NPPacket getMostRecentMatchingPacket(BandId band, NpPacketMatcher matcher, int maxNumPacketsToSearch)
            throws StoreException, IOException;

    /**
     * The most recent packet of the band within the time range that the matcher accepts; null if
     * none.
     */
    NPPacket getMostRecentMatchingPacket(BandId band, NpPacketMatcher matcher, InclusiveExclusiveTimeRange range)
            throws StoreException, IOException;

    /**
     * The metadata packet that describes the given data packet, or null.
     */
    NPPacket getMetadataPacket(NPPacket packet) throws IOException;

    /**
     * Hands the handler every packet of the handler's band whose sequence number is within the
     * sequence range (if not null) and whose time is within the time range (if not null).
     */
    void getUsingSequenceAndTime(NpPacketHandler handler, SequenceRange sequenceRange, TimeRange timeRange)
            throws IOException, StoreException;

    void getUsingTime(NpPacketHandler handler, TimeRange timeRange) throws IOException, StoreException;

    // ------------------------------------------------------------------ retrieval mark

    boolean supportsRetrievalMark();

    long getRetrievalMark();

    void setRetrievalMark(long valueNanos);
}
