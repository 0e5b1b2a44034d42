/*
 * Builds, for each requested band, a described map region: a rectangle with a north-west and a
 * south-east corner, each tied to a location taken from the store's available region for that
 * band. For each band, the triples for the band, the rectangle and its two corners are added to
 * the shared bundle first, and only then is the region looked up and the corners given locations.
 * If any band has no region, a 410 response is sent and the remaining bands are skipped.
 */
package ca.syberia.apollo.core.store.availability;

import ca.syberia.field.BandId;
import ca.syberia.field.LocationField;
import ca.syberia.field.MultiField;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.geographic.EarthLocation;
import ca.syberia.geographic.MapRectangle;
import ca.syberia.rdf.MetaBundle;
import ca.syberia.rdf.Triple;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MapRegionRequestHandler extends AbstractRequestHandlerTriples
{
	/**
	 * Constructor for MapRegionRequestHandler
	 * @param request incoming http request
	 * @param response http response
	 */
	public MapRegionRequestHandler(HttpServletRequest request, HttpServletResponse response)
	{
		super(request, response);
	}
	
	@Override
	protected void createTriples(HttpServletRequest req, NmxField requestType, NmxField uri) throws Exception
	{
		MetaBundle bundle = getBundle();
		
		NmxField mapRegionUri = addRootTriple(getRootResource(), getRootType());
		
		// The band values are read from getBands() by index, so each one is turned into a BandId,
		// and a rectangle chain is built below it, in request order.
		for ( int i = 0; i < getBands().length; i++ )
		{
			BandId bandId = BandId.get(getBands()[i]);
			
			NmxField bandIdUri = addBandTriples(mapRegionUri, bandId);
			
			NmxField rectangularRegionUri = addRectangularRegionTriple(bundle, bandIdUri);
			
			NmxField northWestUri = addNorthWestTriple(bundle, rectangularRegionUri);
			
			NmxField southEastUri = addSouthEastTriple(bundle, rectangularRegionUri);
			
			// The cast means the store is expected to return a MapRectangle here, or null when no
			// region is available for the band.
			MapRectangle region = (MapRectangle) getStore().getAvailableMapRegion(BandId.get(getBands()[i]));
			
			// The corner parts for this band are already in the bundle at this point; returning
			// stops the loop, so later bands get nothing added.
			if ( region == null )
			{
				ErrorResponse.sendErrorMessage(getResponse(), HttpServletResponse.SC_GONE, "No MapRegion found!");
				return;
			}
			
			addEarthLocations(bundle, northWestUri, southEastUri, region);
		}
	}

	/**
	 * Each corner gets one location triple, made from the matching corner of the region.
	 */
	private void addEarthLocations(MetaBundle bundle, NmxField northWestUri, NmxField southEastUri, MapRectangle region)
	{
		bundle.addTriple(new Triple(	northWestUri, 
									PredefinedTokens.NMX_TERMS_LOCATION, 
									new LocationField(new EarthLocation(region.getNorthWest(), 0)), 
									true	));
		bundle.addTriple(new Triple(	southEastUri, 
								PredefinedTokens.NMX_TERMS_LOCATION, 
								new LocationField(new EarthLocation(region.getSouthEast(), 0)), 
								true	));
	}

	private NmxField addSouthEastTriple(MetaBundle bundle, NmxField rectangularRegionUri)
	{
		// The corner's identifier comes from the rectangle's identifier combined with a fixed
		// token, so corners under different bands stay distinct.
		NmxField southEastUri = MultiField.get(rectangularRegionUri, PredefinedTokens.RESOURCE_SOUTH_EAST);
		
		bundle.addPart(rectangularRegionUri, southEastUri);
		
		bundle.setType(southEastUri, PredefinedTokens.NMX_TYPE_SE_COORDINATE);
		return southEastUri;
	}

	private NmxField addNorthWestTriple(MetaBundle bundle, NmxField rectangularRegionUri)
	{
		NmxField northWestUri = MultiField.get(rectangularRegionUri, PredefinedTokens.RESOURCE_NORTH_WEST);
		
		bundle.addPart(rectangularRegionUri, northWestUri);
		
		bundle.setType(northWestUri, PredefinedTokens.NMX_TYPE_NW_COORDINATE);
		return northWestUri;
	}

	private NmxField addRectangularRegionTriple(MetaBundle bundle, NmxField bandIdUri)
	{
		NmxField rectangularRegionUri = MultiField.get(bandIdUri, PredefinedTokens.RESOURCE_MAP_RECTANGLE);
		
		bundle.addPart(bandIdUri, rectangularRegionUri);
		
		bundle.setType(rectangularRegionUri, PredefinedTokens.NMX_TYPE_RECTANGLE);
		return rectangularRegionUri;
	}
	
	@Override
	protected boolean areSpecificParamsValid() throws Exception
	{
		// Both checks must pass; with &&, the band check runs only when the inherited validation
		// succeeds.
		return super.areSpecificParamsValid() && areBandsValid(true);
	}
	
	@Override
	public NmxField getRootType()
	{
		return PredefinedTokens.NMX_TYPE_REGION;
	}
	
	@Override
	public NmxField getRootResource()
	{
		return PredefinedTokens.RESOURCE_MAP_REGION;
	}
	
	@Override
	protected boolean canHandleMultipleStores()
	{
		// Returning false marks this handler as working against a single store, the one getStore()
		// returns in createTriples.
		return false;
	}
}
