/*
 * Fetches per-channel data availability from a network instrument and builds a map from channel
 * field to a LongRangeList of time ranges. makeUrl builds an availability query that lists the
 * channels and an optional start and end. downloadDataAvailability downloads triples, rebuilds the
 * cached map from them and returns a copy. Start and end are kept in fields, so a bounded download
 * also bounds later calls that pass no bounds.
 */
package ca.syberia.apollo.core.store.availability;

import ca.syberia.apollo.core.discovery.NetworkInstrument;
import ca.syberia.apollo.core.store.AbstractNetworkApolloDownloader;
import ca.syberia.cfg.ValidationException;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.LongRangeList;
import ca.syberia.range.TimeRange;
import ca.syberia.rdf.MetaBundle;
import ca.syberia.rdf.MultipleValuesException;
import ca.syberia.rdf.SchemaException;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.util.DateFormats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataAvailabilityDownloader extends AbstractNetworkApolloDownloader  {
	private List m_chanUris;
	/**
	 * Bounds are in nanoseconds; a value of zero or less leaves that parameter out of the query.
	 */
	private long m_start = 0;
	private long m_end = 0;
	
	/**
	 * Cache keyed by channel field; it is rebuilt on each download and gets entries only for
	 * channels that returned at least one range.
	 */
	private Map m_dataAvailability = new HashMap();
	
	public DataAvailabilityDownloader(NetworkInstrument networkInstrument,
			List chanUris) throws ValidationException {
		setTargetInstrument(networkInstrument.getAddress().getHostAddress(), networkInstrument.getInstrumentId());
		setChanUris(chanUris);
	}

	public Map downloadDataAvailability() throws MultipleValuesException, SchemaException {
		TriplesBundle triples = TriplesBundle.load(download().getTriples());
		processAvailabilityTriples(triples);
		
		// A shallow copy: callers get their own map, but its LongRangeList values are the same
		// objects held in the cache.
		return new HashMap(m_dataAvailability);
	}

	protected String makeUrl() {
		// With no channels there is nothing to ask for, so the URL is empty.
		if (getChanUris().size() == 0 ) {
			return "";
		}
		
		String url = new StringBuffer().append("http://").append(getIpAddress()).append("/retrieval/availability/?").toString();
		url = new StringBuffer().append(url).append("returnFormat=BRDF").toString();
		url = new StringBuffer().append(url).append("&bandIndex=").toString();
		boolean notFirst = false;
		for(Iterator iter = getChanUris().iterator(); iter.hasNext(); ) {
			NmxField chanUri = (NmxField) iter.next();
			
			if ( notFirst) {
				url = new StringBuffer().append(url).append(",").toString();
			}
			
			url = new StringBuffer().append(url).append(chanUri.toString()).toString();
			notFirst = true;
		}
		
		if (url.trim().endsWith(",")) {
			url = url.substring(0, url.length() -2);
		}
		
		url = new StringBuffer().append(url).append("&returnType=timeRange").toString();
		
		if ( getStart() > 0 ) {
			String start = getFormattedTime(getStart());
			url = new StringBuffer().append(url).append("&startTime=").append(start).toString();
		}
		if ( getEnd() > 0  ) {
			String end = getFormattedTime(getEnd());
			url = new StringBuffer().append(url).append("&endTime=").append(end).toString();
		}
		
		return url;
	}

	private String getFormattedTime(long time) {
		// Nanoseconds are divided by 1,000,000 before formatting; for example, 1,500,000,000 ns
		// becomes 1500 ms, written in ISO 8601 without a zone.
		return DateFormats.getISO8601NoZone().format(time / 1000000);
	}

	private void processAvailabilityTriples(TriplesBundle triples)
			throws MultipleValuesException, SchemaException {
		// Clearing first drops ranges from an earlier download that are missing from this
		// response.
		m_dataAvailability.clear();
		
		MetaBundle bundle = new MetaBundle(triples);
		
		for(Iterator iter = getChanUris().iterator(); iter.hasNext();) {
			NmxField chan = (NmxField) iter.next();
			
			// Each part of a channel node is read as a time-range node carrying a start-inclusive
			// and an end-exclusive number.
			List ranges = bundle.getParts(chan);
			
			for(Iterator timeIter = ranges.iterator(); timeIter.hasNext();) {
				NmxField timeNode =  (NmxField) timeIter.next();
				
				NmxNumber start = (NmxNumber) triples.getObjectWithSubjectPredicate(timeNode, PredefinedTokens.NMX_TERMS_START_INCLUSIVE);
				NmxNumber end = (NmxNumber) triples.getObjectWithSubjectPredicate(timeNode, PredefinedTokens.NMX_TERMS_END_EXCLUSIVE);
				
				LongRangeList rangeList = getRangeListForChanUri(chan);
				
				// The numbers become an inclusive-exclusive range appended to the channel's list,
				// which getRangeListForChanUri creates on first use.
				TimeRange range = new InclusiveExclusiveTimeRange(start.longValue(), end.longValue());
				
				rangeList.add(range );
			}
		}
	}

	private LongRangeList getRangeListForChanUri(NmxField chanUri) {
		LongRangeList list = (LongRangeList) m_dataAvailability.get(chanUri);
		if (list == null) {
			list = new LongRangeList();
			m_dataAvailability.put(chanUri, list);
		}
		return list;
	}

	public Map downloadDataAvailability(long start, long end) throws MultipleValuesException, SchemaException {
		// These persist in fields and also apply to later calls of the no-argument
		// downloadDataAvailability.
		setStart(start);
		setEnd(end);
		return downloadDataAvailability();
	}

	public LongRangeList getDataAvailability(NmxField chanUri) throws MultipleValuesException, SchemaException {
		// On a cache hit the cached list itself is returned; after a fresh download the caller
		// gets a new LongRangeList built from the cached one.
		if ( m_dataAvailability != null && m_dataAvailability.containsKey(chanUri)) {
			return (LongRangeList) m_dataAvailability.get(chanUri);
		}
		downloadDataAvailability();
		
		return new LongRangeList( (LongRangeList) m_dataAvailability.get(chanUri));
	}
	
	private void setStart(long start) {
		this.m_start = start;
	}

	public long getStart() {
		return m_start;
	}

	private void setEnd(long end) {
		this.m_end = end;
	}

	public long getEnd() {
		return m_end;
	}

	private void setChanUris(List chanUris) {
		// A null list becomes an empty one, so makeUrl returns an empty URL; a non-null list is
		// stored as given.
		if ( chanUris == null ) {
			m_chanUris = new ArrayList();
		} else {
			m_chanUris = chanUris;
		}
	}

	private List getChanUris() {
		return m_chanUris;
	}
}
