/*
 * Answers a request for the map region a store has available, per band, as triples. The handler
 * requires valid bands. For each band it builds a chain of nodes: root, band, rectangle, then
 * north-west and south-east corners. It then asks the store for that band's MapRectangle and
 * attaches both corners' latitude and longitude as locations. If the store has no region for a
 * band, a 410 is sent and the remaining bands are not processed.
 */
package ca.syberia.apollo.retrieval.store.retrieval.servlet;

import ca.syberia.apollo.core.servlet.ErrorResponse;
import ca.syberia.field.BandId;
import ca.syberia.field.MultiField;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.PositionField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.geographic.MapRectangle;
import ca.syberia.geographic.Position;
import ca.syberia.rdf.NmxRdfModel;
import ca.syberia.rdf.TripleFactory;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet can return the AvailableMapRegion of a store.
 * 
 */

public class AvailableMapRegionServlet
	extends
		AbstractTriplesRetrievalServlet
{

	/**
	 * URI of this servlet
	 */
	public static final String BASE_URI = "/retrieval/availableMapRegion";
	

	//***************************************************************** Request Handler

	static class AvailableMapRegionRequestHandler
		extends
			AbstractTriplesRequestHandler
	{

		
		public AvailableMapRegionRequestHandler(final HttpServletRequest request, final HttpServletResponse response)
		{
			super(request, response);
		} // AvailableMapRegionRequestHandler
		
		
		@Override
		protected void createTriples(final HttpServletRequest request, NmxField rootType, NmxField rootResource)
		{
			final NmxRdfModel bundle = getModel();
			
			// The root node comes from getRootResource and getRootType directly; the rootType and
			// rootResource passed in come from the same two calls in createAndSendStoreInfo.
			final NmxField mapRegionMultiField = addRootTriple(getRootResource(), getRootType());

			for (int i = 0; i < getBands().length; i++)
			{
				final BandId bandId = BandId.get(getBands()[i]);
				final NmxField bandMultiField = addBandTriples(mapRegionMultiField, bandId);

				// The rectangle and corner nodes are built first and receive their locations only
				// after the region is fetched below.
				final NmxField rectangularRegionMultiField = addRectangularRegionTriple(bundle, bandMultiField);

				final NmxField northWestMultiField = addNorthWestTriple(bundle, rectangularRegionMultiField);

				final NmxField southEastMultiField = addSouthEastTriple(bundle, rectangularRegionMultiField);
				
				// The region is looked up by the same band string that gave bandId above. The
				// result is cast to MapRectangle, so any other region type throws
				// ClassCastException, which doGet answers with a 500.
				final MapRectangle region = (MapRectangle) getStore().getAvailableMapRegion(BandId.get(getBands()[i]));
				
				if (region ==null)
				{
					// return 410 gone
					
					ErrorResponse.sendErrorMessage(this, getResponse(), 410, "No map region found");
					// Returning leaves the whole loop, so bands after the first one without a
					// region get no corner locations.
					return;
				}
				
				addEarthLocations(bundle, northWestMultiField, southEastMultiField, region);
				
			} // for
		}
		
		
		private void addEarthLocations(final NmxRdfModel bundle, final NmxField northWestMultiField, 
			final NmxField southEastMultiField, final MapRectangle region)
		{
			// Each corner's location is a Position built from its latitude and longitude in
			// microdegrees, with 0 as the third argument.
			bundle.addTriple(TripleFactory.triple(northWestMultiField, 
				PredefinedTokens.NMX_TERMS_LOCATION, 
				PositionField.get(new Position(region.getNorthWest().getLatitudeMicrodegrees(), 
				region.getNorthWest().getLongitudeMicrodegrees(), 0)), true));
			
			bundle.addTriple(TripleFactory.triple(southEastMultiField, 
				PredefinedTokens.NMX_TERMS_LOCATION, 
				PositionField.get(new Position(region.getSouthEast().getLatitudeMicrodegrees(), 
				region.getSouthEast().getLongitudeMicrodegrees(), 0)), true));
		}


		private NmxField addSouthEastTriple(final NmxRdfModel bundle, final NmxField rectangularRegionMultiField)
		{
			// The corner node is derived from the rectangle node plus the south-east resource, so
			// each band's rectangle gets its own corners.
			final NmxField southEastMultiField = MultiField.get(rectangularRegionMultiField, PredefinedTokens.RESOURCE_SOUTH_EAST);
			
			bundle.addPart(rectangularRegionMultiField, southEastMultiField);
			bundle.setType(southEastMultiField, PredefinedTokens.NMX_TYPE_SE_COORDINATE);
			return southEastMultiField;
		}


		private NmxField addNorthWestTriple(final NmxRdfModel bundle, final NmxField rectangularRegionMultiField)
		{
			final NmxField northWestMultiField = MultiField.get(rectangularRegionMultiField, PredefinedTokens.RESOURCE_NORTH_WEST);
			bundle.addPart(rectangularRegionMultiField, northWestMultiField);
			bundle.setType(northWestMultiField, PredefinedTokens.NMX_TYPE_NW_COORDINATE);
			return northWestMultiField;
		}

		
		private NmxField addRectangularRegionTriple(final NmxRdfModel bundle, final NmxField bandMultiField)
		{
			// Unlike the corners, the rectangle node is made with NmxFieldFactory.loadResource
			// from the band node and the map rectangle resource.
			final NmxField rectangularRegionMultiField = NmxFieldFactory.loadResource(new 
				NmxField[] { bandMultiField, PredefinedTokens.RESOURCE_MAP_RECTANGLE});
			bundle.addPart(bandMultiField, rectangularRegionMultiField);
			bundle.setType(rectangularRegionMultiField, PredefinedTokens.NMX_TYPE_RECTANGLE);
			return rectangularRegionMultiField;
		}


		/* (non-Javadoc)
		 * @see ca.syberia.apollo.core.servlet.RetrievalRequestHandler#areParametersValid()
		 */
		@Override
		public boolean areParametersValid() 
		{
			// Parameters must pass the superclass checks and areBandsValid(true); when this is
			// false, doGet returns before handleRequest, so no model is built.
			return super.areParametersValid() && areBandsValid(true);
		}


		/* (non-Javadoc)
		 * @see ca.syberia.apollo.retrieval.store.retrieval.servlet.AbstractTriplesRequestHandler#getRootType()
		 */
		public NmxField getRootType() 
		{
			return PredefinedTokens.NMX_TYPE_REGION;
		}


		/* (non-Javadoc)
		 * @see ca.syberia.apollo.retrieval.store.retrieval.servlet.AbstractTriplesRequestHandler#getRootResource()
		 */
		public NmxField getRootResource() 
		{
			return PredefinedTokens.RESOURCE_MAP_REGION;
		}
	} // AvailableMapRegionRequestHandler
	
	
	//***************************************************************** Servlet	

	@Override
	protected AbstractTriplesRequestHandler createRequestHandler(final HttpServletRequest request, final HttpServletResponse aResponse)
	{
		// A new handler is made per request because each handler owns its model and the bands
		// parsed in its constructor.
		return new AvailableMapRegionRequestHandler(request, aResponse);
	} // createRequestHandler
	
	
	
}
