/*
 * Answers a channel-information request by finding, for each requested channel, the sample rate of
 * the packet stored at one requested instant, and writing it into an RDF bundle. The constructor
 * reads the time from the request and sets a countdown to the number of channels. getStoreInfo
 * walks the channels and sets the current channel and band id as shared state before it asks the
 * store for packets in a one-nanosecond window. The store's packets come back through
 * processPacket, which records the rate and decrements the countdown. createTriples reads the
 * recorded rates, so it depends on getStoreInfo having run first.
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
import ca.syberia.store.handler.NPPacketHandler;
import ca.syberia.util.Log;
import ca.syberia.util.Time;

import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/*
 * Note: This class handle only the CHANNEL_INFO request.
 */
public class ChannelInfoRequestHandler extends AbstractRequestHandlerTriples implements PacketProcesser
{
	/**
	 * Request parameter names: the time may come as a formatted string, as milliseconds or as
	 * nanoseconds.
	 */
	public static final String TIME_PARAM = "time";
	public static final String TIME_MILLIS_PARAM = "timeMillis";
	public static final String TIME_NANOS_PARAM = "timeNanos";
	
	/**
	 * Requested instant in nanoseconds; 0 means no usable time was supplied, and isTimeValid then
	 * rejects the request.
	 */
	private long m_timeNanos;
	/**
	 * Last packet accepted by processPacket; each match overwrites it, so after the loop it holds
	 * the most recently matched packet.
	 */
	private NPPacket m_foundPacket;
	/**
	 * Channel and band being handled by getStoreInfo; processPacket reads them to filter and file
	 * incoming packets, so they must be set before the store is queried.
	 */
	private String m_currentChannel;
	private BandId m_currentBandId;
	/**
	 * Maps a channel name to the SampleRate found for it; for a channel with no entry,
	 * getSampleRateForChannel reports -2.
	 */
	private final Map m_channelToSampleRate = new HashMap();
	/**
	 * Countdown of channels still waiting for a sample rate; it starts at the channel count, and
	 * getStoreInfo stops early once it reaches zero.
	 */
	private int m_numberOfSamplesToBeSent;
	
	public ChannelInfoRequestHandler(HttpServletRequest request, HttpServletResponse response) throws ParseException
	{
		super(request, response);
		// Zero marks the time as unset, so a request with none of the three time parameters fails
		// isTimeValid.
		setTimeNanos(0);
		setTime(request);
		
		// Without channels the countdown keeps its default of 0.
		if(getChannels() != null)
		{
			setNumberOfSamplesToBeSent(getChannels().length);
		}
	}
	
	protected void setTime(HttpServletRequest request) throws ParseException
	{
		// The three setters run in this order and each overwrites the one before, so timeNanos
		// wins over timeMillis, which wins over time. For example, a time string plus
		// timeNanos=5000 gives 5000. A non-numeric millis or nanos value makes Long.parseLong
		// throw NumberFormatException.
		setTimeWhenStringParameter(request);
		setTimeWhenMillisParameter(request);
		setTimeWhenNanosParameter(request);
	}

	protected boolean isTimeValid()
	{
		// An explicit time of 0 cannot be told apart from a missing one, so it is rejected too.
		if(getTimeNanos() == 0)
		{
			ErrorResponse.sendErrorMessage(getResponse(), HttpServletResponse.SC_BAD_REQUEST, "Bad time request parameter!");

			return false;
		}

		return true;
	}

	private boolean setTimeWhenMillisParameter(HttpServletRequest request)
	{
		if(request.getParameter(TIME_MILLIS_PARAM) != null)
		{
			setTimeNanos(Time.millisToNanos(Long.parseLong(request.getParameter(TIME_MILLIS_PARAM))));
			return true;
		}

		return false;
	}

	private boolean setTimeWhenNanosParameter(HttpServletRequest request)
	{
		if(request.getParameter(TIME_NANOS_PARAM) != null)
		{
			setTimeNanos(Long.parseLong(request.getParameter(TIME_NANOS_PARAM)));
			return true;
		}

		return false;
	}

	private boolean setTimeWhenStringParameter(HttpServletRequest request) throws ParseException
	{
		if(request.getParameter(TIME_PARAM) != null)
		{
			// A malformed time string propagates a ParseException out of the constructor.
			setTimeNanos(parseTimeToNanos(request.getParameter(TIME_PARAM)));
			return true;
		}

		return false;
	}

	private void setTimeNanos(long timeNanos)
	{
		m_timeNanos = timeNanos;
	}
	
	protected long getTimeNanos()
	{
		return m_timeNanos;
	}
	
	protected boolean areSpecificParamsValid() throws Exception
	{
		// The checks run left to right and stop at the first failure, so the time is checked, and
		// its error sent, only after the channels pass.
		return super.areSpecificParamsValid() && areChannelsValid(true) && isTimeValid();
	}

	protected void createTriples(HttpServletRequest request, NmxField rootType, NmxField rootResource) throws Exception
	{
		MetaBundle bundle = getBundle();
		String[] channelSet = getChannels();
		
		// The time node is added first, then one node per channel in request order.
		NmxField channelInfoMultiField = addRootTriple(rootResource, rootType);
		addTimeRangeTypeTriple(channelInfoMultiField, bundle, getTimeNanos());

		for(int i = 0; i < channelSet.length; i++)
		{
			String channel = channelSet[i];
			NmxField channelMultiField = addChannelTriple(bundle, channelInfoMultiField, channel);
			
			int sampleRate = getSampleRateForChannel(channel);
			
			// Only channels whose rate was found get a sample-rate node; a channel still at -2
			// appears without one.
			if(sampleRate > -1)
			{
				addSampleRateTriple(bundle, channelMultiField, sampleRate);
			}
		}
	}
	
	private NmxField addSampleRateTriple(MetaBundle bundle, NmxField channelMultiField, int sampleRate)
	{
		NmxField sampleRateMultiField = new MultiField(channelMultiField, PredefinedTokens.RESOURCE_SAMPLE_RATE);
		bundle.addPart(channelMultiField, sampleRateMultiField);
		bundle.setType(sampleRateMultiField, PredefinedTokens.NMX_TYPE_SAMPLERATE);
		bundle.addTriple(new Triple(sampleRateMultiField, PredefinedTokens.RDF_VALUE, new NmxNumber(sampleRate), false));
		return sampleRateMultiField;
	}

	private NmxField addChannelTriple(MetaBundle bundle, NmxField channelInfoMultiField, String channel)
	{
		NmxField multiFieldChannel = new MultiField(channelInfoMultiField, NmxFieldFactory.load(channel));
		bundle.addPart(channelInfoMultiField, multiFieldChannel);
		bundle.setType(multiFieldChannel, PredefinedTokens.NMX_TYPE_CHANNEL);
		return multiFieldChannel;
	}

	private void addTimeRangeTypeTriple(NmxField channelInfoMultiField, MetaBundle bundle, long rangeStartTime)
	{
		NmxField timeRangeMultiField = new MultiField(channelInfoMultiField, PredefinedTokens.RESOURCE_TIME_RANGE);
		bundle.addPart(channelInfoMultiField, timeRangeMultiField);
		bundle.setType(timeRangeMultiField, PredefinedTokens.NMX_TYPE_TIME);
		// The range covers exactly one nanosecond: for t=1000 the start is 1000 inclusive and the
		// end 1001 exclusive, the same window getPacketFromStore queries.
		bundle.addTriple(new Triple(timeRangeMultiField, PredefinedTokens.NMX_TERMS_START_INCLUSIVE, new NmxTime(rangeStartTime), true));
		bundle.addTriple(new Triple(timeRangeMultiField, PredefinedTokens.NMX_TERMS_END_EXCLUSIVE, new NmxTime(rangeStartTime + 1), true));
	}
	
	protected boolean getStoreInfo(RetrievalStore store) throws StoreException, IOException
	{
		for(int i = 0; i < getChannels().length; i++)
		{
			String channel = getChannels()[i];
			setCurrentChannel(channel);
			// The band id is resolved through the helper, and processPacket compares each incoming
			// packet against it.
			setCurrentBandId(getHelper().getBandIdFromChannel(NmxFieldFactory.load(channel)));
			
			// -2 is the not-yet-found marker, so the store is queried only for channels with no
			// recorded rate; a channel named twice is looked up once it lacks a rate, then
			// skipped.
			if(getSampleRateForChannel(channel) < -1)
			{
				getPacketFromStore(store, getTimeNanos());
			}
			
			// Returns true as soon as the countdown reaches zero; if the loop ends first, false is
			// returned.
			if(getNumberOfSamplesToBeSent() <=0)
				return true;
		}

		return false;
	}

	protected boolean stopStoreIteration(boolean isStoreDataFound)
	{
		// Stop iterating once the requested data has been found.
		if(isStoreDataFound)
			return true;
		
		return false;
	}

	private void getPacketFromStore(RetrievalStore store, long time) throws StoreException, IOException
	{
		// The handler is built per channel with the current band id, and results arrive through
		// processPacket.
		NPPacketHandler handler = new NPPacketDelegater(this, getCurrentBandId());
		store.getUsingTime(handler, new InclusiveExclusiveTimeRange(time, time + 1));
	}

	public void processPacket(NPPacket packet)
	{
		// Band ids are compared by their string form; a packet for another band is logged at debug
		// level and ignored.
		if(!packet.getBandId().toString().equals(m_currentBandId.toString()))
		{
			if(Log.isDebug())
			{
				Log.debug(this, 1, "The returned packet is not for the requested channel!");
			}
			
			return;
		}
		
		// The packet is remembered even when it has no usable payload, but the countdown drops
		// only when a rate is recorded.
		setFoundPacket(packet);
		TimeSeriesPayload payload = getPayload(packet);
		
		if(payload != null)
		{
			SampleRate sampleRate = payload.getSampleRate();
			setSampleRate(getCurrentChannel(), sampleRate);
			setNumberOfSamplesToBeSent(getNumberOfSamplesToBeSent()-1);
		}
	}
	
	private TimeSeriesPayload getPayload(NPPacket packet)
	{
		// Only STEIM1 payloads are considered; none, or more than one, gives null, so the packet
		// contributes no rate.
		List timeSeriesPayloads = packet.getPayloadsByType(PredefinedTokens.MEDIA_TYPE_STEIM1);
		
		if(timeSeriesPayloads == null || timeSeriesPayloads.size() != 1)
		{
			if(Log.isDebug())
			{
				Log.debug(this, 2, "The payloads size is not 1!");
			}
			
			return null;
		}
		
		TimeSeriesPayload payload = (TimeSeriesPayload)timeSeriesPayloads.get(0);
		return payload;
	}
	
	public NPPacket getFoundPacket()
	{
		return m_foundPacket;
	}

	public void setFoundPacket(NPPacket foundPacket)
	{
		m_foundPacket = foundPacket;
	}
	
	private void setSampleRate(String channel, SampleRate sampleRate)
	{
		m_channelToSampleRate.put(channel, sampleRate);
	}
	
	private int getSampleRateForChannel(String channel)
	{
		// Returns the stored rate, or -2 when none is recorded; callers test "< -1" for missing
		// and "> -1" for present.
		SampleRate sampleRate = (SampleRate)m_channelToSampleRate.get(channel);
		
		if(sampleRate != null)
			return sampleRate.getSampleRate();
		
		return -2;
	}

	public BandId getCurrentBandId()
	{
		return m_currentBandId;
	}

	public void setCurrentBandId(BandId bandId)
	{
		m_currentBandId = bandId;
	}

	public void setCurrentChannel(String channel)
	{
		m_currentChannel = channel;
	}
	
	public String getCurrentChannel()
	{
		return m_currentChannel;
	}

	public NmxField getRootType()
	{
		return PredefinedTokens.NMX_TYPE_CHANNEL_INFO;
	}

	public NmxField getRootResource()
	{
		return PredefinedTokens.RESOURCE_CHANNEL_INFO;
	}

	public int getNumberOfSamplesToBeSent()
	{
		return m_numberOfSamplesToBeSent;
	}

	public void setNumberOfSamplesToBeSent(int numberOfSamples)
	{
		m_numberOfSamplesToBeSent = numberOfSamples;
	}
}
