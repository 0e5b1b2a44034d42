/*
 * Base class for read-only stores that reach a remote server by its IP address, which also serves
 * as the store id. The store reports itself as not local, always ready, read-only and not
 * reindexable, and close does nothing. The time-only retrieval and time-availability calls are
 * final and forward to subclass methods. HTTP clients come from a factory that can be injected
 * with setHttpClientFactory; if none is set, one is created on first use. RDF clients wrap those
 * same HTTP clients.
 */
package ca.syberia.apollo.server.store.proxy;

import ca.syberia.field.BandId;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.range.LongRangeList;
import ca.syberia.range.PacketRangeList;
import ca.syberia.range.SequenceRange;
import ca.syberia.range.TimeRange;
import ca.syberia.store.AbstractRetrievalStore;
import ca.syberia.store.exception.StoreException;
import ca.syberia.store.handler.NpPacketHandler;
import ca.syberia.util.progress.ProgressMonitor;
import ca.syberia.web.GenericHttpClient;
import ca.syberia.web.HttpClientFactory;
import ca.syberia.web.RdfHttpClient;
import ca.syberia.web.RdfHttpClientImpl;

import java.io.IOException;
import java.util.List;
import java.util.Set;

public abstract class AbstractProxyStore extends AbstractRetrievalStore
		implements ProxyStore {

	private String m_ipAddress;

	/**
	 * Left null until set or until either getHttpClient overload creates a default; every client
	 * this store makes comes from it.
	 */
	private HttpClientFactory m_clientFactory;

	public abstract Set<BandId> getBandIds() throws StoreException;

	protected abstract PacketRangeList getAvailableRanges(BandId bandId)
			throws StoreException;
	
	public abstract NPPacket getMostRecentPacket(BandId bandId) throws StoreException, IOException;

	public abstract void getUsingSequenceAndTime(NpPacketHandler handler,
			SequenceRange sequenceRange, TimeRange timeRange)
			throws IOException, StoreException;
	
	public abstract void getUsingSequenceAndTime(NpPacketHandler handler,
			SequenceRange sequenceRange, TimeRange timeRange, int offset, int limit)
			throws StoreException, IOException;

	protected abstract PacketRangeList getAvailableRanges(BandId bandId,
			int offset, int limit) throws StoreException, IOException;

	@Override
	public final void getUsingTime(NpPacketHandler handler, TimeRange timeRange,
			int offset, int limit) throws StoreException, IOException {
		// Passes null for the sequence range, so the subclass query receives only the time range
		// together with the paging values.
		getUsingSequenceAndTime(handler, null, timeRange, offset, limit);

	}

	public AbstractProxyStore(String ipAddress) {
		setIpAddress(ipAddress);
	}

	@Override
	public boolean isLocal() {
		return false;
	}

	@Override
	public String getStoreId() {
		return getIpAddress();
	}

	public boolean isReady() {
		return true;
	}

	@Override
	public void close() {
		// do nothing
	}

	@Override
	public String getIpAddress() {
		return m_ipAddress;
	}

	protected void setIpAddress(String ipAddress) {
		m_ipAddress = ipAddress;
	}

	@Override
	public final LongRangeList getAvailableTimesClone(BandId bandId,
			int offset, int limit) throws StoreException, IOException {
		// Takes one page of packet ranges from the subclass and keeps only their time ranges.
		return getAvailableRanges(bandId, offset, limit).getTimeRanges();
	}

	public boolean isReindexable() {
		return false;
	}

	public boolean isReadOnly() {
		return true;
	}

	/**
	 * Always throws, consistent with isReindexable returning false and isReadOnly returning true.
	 */
	public ProgressMonitor startReindex(boolean clearOld) {
		// this is a proxy store so there is no way we can reindex
		throw new UnsupportedOperationException(
				"Cannot reindex a Proxy Store.");
	}

	public void setHttpClientFactory(HttpClientFactory httpClientFactory) {
		m_clientFactory = httpClientFactory;
	}

	protected GenericHttpClient getHttpClient(String url) throws Exception {
		if (m_clientFactory == null) {
			m_clientFactory = new HttpClientFactory();
		}

		return m_clientFactory.getHttpClient(url);

	}

	/**
	 * Creates the factory lazily, as the one-argument overload does, then adds retry settings; for
	 * example, retries of 3 reach the factory as 4, and retryInterval is passed through unchanged.
	 */
	protected GenericHttpClient getHttpClient(String url, int retries,
			int retryInterval) throws IOException {
		if (m_clientFactory == null) {
			m_clientFactory = new HttpClientFactory();
		}

		// the factory is given one more than the requested retries
		return m_clientFactory.getHttpClient(url, retries + 1, retryInterval);

	}

	protected RdfHttpClient getRdfHttpClient(String url) throws Exception {

		// Built on getHttpClient(url), so the lazily created or injected factory also supplies RDF
		// clients.
		return new RdfHttpClientImpl(getHttpClient(url));

	}

	protected RdfHttpClient getRdfHttpClient(String url, int retries,
			int retryInterval) throws IOException {

		return new RdfHttpClientImpl(getHttpClient(url, retries, retryInterval));

	}
}
