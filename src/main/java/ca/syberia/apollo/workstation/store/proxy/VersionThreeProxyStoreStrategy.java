/*
 * Queries a remote store over HTTP for the bands it holds, the packet ranges and time ranges
 * available per band, and a band's overall available time, then turns each RDF reply into range
 * objects. Each query method builds a query string, has the helper connect with the retry count
 * and interval from ProxyStoreHelper, reads the RDF response, ends the client, and passes the
 * model to an extraction routine. Extraction loads the reply as an NmxRdfModel, finds one typed
 * top-level resource, takes its band parts and reads time and sequence-number parts from them. The
 * only state is the helper and the address set in the constructor, both final. Most failures are
 * logged and rethrown wrapped in ProxyStoreException, while TooManyGapsInStoreException passes
 * through unchanged.
 */
package ca.syberia.apollo.workstation.store.proxy;

import static ca.syberia.field.PredefinedTokens.*;
import static ca.syberia.field.RdfSchema.RDF_TYPE;

import ca.syberia.field.BandId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.range.ContiguousPacketRange;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.PacketRange;
import ca.syberia.range.PacketRangeList;
import ca.syberia.range.SeparatePacketRange;
import ca.syberia.range.TimeRange;
import ca.syberia.range.TimeRangeList;
import ca.syberia.rdf.MultipleValuesException;
import ca.syberia.rdf.NmxRdfModel;
import ca.syberia.rdf.RdfModel;
import ca.syberia.rdf.RdfModelFactory;
import ca.syberia.store.exception.StoreException;
import ca.syberia.store.exception.TooManyGapsInStoreException;
import ca.syberia.util.Log;
import ca.syberia.web.QueryString;
import ca.syberia.web.RdfHttpClient;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Answers each query with an HTTP request to the remote store at the configured address and parses
 * the RDF reply. It keeps no cached state between calls.
 */
class VersionThreeProxyStoreStrategy implements ProxyStoreStrategy<VersionThreeProxyStore> {

	private static final String FOR = " for ";

	/**
	 * Prefix of the description handed to the helper with each availability-range request,
	 * followed by the band and, in the time-bounded query, " in " and the time range.
	 */
	private static final String AVAILABLE_RANGES_FOR = "available ranges for ";
	
	/**
	 * Does the connecting and retrying, and supplies the shared start-time, end-time and band-id
	 * checks used during extraction.
	 */
	private final VersionThreeProxyStoreHelper m_helper;
	/**
	 * Passed unchanged as the first argument of every helper connection call.
	 */
	private final String m_ipAndPort;

	public VersionThreeProxyStoreStrategy(VersionThreeProxyStoreHelper helper, String ipAndPort) {
		m_helper = helper;
		m_ipAndPort = ipAndPort;
	}
	
	/**
	 * Nothing to clear, because every call goes to the remote store.
	 */
	@Override
	public void clearCaches() {
		// nothing to do
	}

	/**
	 * IOException is wrapped so that callers deal only with store exceptions.
	 */
	@Override
	public Set<BandId> getBandIds(VersionThreeProxyStore store) throws StoreException {
		// The retry count and interval are read from ProxyStoreHelper's static settings on each
		// call, not stored in this object.
		try {
			return getBandIds(ProxyStoreHelper.getNumHttpRetries(), ProxyStoreHelper.getHttpRetryIntervalMillis());
		} catch (IOException ioe) {
			// The IOException's own message is reused, so the top-level exception says what went
			// wrong at the transport level.
			throw new ProxyStoreException(ioe.getMessage(), ioe);
		}
	}

	/**
	 * end() is called before parsing, so a parse failure does not leave the client open.
	 */
	private Set<BandId> getBandIds(int numRetries, int retryIntervalMillis) throws StoreException, IOException {
		// Uses wrappedConnectAndGetRdfResponse, not connectAndGetRdfResponse as the other queries
		// do, with an empty query string because the all-bands path takes no band or time.
		RdfHttpClient client = getHelper().wrappedConnectAndGetRdfResponse(getIpAddressAndPort(),
				"/retrieval/availability/allBands", new QueryString(), 
				numRetries, retryIntervalMillis, "available bands");
		RdfModel bundle = client.getResponseRdf();
		client.end();
		return extractBandIds(bundle);
	}
	
	/**
	 * Shared by the error log and the thrown exception so both carry the same text.
	 */
	private static final String COULD_NOT_EXTRACT_BAND_IDS = "Could not extract bandIds. ";
	
	/**
	 * Band ids keep the order of the bands in the response, without duplicates. If the response
	 * has no all-bands resource, the result is an empty set. Any parse failure is logged and
	 * rethrown as ProxyStoreException.
	 */
	private static Set<BandId> extractBandIds(RdfModel triplesBundle) {
		// The guard skips building the debug call when debug logging is off.
		if (Log.isDebug()) {
			Log.debug(VersionThreeProxyStoreStrategy.class, 31, "Started extracting bandIds from client's response.");
		}
		try {
			// A band id seen twice is kept once, at its first position; bands with ids A, B, A
			// give {A, B}.
			Set<BandId> bandIds = new LinkedHashSet<BandId>();
			NmxRdfModel bundle = RdfModelFactory.loadNmxRdfModel(triplesBundle);
			Collection<NmxField> bands = getAllBandsFromBundle(bundle);
			for (NmxField aBand : bands) {
				addBandIds(bandIds, bundle, aBand);
			}
			return bandIds;
		}
		catch (Exception e) {
			Log.error(VersionThreeProxyStoreStrategy.class, 32, COULD_NOT_EXTRACT_BAND_IDS, e);
			throw new ProxyStoreException(COULD_NOT_EXTRACT_BAND_IDS, e);
		}
	}

	/**
	 * A band with no band id literal is skipped; if it has several, only the first is used.
	 */
	private static void addBandIds(Set<BandId> bandIds, NmxRdfModel bundle, NmxField aBand) {
		Collection<NmxField> bandIdLiterals = bundle.getObjectsWithSubjectPredicate(aBand, NMX_TERMS_BANDID);
		// The emptiness check guards iterator().next() below, which throws NoSuchElementException
		// on an empty collection.
		if (!bandIdLiterals.isEmpty()) {
			NmxField aBandId = bundle.getObjectsWithSubjectPredicate(aBand, NMX_TERMS_BANDID).iterator().next();
			if (aBandId != null) {
				bandIds.add(BandId.get(aBandId));
			}
		}
	}

	/**
	 * Returns the band-typed parts of the all-bands resource; MultipleValuesException from the
	 * lookups reaches extractBandIds, which wraps it.
	 */
	private static Collection<NmxField> getAllBandsFromBundle(NmxRdfModel bundle) throws MultipleValuesException {
		NmxField availableDataMultiField = bundle.getResource(NMX_TYPE_ALL_BANDS);
		// An absent all-bands resource gives an empty immutable list, so extractBandIds returns an
		// empty set instead of failing, unlike the availability lookup, which throws.
		if (availableDataMultiField == null) {
			return Collections.emptyList();
		}

		return bundle.getPartsOfType(availableDataMultiField, NMX_TYPE_BAND);
	}

	/**
	 * Asks for one band's ranges within a time range and returns a plain List copy of the parsed
	 * ranges.
	 */
	@Override
	public List<PacketRange> getAvailableRanges(VersionThreeProxyStore store, BandId band, TimeRange time)
			throws StoreException, TooManyGapsInStoreException {

		// An undefined time range is answered from the store's own ranges, with no request.
		if (time.isUndefined()) {
			return store.getAvailableRangesClone(band);
		}
		
		try {
			// Built inside the try, so a failure while building the query is also logged and
			// wrapped.
			QueryString query = ProxyStoreHelper.getQueryForBandAndTime(band, time);
			
			RdfHttpClient client = getHelper().connectAndGetRdfResponse(
					getIpAddressAndPort(), "/retrieval/availability/bands", query, 
					ProxyStoreHelper.getNumHttpRetries(), ProxyStoreHelper.getHttpRetryIntervalMillis(), 
					AVAILABLE_RANGES_FOR + band.toString() + " in " + time);
			
			RdfModel model = client.getResponseRdf();
			client.end();
			
			// A ProxyStoreException from extraction is caught by the general catch below and
			// wrapped again with the generic message.
			PacketRangeList<PacketRange> result = extractPacketRangeList(model, band);
			
			// Returns a copy, so the caller may change the list.
			return result.getListClone();
		}
		catch (TooManyGapsInStoreException e) {
			// Rethrown as is, so callers see the gap overflow itself rather than a wrapped
			// ProxyStoreException.
			throw e;
		}
		catch (Exception e) {
			Log.error(this, 33, "Getting available ranges did not succeed", e);
			throw new ProxyStoreException("Getting available ranges did not succeed", e);
		}
	}

	/**
	 * Same request as the time-bounded variant but with a band-only query and no undefined-time
	 * shortcut; the extracted list is returned directly, not copied.
	 */
	@Override
	public PacketRangeList<PacketRange> getAvailableRanges(VersionThreeProxyStore store, BandId bandId)
			throws StoreException, TooManyGapsInStoreException {
		try {
			RdfHttpClient client = getHelper().connectAndGetRdfResponse(getIpAddressAndPort(), 
					"/retrieval/availability/bands", ProxyStoreHelper.getQueryStringForBand(bandId), 
					ProxyStoreHelper.getNumHttpRetries(), ProxyStoreHelper.getHttpRetryIntervalMillis(), 
					AVAILABLE_RANGES_FOR + bandId.toString());
			RdfModel bundle = client.getResponseRdf();
			client.end();
			return extractPacketRangeList(bundle, bandId);
		}
		catch (TooManyGapsInStoreException e) {
			throw e;
		}
		catch (Exception e) {
			Log.error(this, 33, "Getting available ranges did not succeed for " + bandId, e);
			throw new ProxyStoreException("Getting available ranges did not succeed for " + bandId, e);
		}
	}
	
	/**
	 * Throws if the response has no availability resource or holds more than one band. With no
	 * band, the result is an empty list.
	 */
	final PacketRangeList<PacketRange> extractPacketRangeList(RdfModel triplesBundle, BandId requestBandId) throws MultipleValuesException {
		if (Log.isDebug()) {
			Log.debug(this, 37, "Started extracting packetRangeList from client's response.");
		}
		// Starts empty, so a reply with zero bands yields an empty list.
		PacketRangeList<PacketRange> packetRangeList = new PacketRangeList<PacketRange>();
		
		NmxRdfModel bundle = RdfModelFactory.loadNmxRdfModel(triplesBundle);
		Collection<NmxField> bands = getAvailabilityBandsFromBundle(bundle);
		
		// A null collection of parts gives a null result, not an empty list.
		if (bands == null)
			return null;
		if (bands.size() > 1)
			throw new ProxyStoreException("Extracted multiple bands from bundle when it should be maximum one!");
		if (bands.size() == 1) {
			NmxField aBand = bands.iterator().next();
			// All parts of the band are passed on; buildPacketRangesFromBundle skips any that have
			// no time part.
			Collection<NmxField> packetRanges = bundle.getParts(aBand);
			
			packetRangeList = buildPacketRangesFromBundle(bundle, packetRanges);
			// The band is checked against the requested id only after its ranges are built.
			VersionThreeProxyStoreHelper.isBandIdValid(requestBandId, bands);
		}
		if (Log.isDebug()) {
			Log.debug(this, 38, "Extracted "+packetRangeList.size()+" packetRanges from message.");
		}
		return packetRangeList;
	}

	private static Collection<NmxField> getAvailabilityBandsFromBundle(NmxRdfModel bundle) throws MultipleValuesException {
		// A missing availability resource throws here, unlike getAllBandsFromBundle, which returns
		// an empty list.
		NmxField availableDataResource = bundle.getResource(NMX_TYPE_DATA_AVAILABILITY);
		if (availableDataResource == null) {
			Log.error(VersionThreeProxyStoreStrategy.class, 43, "Cannot extract data availability type");
			throw new ProxyStoreException("Available data field is null!");
		}
		return bundle.getPartsOfType(availableDataResource, NMX_TYPE_BAND);
	}

	/**
	 * Packet ranges without a time part are skipped. Each kept range is contiguous or separate
	 * according to its RDF type. Its sequence numbers come only from the first sequence-number
	 * part.
	 */
	private static PacketRangeList<PacketRange> buildPacketRangesFromBundle(NmxRdfModel bundle,
			Collection<NmxField> packetRanges) throws MultipleValuesException, StoreException {
		PacketRangeList<PacketRange> packetRangeList = new PacketRangeList<PacketRange>();
		for (NmxField aPacketRange : packetRanges) {
			boolean isContiguous = isPacketRangeContiguous(bundle, aPacketRange);
			NmxField timeRangeResource = bundle.getPartOfType(aPacketRange, NMX_TYPE_TIME);
			if (timeRangeResource == null) {
				continue;
			}
			// Start and end are read through the helper, the same way as for the overall time
			// range.
			long startTime = VersionThreeProxyStoreHelper.getStartTime(bundle, timeRangeResource);
			long endTime = VersionThreeProxyStoreHelper.getEndTime(bundle, timeRangeResource);

			// Throws ProxyStoreException if the first sequence-number part lacks an inclusive
			// start or end.
			Collection<NmxField> sequenceRanges = getSequenceRanges(bundle, aPacketRange);

			int startSeqNum = getStartSeqNum(bundle, sequenceRanges);
			int endSeqNum = getEndSeqNum(bundle, sequenceRanges);

			PacketRange packetRange = null;
			// A part typed as a contiguous range with time 1000 to 2000 and sequence 5 to 9
			// becomes ContiguousPacketRange(1000, 2000, 5, 9); any other type gives a
			// SeparatePacketRange with the same four values.
			if (isContiguous) {
				packetRange = new ContiguousPacketRange(startTime, endTime, startSeqNum, endSeqNum);
			}
			else {
				packetRange = new SeparatePacketRange(startTime, endTime, startSeqNum, endSeqNum);
			}
			// Ranges are added in the iteration order of the band's parts.
			packetRangeList.add(packetRange);
		}
		return packetRangeList;
	}

	private static int getEndSeqNum(NmxRdfModel bundle, Collection<NmxField> sequenceRanges)
			throws MultipleValuesException {
		// Reads the inclusive end of the first sequence-number part only; further parts are
		// ignored.
		return ((NmxNumber) bundle.getObjectWithSubjectPredicate(sequenceRanges.iterator().next(),
				NMX_TERMS_END_INCLUSIVE)).intValue();
	}

	private static int getStartSeqNum(NmxRdfModel bundle, Collection<NmxField> sequenceRanges)
			throws MultipleValuesException {
		// Reads the inclusive start of the same first part that getEndSeqNum uses, so start and
		// end always come from one part.
		return ((NmxNumber) bundle.getObjectWithSubjectPredicate(sequenceRanges.iterator().next(),
				NMX_TERMS_START_INCLUSIVE)).intValue();
	}

	/**
	 * Validates before returning, so the casts in getStartSeqNum and getEndSeqNum never see a
	 * missing start or end value on the first sequence-number part.
	 */
	private static Collection<NmxField> getSequenceRanges(NmxRdfModel bundle, NmxField aPacketRange)
			throws MultipleValuesException, StoreException {
		// With no sequence-number parts, iterator().next() in checkIfSeqNumsValid throws
		// NoSuchElementException, which the callers' general catch logs and wraps.
		Collection<NmxField> sequenceRanges = bundle.getPartsOfType(aPacketRange, NMX_TYPE_SEQNUM);
		checkIfSeqNumsValid(bundle, sequenceRanges);
		return sequenceRanges;
	}

	private static void checkIfSeqNumsValid(NmxRdfModel bundle, Collection<NmxField> sequenceRanges)
			throws MultipleValuesException, StoreException {
		// Both values must be present; either lookup can also throw MultipleValuesException, which
		// is passed up unchanged.
		if (	bundle.getObjectWithSubjectPredicate(sequenceRanges.iterator().next(), NMX_TERMS_START_INCLUSIVE) == null
				|| bundle.getObjectWithSubjectPredicate(sequenceRanges.iterator().next(), NMX_TERMS_END_INCLUSIVE) == null)
		{
			Log.error(VersionThreeProxyStoreStrategy.class, 42, "Cannot extract sequence numbers from triples!");
			throw new ProxyStoreException("Sequence number field is null!");
		}
	}

	/**
	 * Any type other than a contiguous packet range counts as separate.
	 */
	private static boolean isPacketRangeContiguous(NmxRdfModel bundle, NmxField aPacketRange) throws MultipleValuesException {
		// The single rdf:type object is compared with the contiguous-range type through equals.
		if (bundle.getObjectWithSubjectPredicate(aPacketRange, RDF_TYPE).equals(NMX_TYPE_CONTIGUOUS_PACKET_RANGE)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public TimeRangeList getAvailableTimes(VersionThreeProxyStore store, BandId bandId)
			throws StoreException, TooManyGapsInStoreException {
		// Passes null as the time, which getQueryForBandAndTime receives for the band-only query.
		return getAvailableTimes(store, bandId, null);
	}

	@Override
	public TimeRangeList getAvailableTimes(VersionThreeProxyStore store, BandId bandId, TimeRange time)
			throws StoreException, TooManyGapsInStoreException {
		// Built outside the try, so an exception from building the query is neither logged nor
		// wrapped here.
		QueryString query = ProxyStoreHelper.getQueryForBandAndTime(bandId, time);
		try {
			RdfHttpClient client = getHelper().connectAndGetRdfResponse(getIpAddressAndPort(), 
					"/retrieval/availability/times", query, 
					ProxyStoreHelper.getNumHttpRetries(), ProxyStoreHelper.getHttpRetryIntervalMillis(), "available times");
			RdfModel model = client.getResponseRdf();
			client.end();
			
			return VersionThreeProxyStoreHelper.extractTimeRangeList(model, bandId);
		}
		catch (ProxyStoreException e) {
			throw e;
		}
		catch (TooManyGapsInStoreException e) {
			throw e;
		}
		catch (Exception e) {
			Log.error(this, 33, "Getting available times did not succeed", e);
			throw new ProxyStoreException("Getting available times did not succeed", e);
		}
	}

	/**
	 * Declares no checked exceptions, so every failure reaches the caller as the unchecked
	 * ProxyStoreException.
	 */
	@Override
	public TimeRange getOverallAvailableTime(VersionThreeProxyStore store, BandId bandId) {
		// Null time, as in the band-only getAvailableTimes; built outside the try, so a failure
		// here is not logged.
		QueryString query = ProxyStoreHelper.getQueryForBandAndTime(bandId, null);
		try {
			RdfHttpClient client = getHelper().connectAndGetRdfResponse(getIpAddressAndPort(), 
					"/retrieval/availability/overalltime", query, 
					ProxyStoreHelper.getNumHttpRetries(), ProxyStoreHelper.getHttpRetryIntervalMillis(), 
					"overall available time");
			RdfModel model = client.getResponseRdf();
			client.end();
			
			return extractOverallTimeRange(model, bandId);
		}
		catch (ProxyStoreException e) {
			throw e;
		}
		catch (Exception e) {
			Log.error(this, 33, "Getting available times did not succeed", e);
			throw new ProxyStoreException("Getting available times did not succeed", e);
		}
	}

	/**
	 * Throws if the overall-time resource is missing or holds more than one band. Returns null
	 * when it holds no band. Otherwise the range starts inclusive and ends exclusive.
	 */
	private TimeRange extractOverallTimeRange(RdfModel rdf, BandId bandId) throws MultipleValuesException {
		if (Log.isDebug()) {
			Log.debug(this, 47, "Started extracting time range from client's response for " + bandId);
		}
		// Stays null unless the reply holds exactly one band.
		TimeRange overallTime = null;
		
		NmxRdfModel model = RdfModelFactory.loadNmxRdfModel(rdf);
		
		NmxField availableTimesResource = model.getResource(NMX_TYPE_OVERALLAVAILABLETIME);
		if (availableTimesResource == null) {
			throw new ProxyStoreException("Overall available time field is null!");
		}
		Collection<NmxField> bands = model.getPartsOfType(availableTimesResource, NMX_TYPE_BAND);
		if (bands == null) {
			return null;
		}
		if (bands.size() > 1) {
			throw new ProxyStoreException("Extracted multiple bands from bundle when it should be maximum one!");
		}
		if (bands.size() == 1) {
			NmxField aBand = bands.iterator().next();
			NmxField timeRangeResource = model.getPartOfType(aBand, NMX_TYPE_TIME);
			long startTime = VersionThreeProxyStoreHelper.getStartTime(model, timeRangeResource);
			long endTime = VersionThreeProxyStoreHelper.getEndTime(model, timeRangeResource);
			
			// With start 1000 and end 2000 the range covers 1000 up to but not including 2000.
			overallTime = new InclusiveExclusiveTimeRange(startTime, endTime);
			
			// The band is checked against the requested id only after the range is built, as in
			// extractPacketRangeList.
			VersionThreeProxyStoreHelper.isBandIdValid(bandId, bands);
		}
		
		if (Log.isDebug()) {
			Log.debug(this, 48, "Extracted overall available time range from message for " + bandId);
		}
		return overallTime;
	}

	private VersionThreeProxyStoreHelper getHelper() {
		return m_helper;
	}
	
	private String getIpAddressAndPort() {
		return m_ipAndPort;
	}

}
