package ca.syberia.apollo.core.store.availability;

import ca.syberia.field.IndexedToken;
import ca.syberia.field.MultiField;
import ca.syberia.field.NmxBoolean;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.NmxTime;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.range.LongRange;
import ca.syberia.range.LongRangeList;
import ca.syberia.rdf.MetaBundle;
import ca.syberia.rdf.Triple;
import ca.syberia.store.RetrievalStore;

import java.text.ParseException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class extends AbstractRequestHandlerTriples class. It handles Request for
 * Data Availability . The request contains the start and end time, the list of
 * channels and the return type. The return type can be timeRange, all available
 * and dataGaps. Depending on the return type of
 * the request the handler calls different helper methods that search in a data
 * store for the time ranges that are available, are not available or large time
 * ranges without any available data or checks if the time range and the list of
 * channels from the request all are available in the data store. If no problem
 * occurred, the corresponding triples are created.
 * 
 * getAvailableTimes() - holds the time ranges that are found in the data store,
 * according the search. getChannelWithTimes() - holds a map with key the
 * channel and value LongRangeList with time ranges. getRootType() - returns the
 * root type of the triples, that will create the resource for the requested
 * meta data. getRootResource() - returns the root resource that contains the
 * another resources, for example channels, time ranges, etc.
 * 
 */
public class DataAvailabilityRequestHandler extends AbstractRequestHandlerTriples
{

	private static final String RETURN_TYPE_PARAM = "returnType";
	private static final String IS_ALL_AVAILABLE = "isAllAvailable";
	private static final String TIME_RANGE = "timeRange";
	private static final String DATA_GAPS = "dataGaps";

	/** Holds the returnType param from the Request form */
	private String m_returnType;

	/**
	 * Holds the available time ranges for all channels, according to the
	 * Request.
	 */
	private LongRangeList m_availableTimes;

	/**
	 * Holds the time ranges for the available or unavailable data for each
	 * channel.
	 */
	private Map m_channelToTimes;

	/** flag to indicate all channels, from the Request, have data available */
	private boolean m_isAllRequestedDataAvailable;

	/**
	 * Construct a DataAvailabilityRequestHandler with the given
	 * servlet-request and servlet-response objects. Initialize the available
	 * time ranges and time ranges for each channel. Initialize the return type.
	 * 
	 * @param request servlet-request object
	 * @param response servlet-response object
	 */
	public DataAvailabilityRequestHandler(HttpServletRequest request,
			HttpServletResponse response) throws ParseException
	{
		super(request, response); // startTime, endTime, channels needs to init
		// Times are read before anything else so that the sentinel checks in
		// findTheTimeIntervallOfTheRequest see the request's values.
		setStartAndEndTimes(request);
		setReturnType(request.getParameter(RETURN_TYPE_PARAM));
		setAvailableTimes(new LongRangeList());
		setChannelToTimes(new LinkedHashMap());
		// Starts false, so an isAllAvailable response reports false unless the search sets it to
		// true.
		setAllRequestedDataAvailable(false);
	}

	/**
	 * The method finds the time interval of the data availability request,
	 * according to the sent start time, end time or both, depending on the
	 * context. The method is called before the data store iteration starts.
	 * It's necessary, when the request doesn't contain start or end time or
	 * both, to search for available or unavailable data for all channels and to
	 * return the earliest or latest time. The search is done for each channel
	 * separately.
	 * 
	 */
	public void findTheTimeIntervallOfTheRequest(RetrievalStore store)
	{
		// A start of Long.MAX_VALUE or an end of Long.MIN_VALUE means the bound was not sent. Only
		// missing bounds are replaced, and if both were sent nothing is searched.
		if (getStartTimeNanos() == Long.MAX_VALUE
				&& getEndTimeNanos() != Long.MIN_VALUE)
			searchEarliestAndLatestTimesForAllChannels(true, false, store); 	// search the earliest
		else if (getStartTimeNanos() != Long.MAX_VALUE
				&& getEndTimeNanos() == Long.MIN_VALUE)
			searchEarliestAndLatestTimesForAllChannels(false, true, store); 	// search the latest
		// no time range is given
		else if (getStartTimeNanos() == Long.MAX_VALUE
				&& getEndTimeNanos() == Long.MIN_VALUE)
			searchEarliestAndLatestTimesForAllChannels(true, true, store); 		// search
																				// the
																				// earliest
																				// and
																				// latest
	}

	/**
	 * Missing bounds are filled from stored data: earliestTime starts at the unset start
	 * (Long.MAX_VALUE), so any channel's minimum start lowers it, and latestTime starts at the
	 * unset end (Long.MIN_VALUE), so any maximum end raises it. With no channels, both sentinels
	 * stay unchanged.
	 */
	private void searchEarliestAndLatestTimesForAllChannels(
			boolean searchEarliest, boolean searchLatest, RetrievalStore store)
	{
		long earliestTime = getStartTimeNanos();
		long anEarlyTime = 0;
		long latestTime = getEndTimeNanos();
		long aLateTime = 0;
		for (int i = 0; i < getChannels().length; i++)
		{
			NmxField channel = NmxFieldFactory.load(getChannels()[i]);
			LongRangeList availableTimesOfOneChannel = getHelper()
					.getDataAvailability(channel, store);
			// Overwritten for every channel, so after the loop it holds only the last channel's
			// list, not a union.
			setAvailableTimes(availableTimesOfOneChannel);
			{
				if (searchEarliest == true)
				{
					anEarlyTime = getAvailableTimes().getMinStart(); // get
																		// earliestStart
																		// time
																		// of
																		// the
																		// time
																		// ranges,
																		// of
																		// this
																		// channel
					if (earliestTime > anEarlyTime)
						earliestTime = anEarlyTime;
				}

				if (searchLatest == true)
				{
					aLateTime = getAvailableTimes().getMaxEnd(); 	// get
																	// latest
																	// end
																	// time of
																	// the time
																	// ranges,
																	// of this
																	// channel
					if (latestTime < aLateTime)
						latestTime = aLateTime;
				}
			}
		}

		setStartAndEndTimeForChannel(searchEarliest, searchLatest,
				earliestTime, latestTime);
	}

	private void setStartAndEndTimeForChannel(boolean searchEarliest,
			boolean searchLatest, long earliestTime, long latestTime)
	{
		if (searchEarliest == true)
			setStartTimeNanos(earliestTime);

		if (searchLatest == true)
			setEndTimeNanos(latestTime);
	}

	protected boolean getStoreInfo(RetrievalStore store) throws Exception
	{
		// Needs a non-null return type. isReturnTypeValid supplies timeRange when none was sent.
		if (getReturnType().equals(IS_ALL_AVAILABLE))
		{
			// Must run first, so the check below uses concrete bounds, not sentinels. The other
			// types fall back to each channel's own extent.
			findTheTimeIntervallOfTheRequest(store);
			searchChannelsAndSetFlagForAllAvailable(store, getStartTimeNanos(),
					getEndTimeNanos());
			if (isAllRequestedDataAvailable())
				return true;
		}
		else
		{
			if (addTimesForEachChannel(store))
				return true;
		}
		return false;
	}

	/**
	 * Stops the store iteration when no data was found and the return type is
	 * isAllAvailable.
	 */
	protected boolean stopStoreIteration(boolean isStoreDataFound)
	{
		// With isAllAvailable, a store with no data already decides the answer, so iterating
		// further has no effect.
		if (!isStoreDataFound && getReturnType().equals(IS_ALL_AVAILABLE))
			return true;
		return false;
	}

	/**
	 * Validate params, from the request
	 * 
	 * @return true if valid
	 */
	protected boolean areSpecificParamsValid() throws Exception
	{
		// Short-circuit order: each check sends its own error response and returns false, so at
		// most one error is sent per request.
		return super.areSpecificParamsValid() && areChannelsValid(true)
				&& foundAllBands() && isReturnTypeValid();
	}

	protected boolean foundAllBands()
	{
		boolean foundAllBands = getHelper().checkIfAllBandIdsValid(
				nmxFieldChannels());
		if (!foundAllBands)
		{
			ErrorResponse.sendErrorMessage(getResponse(),
					HttpServletResponse.SC_BAD_REQUEST,
					"One or more of the channels are not in the Store!");
			return false;
		}
		return true;
	}

	private boolean isReturnTypeValid() throws Exception
	{
		// A missing returnType defaults to timeRange, so later equals calls never see null once
		// validation has run.
		if (getReturnType() == null)
			setReturnType(TIME_RANGE); // if not set by the user, the return
										// type is timeRange
		else if (isNotValidReturnType())
		{
			ErrorResponse.sendErrorMessage(getResponse(),
					HttpServletResponse.SC_BAD_REQUEST,
					"Wrong returnType!");
			return false;
		}
		else if (getReturnType().equalsIgnoreCase(TIME_RANGE))
			setReturnType(TIME_RANGE);
		else if (getReturnType().equalsIgnoreCase(DATA_GAPS))
			setReturnType(DATA_GAPS);
		else
			setReturnType(IS_ALL_AVAILABLE);
		return true;
	}

	private NmxField[] nmxFieldChannels()
	{
		// Same length and order as getChannels().
		NmxField[] fieldChannels = new NmxField[getChannels().length];
		for (int i = 0; i < getChannels().length; i++)
		{
			fieldChannels[i] = NmxFieldFactory.load(getChannels()[i]);
		}
		return fieldChannels;
	}

	private boolean isNotValidReturnType()
	{
		// Case is ignored here; isReturnTypeValid then maps the value to its constant, so the later
		// case-sensitive equals calls match.
		return !getReturnType().equalsIgnoreCase(TIME_RANGE)
				&& !getReturnType().equalsIgnoreCase(IS_ALL_AVAILABLE)
				&& !getReturnType().equalsIgnoreCase(DATA_GAPS);
	}

	/**
	 * Creates triples for the meta data request. For each channel creates
	 * separate multi-field under the root resource from the Request form:
	 * 
	 * Root resource | 
	 * -channel 1(for example) | --start-time 
	 * 							 --end-time 
	 * -channel 2 | --start-time 
	 * 				 --end-time 
	 *
	 * @param rootType root type from the Request
	 * @param rootResource root resource from the response
	 */
	private void createTriplesForTimeRange(NmxField rootType,
			NmxField rootResource) throws Exception
	{
		NmxField rootMultiField = null;
		MetaBundle bundle = getBundle();
		Set channelSet = getChannelWithTimes().keySet();
		if (getReturnType().equals(TIME_RANGE)
				|| getReturnType().equals(DATA_GAPS))
		{
			// In isAllAvailable mode nothing is added here, since that mode is handled by
			// createTriplesForAllAvailable.
			rootMultiField = addRootTriple(rootResource, rootType);
			Iterator iterator = channelSet.iterator();
			while (iterator.hasNext())
			{
				// Reset for each channel, so time-range indices start at 1 again under every
				// channel and are unique only within one channel.
				int i = 1; // to create unique names of the time-rage, that will
							// be sent to the user
				NmxField multiFieldChannel = null;
				String channel = (String) iterator.next();
				LongRangeList timeRanges = (LongRangeList) getChannelWithTimes()
						.get(channel);

				multiFieldChannel = addChannelTriple(bundle, rootMultiField,
						channel);
				// A channel with a null entry still gets its channel triple, but no time or gap
				// triples.
				if (timeRanges != null)
				{
					addTimeRangeTriples(timeRanges, i, multiFieldChannel);
					
					if (getReturnType().equals(DATA_GAPS))
					{
						// Counts the entries in the stored list, which in dataGaps mode is the
						// inverted gap list.
						addNumberOfGapsTriples(timeRanges, multiFieldChannel);
					}
				}
			}
		}
	}

	private void addTimeRangeTriples(LongRangeList timeRanges, int i,
			NmxField multiFieldChannel)
	{
		// for each time range creates start-time adn end-time triples
		Iterator it = timeRanges.iterator();
		while (it.hasNext())
		{
			LongRange timeRange = (LongRange) it.next();
			long rangeStartTime = timeRange.getStart();
			long rangeEndTime = timeRange.getEnd();
			addTimeTriples(i, multiFieldChannel, rangeStartTime,
					rangeEndTime);
			i++; // index for time-range, like time-range1
		}
	}
	
	private void addNumberOfGapsTriples(LongRangeList timeRanges, 
			NmxField multiFieldChannel)
	{
		MetaBundle bundle = getBundle();
		MultiField numOfGapsField = new MultiField(multiFieldChannel,
				PredefinedTokens.RESOURCE_NUM_OF_GAPS);
		bundle.addPart(multiFieldChannel, numOfGapsField);
		bundle.setType(numOfGapsField, PredefinedTokens.NMX_TYPE_NUM_OF_GAPS);
		bundle.addTriple(new Triple(numOfGapsField, PredefinedTokens.RDF_VALUE,
				new NmxNumber(timeRanges.size()), false));
	}

	private NmxField addChannelTriple(MetaBundle bundle,
			NmxField dataGapsMultiField, String channel)
	{
		// The channel resource sits under the given parent, so its name is unique only within that
		// parent.
		NmxField channelResource = new MultiField(dataGapsMultiField, NmxFieldFactory
				.load(channel));
		bundle.addPart(dataGapsMultiField, channelResource);
		return channelResource;
	}

	private void addTimeTriples(int i, NmxField multiFieldChannel,
			long rangeStartTime, long rangeEndTime)
	{
		MetaBundle bundle = getBundle();
		NmxField timeRangeMultiField = addIndexedTimeRangeTriple(bundle,
				multiFieldChannel, i);
		bundle.setType(timeRangeMultiField, PredefinedTokens.NMX_TYPE_TIME);
		// Ranges are half-open: the start is inclusive and the end exclusive.
		bundle.addTriple(new Triple(timeRangeMultiField,
				PredefinedTokens.NMX_TERMS_START_INCLUSIVE, new NmxTime(
						rangeStartTime), true));
		bundle.addTriple(new Triple(timeRangeMultiField,
				PredefinedTokens.NMX_TERMS_END_EXCLUSIVE, new NmxTime(
						rangeEndTime), true));
	}

	private NmxField addIndexedTimeRangeTriple(MetaBundle bundle,
			NmxField channelResource, int i)
	{
		// Combines RESOURCE_TIME_RANGE with the index to name each range resource separately under
		// one channel.
		NmxField timeRangeResource = new MultiField(channelResource, new IndexedToken(
				PredefinedTokens.RESOURCE_TIME_RANGE, i));
		bundle.addPart(channelResource, timeRangeResource);
		return timeRangeResource;
	}

	private boolean addTimesForEachChannel(RetrievalStore store)
			throws Exception
	{
		NmxField channel = null;
		boolean foundRanges = false;
		for (int i = 0; i < getChannels().length; i++)
		{
			channel = NmxFieldFactory.load(getChannels()[i]);
			LongRangeList rangeList = getHelper().getDataAvailability(channel,
					store);
			// Channels with no stored data, or none inside the requested interval, get no map
			// entry and no triples in the response.
			if (rangeList.size() != 0)
			{
				long rangeFromTime = setRangeListStart(rangeList);
				long rangeTillTime = setRangeListEnd(rangeList);

				LongRangeList croppedList = rangeList.subList(rangeFromTime,
						rangeTillTime);
				if (croppedList.size() != 0)
				{
					foundRanges = true;
					updateChannelToTimes(channel, store, croppedList);
				}
			}
		}

		if (foundRanges)
			return true;
		return false;
	}

	private long setRangeListEnd(LongRangeList rangeList)
	{
		long rangeTillTime;
		// Uses the list's own extent when the end bound is still the unset sentinel.
		if (getEndTimeNanos() == Long.MIN_VALUE)
			rangeTillTime = rangeList.getMaxEnd();
		else
			rangeTillTime = getEndTimeNanos();
		return rangeTillTime;
	}

	private long setRangeListStart(LongRangeList rangeList)
	{
		long rangeFromTime;
		// Uses the list's own extent when the start bound is still the unset sentinel.
		if (getStartTimeNanos() == Long.MAX_VALUE)
			rangeFromTime = rangeList.getMinStart();
		else
			rangeFromTime = getStartTimeNanos();
		return rangeFromTime;
	}

	private void updateChannelToTimes(NmxField channel, RetrievalStore store,
			LongRangeList croppedList)
	{
		// The store is queried again over the cropped extent, not just filtered. In dataGaps mode
		// the result is inverted, so the map holds gap ranges instead of available ones.
		LongRangeList availableTimes = getHelper().getDataAvailability(channel, store,
				croppedList.getMinStart(), croppedList.getMaxEnd());
		if (getReturnType().equals(DATA_GAPS))
		{
			LongRangeList gapList = availableTimes.inverse();
			setAvailableTimes(gapList);
		}
		else
		{
			setAvailableTimes(availableTimes);
		}
		// Keyed by channel text in a LinkedHashMap, so triples follow request order. A repeated
		// channel replaces its earlier value but keeps its first position.
		getChannelWithTimes().put(channel.toString(), getAvailableTimes());
	}

	private void searchChannelsAndSetFlagForAllAvailable(RetrievalStore store,
			long fromTime, long tillTime)
	{
		for (int i = 0; i < getChannels().length; i++)
		{
			NmxField channel = NmxFieldFactory.load(getChannels()[i]);
			LongRangeList availableRanges = getHelper().getDataAvailability(channel, store,
					fromTime, tillTime);
			if (availableRanges != null)
			{
				setAvailableTimes(availableRanges);
				// All data counts as available only if every channel has exactly one contiguous
				// range covering the whole requested interval. Two ranges such as [0,50) and
				// [50,100) still fail, because size is 2. A null result skips the channel instead
				// of failing it.
				if (getReturnType().equalsIgnoreCase(IS_ALL_AVAILABLE)
						&& (getAvailableTimes().size() != 1 
								|| isTimeRangeShorterThanInterval(
										availableRanges.getMinStart(), 
										availableRanges.getMaxEnd())))
				{
					setAllRequestedDataAvailable(false);
					// Returns at the first failing channel, so later channels are not queried.
					return;
				}
			}

		}
		setAllRequestedDataAvailable(true);
	}

	/**
	 * @return true when requested time range is NOT contained in the available time range
	 */
	public boolean isTimeRangeShorterThanInterval(long startTime, long endTime){
		// Example: requested [100,200) and available [120,200) gives 100 < 120, so true. The
		// interval is not covered.
		return getStartTimeNanos() < startTime
		|| getEndTimeNanos() > endTime;
	}
	
	/**
	 * In this case, creates separate multi-field for each channel, but in this
	 * multi-field, creates triple for "is all available time range" flag and
	 * triples for each channel.
	 * 
	 * @param rootType root type from the Request
	 * @param rootResource root resource from the response
	 */
	private void createTriplesForAllAvailable(NmxField rootType,
			NmxField rootResource) throws Exception
	{
		MetaBundle bundle = getBundle();
		NmxField availableDataMultiField = addRootTriple(rootResource, rootType);
		addTimeRangeTripleForAllAvailable(bundle, availableDataMultiField);
		// Lists every requested channel, whether or not it has data.
		for (int i = 0; i < getChannels().length; i++)
		{
			String channel = getChannels()[i];
			addChannelTriple(bundle, availableDataMultiField, channel);
		}
		// Added after the channels. Its value is the flag set by
		// searchChannelsAndSetFlagForAllAvailable, which stays false unless that search completed.
		addAllAvailableBooleanTriple(bundle, availableDataMultiField);
	}

	/**
	 * Create triples depending on the request.
	 * 
	 * @param rootType MultiField token created from rootId and root type
	 * @param rootResource MultiField token from rootId and named-request token
	 */
	protected void createTriples(HttpServletRequest request, NmxField rootType,
			NmxField rootResource) throws Exception
	{
		if (getReturnType().equals(IS_ALL_AVAILABLE))
		{
			createTriplesForAllAvailable(rootType, rootResource);
		}
		else
		{
			createTriplesForTimeRange(rootType, rootResource);
		}
	}

	private void addAllAvailableBooleanTriple(MetaBundle bundle,
			NmxField availableDataMultiField)
	{
		bundle.addTriple(new Triple(availableDataMultiField,
				PredefinedTokens.NMX_TERMS_IS_ALL_AVAILABLE, new NmxBoolean(
						isAllRequestedDataAvailable()), true));
	}

	private void addTimeRangeTripleForAllAvailable(MetaBundle bundle,
			NmxField availableDataMultiField)
	{
		NmxField multiFieldTimeRange = new MultiField(availableDataMultiField, 
				PredefinedTokens.RESOURCE_TIME_RANGE);
		bundle.addPart(availableDataMultiField, multiFieldTimeRange);
		bundle.setType(multiFieldTimeRange, PredefinedTokens.NMX_TYPE_TIME);
		// Reports the requested interval, with any missing bound already filled, not the stored
		// ranges.
		bundle.addTriple(new Triple(multiFieldTimeRange,
				PredefinedTokens.NMX_TERMS_START_INCLUSIVE, new NmxTime(
						getStartTimeNanos()), true));
		bundle.addTriple(new Triple(multiFieldTimeRange,
				PredefinedTokens.NMX_TERMS_END_EXCLUSIVE, new NmxTime(
						getEndTimeNanos()), true));
	}

	/**
	 * @return available time-ranges for all channels
	 */
	public LongRangeList getAvailableTimes()
	{
		return m_availableTimes;
	}

	/**
	 * Sets the available time-ranges for all channels
	 * 
	 * @param availableTimes - all available time-ranges for a channel
	 */
	public void setAvailableTimes(LongRangeList availableTimes)
	{
		this.m_availableTimes = availableTimes;
	}

	/**
	 * @return the returnType from Request
	 */
	protected String getReturnType()
	{
		return m_returnType;
	}

	/**
	 * Sets the returnType from Request
	 * 
	 * @param type - the returnType
	 */
	protected void setReturnType(String type)
	{
		this.m_returnType = type;
	}

	/**
	 * Returns map for a channel with all time-ranges for the return type:
	 * timeRange or dataGap
	 * 
	 * @return the map
	 */
	public Map getChannelWithTimes()
	{
		return m_channelToTimes;
	}

	/**
	 * Sets the map with channel and all time-ranges: Available or UnAvailable
	 * for this channel
	 * 
	 * @param aChannelToTimes
	 */
	public void setChannelToTimes(Map aChannelToTimes)
	{
		this.m_channelToTimes = aChannelToTimes;
	}

	/**
	 * @return true when all requested data is available in the requested time
	 *         interval
	 */
	public boolean isAllRequestedDataAvailable()
	{
		return m_isAllRequestedDataAvailable;
	}

	/**
	 * Sets the flag for all requested data is available in the requested time
	 * interval
	 */
	public void setAllRequestedDataAvailable(boolean isAllRequestedDataAvailable)
	{
		m_isAllRequestedDataAvailable = isAllRequestedDataAvailable;
	}

	public NmxField getRootType()
	{
		// dataGaps uses the gap type and resource. Every other return type uses the
		// data-availability ones.
		if(getReturnType().equals(DATA_GAPS))
			return PredefinedTokens.NMX_TYPE_DATA_GAPS;
		return PredefinedTokens.NMX_TYPE_DATA_AVAILABILITY;
	}
	
	public NmxField getRootResource()
	{
		if(getReturnType().equals(DATA_GAPS))
			return PredefinedTokens.RESOURCE_DATA_GAPS;
		return PredefinedTokens.RESOURCE_DATA_AVAILABILITY;
	}
}
