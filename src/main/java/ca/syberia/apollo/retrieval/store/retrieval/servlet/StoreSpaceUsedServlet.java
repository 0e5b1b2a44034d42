/*
 * Serves the store's space-used statistic through the shared triples retrieval base classes. Each
 * request gets a new StoreSpaceUsedRequestHandler, which supplies the root type and resource, and
 * the statistic type and resource. It also reads space used from getStore() for one band or for
 * the whole store.
 */
package ca.syberia.apollo.retrieval.store.retrieval.servlet;

import ca.syberia.field.BandId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StoreSpaceUsedServlet extends AbstractTriplesRetrievalServlet
{

	public static final String BASE_URI = "/retrieval/storeSpaceUsed";

	@Override
	protected AbstractTriplesRequestHandler createRequestHandler( HttpServletRequest request, HttpServletResponse response )
	{

		return new StoreSpaceUsedRequestHandler( request, response );

	}

	static class StoreSpaceUsedRequestHandler extends AbstractSingleStatisticPerBandTriplesRequestHandler
	{

		private long m_spaceUsed;

		public StoreSpaceUsedRequestHandler( HttpServletRequest request, HttpServletResponse response )
		{

			super( request, response );

			setSpaceUsed( 0 );

		}

		/**
		 * The stored value is a long, but this returns float, so Java widens it on return.
		 */
		public float getSpaceUsed()
		{
			return m_spaceUsed;
		}

		/**
		 * Final because the constructor calls it, so an override would run before the subclass was
		 * fully set up.
		 */
		public final void setSpaceUsed( long spaceUsed )
		{
			m_spaceUsed = spaceUsed;
		}

		@Override
		public NmxField getRootType()
		{

			return PredefinedTokens.NMX_TYPE_SPACE_USED;

		}

		@Override
		public NmxField getRootResource()
		{

			return PredefinedTokens.RESOURCE_CONTROLLER_STORE_SPACE_USED;

		}

		@Override
		protected NmxField getStatisticResource()
		{

			return PredefinedTokens.RESOURCE_STORE_SPACE_USED;

		}

		@Override
		protected NmxField getStatisticType()
		{

			return PredefinedTokens.NMX_TYPE_STORE_SPACE_USED;

		}

		@Override
		protected NmxNumber getStatistic( BandId bandId )
		{
			NmxNumber askedNumber;
			// A non-null band reads getSpaceUsed(bandId). A null band falls through to the
			// store-wide getSpaceUsed().
			if( bandId != null ) {
				askedNumber = NmxNumber.get( getStore().getSpaceUsed( bandId ) );
			} else {
				askedNumber = NmxNumber.get( getStore().getSpaceUsed() );
			}

			return askedNumber;
		}

	}

}
