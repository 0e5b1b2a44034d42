package ca.syberia.apollo.retrieval.store.availability;

import ca.syberia.apollo.core.channeldata.StoreTimedNmxField;
import ca.syberia.apollo.core.servlet.ErrorResponse;
import ca.syberia.apollo.retrieval.store.retrieval.servlet.AbstractTriplesRequestHandler;
import ca.syberia.apollo.retrieval.store.retrieval.servlet.AbstractTriplesRetrievalServlet;
import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.InstrumentIdFactory;
import ca.syberia.field.IntegerField;
import ca.syberia.field.MultiField;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.NmxTime;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.range.AvailabilitySummary;
import ca.syberia.rdf.NmxRdfModel;
import ca.syberia.rdf.SchemaException;
import ca.syberia.rdf.TripleFactory;
import ca.syberia.store.RetrievalStore;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Service calls and corresponding input parameters:
 * <POST><URL>:<PORT>/retrieval/availability/summary?{parameters: space separated list}</POST>
 * <P>
 * URL and PORT is server dependent.<br>
 * <br>
 * It has many optional parameters:
 * <ul>
 * <li>START - start of reported interval: long (nanoseconds since 1970) | yyyy/MM/dd hh:mm:ss[.SSSSSS]</li>
 * <li>END - end of reported interval: long (nanoseconds since 1970) | yyyy/MM/dd hh:mm:ss[.SSSSSS]</li>
 * <li>BANDS - space separated list of bandIds, or "timeSeries" alone for all time series bands</li>
 * <li>numIntervals - number of availability summary subintervals (this will determine the width of each subinterval)</li>
 * <li>ignoreTimeTears - boolean value.  If true ignore time tear gaps</li>
 * </ul>
 */

public class DataAvailabilitySummaryServlet extends AbstractTriplesRetrievalServlet
{
	/**
	 * Path this servlet answers on; query parameters are described in the class comment.
	 */
	public static final String BASE_URI = "/retrieval/availability/summary";
	
	public static final String PARAM_NUM_INTERVALS = "numIntervals";

	/**
	 * Band keyword. If it is the only requested band, all time series bands are summarized.
	 */
	public static final String PARAM_TIME_SERIES = "timeSeries";

	/**
	 * Request parameter. If defined only data corresponding to the instrument id is returned.
	 */
	public static final String PARAM_INSTRUMENT_ID = "instrumentId";

	/**
	 * Request parameter. To be safe wrt the default boolean value. If not found use default setting
	 * {@link #DEFAULT_IGNORE_TIMETEARS}.
	 */
	public static final String PARAM_IGNORE_TIMETEARS = "ignoreTimeTears";

	/**
	 * Ignore time tear in the request if not specified.
	 */
	static final boolean DEFAULT_IGNORE_TIMETEARS = true;

	public DataAvailabilitySummaryServlet()
	{
	}

	// must implement abstract method
	protected AbstractTriplesRequestHandler createRequestHandler(HttpServletRequest req, HttpServletResponse response)
	{
		// Any constructor failure, including a non-numeric numIntervals value, becomes a 500
		// response. Null is returned after the error has been sent.
		try
		{
			return new DataAvailabilitySummaryRequestHandler(req, response);
		}
		catch (Exception ex)
		{
			ErrorResponse.sendErrorMessage(this, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
				null, ex);
			return null;
		}
	}

	static class DataAvailabilitySummaryRequestHandler extends AbstractTriplesRequestHandler
	{
		/**
		 * Maximum number of summary intervals we will calculate.
		 */
		private static final int MAX_INTERVALS = 1000;

		/**
		 * Holds one summary per band, grouped by the band's data source. The lists are merged per
		 * instrument only when the triples are written.
		 */
		private final Map<InstrumentId, Collection<AvailabilitySummary>> m_summaries =
			new HashMap<InstrumentId, Collection<AvailabilitySummary>>();

		/**
		 * Stays 0 when the parameter is absent, so areParametersValid rejects the request with a
		 * bad request error.
		 */
		private int m_numIntervals= 0 ;						// number of summary intervals (supplied by user) (> 0 & <= MAX_INTERVALS)
		private boolean m_timeSeriesOnly= false ;		// use time series available
		// this may vary from that requested based on uninitialized data
		private long m_startTime= Long.MAX_VALUE;
		private long m_endTime= Long.MIN_VALUE;
		private final boolean m_ignoreTimeTears;

		public DataAvailabilitySummaryRequestHandler(HttpServletRequest req, HttpServletResponse response)
			throws ParseException
		{
			super(req, response);
			setStartAndEndTimes(req);
			// get the other parameters from the servlet context
			String numIntervalStr = req.getParameter(PARAM_NUM_INTERVALS);
			if (numIntervalStr != null)
				m_numIntervals= Integer.parseInt(numIntervalStr);
			String[] allBands= getBands();
			// "timeSeries" is a keyword only when it is the sole band (any case). Clearing the
			// bands makes getStoreInfo read all store bands and then keep only the time series
			// ones.
			if (allBands != null && allBands.length == 1 && allBands[0].equalsIgnoreCase(PARAM_TIME_SERIES))
			{
				m_timeSeriesOnly= true;
				setBands((String[]) null);
			}
			numIntervalStr= req.getParameter(PARAM_IGNORE_TIMETEARS);
			// With no parameter the default (true) applies. Boolean.parseBoolean gives true only
			// for "true" in any case, so any other value means false.
			if (numIntervalStr == null)
				m_ignoreTimeTears= DEFAULT_IGNORE_TIMETEARS;
			else
				m_ignoreTimeTears= Boolean.parseBoolean(numIntervalStr);
		}

		public boolean areParametersValid()
		{
			if (!areStartAndEndTimesValid())
				return false;
			// Accepts 1 to MAX_INTERVALS inclusive. Rejecting 0 also keeps getIntervalWidth from
			// dividing by zero.
			if (m_numIntervals <= 0 ||
				m_numIntervals > MAX_INTERVALS)
			{
				ErrorResponse.sendErrorMessage(this, getResponse(), HttpServletResponse.SC_BAD_REQUEST,
					"Invalid number of intervals: " + m_numIntervals + " (max " + MAX_INTERVALS + ")");
				return false;
			}
			return super.areParametersValid();
		}

		long getIntervalWidth()
		{
			// Integer division drops the remainder. For example, a 10 s range (10,000,000,000 ns)
			// over 1000 intervals gives 10,000,000 ns each, while 10 ns over 3 intervals gives 3.
			return (getEndTimeNanos() - getStartTimeNanos()) / m_numIntervals;
		}

		protected boolean getStoreInfo(RetrievalStore store, HttpServletRequest req)
			throws Exception
		{
			Set<InstrumentId> instrumentIdsSet= createInstrumentIdsSet(store, req);
			long start= getStartTimeNanos();
			long end= getEndTimeNanos();
			long intervalWidth= getIntervalWidth();
			String[] reqBands= getBands();
			Set<BandId> bands;
			// With no bands requested, every store band is a candidate. Requested bands keep their
			// request order and duplicates collapse.
			if (reqBands == null || reqBands.length == 0)
				bands= store.getBandIds();
			else
			{
				bands= new LinkedHashSet<BandId>(reqBands.length);
				for (String bandStr : reqBands)
					bands.add(BandId.get(bandStr));
			}
			for (BandId band : bands)
			{
				if (m_timeSeriesOnly)
				{
					// only grab time series values
					if (!band.isTimeSeries())
						continue;
				}
				// Meta bands and bands whose data source was not selected are skipped, so they
				// never create a map entry.
				if (band.isMeta())
					continue;
				InstrumentId instrumentId= band.getDataSource();
				if (!instrumentIdsSet.contains(instrumentId))
					continue;
				Collection<AvailabilitySummary> summaries= m_summaries.get(instrumentId);
				// The list is created before the summary is fetched. An instrument is therefore
				// still reported, with its totals, even when all its summaries have zero
				// intervals.
				if (summaries == null)
				{
					summaries= new ArrayList<AvailabilitySummary>();
					m_summaries.put(instrumentId, summaries);
				}
				AvailabilitySummary summary=
					store.getAvailabilitySummary(band,
						new AvailabilitySummary.AvailabilitySummaryParameters(start, end, intervalWidth,
							m_ignoreTimeTears));
				summaries.add(summary);
				// Only summaries with intervals widen the overall available range. It is later
				// used to align every instrument's intervals.
				if (summary.getNumIntervals() > 0)
				{
					m_startTime= Math.min(m_startTime, summary.getStartTime());
					m_endTime= Math.max(m_endTime, summary.getEndTime());
				}
			}
			// This is false when no band matched the selected instruments, for example when every
			// requested instrumentId was unknown.
			return !m_summaries.isEmpty();
		}

		protected void createTriples(HttpServletRequest req, NmxField type, NmxField resource)
		{
			NmxRdfModel model = getModel();
			NmxField rootSubject= addRootTriple(resource, type);
			addRequestedTimeRangeTriples(model, rootSubject, getStartTimeNanos(), getEndTimeNanos()) ;
			if (m_startTime != Long.MAX_VALUE)
				addAvailableTimeRangeTriples(model, rootSubject, m_startTime, m_endTime);
			addIntervalWidthTriples(model, rootSubject, getIntervalWidth());
			Set<InstrumentId> instruments= m_summaries.keySet();
			try
			{
				for (InstrumentId instrumentId : instruments)
				{
					AvailabilitySummary summary= getSummary(instrumentId);
					addInstrumentSummaryTriples(model, rootSubject, instrumentId, summary);
				}
			}
			catch (SchemaException e)
			{
				// SchemaException is checked but this method cannot declare it, so it is wrapped
				// unchecked.
				throw new IllegalArgumentException(e);
			}
		}

		private AvailabilitySummary getSummary(InstrumentId instrumentId)
		{
			Collection<AvailabilitySummary> summaries= m_summaries.get(instrumentId);
			// Merges all band summaries of one instrument into one, honouring the same time tear
			// setting used to build them.
			return AvailabilitySummary.combine(m_ignoreTimeTears, summaries);
		}

		private Set<InstrumentId> createInstrumentIdsSet(RetrievalStore store, HttpServletRequest req)
		{
			// checks if sources are valid; unknown instrument ids are skipped
			String[] sources = req.getParameterValues(PARAM_INSTRUMENT_ID);
			Set<InstrumentId> instrumentIdsSet= new HashSet<InstrumentId>();
			// Without instrumentId, every data source in the store is used. Given ids not in the
			// store are dropped silently, so the result may be empty.
			if (sources == null)
				instrumentIdsSet= store.getDataSources();
			else
			{
				for (String source : sources)
				{
					InstrumentId sourceId = InstrumentIdFactory.load(source);
					if (store.getDataSources().contains(sourceId))
						instrumentIdsSet.add(sourceId);
				}
			}
			return instrumentIdsSet;
		}

		private void addRequestedTimeRangeTriples(NmxRdfModel model, NmxField rootSubject, long startTimeNanos, long endTimeNanos)
		{

			NmxField reqTimeSubject= NmxFieldFactory.addSuffixToUri(rootSubject, PredefinedTokens.RESOURCE_REQUESTED_TIME_RANGE);

			// add the subjects to the bundle
			model.addPart(rootSubject, reqTimeSubject);

			model.setType(reqTimeSubject, PredefinedTokens.NMX_TYPE_REQUESTED_TIME_RANGE);

			// add triples to the bundle
			model.addTriple(TripleFactory.triple(reqTimeSubject, PredefinedTokens.NMX_TERMS_START_INCLUSIVE, NmxTime.get(startTimeNanos), true));
			// The end time is exclusive and the start inclusive, the same convention used for the
			// available range.
			model.addTriple(TripleFactory.triple(reqTimeSubject, PredefinedTokens.NMX_TERMS_END_EXCLUSIVE, NmxTime.get(endTimeNanos), true));
		}

		private void addAvailableTimeRangeTriples(NmxRdfModel model, NmxField parentSubject, long startTimeNanos, long endTimeNanos)
		{
		
			NmxField availTimeSubject= NmxFieldFactory.addSuffixToUri(parentSubject, PredefinedTokens.RESOURCE_AVAILABLE_TIME_RANGE);
			
			// add the subjects to the bundle;
			model.addPart(parentSubject, availTimeSubject);
			
			model.setType(availTimeSubject, PredefinedTokens.NMX_TYPE_AVAILABLE_TIME_RANGE);
			
			// add triples to the bundle
			model.addTriple(TripleFactory.triple(availTimeSubject, PredefinedTokens.NMX_TERMS_START_INCLUSIVE, NmxTime.get(startTimeNanos), true));
			model.addTriple(TripleFactory.triple(availTimeSubject, PredefinedTokens.NMX_TERMS_END_EXCLUSIVE, NmxTime.get(endTimeNanos), true));

		}

		private void addIntervalWidthTriples(NmxRdfModel model, NmxField parentSubject, long intervalWidthNanos)
		{
			// create the intervalWidth triples
			
			NmxField intervalWidthSubject= NmxFieldFactory.addSuffixToUri(parentSubject, PredefinedTokens.RESOURCE_AVAILABILITY_SUMMARY_INTERVAL_WIDTH);

			// add the subjects to the bundle;
			model.addPart(parentSubject, intervalWidthSubject);

			model.setType(intervalWidthSubject, PredefinedTokens.NMX_TYPE_AVAILABILITY_SUMMARY_INTERVAL_WIDTH);
			model.setValue(intervalWidthSubject, NmxNumber.get(intervalWidthNanos));
			model.addTriple(TripleFactory.triple(intervalWidthSubject, PredefinedTokens.NMX_TERMS_UNITS,
				PredefinedTokens.NMX_UNIT_NANOSECONDS, false));
		}

		private void addInstrumentSummaryTriples(NmxRdfModel model, NmxField parentSubject, InstrumentId instrumentId, AvailabilitySummary summary)
			throws SchemaException
		{
			// The instrument id becomes the URI suffix, so each instrument gets its own resource
			// under the root.
			NmxField resource= NmxFieldFactory.addSuffixToUri(parentSubject, instrumentId);
			model.addPart(parentSubject, resource);

			model.setType(resource, PredefinedTokens.NMX_TYPE_INSTRUMENT_AVAILABILITY_SUMMARY);

			model.addTriple(TripleFactory.triple(resource, PredefinedTokens.NMX_TERMS_INSTRUMENT_ID, instrumentId, true));

			MultiField totalNumGaps= MultiField.get(instrumentId,
					PredefinedTokens.RESOURCE_TOTAL_NUMBER_OF_GAPS);
			model.addTriple(TripleFactory.triple(resource, PredefinedTokens.NMX_TERMS_TOTAL_NUMBER_OF_GAPS, totalNumGaps, false));
			model.setType(totalNumGaps, PredefinedTokens.NMX_TYPE_TOTAL_NUMBER_OF_GAPS);
			model.setValue(totalNumGaps, NmxNumber.get(summary.getTotalNumberGaps()), false);

			MultiField totalNumTimeTears= MultiField.get(instrumentId,
					PredefinedTokens.RESOURCE_TOTAL_NUMBER_OF_TIME_TEARS);
			model.addTriple(TripleFactory.triple(resource, PredefinedTokens.NMX_TERMS_TOTAL_NUMBER_OF_TIME_TEARS, totalNumTimeTears, false));
			model.setType(totalNumTimeTears, PredefinedTokens.NMX_TYPE_TOTAL_NUMBER_OF_TIME_TEARS);
			model.setValue(totalNumTimeTears, NmxNumber.get(summary.getTotalNumberGapsTimeTear()), false);
			if (summary.getNumIntervals() > 0)
			{
				// provide the summary as intervals at a uniform size between startTime and endTime ...
				// note unit outputted must be uniform in order to retain meaning ...

				// leading intervals without data
				int firstIndex= (int)((summary.getStartTime() - m_startTime) / getIntervalWidth());
				for (int i= 0; i < firstIndex; i++)
					addIntervalSummaryTriples(model, resource, -1.0, -1, -1, i);
				int i= firstIndex;
				for (AvailabilitySummary.AvailabilityIntervalSummary intervalSummary : summary)
					addIntervalSummaryTriples(model, resource, intervalSummary.getAvailabilityPercentage(),
						intervalSummary.getNumberOfGapsAndTimeTears(), intervalSummary.getNumberOfTimeTears(),
						i++);
				// trailing intervals without data
				int lastIndex= i + (int)((m_endTime - summary.getEndTime()) / getIntervalWidth());
				for (int j= i; j < lastIndex; j++)
					addIntervalSummaryTriples(model, resource, -1.0, -1, -1, j);
			}
		}

		private void addIntervalSummaryTriples(NmxRdfModel model, NmxField parentSubject, double availabilityPercentage, int numGaps, int numTimeTears,
			int i)
			throws SchemaException
		{

			NmxField intervalSubject= NmxFieldFactory.addSuffixToUri(parentSubject, PredefinedTokens.RESOURCE_AVAILABILITY_SUMMARY_INTERVAL);
			
			IntegerField suffix= IntegerField.get(i);
			NmxField indexSubject= NmxFieldFactory.addSuffixToUri(intervalSubject, suffix);
			
			// The index serves both as the URI suffix and as the ordered position under the
			// parent.
			model.addOrderedPart(parentSubject, indexSubject, i);
			model.setType(indexSubject, PredefinedTokens.NMX_TYPE_AVAILABILITY_SUMMARY_INTERVAL);
	
			// Only negative values are omitted. A percentage or count of 0 is still written.
			if (availabilityPercentage >= 0)
			{
				// create the triples for the availability interval percentage
				NmxField pcSubject= NmxFieldFactory.addSuffixToUri(intervalSubject, PredefinedTokens.RESOURCE_PERCENT_AVAILABILITY);
				pcSubject= NmxFieldFactory.addSuffixToUri(pcSubject, suffix);
	
				// add the subjects to the bundle
				model.addPart(indexSubject, pcSubject);
	
				// add the types to the bundle
				model.setType(pcSubject, PredefinedTokens.NMX_TYPE_PERCENT_AVAILABILITY);
				model.setValue(pcSubject, NmxNumber.get(availabilityPercentage));

			}

			if (numGaps >= 0)
			{
				// create the triples for the number of gaps in an interval
				NmxField gapSubject= NmxFieldFactory.addSuffixToUri(intervalSubject, PredefinedTokens.RESOURCE_NUMBER_OF_GAPS);
				gapSubject= NmxFieldFactory.addSuffixToUri(gapSubject, suffix);

				model.addPart(indexSubject, gapSubject);
				model.setType(gapSubject, PredefinedTokens.NMX_TYPE_NUMBER_OF_GAPS);
				model.setValue(gapSubject, NmxNumber.get(numGaps));
			}
			
			if(numTimeTears >= 0)
			{
				// create the triples for the number of time tears in an interval
				NmxField timTearSubject= NmxFieldFactory.addSuffixToUri(intervalSubject, PredefinedTokens.RESOURCE_NUMBER_OF_INTERVAL_TIME_TEARS);
				timTearSubject= NmxFieldFactory.addSuffixToUri(timTearSubject, suffix);
				
				model.addPart(indexSubject, timTearSubject);
				model.setType(timTearSubject, PredefinedTokens.NMX_TYPE_NUMBER_OF_INTERVAL_TIME_TEARS);
				model.setValue(timTearSubject, NmxNumber.get(numTimeTears));
			}

		}

		protected boolean isStoreInfoFound()
		{
			return !m_summaries.isEmpty();
		}

		@Override
		public NmxField getRootType()
		{
			return m_timeSeriesOnly ? PredefinedTokens.NMX_TYPE_AVAILABILITY_SUMMARY_TIME_SERIES :
				PredefinedTokens.NMX_TYPE_AVAILABILITY_SUMMARY_ALL;
		}

		@Override
		public NmxField getRootResource()
		{
			return StoreTimedNmxField.getTimedField(PredefinedTokens.RESOURCE_AVAILABILITY_SUMMARY);
		}
	}
}
