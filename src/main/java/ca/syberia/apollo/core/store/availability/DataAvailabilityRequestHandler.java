/*
 * Answers a data-availability request for a set of channels in one of three return types:
 * timeRange, dataGaps or isAllAvailable. Validation in areSpecificParamsValid normalizes the
 * return type, getStoreInfo queries the store for each channel, and createTriples turns the stored
 * results into RDF triples in the meta bundle. A missing start time is held as Long.MAX_VALUE and
 * a missing end time as Long.MIN_VALUE. For timeRange and dataGaps, each channel's ranges within
 * the request bounds, or the gaps between them, go into an insertion-ordered map. For
 * isAllAvailable, missing bounds are filled from the channels' overall extent first, then one flag
 * records whether every channel covers them.
 */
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

public class DataAvailabilityRequestHandler extends AbstractRequestHandlerTriples {

	private static final String RETURN_TYPE_PARAM = "returnType";

	private static final String IS_ALL_AVAILABLE = "isAllAvailable";

	private static final String TIME_RANGE = "timeRange";

	private static final String DATA_GAPS = "dataGaps";

	/**
	 * Holds the raw request parameter until isReturnTypeValid replaces it with the default or the
	 * canonical spelling.
	 */
	private String m_returnType;

	/**
	 * Shared scratch list that each store query overwrites, so after a loop over the channels it
	 * holds the last channel's result.
	 */
	private LongRangeList m_availableTimes;
	
	/**
	 * Channel string to LongRangeList; only channels whose ranges survive cropping get an entry.
	 */
	private Map m_channelToTimes;

	private boolean m_isAllRequestedDataAvailable;

	public DataAvailabilityRequestHandler(HttpServletRequest request,
			HttpServletResponse response) throws ParseException {

		super(request, response);
		// set the start and end time to be used in the search.
		setStartAndEndTimes(request);
		// set the return type.
		setReturnType(request.getParameter(RETURN_TYPE_PARAM));
		// initialize the available times
		setAvailableTimes(new LongRangeList());
		// A LinkedHashMap keeps channels in the order their ranges were found, which is the order
		// their triples are written.
		setChannelToTimes(new LinkedHashMap());
		setAllRequestedDataAvailable(false);

	}

	/**
	 * Finds the time interval when none was given specified in the request.
	 * 
	 * @param store
	 */
	public void findTheTimeIntervallOfTheRequest(RetrievalStore store) {

		// Only sentinel bounds are searched: with a given end but no start, only the earliest time
		// is looked up; with both missing, both are; with both given, nothing changes.
		if ((getStartTimeNanos() == Long.MAX_VALUE)
				&& (getEndTimeNanos() != Long.MIN_VALUE)) {
			searchEarliestAndLatestTimesForAllChannels(true, false, store);
		} else if ((getStartTimeNanos() != Long.MAX_VALUE)
				&& (getEndTimeNanos() == Long.MIN_VALUE)) {
			searchEarliestAndLatestTimesForAllChannels(false, true, store);
		} else if ((getStartTimeNanos() == Long.MAX_VALUE)
				&& (getEndTimeNanos() == Long.MIN_VALUE)) {
			searchEarliestAndLatestTimesForAllChannels(true, true, store);
		}
	}

	/**
	 * This will find and set the earliest and latest times for all channels.
	 * 
	 * @param searchEarliest
	 *            search the earliest time
	 * @param searchLatest
	 *            search the latest time
	 * @param store
	 */
	private void searchEarliestAndLatestTimesForAllChannels(
			boolean searchEarliest, boolean searchLatest, RetrievalStore store) {

		// When searching, earliestTime starts at Long.MAX_VALUE and latestTime at Long.MIN_VALUE,
		// so the first channel always replaces them; channels spanning [10,20) and [5,15) give 5
		// and 20, and with no channels the sentinels stay.
		long earliestTime = getStartTimeNanos();
		long anEarlyTime = 0L;
		long latestTime = getEndTimeNanos();
		long aLateTime = 0L;

		for (int i = 0; i < getChannels().length; i++) {
			NmxField channel = NmxFieldFactory.load(getChannels()[i]);
			// Overwrites the shared availableTimes on each pass.
			setAvailableTimes(getHelper().getDataAvailability(channel, store));
			if (searchEarliest) {
				anEarlyTime = getAvailableTimes().getMinStart();
				if (earliestTime > anEarlyTime) {
					earliestTime = anEarlyTime;
				}
			}
			if (searchLatest) {
				aLateTime = getAvailableTimes().getMaxEnd();
				if (latestTime < aLateTime) {
					latestTime = aLateTime;
				}
			}

		}
		setStartAndEndTimeForChannel(searchEarliest, searchLatest,
				earliestTime, latestTime);

	}

	private void setStartAndEndTimeForChannel(boolean searchEarliest,
			boolean searchLatest, long earliestTime, long latestTime) {

		if (searchEarliest) {
			setStartTimeNanos(earliestTime);
		}
		if (searchLatest) {
			setEndTimeNanos(latestTime);
		}

	}

	protected boolean getStoreInfo(RetrievalStore store) throws Exception {

		// A case-sensitive compare that depends on isReturnTypeValid having already normalized the
		// spelling.
		if (getReturnType().equals(IS_ALL_AVAILABLE)) {
			// Must run first, because the bounds read below may still be sentinels until the
			// missing ones are filled in. The other types fall back to each channel's own extent.
			findTheTimeIntervallOfTheRequest(store);
			long startTimeInNanos = getStartTimeNanos();
			long endTimeInNanos = getEndTimeNanos();
			searchChannelsAndSetFlagForAllAvailable(store, startTimeInNanos,
					endTimeInNanos);
			if (isAllRequestedDataAvailable()) {
				return true;
			}

		} else { // dataGaps or time range
			// True when at least one channel has ranges inside the request bounds.
			if (addTimesForEachChannel(store)) {
				return true;
			}

		}

		return false;

	}

	protected boolean stopStoreIteration(boolean isStoreDataFound) {

		// Only isAllAvailable asks to stop, and only when this store gave no positive answer; the
		// other types never stop.
		if (!isStoreDataFound && getReturnType().equals(IS_ALL_AVAILABLE)) {

			return true;

		}
		return false;

	}

	protected boolean areSpecificParamsValid() throws Exception {

		// Short-circuit order matters: foundAllBands and isReturnTypeValid each send their own 400
		// on failure, and isReturnTypeValid runs last, so the return type is normalized only when
		// every earlier check passed.
		return super.areSpecificParamsValid() && areChannelsValid(true)
				&& foundAllBands() && isReturnTypeValid();
	}

	/**
	 * @return false if NOT all band ids of the Channels are valid.
	 */
	protected boolean foundAllBands() {

		boolean foundAllBands = getHelper().checkIfAllBandIdsValid(
				nmxFieldChannels());
		if (!foundAllBands) {
			ErrorResponse.sendErrorMessage(getResponse(),
					HttpServletResponse.SC_BAD_REQUEST,
					"One or more of the channels are not in the Store!");
			return false;
		}
		return true;
	}

	/**
	 * @return true if the return type checks out OK.
	 * @throws Exception
	 */
	private boolean isReturnTypeValid() throws Exception {

		// A missing type defaults to timeRange, and any case is accepted then canonicalized, e.g.
		// "DATAGAPS" becomes "dataGaps"; the final else is reached only by isAllAvailable in some
		// casing.
		if (getReturnType() == null) {
			setReturnType(TIME_RANGE);// default value for returnType parameter.
		} else if (isNotValidReturnType()) {
			ErrorResponse.sendErrorMessage(getResponse(),
					HttpServletResponse.SC_BAD_REQUEST, "Wrong returnType!");

			return false;
		} else if (getReturnType().equalsIgnoreCase(TIME_RANGE)) {
			setReturnType(TIME_RANGE);
		} else if (getReturnType().equalsIgnoreCase(DATA_GAPS)) {
			setReturnType(DATA_GAPS);
		} else {
			setReturnType(IS_ALL_AVAILABLE);
		}
		return true;
	}

	/**
	 * 
	 * @return The channel ids in NmxField instead of String
	 */
	private NmxField[] nmxFieldChannels() {

		NmxField[] fieldChannels = new NmxField[getChannels().length];
		for (int i = 0; i < getChannels().length; i++) {
			fieldChannels[i] = NmxFieldFactory.load(getChannels()[i]);
		}
		return fieldChannels;
	}

	/**
	 * 
	 * @return true if the return type is not valid.
	 */
	private boolean isNotValidReturnType() {

		return !(getReturnType().equalsIgnoreCase(TIME_RANGE)
				|| getReturnType().equalsIgnoreCase(IS_ALL_AVAILABLE) || getReturnType()
				.equalsIgnoreCase(DATA_GAPS));
	}

	private void createTriplesForTimeRange(NmxField rootType,
			NmxField rootResource) throws Exception {
		
		NmxField rootMultiField = null;

		MetaBundle bundle = getBundle();

		// Holds only channels that had cropped ranges, so channels without data get no triples.
		Set channelSet = getChannelWithTimes().keySet();
		/**
		 * If the return type parameter is timeRange or dataGaps, then make a new RDF.
		 */

		if (getReturnType().equals(TIME_RANGE)
				|| getReturnType().equals(DATA_GAPS)) {
			
			
			rootMultiField = addRootTriple(rootResource, rootType);
			
			NmxField multiFieldChannel = null;
			Iterator iterator = channelSet.iterator();

			while (iterator.hasNext()) {
				// Reset for each channel, so every channel's time-range indexes start at 1; it is
				// passed by value, so increments inside addTimeRangeTriples do not carry over.
				int i = 1;
				String channel = (String) iterator.next();
				LongRangeList timeRanges = (LongRangeList)getChannelWithTimes().get(channel);
				multiFieldChannel = addChannelTriple(bundle, rootMultiField,channel);
				
				if (timeRanges!=null){
					addTimeRangeTriples(timeRanges, i, multiFieldChannel);
						if (getReturnType().equals(DATA_GAPS)){
								// The count is the list size; for dataGaps the stored list is
								// already inverted, so it counts gap ranges.
								addNumberOfGapsTriples(timeRanges, multiFieldChannel);
						} 
				}
		
			}
		}

	}

	private void addTimeRangeTriples(LongRangeList timeRanges, int i,
			NmxField multiFieldChannel) {
		
		
		
		// Each range gets the next index, e.g. ranges [0,10) and [20,30) with i = 1 become indexes
		// 1 and 2.
		for (Iterator it = timeRanges.iterator(); it.hasNext();) {

			LongRange timeRange = (LongRange)it.next();
			
			long rangeStartTime = timeRange.getStart();
			long rangeEndTime = timeRange.getEnd();
			addTimeTriples(i, multiFieldChannel, rangeStartTime, rangeEndTime);
			i++;
		}
		
	}

	private void addNumberOfGapsTriples(LongRangeList timeRanges,
			NmxField multiFieldChannel) {
		
		MetaBundle bundle = getBundle();
	
		NmxField numOfGapsField = MultiField.get(multiFieldChannel, PredefinedTokens.RESOURCE_NUM_OF_GAPS);
		bundle.addPart(multiFieldChannel, numOfGapsField);
		bundle.setType(numOfGapsField, PredefinedTokens.NMX_TYPE_NUM_OF_GAPS);
		bundle.addTriple(new Triple(numOfGapsField, PredefinedTokens.RDF_VALUE, NmxNumber.get(timeRanges.size()), false));

		
	}

	private NmxField addChannelTriple(MetaBundle bundle,
			NmxField dataGapsMultiField, String channel) {
		
		NmxField channelResource = MultiField.get(
				dataGapsMultiField, NmxFieldFactory.load(channel));
		bundle.addPart(dataGapsMultiField, channelResource);
		return channelResource;
	}

	private void addTimeTriples(int i, NmxField multiFieldChannel,
			long rangeStartTime, long rangeEndTime) {
		
		MetaBundle bundle = getBundle();

		NmxField timeRangeMultiField = addIndexedTimeRangeTriple(bundle,
				multiFieldChannel, i);
		bundle.setType(timeRangeMultiField, PredefinedTokens.NMX_TYPE_TIME);
		// Start is written as inclusive and end as exclusive.
		bundle.addTriple(new Triple(timeRangeMultiField, PredefinedTokens.NMX_TERMS_START_INCLUSIVE,
				new NmxTime(rangeStartTime),true));
		bundle.addTriple(new Triple(timeRangeMultiField, PredefinedTokens.NMX_TERMS_END_EXCLUSIVE,
				new NmxTime(rangeEndTime),true));

	}

	private NmxField addIndexedTimeRangeTriple(MetaBundle bundle,
			NmxField channelResource, int i) {
		
		NmxField timeRangeResource = MultiField.get(channelResource,
				new IndexedToken(PredefinedTokens.RESOURCE_TIME_RANGE, i));
		bundle.addPart(channelResource, timeRangeResource);
		return timeRangeResource;
	}

	private boolean addTimesForEachChannel(RetrievalStore store) throws Exception {
		
		NmxField channel = null;
		boolean foundRanges = false;
		for (int i = 0; i < getChannels().length; i++) {
			channel = NmxFieldFactory.load(getChannels()[i]);
			LongRangeList rangeList = getHelper().getDataAvailability(channel,
					store);
			// Channels with no data are skipped and get no map entry.
			if (rangeList.size() == 0) {
				continue;
			}
			// An unspecified bound falls back to the list's own extent, e.g. ranges [100,200) and
			// [300,400) with start 150 and no end give bounds 150 and 400.
			long rangeFromTime = setRangeListStart(rangeList);
			long rangeTillTime = setRangeListEnd(rangeList);
			LongRangeList croppedList = rangeList.subList(rangeFromTime, rangeTillTime);
			if (croppedList.size() !=0) {
				foundRanges = true;
				updateChannelToTimes(channel, store, croppedList);
			}
		}
		if (foundRanges) {
			return true;
		}
		return false;

	}

	private long setRangeListEnd(LongRangeList rangeList) {
		
		long rangeTillTime;
		if (getEndTimeNanos() == Long.MIN_VALUE) {
			rangeTillTime = rangeList.getMaxEnd();
		} else {
			rangeTillTime = getEndTimeNanos();
		}
		return rangeTillTime;
	}

	private long setRangeListStart(LongRangeList rangeList) {
	
		long rangeFromTime;
		if (getStartTimeNanos() == Long.MAX_VALUE) {
			rangeFromTime = rangeList.getMinStart();
		} else {
			rangeFromTime = getStartTimeNanos();
		}
		return rangeFromTime;
	}

	private void updateChannelToTimes(NmxField channel,
			RetrievalStore store, LongRangeList croppedList) {
		// A second store query narrowed to the extent of the cropped list.
		LongRangeList availableTimes = getHelper().getDataAvailability(channel,store,croppedList.getMinStart(), croppedList.getMaxEnd());
		 if (getReturnType().equals(DATA_GAPS)) {
			
			 // For dataGaps the stored value is the inverse of the available ranges.
			 LongRangeList gapList = availableTimes.inverse();
			 setAvailableTimes(gapList);
			
		} else {
			setAvailableTimes(availableTimes);
		}
		// Keyed by the channel's string form, which createTriplesForTimeRange loads back into a
		// field.
		getChannelWithTimes().put(channel.toString(), getAvailableTimes());

	}

	private void searchChannelsAndSetFlagForAllAvailable(RetrievalStore store,
			long fromTime, long tillTime) {

		for (int i = 0; i < getChannels().length; i++) {
			NmxField channel = NmxFieldFactory.load(getChannels()[i]);
			LongRangeList availableRanges = getHelper().getDataAvailability(
					channel, store, fromTime, tillTime);
			// A null result is skipped, so that channel does not clear the flag.
			if (availableRanges != null) {
				setAvailableTimes(availableRanges);
				if (getReturnType().equalsIgnoreCase(IS_ALL_AVAILABLE)) {
					// A size other than one means the channel has a gap or no data in the
					// interval.
					if (getAvailableTimes().size() != 1) // because an array of
															// available times
															// has one element
															// for all available.
					{
						setAllRequestedDataAvailable(false);
						return;
					} else if (isTimeRangeShorterThanInterval(availableRanges.getMinStart(),availableRanges.getMaxEnd())) {
						setAllRequestedDataAvailable(false);
						return;
					}
					
				}

			}

		}
		// Reached only when no channel caused an early return.
		setAllRequestedDataAvailable(true);

	}

	public boolean isTimeRangeShorterThanInterval(long startTime, long endTime) {
		
		// True when the request reaches outside the given range on either side.
		if (getStartTimeNanos() < startTime
				|| getEndTimeNanos() > endTime) {

			return true;
		}
		return false;
	}

	private void createTriplesForAllAvailable(NmxField rootType,
			NmxField rootResource) throws Exception {

		MetaBundle bundle = getBundle();
		NmxField availableDataMultiField = addRootTriple(rootResource,
				rootType);
		
		// Uses the request bounds, which getStoreInfo has already filled in for isAllAvailable.
		addTimeRangeTripleForAllAvailable(bundle, availableDataMultiField);
		
		// Lists every requested channel, whether or not it has data.
		for (int i = 0; i < getChannels().length; i++) {
			String channel = getChannels()[i];

			addChannelTriple(bundle, availableDataMultiField, channel);
		}
		addAllAvailableBooleanTriple(bundle, availableDataMultiField);

	}

	protected void createTriples(HttpServletRequest request, NmxField rootType,
			NmxField rootResource) throws Exception {

		if (getReturnType().equals(IS_ALL_AVAILABLE)) {
			createTriplesForAllAvailable(rootType, rootResource);
		} else {
			createTriplesForTimeRange(rootType,rootResource);
		}

	}

	/**
	 * Adds the triple to the multiFiled that is initialized as AllAvailable.
	 * 
	 * @param bundle
	 * @param availableDataMultiField
	 */
	private void addAllAvailableBooleanTriple(MetaBundle bundle,
			NmxField availableDataMultiField) {
		bundle.addTriple(new Triple(availableDataMultiField,PredefinedTokens.NMX_TERMS_IS_ALL_AVAILABLE, new NmxBoolean(
				isAllRequestedDataAvailable()),true));

	}

	/**
	 * Will add the time triple to the multiFiled that is initialized with
	 * AllAvailabe.
	 * 
	 * @param bundle
	 * @param availableDataMultiField
	 */
	private void addTimeRangeTripleForAllAvailable(MetaBundle bundle,
			NmxField availableDataMultiField) {
		
		NmxField multiFieldTimeRange = MultiField.get(availableDataMultiField,
				PredefinedTokens.RESOURCE_TIME_RANGE);
		bundle.addPart(availableDataMultiField, multiFieldTimeRange);
		bundle.setType(multiFieldTimeRange, PredefinedTokens.NMX_TYPE_TIME);
		bundle.addTriple(new Triple(multiFieldTimeRange,PredefinedTokens.NMX_TERMS_START_INCLUSIVE,
				new NmxTime(getStartTimeNanos()),true));
		bundle.addTriple(new Triple(multiFieldTimeRange,
				PredefinedTokens.NMX_TERMS_END_EXCLUSIVE, new NmxTime(
				getEndTimeNanos()),true));

		

	}

	public LongRangeList getAvailableTimes() {
		
		return m_availableTimes;
	}

	public void setAvailableTimes(LongRangeList availableTimes) {
		
		this.m_availableTimes = availableTimes;
	}

	protected String getReturnType() {
		
		return m_returnType;
	}

	protected void setReturnType(String type) {
		
		this.m_returnType = type;
	}

	public Map getChannelWithTimes() {
		
		return m_channelToTimes;
	}

	public void setChannelToTimes(Map aChannelToTimes) {
		this.m_channelToTimes = aChannelToTimes;
	}

	public boolean isAllRequestedDataAvailable() {
		return m_isAllRequestedDataAvailable;
	}

	public void setAllRequestedDataAvailable(boolean isAllRequestedDataAvailable) {
		this.m_isAllRequestedDataAvailable = isAllRequestedDataAvailable;
	}


	/**
	 * DataAvailabilityRequestHandler specific.
	 */
	public NmxField getRootType() {
		
		// dataGaps gets its own root type and resource; timeRange and isAllAvailable share the
		// data-availability ones.
		if (getReturnType().equals(DATA_GAPS)) {
			return PredefinedTokens.NMX_TYPE_DATA_GAPS;
		} else {
			return PredefinedTokens.NMX_TYPE_DATA_AVAILABILITY;
			
		}
		
	}
	
	public NmxField getRootResource() {
		if (getReturnType().equals(DATA_GAPS)) {
			return PredefinedTokens.RESOURCE_DATA_GAPS;
		} else {
			return PredefinedTokens.RESOURCE_DATA_AVAILABILITY;
			
		}
		
	}

}
