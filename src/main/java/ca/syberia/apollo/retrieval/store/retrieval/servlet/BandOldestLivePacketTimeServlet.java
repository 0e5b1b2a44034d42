/*
 * Reports, for each requested band, the time of the oldest live packet the store holds. The
 * servlet creates a fresh handler for each request, and that handler's overrides give the parent
 * handler classes their root and per-band resource and type tokens, plus the per-band value.
 */
package ca.syberia.apollo.retrieval.store.retrieval.servlet;

import ca.syberia.field.BandId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves the oldest live packet time of each requested band.
 */
public class BandOldestLivePacketTimeServlet extends AbstractTriplesRetrievalServlet {
    public final static String BASE_URI = "/retrieval/bandOldestLivePacketTime";

    @Override protected AbstractTriplesRequestHandler createRequestHandler(HttpServletRequest request,
            HttpServletResponse response) {
        // Only the request and response are passed on, so the handler takes everything it needs
        // from these two objects.
        return new BandOldestLivePacketTimeRequestHandler(request, response);
    }

    static class BandOldestLivePacketTimeRequestHandler extends AbstractSingleStatisticPerBandTriplesRequestHandler {
        public BandOldestLivePacketTimeRequestHandler(HttpServletRequest request, HttpServletResponse response) {
            super(request, response);
        }

        @Override
        public NmxField getRootResource() {
            return PredefinedTokens.RESOURCE_CONTROLLER_STORE_OLDEST_LIVE_PACKET_TIME;
        }

        @Override
        public NmxField getRootType() {
            return PredefinedTokens.NMX_TYPE_OLDEST_LIVE_PACKET_TIME;
        }

        @Override
        protected NmxField getStatisticResource() {
            return PredefinedTokens.RESOURCE_BAND_OLDEST_LIVE_PACKET_TIME;
        }

        @Override
        protected NmxField getStatisticType() {
            return PredefinedTokens.NMX_TYPE_BAND_OLDEST_LIVE_PACKET_TIME;
        }

        /**
         * Reads the store's oldest live packet time for one band and wraps it as an NmxNumber.
         */
        @Override
        protected NmxNumber getStatistic(BandId bandId) {
            // A null band id is rejected with IllegalArgumentException rather than being passed to
            // the store.
            if (bandId != null) { 
                return NmxNumber.get(getStore().getOldestLivePacketTime(bandId));
            }
            else {
                throw new IllegalArgumentException("No band id provided, unable to proceed.");
            }
        }
    }

}
