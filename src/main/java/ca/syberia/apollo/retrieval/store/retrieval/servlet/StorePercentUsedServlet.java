/*
 * Serves the store's percentage-used statistic through the shared triples retrieval base classes.
 * Each request gets a new StorePercentUsedRequestHandler, which tells the base handler which root
 * type and resource, and which statistic type and resource, to report. It also computes the number
 * for one band or for the whole store. The store is reached through getStore() on the base
 * handler.
 */
package ca.syberia.apollo.retrieval.store.retrieval.servlet;

import ca.syberia.field.BandId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StorePercentUsedServlet extends AbstractTriplesRetrievalServlet
{
    public static final String BASE_URI = "/retrieval/storePercentUsed";

    @Override
    protected AbstractTriplesRequestHandler createRequestHandler( HttpServletRequest request,
                                                                  HttpServletResponse response )
    {
        // A new handler is built for every request, so per-request state such as m_percentUsed is
        // never shared between requests.
        return new StorePercentUsedRequestHandler( request, response );
    }

    static class StorePercentUsedRequestHandler extends AbstractSingleStatisticPerBandTriplesRequestHandler
    {
        private float m_percentUsed;

        public StorePercentUsedRequestHandler( HttpServletRequest request, HttpServletResponse response )
        {
            super( request, response );
            setPercentUsed( 0 );
        }

        public NmxField getRootType()
        {
            return PredefinedTokens.NMX_TYPE_PERCENTAGE;
        }

        public NmxField getRootResource()
        {
            return PredefinedTokens.RESOURCE_CONTROLLER_STORE_PERCENTAGE_USED;
        }

        /**
         * A null bandId asks for the store-wide figure through percentUsed(). Any other band asks
         * percentUsed(bandId). Either result is wrapped by NmxNumber.get.
         */
        protected NmxNumber getStatistic( BandId bandId )
        {
            NmxNumber askedNumber;
            if( bandId != null )
                askedNumber = NmxNumber.get( getStore().percentUsed( bandId ) );
            else
                askedNumber = NmxNumber.get( getStore().percentUsed() );
            return askedNumber;
        }

        protected NmxField getStatisticResource()
        {
            return PredefinedTokens.RESOURCE_STORE_PERCENT_USED;
        }

        protected NmxField getStatisticType()
        {
            return PredefinedTokens.NMX_TYPE_STORE_PERCENT_USED;
        }

        public float getPercentUsed()
        {
            return m_percentUsed;
        }

        /**
         * Declared final because the constructor calls it, and an override would run before the
         * subclass had finished setting up.
         */
        public final void setPercentUsed( float percentUsed )
        {
            m_percentUsed = percentUsed;
        }
    }
}
