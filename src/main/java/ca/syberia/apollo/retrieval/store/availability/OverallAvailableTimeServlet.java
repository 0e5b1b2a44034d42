/*
 * Reports each requested band's overall available time range as RDF triples. For every request the
 * servlet builds an AvailableTimesRequestHandler, which reads start and end times in its
 * constructor and checks that bands were given. getStoreInfo then asks the store for each band's
 * TimeRange and keeps the results in a shared map. createTriples reads that map to write one
 * time-range resource under each band's subject beneath the root, so getStoreInfo must run first;
 * if the map is empty, an error response is sent instead.
 */
package ca.syberia.apollo.retrieval.store.availability;

import ca.syberia.apollo.core.servlet.ErrorResponse;
import ca.syberia.apollo.retrieval.store.retrieval.servlet.AbstractTriplesRequestHandler;
import ca.syberia.apollo.retrieval.store.retrieval.servlet.AbstractTriplesRetrievalServlet;
import ca.syberia.field.BandId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxTime;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.range.TimeRange;
import ca.syberia.rdf.NmxRdfModel;
import ca.syberia.rdf.TripleFactory;
import ca.syberia.store.RetrievalStore;

import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Service calls and corresponding input parameters:
 * <POST><URL>:<PORT>/retrieval/availability/overalltime?{parameters: space separated list}</POST>
 * <P>
 * URL and PORT is server dependent.<br>
 * The only parameter is BANDS - space separated list of bandIds.
 */

public class OverallAvailableTimeServlet extends AbstractTriplesRetrievalServlet
{
	public static final String BASE_URI = "/retrieval/availability/overalltime";
	
	public OverallAvailableTimeServlet()
	{
	}

	@Override
	protected AbstractTriplesRequestHandler createRequestHandler(HttpServletRequest req, HttpServletResponse response) throws ParseException
	{
			// A ParseException from the handler's constructor propagates to the caller instead of
			// becoming an error response here.
			return new AvailableTimesRequestHandler(req, response);
	}


	static class AvailableTimesRequestHandler extends AbstractTriplesRequestHandler
	{
		/**
		 * The LinkedHashMap keeps bands in the order getBandIds returned them, so band triples
		 * come out in that same order.
		 */
		private final Map<BandId, TimeRange> m_overallAvailableTime;

		public AvailableTimesRequestHandler(HttpServletRequest req, HttpServletResponse response) throws ParseException
		{
			super(req, response);
			setStartAndEndTimes(req);
			m_overallAvailableTime = new LinkedHashMap<BandId, TimeRange>();
		}

		public boolean areParametersValid()
		{
			// Thanks to the short-circuit, the band check runs only after base validation passes.
			return super.areParametersValid() && areBandsValid(true);
		}

		protected boolean getStoreInfo(RetrievalStore store, HttpServletRequest req) throws Exception
		{
			Set<BandId> bands= getBandIds();
			// With no bands the store is never queried, and false is returned.
			if (bands == null || bands.isEmpty())
				return false;
			for (BandId band : bands)
			{
				TimeRange availableTime=
					store.getOverallAvailableTime(band);
				// A null range returned by the store still makes the map non-empty;
				// addTimeRangeForEachBand then emits the band subject without time triples.
				getOverallAvailableTime().put(band, availableTime);
			}
			return !getOverallAvailableTime().isEmpty();
		}
	
		protected void createTriples(HttpServletRequest req, NmxField type, NmxField resource)
		{
			if (isStoreInfoFound())
			{
				NmxRdfModel model = getModel();
				Set<BandId> bands = getOverallAvailableTime().keySet();
				NmxField overallAvailableTimeSubject = addRootTriple(resource, type);
				for (BandId band : bands)
				{
					addTimeRangeForEachBand(model, overallAvailableTimeSubject, band);
				}
			}
			else
				ErrorResponse.sendErrorMessage(this, getResponse(), HttpServletResponse.SC_INTERNAL_SERVER_ERROR, 
					"No packet ranges found");
		}

		private void addTimeRangeForEachBand(NmxRdfModel model, NmxField parentSubject, BandId band)
		{
			NmxField bandSubject= addBandTriples(parentSubject, band);
			TimeRange timeRange= getOverallAvailableTime().get(band);
			if (timeRange != null)
				addTimeTriples(model, bandSubject, timeRange);
		}

		private void addTimeTriples(NmxRdfModel model, NmxField parentSubject, TimeRange timeRange)
		{
			long startTimeNanos = timeRange.getStart();
			long endTimeNanos = timeRange.getEnd();
			// Combining the band subject with the time-range token gives each band its own
			// time-range resource.
			NmxField timeRangeSubject = NmxFieldFactory.loadResource(new NmxField[] {parentSubject, PredefinedTokens.RESOURCE_TIME_RANGE});
			model.addPart(parentSubject, timeRangeSubject);
			model.setType(timeRangeSubject, PredefinedTokens.NMX_TYPE_TIME);
			// Start is inclusive and end exclusive: a start of 100 and an end of 200 nanoseconds
			// covers times 100 through 199.
			model.addTriple(TripleFactory.triple(timeRangeSubject, PredefinedTokens.NMX_TERMS_START_INCLUSIVE, NmxTime.get(startTimeNanos), true));
			model.addTriple(TripleFactory.triple(timeRangeSubject, PredefinedTokens.NMX_TERMS_END_EXCLUSIVE, NmxTime.get(endTimeNanos), true));
		}

		protected boolean isStoreInfoFound()
		{
			return getOverallAvailableTime() != null && !getOverallAvailableTime().isEmpty();
		}

		public Map<BandId, TimeRange> getOverallAvailableTime()
		{
			return m_overallAvailableTime;
		}
		
		@Override
		public NmxField getRootType()
		{
			return PredefinedTokens.NMX_TYPE_OVERALLAVAILABLETIME;
		}

		@Override
		public NmxField getRootResource()
		{
			return PredefinedTokens.RESOURCE_OVERALLAVAILABLETIME;
		}
	}
}
