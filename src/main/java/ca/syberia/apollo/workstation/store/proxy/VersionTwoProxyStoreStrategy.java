/*
 * Answers store queries for a VersionTwoProxyStore by scraping the device's web pages. Band ids
 * come from the store's time-series scrape, and each instrument found there also gets a pair of
 * SOH_ARM bands. Packet ranges come from a fresh availability fetch, after which the store's last
 * scraped page data is read, so the fetch must come first. The time-based queries are not served
 * here and throw UnsupportedOperationException.
 */
package ca.syberia.apollo.workstation.store.proxy;

import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.range.PacketRange;
import ca.syberia.range.PacketRangeList;
import ca.syberia.range.TimeRange;
import ca.syberia.range.TimeRangeList;
import ca.syberia.store.exception.StoreException;
import ca.syberia.store.exception.TooManyGapsInStoreException;
import ca.syberia.util.Log;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

class VersionTwoProxyStoreStrategy implements ProxyStoreStrategy<VersionTwoProxyStore> {

    private static final String SHOULD_NOT_CALL_STRATEGY_FOR_GET_AVAILABLE_TIMES = "Should not call strategy for getAvailableTimes";

    @Override
    public void clearCaches() {
        // no-op
    }

    @Override
    public Set<BandId> getBandIds(VersionTwoProxyStore store) throws StoreException {
        Set<BandId> bandIds;
        try {
            // Copying into a LinkedHashSet keeps the scraped order and gives a mutable set, so the
            // SOH bands added next land after the scraped bands.
            bandIds = new LinkedHashSet<BandId>(store.scrapeTimeSeriesBandIds());
        }
        catch (IOException e) {
            throw new StoreException("Could not scrape time-series band ids", e);
        }
        augmentWithSohBands(bandIds);
        return bandIds;
    }

    @Override
    public List<PacketRange> getAvailableRanges(VersionTwoProxyStore store, BandId band, TimeRange time) throws StoreException, TooManyGapsInStoreException {
        PacketRangeList<PacketRange> ranges = store.getAvailableRanges(band);
        // A band missing from the scraped page yields null from the other overload, so it is
        // reported as an empty list rather than failing.
        if (ranges == null) {
            return Collections.emptyList();
        }
        return ranges.sublist(time);
    }

    @Override
    public PacketRangeList<PacketRange> getAvailableRanges(VersionTwoProxyStore store, BandId bandId) throws StoreException, TooManyGapsInStoreException {
        try {
            PacketRangeList<PacketRange> ranges = null;
            // Every call fetches again over HTTP before the cached map is read, so the map always
            // holds the data from this fetch.
            store.fetchAvailabilityData(
                    store.getHelper().getHttpClient(store.m_storePageUrl, ProxyStoreHelper.getNumHttpRetries(), ProxyStoreHelper.getHttpRetryIntervalMillis()));
            ranges = store.m_lastScrapedStorePageData.get(bandId);
            // This is null when the page listed no data for the band.
            return ranges;
        }
        catch (IOException ioe) {
            // The I/O failure is wrapped with its message kept, so callers only handle
            // StoreException.
            throw new StoreException(ioe.getMessage(), ioe);
        }
    }

    @Override
    public TimeRangeList getAvailableTimes(VersionTwoProxyStore store, BandId bandId) throws StoreException, TooManyGapsInStoreException {
        throw new UnsupportedOperationException(SHOULD_NOT_CALL_STRATEGY_FOR_GET_AVAILABLE_TIMES);
    }

    @Override
    public TimeRangeList getAvailableTimes(VersionTwoProxyStore store, BandId bandId, TimeRange timeRange) throws StoreException, TooManyGapsInStoreException {
        throw new UnsupportedOperationException(SHOULD_NOT_CALL_STRATEGY_FOR_GET_AVAILABLE_TIMES);
    }

    @Override
    public TimeRange getOverallAvailableTime(VersionTwoProxyStore store, BandId bandId) {
        throw new UnsupportedOperationException(SHOULD_NOT_CALL_STRATEGY_FOR_GET_AVAILABLE_TIMES);
    }

    /**
     * An empty set gets no SOH bands at all. For bands A/x, A/y and B/x, instruments A and B are
     * found and four bands are added, and any already present are absorbed by the set.
     */
    protected static void augmentWithSohBands(Set<BandId> bandIds) {
        if (bandIds.size() > 0) {
            Set<InstrumentId> uniqueInstruments = new HashSet<InstrumentId>();

            for (BandId bandId : bandIds) {
                InstrumentId instrumentId = bandId.getDataSource();
                if (!uniqueInstruments.contains(instrumentId)) {
                    uniqueInstruments.add(instrumentId);
                }
            }

            // Looping over the separate instrument set, not bandIds, allows bandIds to grow inside
            // the loop without a ConcurrentModificationException.
            for (InstrumentId instrumentId : uniqueInstruments) {
                Log.debug(VersionTwoProxyStore.CLASS_NAME, 36,
                        "Adding a pair of SOH_ARM and SOH_ARM_META bands for instrument with ID " + instrumentId.toString());
                bandIds.add(BandId.get(instrumentId, PredefinedTokens.BAND_SOH_ARM));
                bandIds.add(BandId.get(instrumentId, PredefinedTokens.BAND_SOH_ARM_META));
            }
        }
    }

}
