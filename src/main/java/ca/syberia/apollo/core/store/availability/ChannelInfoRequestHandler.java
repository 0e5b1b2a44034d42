/*
 * Answers a channel-info request by finding, for each requested channel, the sample rate of a
 * stored packet at one requested instant, and writing the results as triples. The constructor
 * reads the time from the request and starts a countdown equal to the number of channels.
 * getStoreInfo walks the channels and sets the current channel and band before each store query;
 * the store's delegater calls processPacket back, which records the rate and decrements the
 * countdown. createTriples then emits a time-range node plus one node per channel, and adds a
 * sample-rate node only for channels whose rate was found.
 */
package ca.syberia.apollo.core.store.availability;

import ca.syberia.field.BandId;
import ca.syberia.field.MultiField;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.NmxTime;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.payload.core.SampleRate;
import ca.syberia.packet.payload.core.TimeSeriesPayload;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.rdf.MetaBundle;
import ca.syberia.rdf.Triple;
import ca.syberia.store.RetrievalStore;
import ca.syberia.store.exception.StoreException;
import ca.syberia.store.handler.NpPacketHandler;
import ca.syberia.util.Log;
import ca.syberia.util.Time;

import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ChannelInfoRequestHandler extends AbstractRequestHandlerTriples implements PacketProcesser {

	public static final String TIME_PARAM = "time";
	public static final String TIME_MILLIS_PARAM = "timeMillis";
	public static final String TIME_NANOS_PARAM = "timeNanos";
	
	/**
	 * Request time in nanoseconds; zero means no usable time was given, and isTimeValid then
	 * rejects the request.
	 */
	private long m_timeNanos;
	/**
	 * processPacket reads the current channel and band to check each packet and file its rate, so
	 * getStoreInfo sets them before every store query.
	 */
	private NPPacket m_foundPacket;
	private String m_currentChannel;
	private BandId m_currentBandId;
	
	/**
	 * Maps each channel string, exactly as given in the request, to its SampleRate; a missing
	 * entry reads as -2 through getSampleRateForChannel.
	 */
	private final Map m_channelToSampleRate = new HashMap();
	/**
	 * Countdown of channels still lacking a sample rate; it starts at the channel count, and
	 * getStoreInfo stops once it reaches zero or below.
	 */
	private int m_numberOfSamplesToBeSent;

	
	public ChannelInfoRequestHandler(HttpServletRequest req, HttpServletResponse resp) throws ParseException {
		super(req, resp);
		// Starting at zero means a request with none of the three time parameters keeps time zero,
		// which isTimeValid rejects.
		setTimeNanos(0);
		setTime(req);
		if (getChannels() != null) {
			setNumberOfSamplesToBeSent(getChannels().length);
		}
	}

	/**
	 * Parameters are read in this order and each one present overwrites the previous value, so
	 * timeNanos beats timeMillis, which beats time; for example timeMillis=5 with timeNanos=7
	 * leaves 7.
	 */
	protected void setTime(HttpServletRequest request) throws ParseException {
		setTimeWhenStringParameter(request);
		setTimeWhenMillisParameter(request);
		setTimeWhenNanosParameter(request);
	}

	/**
	 * A time of exactly zero, whether absent or sent explicitly, is treated as missing and
	 * answered with 400.
	 */
	protected boolean isTimeValid() {
		if (getTimeNanos() == 0) {
			ErrorResponse.sendErrorMessage(getResponse(),
					HttpServletResponse.SC_BAD_REQUEST,
					"Bad time request parameter!");
			return false;
		}
		return true;
	}

	private boolean setTimeWhenMillisParameter(HttpServletRequest request) {
		if (request.getParameter(TIME_MILLIS_PARAM) != null) {
			// Long.parseLong throws NumberFormatException on a non-numeric value, which escapes
			// the constructor as an unchecked exception.
			setTimeNanos(Time.millisToNanos(Long.parseLong(request.getParameter(TIME_MILLIS_PARAM))));
			return true;
		}
		return false;
	}

	private boolean setTimeWhenNanosParameter(HttpServletRequest request) {
		if (request.getParameter(TIME_NANOS_PARAM) != null) {
			setTimeNanos(Long.parseLong(request.getParameter(TIME_NANOS_PARAM)));
			return true;
		}
		return false;
	}

	private boolean setTimeWhenStringParameter(HttpServletRequest request) throws ParseException {
		if (request.getParameter(TIME_PARAM) != null) {
			setTimeNanos(parseTimeToNanos(request.getParameter(TIME_PARAM)));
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
	
	/**
	 * The checks short-circuit, so isTimeValid, which sends its own 400, runs only after the
	 * inherited and channel checks pass.
	 */
	protected boolean areSpecificParamsValid() throws Exception {
		return super.areSpecificParamsValid()
				&& areChannelsValid(true)
				&& isTimeValid();
	}
	
	protected void createTriples(HttpServletRequest request, NmxField rootType,
			NmxField rootResource) throws Exception {
		
		MetaBundle bundle = getBundle();
		String[] channelSet = getChannels();
		
		NmxField channelInfoMultiField = addRootTriple(rootResource, rootType);
		
		addTimeRangeTypeTriple(channelInfoMultiField, bundle, getTimeNanos());
		
		for(int i = 0; i < channelSet.length; i++) {
			String channel = channelSet[i];

			NmxField channelMultiField = addChannelTriple(bundle, channelInfoMultiField, channel);
			
			// -2 means no packet supplied a rate for this channel, so the channel gets a node but
			// no sample-rate child.
			int sampleRate = getSampleRateForChannel(channel);
			if (sampleRate > -1) {
				addSampleRateTriple(bundle, channelMultiField, sampleRate);
			}

		}
		
	}

	private NmxField addSampleRateTriple(MetaBundle bundle,
			NmxField channelMultiField, int sampleRate) {
		// The sample-rate node hangs under the channel node, is typed as a sample rate and carries
		// the numeric rate as its rdf:value.
		NmxField sampleRateMultiField = MultiField.get(channelMultiField,PredefinedTokens.RESOURCE_SAMPLE_RATE);
		bundle.addPart(channelMultiField, sampleRateMultiField);
		bundle.setType(sampleRateMultiField, PredefinedTokens.NMX_TYPE_SAMPLERATE);
		bundle.addTriple(new Triple(sampleRateMultiField, PredefinedTokens.RDF_VALUE, NmxNumber.get(sampleRate),false));
		return sampleRateMultiField;
	}

	private NmxField addChannelTriple(MetaBundle bundle,
			NmxField channelInfoMultiField, String channel) {
		
		// The channel node is keyed under the channel-info node by the channel string loaded as a
		// field.
		NmxField multiFieldChannel = MultiField.get(channelInfoMultiField, NmxFieldFactory.load(channel));
		bundle.addPart(channelInfoMultiField, multiFieldChannel);
		bundle.setType(multiFieldChannel, PredefinedTokens.NMX_TYPE_CHANNEL);
		
		return multiFieldChannel;
	}

	private void addTimeRangeTypeTriple(NmxField channelInfoMultiField,
			MetaBundle bundle, long rangeStartTime) {
		NmxField timeRangeMultiField = MultiField.get(channelInfoMultiField, PredefinedTokens.RESOURCE_TIME_RANGE);
		bundle.addPart(channelInfoMultiField, timeRangeMultiField);
		bundle.setType(timeRangeMultiField, PredefinedTokens.NMX_TYPE_TIME);
		bundle.addTriple(new Triple(timeRangeMultiField, PredefinedTokens.NMX_TERMS_START_INCLUSIVE, new NmxTime(rangeStartTime),true));
		// The range is one nanosecond wide, start inclusive and end exclusive; for example, t=1000
		// gives [1000, 1001).
		bundle.addTriple(new Triple(timeRangeMultiField, PredefinedTokens.NMX_TERMS_END_EXCLUSIVE, new NmxTime(rangeStartTime + 1),true));
	}

	
	protected boolean getStoreInfo(RetrievalStore store)
			throws StoreException, IOException {
		for (int i = 0; i < getChannels().length; i++) {
			String channel = getChannels()[i];
			setCurrentChannel(channel);
			setCurrentBandId(getHelper().getBandIdFromChannel(NmxFieldFactory.load(channel)));
			// Only channels whose rate is still missing (-2 is below -1) are queried, so a rate
			// already recorded is not fetched again.
			if (getSampleRateForChannel(channel) < -1) {
				getPacketFromStore(store, getTimeNanos());
			}
			// Returns true as soon as the countdown hits zero; if the loop ends first, at least
			// one channel is still counted and the result is false.
			if (getNumberOfSamplesToBeSent() <= 0) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Stops iterating through data store to find packet as soon as one is found
	 * for the specific time.
	 */
	protected boolean stopStoreIteration(boolean isStoreDataFound) {
		if (isStoreDataFound) {
			return true; // returns true when packet is found
		}
		return false;
	}

	
	private void getPacketFromStore(RetrievalStore store, long time)
			throws StoreException, IOException {
		// The delegater receives this handler and the current band, and the query covers the same
		// one-nanosecond window [time, time+1) reported in the response.
		NpPacketHandler handler = new NPPacketDelegater(this, getCurrentBandId());
		store.getUsingTime(handler, new InclusiveExclusiveTimeRange(time, time + 1));
	}

	
	public void processPacket(NPPacket packet) {
		// Bands are compared by their string forms; a packet for another band is logged at debug
		// level and ignored, leaving the countdown untouched.
		if (!packet.getBandId().toString().equals(m_currentBandId.toString())) {
			if (Log.isDebug())
				Log.debug(this, 1,
						"The returned packet is not for the requested channel!");
			return;
		}
		// The packet is kept even if its payload proves unusable, so getFoundPacket can be
		// non-null while the channel still has no rate.
		setFoundPacket(packet);
		
		TimeSeriesPayload payload = getPayload(packet);
		if (payload != null) {
			SampleRate sampleRate = payload.getSampleRate();
			setSampleRate(getCurrentChannel(), sampleRate);
			// Each usable packet decrements once, so a second packet delivered for the same
			// channel would also reduce the count.
			setNumberOfSamplesToBeSent(getNumberOfSamplesToBeSent() - 1);
		}
	}

	private TimeSeriesPayload getPayload(NPPacket packet) {
		// Only STEIM1 payloads are considered, and the packet must carry exactly one; a null list,
		// none or several yield null and no rate.
		List timeSeriesPayloads = packet.getPayloadsByType(PredefinedTokens.MEDIA_TYPE_STEIM1);
		if (timeSeriesPayloads != null && timeSeriesPayloads.size() == 1) {
			return (TimeSeriesPayload) timeSeriesPayloads.get(0);
		} else {
			if (Log.isDebug())
				Log.debug(this, 2, "The payloads size is not 1!");
			return null;
		}
	}

	public NPPacket getFoundPacket() {
		return m_foundPacket;
	}

	public void setFoundPacket(NPPacket foundPacket) {
		this.m_foundPacket = foundPacket;
	}
	
	private void setSampleRate(String channel, SampleRate sampleRate) {
		m_channelToSampleRate.put(channel, sampleRate);
	}
	
	/**
	 * Returns the samplerate for the given channel.
	 * @param channel The channel for wich the samplerate is being looked for.
	 * @return The samplerate of the channel or -2 if no samplerate was found for that channel.
	 */
	private int getSampleRateForChannel(String channel) {
		SampleRate sampleRate = (SampleRate)m_channelToSampleRate.get(channel);
		if (sampleRate != null) {
			return sampleRate.getSampleRate();
		}
		return -2;
	}

	public BandId getCurrentBandId() {
		return m_currentBandId;
	}

	public void setCurrentBandId(BandId currentBandId) {
		this.m_currentBandId = currentBandId;
	}

	public void setCurrentChannel(String channel) {
		this.m_currentChannel = channel;
	}

	public String getCurrentChannel() {
		return m_currentChannel;
	}

	public NmxField getRootType() {
		return PredefinedTokens.NMX_TYPE_CHANNEL_INFO;
	}
	
	public NmxField getRootResource() {
		return PredefinedTokens.RESOURCE_CHANNEL_INFO;
	}

	public int getNumberOfSamplesToBeSent() {
		return m_numberOfSamplesToBeSent;
	}

	public void setNumberOfSamplesToBeSent(int numberOfSamplesToBeSent) {
		this.m_numberOfSamplesToBeSent = numberOfSamplesToBeSent;
	}
	
}
