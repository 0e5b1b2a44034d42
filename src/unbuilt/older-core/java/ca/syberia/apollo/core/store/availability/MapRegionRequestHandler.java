/*
 * Builds a metadata bundle of triples describing, for each requested band, the map rectangle the
 * store has data for. Each band gets a chain of nodes under the root: a band node, a rectangle
 * node, and north-west and south-east corner nodes. Each of these is linked as a part of its
 * parent and given a type, and the rectangle's corners are attached as locations. Validation
 * requires bands.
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

public class MapRegionRequestHandler extends AbstractRequestHandlerTriples {

    
    public MapRegionRequestHandler(HttpServletRequest request, HttpServletResponse response)
    {
       super(request, response);
    }

    
 /**
  * The corner nodes go into the bundle before the region lookup. So when a band has no region, the
  * 410 is sent after earlier bands and this band's nodes are already in the bundle, and later
  * bands are never processed.
  */
 protected void createTriples(HttpServletRequest request, NmxField rootType, NmxField rootResource) throws Exception
  {
    MetaBundle bundle = getBundle();
    MapRectangle region = null;

    NmxField mapRegionMultiField = addRootTriple(getRootResource(),getRootType());
    
    for(int i=0; i < getBands().length; i++)
    {
       NmxField bandMultiField = addBandTriples(mapRegionMultiField, 
             new BandId(getBands()[i]));
       
       NmxField rectangularRegionMultiField = 
          addRectangularRegionTriple(bundle, bandMultiField);

       NmxField northWestMultiField = 
    	   addNorthWestTriple(bundle, rectangularRegionMultiField);
       
       NmxField southEastMultiField = 
    	   addSouthEastTriple(bundle, rectangularRegionMultiField);
       
       region = (MapRectangle)getStore()
            .getAvailableMapRegion(new BandId(getBands()[i]));
        
        if(region == null)
        {
           ErrorResponse.sendErrorMessage(getResponse(), 
         			410, "No MapRegion found!");
           return;
        }
        
        addEarthLocations(bundle, northWestMultiField, southEastMultiField, region);
    } 


  }

  /**
   * Each corner becomes an EarthLocation built with 0 as its second argument and is stored as a
   * location triple on its corner node.
   */
  private void addEarthLocations(MetaBundle bundle,
		NmxField northWestMultiField,
		NmxField southEastMultiField, MapRectangle region) 
  {
     bundle.addTriple(new Triple(northWestMultiField, 
    		 PredefinedTokens.NMX_TERMS_LOCATION,
             new LocationField(new EarthLocation(region.getNorthWest(), 0)), true));
    	
    	 bundle.addTriple(new Triple(southEastMultiField, 
    			PredefinedTokens.NMX_TERMS_LOCATION,
	             new LocationField(new EarthLocation(region.getSouthEast(), 0)), true));
	
  }

  private NmxField addSouthEastTriple(MetaBundle bundle,
                                    NmxField rectangularRegionMultiField)
  {
     NmxField southEastMultiField = new MultiField(rectangularRegionMultiField, 
      	     PredefinedTokens.RESOURCE_SOUTH_EAST);
     bundle.addPart(rectangularRegionMultiField, southEastMultiField);
     bundle.setType(southEastMultiField, PredefinedTokens.NMX_TYPE_SE_COORDINATE);
     
    return southEastMultiField;
  }
  
  private NmxField addNorthWestTriple(MetaBundle bundle,
                                 NmxField rectangularRegionMultiField)
  {
     NmxField northWestMultiField = new MultiField(rectangularRegionMultiField, 
      	     PredefinedTokens.RESOURCE_NORTH_WEST);
     bundle.addPart(rectangularRegionMultiField, northWestMultiField);
     bundle.setType(northWestMultiField, PredefinedTokens.NMX_TYPE_NW_COORDINATE);
     
    return northWestMultiField;
  }

  /**
   * This helper and the two above it each create a child node under a parent, named by a fixed
   * resource token, record it as a part of the parent, give it a type, and return it so the next
   * level can hang off it.
   */
  private NmxField addRectangularRegionTriple(MetaBundle bundle, NmxField bandMultiField)
  {
    NmxField rectangularRegionMultiField = new MultiField(bandMultiField, 
     	     PredefinedTokens.RESOURCE_MAP_RECTANGLE);
    bundle.addPart(bandMultiField, rectangularRegionMultiField);
    bundle.setType(rectangularRegionMultiField, PredefinedTokens.NMX_TYPE_RECTANGLE);
    
   return rectangularRegionMultiField;
  }
  
  /**
   * The band check runs only when the base checks pass, because of the short-circuit &&.
   */
  protected boolean areSpecificParamsValid() throws Exception
  {
    return super.areSpecificParamsValid() && areBandsValid(true);
  }
  
  public NmxField getRootType()
  {
    return PredefinedTokens.NMX_TYPE_REGION;
  }

  public NmxField getRootResource()
  {
    return PredefinedTokens.RESOURCE_MAP_REGION;
  }
  
  protected boolean canHandleMultipleStores()
  {
	  return false;
  }
}
