/*
 * Answers a request for the positions a store holds over a time range, per band, as triples. The
 * constructor parses start and end times and two optional tolerances. createTriples passes the
 * bands, the single time range and the tolerances to the store. For each band returned, it writes
 * a list node tagged with the band id, and for each position time range a numbered node holding a
 * time range and a position. A store IOException or TooManyGapsInStoreException is answered with a
 * 500 from inside createTriples.
 */
package ca.syberia.apollo.retrieval.store.retrieval.servlet;

import ca.syberia.apollo.core.servlet.ErrorResponse;
import ca.syberia.apollo.core.servlet.ServletHelper;
import ca.syberia.field.BandId;
import ca.syberia.field.IntegerField;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxTime;
import ca.syberia.field.PositionField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.geographic.positiontr.PositionTimeRange;
import ca.syberia.geographic.positiontr.PositionTimeRangeList;
import ca.syberia.geographic.positiontr.PositionTimeRangeListTolerancesImpl;
import ca.syberia.range.TimeRange;
import ca.syberia.range.TimeRangeList;
import ca.syberia.rdf.NmxRdfModel;
import ca.syberia.rdf.TripleFactory;
import ca.syberia.store.exception.TooManyGapsInStoreException;

import java.io.IOException;
import java.text.ParseException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet returns the positions available in a store, per band, over a time range.
 */
public class AvailablePositionsServlet 
	extends
		AbstractTriplesRetrievalServlet
{
	/**
	 * URI of this servlet.
	 */
	public static final String BASE_URI = "/retrieval/availablePositions";
	
	
	/**
	 * Both tolerance parameters are optional; when absent, the constructor falls back to fixed
	 * defaults.
	 */
	public static final String PARAM_TIME_TOLERANCE_NANOS = "timeToleranceNanos";
	public static final String PARAM_POSITION_TOLERANCE_METRES = "positionToleranceMetres";

	//***************************************************************** Request Handler

	static final class AvailablePositionsRequestHandler
		extends
			AbstractTriplesRequestHandler
	{

		/**
		 * Built once per request in the constructor and passed unchanged to the store query.
		 */
		private final PositionTimeRangeListTolerancesImpl m_tolerances;



		/**
		 * Constructor
		 * @param request
		 * @param aResponse
		 * @throws ParseException 
		 */
		AvailablePositionsRequestHandler(final HttpServletRequest request, final HttpServletResponse aResponse) throws ParseException
		{
			super(request, aResponse);
			
			// Start and end times are parsed before the tolerances; a ParseException raised here
			// leaves createRequestHandler, and doGet answers it with a 400.
			setStartAndEndTimes(request);
			final Long timeTolerance = ServletHelper.parseOptionalLong(request, PARAM_TIME_TOLERANCE_NANOS);
			final Double positionTolerance = ServletHelper.parseOptionalDouble(request, PARAM_POSITION_TOLERANCE_METRES);
			// A missing time tolerance becomes Long.MAX_VALUE and a missing position tolerance
			// becomes -1.0; for example, timeToleranceNanos=5000 with no position parameter gives
			// 5000 and -1.0.
			m_tolerances = new PositionTimeRangeListTolerancesImpl(timeTolerance == null?Long.MAX_VALUE:timeTolerance.longValue(),
				positionTolerance == null?-1.0:positionTolerance.doubleValue());
		} // AvailablePositionsRequestHandler


		/**
		 * Get the available positions from the store and send back, for each band, a list of
		 * position time ranges tagged with the band id.
		 * @see ca.syberia.apollo.retrieval.store.retrieval.servlet.AbstractTriplesRequestHandler#createTriples(javax.servlet.http.HttpServletRequest, ca.syberia.field.NmxField, ca.syberia.field.NmxField)
		 */
		@Override
		protected void createTriples(final HttpServletRequest request, final NmxField rootType, final NmxField rootResource)
		{
			final NmxRdfModel model = getModel();
			
			final NmxField root = addRootTriple(getRootResource(), getRootType());
			
			try 
			{
				// The requested time range is wrapped as a one-element TimeRangeList, and band
				// lists are written in the returned map's iteration order.
				final Map<BandId, PositionTimeRangeList> positionTimeRangesAvailable = 
					getStore().getAvailablePositions(
						getBandIds(),
						new TimeRangeList(new TimeRange[]{getTimeRange()}),
						m_tolerances);
				
				for (Map.Entry<BandId,PositionTimeRangeList> entry :positionTimeRangesAvailable.entrySet())
				{
					final BandId bandId = entry.getKey();
					final PositionTimeRangeList list = entry.getValue();
					
					// The list node's URI is the band's field plus the list suffix, so each band
					// gets a distinct list node under the root.
					final NmxField listResource = NmxFieldFactory.addSuffixToUri(
						bandId.toField(), 
						PredefinedTokens.RESOURCE_POSITIONTIMERANGELIST);
					
					model.setType(
						listResource,
						PredefinedTokens.NMX_TYPE_POSITIONTIMERANGELIST);
					
					model.addPart(
						root,
						listResource);
					
					model.addTriple(
						TripleFactory.triple(
							listResource,
							PredefinedTokens.NMX_TERMS_BANDID,
							bandId.toField(),
							true));


					// The counter restarts for each band, and ++i numbers the ranges from 1, so
					// the first range gets suffix 1 and the second gets 2.
					int i = 0;
					for (final PositionTimeRange range : list)
					{
						// The range node's URI is the list URI plus the range suffix plus the
						// counter, which keeps the ranges within one list distinct.
						final NmxField positionTimeRangeResource = 
							NmxFieldFactory.addSuffixToUri(
								NmxFieldFactory.addSuffixToUri(
									listResource, 
									PredefinedTokens.RESOURCE_POSITIONTIMERANGE),
								IntegerField.get(++i));

						model.setType(
							positionTimeRangeResource,
							PredefinedTokens.NMX_TYPE_POSITIONTIMERANGE);
						
						model.addPart(
							listResource,
							positionTimeRangeResource);
						
						
						final NmxField timeRangeResource = NmxFieldFactory.addSuffixToUri(
							positionTimeRangeResource, 
							PredefinedTokens.RESOURCE_TIME_RANGE);
						
						model.addPart(
							positionTimeRangeResource,
							timeRangeResource);
						
						model.setType(
							timeRangeResource,
							PredefinedTokens.NMX_TYPE_TIME);

						final TimeRange timeRange = range.getTimeRange();
						model.addTriple(
							TripleFactory.triple(
								timeRangeResource,
								PredefinedTokens.NMX_TERMS_START_INCLUSIVE,
								NmxTime.get(timeRange.getStart()),
								true));
						// The start is always tagged inclusive, while the end predicate follows
						// the range: an inclusive end is tagged end-inclusive, otherwise
						// end-exclusive.
						model.addTriple(
							TripleFactory.triple(
								timeRangeResource,
								timeRange.isEndInclusive()?PredefinedTokens.NMX_TERMS_END_INCLUSIVE:
									PredefinedTokens.NMX_TERMS_END_EXCLUSIVE,
								NmxTime.get(timeRange.getEnd()),
								true));
						
						
						final NmxField positionResource = NmxFieldFactory.addSuffixToUri(
							positionTimeRangeResource,
							PredefinedTokens.RESOURCE_POSITION);
						model.addPart(
							positionTimeRangeResource,
							positionResource);
						model.setType(
							positionResource,
							PredefinedTokens.NMX_TYPE_POSITION);
						// The position itself goes in as the node's value, wrapped by
						// PositionField.
						model.setValue(
							positionResource,
							PositionField.get(range.getPosition()));
					} // for	
				} // for
			} // try
			catch (final IOException e) {
				// The error is sent here because createTriples declares no checked exceptions, so
				// store failures cannot propagate to doGet.
				ErrorResponse.sendErrorMessage(this, getResponse(), 500, null, e);
			} 
			catch (final TooManyGapsInStoreException e) {
				ErrorResponse.sendErrorMessage(this, getResponse(), 500, null, e);
			}
		} // createTriples


		/* (non-Javadoc)
		 * @see ca.syberia.apollo.core.servlet.RetrievalRequestHandler#areParametersValid()
		 */
		@Override
		public boolean areParametersValid() 
		{
			// Parameters must pass the superclass checks and areBandsValid(true); when this is
			// false, doGet returns before the store is queried.
			return super.areParametersValid() && areBandsValid(true);
		}


		/* (non-Javadoc)
		 * @see ca.syberia.apollo.retrieval.store.retrieval.servlet.AbstractTriplesRequestHandler#getRootType()
		 */
		public NmxField getRootType() 
		{
			return PredefinedTokens.NMX_TYPE_POSITIONTIMERANGELISTMAP;
		}


		/* (non-Javadoc)
		 * @see ca.syberia.apollo.retrieval.store.retrieval.servlet.AbstractTriplesRequestHandler#getRootResource()
		 */
		public NmxField getRootResource() 
		{
			return PredefinedTokens.RESOURCE_POSITIONTIMERANGELISTMAP;
		}
	} // AvailablePositionsRequestHandler



	@Override
	protected AbstractTriplesRequestHandler createRequestHandler(final HttpServletRequest request, final HttpServletResponse aResponse)
	throws ParseException
	{
		// The constructor may throw ParseException, which createRequestHandler declares so that
		// doGet can answer it with a 400.
		return new AvailablePositionsRequestHandler(request, aResponse);
	} // createRequestHandler
	
	
	
	
}
