/*
 * Contract for retrieval stores on a remote server reached by IP address. It adds paged queries
 * for band ids, available times, map region, space used and percent used, plus time-only packet
 * retrieval. Each paged method takes limit and offset arguments.
 */
package ca.syberia.apollo.server.store.proxy;

import ca.syberia.field.BandId;
import ca.syberia.geographic.MapRegion;
import ca.syberia.range.LongRangeList;
import ca.syberia.range.TimeRange;
import ca.syberia.store.RetrievalStore;
import ca.syberia.store.exception.StoreException;
import ca.syberia.store.handler.NpPacketHandler;

import java.io.IOException;
import java.util.List;

public interface ProxyStore extends RetrievalStore {

	/**
	 * In AbstractProxyStore this value is also returned as the store id.
	 */
	public String getIpAddress();

	public LongRangeList getAvailableTimesClone(BandId bandId, int limit,
			int offset) throws StoreException, IOException;

	public void getUsingTime(NpPacketHandler handler, TimeRange timeRange, int limit,
			int offset) throws StoreException, IOException;

	public MapRegion getAvailableMapRegion(BandId bandId, int limit, int offset)
			throws StoreException, IOException;

	public float percentUsed(BandId bandId, int limit, int offset) throws StoreException, IOException;

	public long getSpaceUsed(BandId bandId, int limit, int offset) throws StoreException, IOException;

	public List<BandId> getBandIds(int limit, int offset) throws StoreException, IOException;

}
