/*
 * Serves a store space-used query through the triples request handler base: this subclass supplies
 * the tokens naming the root and the asked number, and computes that number from the store, either
 * for one band or for the whole store.
 */
package ca.syberia.apollo.core.store.availability;

import ca.syberia.field.BandId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SpaceUsedRequestHandler extends AbstractRequestHandlerTriples
{
	private long m_spaceUsed;
	
 	public SpaceUsedRequestHandler( HttpServletRequest request,  HttpServletResponse response )
 	{
 		super( request, response );
 		setSpaceUsed(0);
 	}

 	public float getSpaceUsed()
  	{
  		return m_spaceUsed;
	}

 	public void setSpaceUsed( long spaceUsed )
	{
		m_spaceUsed = spaceUsed;
	}
 	
	public NmxField getRootType()
	{
		return PredefinedTokens.NMX_TYPE_SPACE_USED;
	}
	
	public NmxField getRootResource()
	{
		return PredefinedTokens.RESOURCE_CONTROLLER_STORE_SPACE_USED;
	}
	
	protected NmxField getAskedNumberResource()
	{
		return PredefinedTokens.RESOURCE_STORE_SPACE_USED;
	}

	protected NmxField getAskedNumberType()
	{
		return PredefinedTokens.NMX_TYPE_STORE_SPACE_USED;
	}
	
	/**
	 * A null bandId asks the store for its total usage; any other band id asks only for that
	 * band's usage.
	 */
	protected NmxNumber getAskedNumber( BandId bandId )
	{
		NmxNumber askedNumber;
		
		if( bandId != null )
		{
			askedNumber = new NmxNumber( getStore().getSpaceUsed( bandId ) );
		}
		else
		{
			askedNumber = new NmxNumber( getStore().getSpaceUsed() );
		}
		
		return askedNumber;
	}

	/**
	 * Tells the base handler that this query does not span multiple stores.
	 */
	protected boolean canHandleMultipleStores()
	{
		return false;
	}
}
