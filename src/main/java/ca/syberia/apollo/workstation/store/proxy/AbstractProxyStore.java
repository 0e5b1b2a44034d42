/*
 * Base for remote, read-only proxy stores, each identified by its "address:port" string. It fixes
 * the store capability flags: not local, not reindexable, read-only, always ready, and reliable
 * for availability queries. It also holds a ProxyStoreHelper and exposes the helper's
 * HttpClientFactory. Subclasses supply most-recent-packet lookup, available packet ranges per
 * band, and the strategy whose caches clearCaches empties. The availability and gap-processing
 * overrides only delegate to the superclass. describeUrlForLog builds the host and URL text that
 * AbstractDataDownloader adds to its log messages.
 */
package ca.syberia.apollo.workstation.store.proxy;

import ca.syberia.field.BandId;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.range.PacketRange;
import ca.syberia.range.PacketRangeList;
import ca.syberia.range.TimeRange;
import ca.syberia.range.TimeRangeList;
import ca.syberia.store.AbstractRetrievalStore;
import ca.syberia.store.exception.StoreException;
import ca.syberia.store.exception.TooManyGapsInStoreException;
import ca.syberia.store.handler.availability.AvailableRangesProcessor;
import ca.syberia.store.handler.availability.CheckedPacketGapsProcessor;
import ca.syberia.store.handler.availability.PacketGapsProcessor;
import ca.syberia.util.progress.ProgressMonitor;
import ca.syberia.web.HttpClientFactory;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Base class for ProxyStore implementations.
 */

public abstract class AbstractProxyStore extends AbstractRetrievalStore implements ProxyStore {

    private final String m_ipAddress;
    private final int m_port;
    private final ProxyStoreHelper m_helper;

    /**
     * Arguments are stored as given with no null checks; a null address appears as "null" in the
     * store id.
     */
    public AbstractProxyStore(ProxyStoreHelper helper, String ipAddress, int port) {
        m_helper = helper;
        m_ipAddress = ipAddress;
        m_port = port;
    }

    @Override
    public abstract NPPacket getMostRecentPacket(BandId bandId) throws StoreException, IOException;

    /**
     * @param bandId
     * @return the packet ranges corresponding to available data for the specified band.
     * @throws TooManyGapsInStoreException
     * @throws StoreException
     */
    protected abstract PacketRangeList<PacketRange> getAvailableRanges(BandId bandId) throws StoreException, TooManyGapsInStoreException;

    /**
     * @return the strategy used by this proxy store
     */
    protected abstract ProxyStoreStrategy<?> getStrategy();

    protected ProxyStoreHelper getHelper(){
        return m_helper;
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    @Override
    public boolean isFastSeachBackwards() {
        return false;
    }

    @Override
    public boolean isReliableGetAvailabilities() {
        return true;
    }

    /**
     * Final so the store id always equals getIpAddressAndPort.
     */
    @Override
    public final String getStoreId() {
        return getIpAddressAndPort();
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void close() {
    }

    @Override
    public String getIpAddressAndPort() {
        return getStoreId(m_ipAddress, m_port);
    }

    public String getIpAddressOnly(){
        return m_ipAddress;
    }

    public int getPort(){
        return m_port;
    }

    public static String getStoreId(String ipAddress, int port) {
        return ipAddress + ':' + port;
    }

    @Override
    public boolean isReindexable() {
        return false;
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public ProgressMonitor startReindex(boolean force) {
        // Always thrown, matching isReindexable returning false.
        throw new UnsupportedOperationException("Cannot reindex a Proxy Store.");
    }

    public HttpClientFactory getHttpClientFactory() {
        return getHelper().getHttpClientFactory();
    }

    @Override
    protected TimeRangeList getAvailableTimes(BandId bandId) throws StoreException, TooManyGapsInStoreException {
        return super.getAvailableTimes(bandId);
    }

    @Override
    protected <V, E extends Exception> V processPacketGaps(BandId bandId, CheckedPacketGapsProcessor<V, E> processor) throws E {
        return super.processPacketGaps(bandId, processor);
    }

    @Override
    protected <V> V processPacketGaps(BandId bandId, PacketGapsProcessor<V> processor) {
        return super.processPacketGaps(bandId, processor);
    }

    @Override
    protected <V, E extends Exception> V processPacketGaps(BandId bandId, TimeRange timeRange, CheckedPacketGapsProcessor<V, E> processor) throws E {
        return super.processPacketGaps(bandId, timeRange, processor);
    }

    @Override
    protected <V> V processPacketGaps(BandId bandId, TimeRange timeRange, PacketGapsProcessor<V> processor) {
        return super.processPacketGaps(bandId, timeRange, processor);
    }

    @Override
    protected <V> V processAvailableRangesBackward(BandId bandId, AvailableRangesProcessor<V> processor) {
        return super.processAvailableRangesBackward(bandId, processor);
    }

    @Override
    protected <V> V processAvailableRangesBackward(BandId bandId, TimeRange timeRange, AvailableRangesProcessor<V> processor) {
        return super.processAvailableRangesBackward(bandId, timeRange, processor);
    }

    @Override
    public TimeRangeList getAvailableTimesClone(BandId bandId) throws StoreException, TooManyGapsInStoreException {
        // Returns the result of getAvailableTimes directly; no copy is made here.
        return getAvailableTimes(bandId);
    }

    protected static String describeUrlForLog(String url){

        StringBuilder sb = new StringBuilder();

        try {
           URL parsedUrl = new URL(url);
           sb.append(" for ipaddress: ").append(parsedUrl.getHost());
           int port = parsedUrl.getPort();
           // URL.getPort returns -1 when the URL names no port, so no port suffix is added then.
           if (port != -1) {
               sb.append(':').append(port);
           }
        } catch (MalformedURLException ignore){
        }

        sb.append(" for url: ").append(url);

        return sb.toString();
    }

    @Override
    public void clearCaches() {
        getStrategy().clearCaches();
    }

    /**
     * Returns the end of the given time range as an exclusive upper bound.
     */
    protected final long getExclusiveEndNanos(TimeRange timeRange){
        // Example: an inclusive end of 200 gives 201, and an exclusive end of 200 stays 200.
        return timeRange.isEndInclusive() ?
                timeRange.getEnd() +1 :
                timeRange.getEnd();
    }
}
