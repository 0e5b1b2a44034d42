/*
 * Answers channel-info requests by finding the sample rate of each requested channel from a stored
 * packet at one instant, then returning the results as RDF triples. The servlet creates one
 * ChannelInfoRequestHandler per request. The handler parses and checks the time, getStoreInfo
 * queries the store once for each channel that still has no rate, and createTriples turns the
 * collected rates into the response model. The current channel, current band and channel-to-rate
 * map carry state from the store loop into the packet callback and then into triple building. A
 * remaining-channel counter tells the loop when every channel has a rate.
 */
package ca.syberia.apollo.retrieval.resources;

import ca.syberia.apollo.core.servlet.ErrorResponse;
import ca.syberia.apollo.core.store.DataAvailabilityHelper;
import ca.syberia.apollo.core.store.PacketProcessor;
import ca.syberia.apollo.retrieval.store.availability.NPPacketDelegater;
import ca.syberia.apollo.retrieval.store.retrieval.servlet.AbstractTriplesRequestHandler;
import ca.syberia.apollo.retrieval.store.retrieval.servlet.AbstractTriplesRetrievalServlet;
import ca.syberia.field.BandId;
import ca.syberia.field.MultiField;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.NmxTime;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.payload.core.Payload;
import ca.syberia.packet.payload.core.TimeSeriesPayload;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.rdf.NmxRdfModel;
import ca.syberia.rdf.TripleFactory;
import ca.syberia.store.RetrievalStore;
import ca.syberia.store.exception.StoreException;
import ca.syberia.store.handler.NpPacketHandler;
import ca.syberia.util.Log;
import ca.syberia.util.Time;
import ca.syberia.util.seismic.SampleRate;

import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ChannelInfoServlet extends AbstractTriplesRetrievalServlet
{
    public static final String BASE_URI = "/retrieval/channelInfo";

    @Override
    protected AbstractTriplesRequestHandler createRequestHandler(HttpServletRequest request, HttpServletResponse response) throws ParseException {
        return new ChannelInfoRequestHandler(request, response);
    }


    /**
     * Holds the state for a single request, because the servlet builds a new instance in
     * createRequestHandler for each one.
     */
    static class ChannelInfoRequestHandler extends AbstractTriplesRequestHandler
    {
        public static final String TIME_PARAM = "time";
        public static final String TIME_MILLIS_PARAM = "timeMillis";
        public static final String TIME_NANOS_PARAM = "timeNanos";
        /**
         * Requested instant in nanoseconds. 0 means no usable time parameter was given, and
         * isTimeValid rejects it.
         */
        private long m_timeNanos;
        /**
         * Last packet the callback accepted for the current band. It is set even when the packet
         * has no single STEIM1 payload.
         */
        private NPPacket m_foundPacket;
        /**
         * The channel and band under lookup. getStoreInfo sets them before each store query, and
         * the packet callback reads them because it has no other way to know the target.
         */
        private String m_currentChannel;
        private BandId m_currentBandId;
        /**
         * Rates found so far. A channel missing here reads as -2 through getSampleRateForChannel,
         * which marks it for querying and keeps it out of the triples.
         */
        private final Map<String, SampleRate> m_channelToSampleRate = new HashMap<>();
        /**
         * Channels still without a rate. It starts at the channel count and drops by one for each
         * rate recorded; getStoreInfo reports success once it is 0 or below.
         */
        private int m_numberOfChannels;

        /**
         * The time is reset to 0 before parsing, so a request with none of the three time
         * parameters fails isTimeValid. The counter stays 0 when getChannels() is null.
         */
        public ChannelInfoRequestHandler(HttpServletRequest request, HttpServletResponse response) throws ParseException {
            super(request,response);
            this.setTimeNanos(0L);
            this.setTime(request);
            if(this.getChannels() != null){
                this.setNumberOfChannels(this.getChannels().length);
            }
        }


        /**
         * The three parameters are read in a fixed order and each overwrites the previous one, so
         * timeNanos beats timeMillis, which beats time. For example, time plus timeNanos=5 yields
         * 5. A non-numeric millis or nanos value throws NumberFormatException from Long.parseLong.
         */
        protected final void setTime(HttpServletRequest request) throws ParseException {
            setTimeWhenStringParameter(request);
            setTimeWhenMillisParameter(request);
            setTimeWhenNanosParameter(request);
        }

        /**
         * Sends a 400 and returns false whenever the time is still 0, including an explicitly
         * requested time of 0.
         */
        protected boolean isTimeValid() {
            if(this.getTimeNanos() == 0L){
                ErrorResponse.sendErrorMessage(this,getResponse(), HttpServletResponse.SC_BAD_REQUEST, "Bad time request parameter!");
                return false;
            }

            return true;
        }

        private boolean setTimeWhenMillisParameter(HttpServletRequest request) {
            if (request.getParameter(TIME_MILLIS_PARAM) != null) {
                this.setTimeNanos(Time.millisToNanos(Long.parseLong(request.getParameter(TIME_MILLIS_PARAM))));
                return true;
            }
            return false;
        }

        private boolean setTimeWhenNanosParameter(HttpServletRequest request) {
            if (request.getParameter(TIME_NANOS_PARAM) != null) {
                this.setTimeNanos(Long.parseLong(request.getParameter(TIME_NANOS_PARAM)));
                return true;
            }
            return false;
        }

        private boolean setTimeWhenStringParameter(HttpServletRequest request) throws ParseException {
            if (request.getParameter(TIME_PARAM) != null) {
                // parseTimeToNanos is inherited from the base handler, and its ParseException
                // propagates out of the constructor.
                this.setTimeNanos(parseTimeToNanos(request.getParameter(TIME_PARAM)));
                return true;
            }
            return false;
        }

        private void setTimeNanos(long timeNanos) {
            m_timeNanos = timeNanos;
        }

        protected long getTimeNanos() {
            return m_timeNanos;
        }

        @Override
        public boolean areParametersValid() {
            // Short-circuits, so isTimeValid's 400 is sent only when the base and channel checks
            // have already passed.
            return super.areParametersValid() && areChannelsValid(true) && isTimeValid();
        }


        /**
         * Adds a root node, a time-range node for [time, time+1) and one channel node per
         * requested channel. A sample-rate node is added only where a rate was found, so
         * unresolved channels still appear, just without a rate.
         */
        @Override
        protected void createTriples(HttpServletRequest request, NmxField rootType, NmxField rootResource) {
            NmxRdfModel bundle = getModel();
            String[] channelSet = getChannels();

            NmxField channelInfoMultiField = addRootTriple(rootResource, rootType);
            addTimeRangeTypeTriple(channelInfoMultiField, bundle, getTimeNanos());

            for(String channel : channelSet){
                NmxField channelMultiField = addChannelTriple(bundle, channelInfoMultiField, channel);
                int sampleRate = getSampleRateForChannel(channel);
                if(sampleRate > -1){
                    addSampleRateTriple(bundle, channelMultiField, sampleRate);
                }
            }
        }

        /**
         * Nests a sample-rate node under the channel node, typed as a sample rate, with the
         * integer rate as its value.
         */
        private NmxField addSampleRateTriple(NmxRdfModel bundle, NmxField channelMultiField, int sampleRate) {
            NmxField sampleRateMultiField = MultiField.get(channelMultiField, PredefinedTokens.RESOURCE_SAMPLE_RATE);
            bundle.addPart(channelMultiField, sampleRateMultiField);
            bundle.setType(sampleRateMultiField, PredefinedTokens.NMX_TYPE_SAMPLERATE);
            bundle.addTriple(TripleFactory.triple(sampleRateMultiField, PredefinedTokens.RDF_VALUE, NmxNumber.get(sampleRate), false));
            return sampleRateMultiField;
        }


        /**
         * The channel node URI is the root URI with the channel resource appended as a suffix,
         * giving each channel a distinct node under one root.
         */
        private NmxField addChannelTriple(NmxRdfModel bundle, NmxField channelInfoMultiField, String channel) {
            NmxField multiFieldChannel = NmxFieldFactory.addSuffixToUri(channelInfoMultiField, NmxFieldFactory.loadResource(channel));
            bundle.addPart(channelInfoMultiField, multiFieldChannel);
            bundle.setType(multiFieldChannel, PredefinedTokens.NMX_TYPE_CHANNEL);
            return multiFieldChannel;
        }

        /**
         * Encodes the single instant as an inclusive start and an exclusive end one nanosecond
         * later. For example, time 1000 gives start 1000 and end 1001, the same window
         * getPacketFromStore queries.
         */
        private void addTimeRangeTypeTriple(NmxField channelInfoMultiField, NmxRdfModel bundle, long rangeStartTime) {
            NmxField timeRangeResource = MultiField.get(channelInfoMultiField, PredefinedTokens.RESOURCE_TIME_RANGE);
            bundle.addPart(channelInfoMultiField, timeRangeResource);
            bundle.setType(timeRangeResource, PredefinedTokens.NMX_TYPE_TIME);
            bundle.addTriple(TripleFactory.triple(timeRangeResource, PredefinedTokens.NMX_TERMS_START_INCLUSIVE, NmxTime.get(rangeStartTime), true));
            bundle.addTriple(TripleFactory.triple(timeRangeResource, PredefinedTokens.NMX_TERMS_END_EXCLUSIVE, NmxTime.get(rangeStartTime + 1L), true));
        }

        /**
         * Walks the channels in request order, setting the current channel and band first because
         * the packet callback reads them. Channels that already have a rate in this handler's map
         * are not queried again. Returns true as soon as the counter reaches 0 or below, otherwise
         * false. For example, with three channels and rates found for two, the counter ends at 1
         * and the result is false.
         */
        @Override
        protected boolean getStoreInfo(RetrievalStore store, HttpServletRequest request) throws StoreException, IOException {
            for(int i = 0; i < getChannels().length; i++){

                String channel = getChannels()[i];
                setCurrentChannel(channel);
                setCurrentBandId(DataAvailabilityHelper.getBandForChannel(NmxFieldFactory.loadResource(channel)));

                // -2 is the not-found marker, so only channels without a rate are queried.
                if(getSampleRateForChannel(channel) < -1){
                    getPacketFromStore(store, getTimeNanos(), request);
                }

                if(getNumberOfChannels() <= 0){
                    return true;
                }
            }

            return false;
        }

        @Override
        protected boolean stopStoreIteration(boolean isStoreDataFound) {
            if(isStoreDataFound){
                return true;
            }

            return false;
        }


        /**
         * Queries the store over [time, time+1) through a delegater bound to the current band. The
         * request parameter is final so the anonymous processor can use it in its debug message.
         */
        private void getPacketFromStore(RetrievalStore store, long time, final HttpServletRequest request) throws StoreException, IOException {
            NpPacketHandler handler = new NPPacketDelegater(new PacketProcessor()
            {
                @Override
                public boolean processPacket(NPPacket packet) {
                    // Band IDs are compared by their string form. On a mismatch the packet is
                    // rejected with false and a debug log.
                    if(!packet.getBandId().toString().equals(getCurrentBandId().toString())){
                        if(Log.isDebug()){
                            Log.debug(this,1,"The returned packet is not for the requested channel! request=" + request.getRequestURL());
                        }
                        return false;
                    }

                    // The packet is kept even if no rate can be taken from it, so getFoundPacket
                    // may return a packet whose channel still counts as unresolved.
                    setFoundPacket(packet);
                    TimeSeriesPayload payload = getPayload(packet);
                    if(payload != null){
                        SampleRate sampleRate = payload.getSampleRate();
                        // The rate is filed under the current channel, and the counter drops only
                        // when a payload was found.
                        setSampleRate(getCurrentChannel(), sampleRate);
                        setNumberOfChannels(getNumberOfChannels() - 1);
                    }

                    return true;
                }
            }, getCurrentBandId());
            store.getUsingTime(handler, new InclusiveExclusiveTimeRange(time, time + 1L));
        }

        /**
         * Returns the payload, cast to TimeSeriesPayload, only when the packet has exactly one
         * STEIM1 payload. A null list, no payloads or several payloads all give null.
         */
        TimeSeriesPayload getPayload(NPPacket packet) {
            List<Payload> timeSeriesPayloads = packet.getPayloadsByType(PredefinedTokens.MEDIA_TYPE_STEIM1);
            if(timeSeriesPayloads != null && timeSeriesPayloads.size() == 1){
                return (TimeSeriesPayload)timeSeriesPayloads.get(0);
            }

            if (Log.isDebug()) {
                Log.debug(this, 2, "The payloads size is not 1!");
            }
            return null;
        }


        public NPPacket getFoundPacket() {
            return m_foundPacket;
        }

        public void setFoundPacket(NPPacket foundPacket) {
            m_foundPacket = foundPacket;
        }

        void setSampleRate(String channel, SampleRate sampleRate){
            m_channelToSampleRate.put(channel, sampleRate);
        }

        /**
         * Returns the rate as an int, or -2 when the channel has no entry. Callers test < -1 to
         * decide whether to query and > -1 to decide whether to emit.
         */
        private int getSampleRateForChannel(String channel){
            SampleRate sampleRate = m_channelToSampleRate.get(channel);
            if(sampleRate != null){
                return sampleRate.getSampleRate();
            }
            return -2;
        }

        public BandId getCurrentBandId() {
            return m_currentBandId;
        }

        public void setCurrentBandId(BandId bandId) {
            this.m_currentBandId = bandId;
        }

        public void setCurrentChannel(String channel) {
            this.m_currentChannel = channel;
        }

        public String getCurrentChannel() {
            return m_currentChannel;
        }

        @Override
        public NmxField getRootType() {
            return PredefinedTokens.NMX_TYPE_CHANNEL_INFO;
        }

        @Override
        public NmxField getRootResource() {
            return PredefinedTokens.RESOURCE_CHANNEL_INFO;
        }

        public int getNumberOfChannels() {
            return m_numberOfChannels;
        }

        /**
         * Final, so the call from the constructor cannot reach a subclass override.
         */
        public final void setNumberOfChannels(int numberOfSamples) {
            this.m_numberOfChannels = numberOfSamples;
        }
    }
}
