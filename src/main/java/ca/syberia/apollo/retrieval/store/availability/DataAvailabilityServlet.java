/*
 * Answers data-availability requests for a list of channels by building an RDF model of triples.
 * The servlet creates one DataAvailabilityRequestHandler per request. That handler validates the
 * parameters, queries each RetrievalStore through getStoreInfo, and then turns what it collected
 * into triples in createTriples. The returnType parameter picks one of three modes: timeRange
 * lists each channel's available ranges, dataGaps lists the inverted ranges plus a gap count, and
 * isAllAvailable reduces everything to one boolean. A start of Long.MAX_VALUE or an end of
 * Long.MIN_VALUE marks an unset bound, which is replaced by extents read from the store.
 * Validation must come first, because it normalizes returnType, which every later step compares
 * exactly.
 */
package ca.syberia.apollo.retrieval.store.availability;

import ca.syberia.apollo.core.servlet.ErrorResponse;
import ca.syberia.apollo.core.store.DataAvailabilityHelper;
import ca.syberia.apollo.retrieval.store.retrieval.servlet.AbstractTriplesRequestHandler;
import ca.syberia.apollo.retrieval.store.retrieval.servlet.AbstractTriplesRetrievalServlet;
import ca.syberia.field.BandId;
import ca.syberia.field.IndexedToken;
import ca.syberia.field.MultiField;
import ca.syberia.field.NmxBoolean;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.NmxTime;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.range.LongRangeList;
import ca.syberia.range.TimeRange;
import ca.syberia.rdf.NmxRdfModel;
import ca.syberia.rdf.TripleFactory;
import ca.syberia.store.RetrievalStore;
import ca.syberia.store.exception.StoreException;
import ca.syberia.store.exception.TooManyGapsInStoreException;

import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet for fetching the data availability for given channels and given
 * time interval (absent time parameters means search at the beginning and
 * end of time)
 * 
 * 
 * <p>
 * <b>Request Parameters:</b>
 * <dl>
 * <dt>channel</dt>
 * <dd>(required, multi-valued) the BandId string of the channel you are
 * interested in</dd>
 * <dt>startTime</dt>
 * <dd>(optional, single-valued)</dd>
 * <dt>endTime</dt>
 * <dd>(optional, single-valued)</dd>
 * <dt>returnType</dt>
 * <dd>(optional, single-valued, defaults to timeRange) Valid Values:
 * {timeRange | isAllAvailable | dataGaps}
 * </dl>
 *
 * <p>
 * <b>Returned Attributes</b>
 * 
 * <dl>
 * <dt>timeRange</dt>
 * <dd>returns the time ranges for each channel between startTime and endTime</dd>
 * <dt>dataGaps</dt>
 * <dd>returns the missing time ranges for each channel between startTime and endTime</dd>
 * <dt>isAllAvailable</dt>
 * <dd>boolean to indicate if all of the data is available for the all channels for the
 * given time interval</dd>
 * </dl>
 */
public class DataAvailabilityServlet extends AbstractTriplesRetrievalServlet {

  public static final String BASE_URI = "/retrieval/availability/";

  /**
   * A new handler is built for each request, so the per-request fields below are not shared
   * between requests.
   */
  @Override
  protected AbstractTriplesRequestHandler createRequestHandler(
          HttpServletRequest request, HttpServletResponse response)
          throws ParseException {
    return new DataAvailabilityRequestHandler(request, response);
  }

  /**
   * Holds all per-request state: fields are filled while stores are queried and read back when
   * triples are created.
   */
  static class DataAvailabilityRequestHandler extends AbstractTriplesRequestHandler {

    private static final String RETURN_TYPE_PARAM = "returnType";

    private static final String IS_ALL_AVAILABLE = "isAllAvailable";

    private static final String TIME_RANGE = "timeRange";

    private static final String DATA_GAPS = "dataGaps";

    /**
     * Raw returnType parameter, possibly null or in any letter case, until isReturnTypeValid
     * replaces it with one of the three constants; later code compares it with case-sensitive
     * equals.
     */
    private String m_returnType;

    /**
     * Scratch slot for the most recently computed range list; each per-channel query overwrites
     * it, so after a loop it holds only the last channel's result.
     */
    private LongRangeList<TimeRange> m_availableTimes;

    /**
     * Maps each channel string to its available or gap ranges; the LinkedHashMap keeps insertion
     * order, which becomes the output order. A channel with nothing left inside the window is
     * never added.
     */
    private Map<String, LongRangeList<TimeRange>> m_channelToTimes;

    /**
     * Result of the isAllAvailable check; it starts false and only
     * searchChannelsAndSetFlagForAllAvailable sets it.
     */
    private boolean m_isAllRequestedDataAvailable;

    public DataAvailabilityRequestHandler(HttpServletRequest request,
            HttpServletResponse response) throws ParseException {
      super(request, response);
      // Start and end are read before anything else; from here on a start of Long.MAX_VALUE and an
      // end of Long.MIN_VALUE are treated as unset.
      setStartAndEndTimes(request);
      setReturnType(request.getParameter(RETURN_TYPE_PARAM));
      setAvailableTimes(new LongRangeList<TimeRange>());
      setChannelToTimes(new LinkedHashMap<String, LongRangeList<TimeRange>>());
      setAllRequestedDataAvailable(false);
    }

    /**
     * Replaces whichever bounds are unset with the widest extent across all channels. When both
     * bounds were given, no branch matches, nothing is queried and the window stays as sent.
     */
    public void findTheTimeIntervallOfTheRequest(RetrievalStore store)
            throws StoreException, TooManyGapsInStoreException {
      if ((getStartTimeNanos() == Long.MAX_VALUE)
              && (getEndTimeNanos() != Long.MIN_VALUE)) {
        searchEarliestAndLatestTimesForAllChannels(true, false, store);
      }
      else if ((getStartTimeNanos() != Long.MAX_VALUE)
              && (getEndTimeNanos() == Long.MIN_VALUE)) {
        searchEarliestAndLatestTimesForAllChannels(false, true, store);
      }
      else if ((getStartTimeNanos() == Long.MAX_VALUE)
              && (getEndTimeNanos() == Long.MIN_VALUE)) {
        searchEarliestAndLatestTimesForAllChannels(true, true, store);
      }
    }

    /**
     * Folds every channel's whole availability into one minimum start and one maximum end. The
     * accumulators begin at the current bounds, so a searched bound starts at its sentinel and the
     * first channel always replaces it: channels covering [10,20) and [5,15) give earliest 5 and
     * latest 20.
     */
    private void searchEarliestAndLatestTimesForAllChannels(
            boolean searchEarliest, boolean searchLatest, RetrievalStore store)
            throws StoreException, TooManyGapsInStoreException {
      long earliestTime = getStartTimeNanos();
      long anEarlyTime = 0;
      long latestTime = getEndTimeNanos();
      long aLateTime = 0;
      for (int i = 0; i < getChannels().length; i++) {
        NmxField channel = NmxFieldFactory.loadResource(getChannels()[i]);
        // Overwrites m_availableTimes on each pass; only its minimum start and maximum end are
        // used here.
        setAvailableTimes((LongRangeList<TimeRange>)DataAvailabilityHelper
                .getDataAvailability(channel, store));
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

    /**
     * Only the searched bounds are written back, so a bound the caller supplied is never changed.
     */
    private void setStartAndEndTimeForChannel(boolean searchEarliest,
            boolean searchLatest, long earliestTime, long latestTime) {
      if (searchEarliest) {
        setStartTimeNanos(earliestTime);
      }
      if (searchLatest) {
        setEndTimeNanos(latestTime);
      }
    }

    /**
     * For isAllAvailable, returns true only when every channel fully covers the window. For the
     * other modes, returns true when at least one channel has ranges inside it.
     */
    @Override
    protected boolean getStoreInfo(RetrievalStore store, HttpServletRequest request)
            throws StoreException, TooManyGapsInStoreException {
      if (getReturnType().equals(IS_ALL_AVAILABLE)) {
        // This must run first, so the check reads real values in place of the sentinels. The other
        // types fall back to each channel's own extent.
        findTheTimeIntervallOfTheRequest(store);
        searchChannelsAndSetFlagForAllAvailable(store, getStartTimeNanos(),
                getEndTimeNanos());
        if (isAllRequestedDataAvailable()) {
          return true;
        }
      }
      else {
        // Unlike isAllAvailable, these modes never resolve the window up front; each channel fills
        // unset bounds from its own band's extent.
        if (addTimesForEachChannel(store)) {
          return true;
        }
      }
      return false;
    }

    @Override
    protected boolean stopStoreIteration(boolean isStoreDataFound) {
      // The only case that returns true is isAllAvailable with no data found, meaning some channel
      // lacked full coverage; timeRange and dataGaps always return false.
      if (!isStoreDataFound
              && getReturnType().equals(IS_ALL_AVAILABLE)) {
        return true;
      }
      return false;
    }

    @Override
    public boolean areParametersValid() {
      // Each check returns false as soon as it fails. Because of the short-circuit &&,
      // isReturnTypeValid does not run when bands are missing, so returnType is then left
      // unnormalized.
      if (!super.areParametersValid()) {
        return false;
      }
      // Check mandatory channels
      if (!areChannelsValid(true)) {
        return false;
      }
      return foundAllBands() && isReturnTypeValid();
    }

    /**
     * Loads every channel and asks DataAvailabilityHelper whether all of them are known. On
     * failure the method writes the 400 error itself, so callers only need to return false.
     */
    protected boolean foundAllBands() {
      boolean foundAllBands = DataAvailabilityHelper.checkIfAllBandIdsValid(nmxFieldChannels());
      if (!foundAllBands) {
        ErrorResponse.sendErrorMessage(this, getResponse(),
                HttpServletResponse.SC_BAD_REQUEST, "One or more of the channels are not in the Store!");
        return false;
      }
      return true;
    }

    /**
     * Normalizes returnType: null becomes timeRange, and any case variant such as DATAGAPS becomes
     * the canonical dataGaps; any other value sends a 400. The last else can only be
     * isAllAvailable, since isNotValidReturnType has already ruled out everything else.
     */
    private boolean isReturnTypeValid() {
      if (getReturnType() == null) {
        setReturnType(TIME_RANGE);
      }
      else if (isNotValidReturnType()) {
        ErrorResponse.sendErrorMessage(this, getResponse(),
                HttpServletResponse.SC_BAD_REQUEST, "Invalid return type "
                        + getReturnType());
        return false;
      }
      else if (getReturnType().equalsIgnoreCase(TIME_RANGE)) {
        setReturnType(TIME_RANGE);
      }
      else if (getReturnType().equalsIgnoreCase(DATA_GAPS)) {
        setReturnType(DATA_GAPS);
      }
      else {
        setReturnType(IS_ALL_AVAILABLE);
      }
      return true;
    }

    /**
     * Converts the channel strings to fields in request order, one per entry, duplicates included.
     */
    private NmxField[] nmxFieldChannels() {
      NmxField[] fieldChannels = new NmxField[getChannels().length];
      for (int i = 0; i < getChannels().length; i++) {
        fieldChannels[i] = NmxFieldFactory.loadResource(getChannels()[i]);
      }
      return fieldChannels;
    }

    private boolean isNotValidReturnType() {
      return !getReturnType().equalsIgnoreCase(TIME_RANGE)
              && !getReturnType().equalsIgnoreCase(IS_ALL_AVAILABLE)
              && !getReturnType().equalsIgnoreCase(DATA_GAPS);
    }

    /**
     * Does nothing unless the mode is timeRange or dataGaps. Each channel in the map gets a node
     * under the root, then one indexed time-range node per range; dataGaps also adds the count of
     * gap ranges.
     */
    private void createTriplesForTimeRange(NmxField rootType,
            NmxField rootResource) {
      NmxField rootMultiField = null;
      NmxRdfModel bundle = getModel();
      Set<String> channelSet = getChannelWithTimes().keySet();
      if (getReturnType().equals(TIME_RANGE)
              || getReturnType().equals(DATA_GAPS)) {
        rootMultiField = addRootTriple(rootResource, rootType);
        for (String channel : channelSet) {
          // Numbering restarts at 1 for every channel.
          int i = 1;
          NmxField multiFieldChannel = null;
          LongRangeList<TimeRange> timeRanges = getChannelWithTimes().get(
                  channel);
          multiFieldChannel = addChannelTriple(bundle, rootMultiField, 
                  channel);
          if (timeRanges != null) {
            addTimeRangeTriples(timeRanges, i, multiFieldChannel);
            if (getReturnType().equals(DATA_GAPS)) {
              addNumberOfGapsTriples(timeRanges, multiFieldChannel);
            }
          }
        }
      }
    }

    /**
     * The index rises once per range, so nodes are numbered consecutively: three ranges give
     * indices 1, 2 and 3. The increment is local, so the caller's counter is unchanged.
     */
    private void addTimeRangeTriples(
            LongRangeList<TimeRange> timeRanges, int i,
            NmxField multiFieldChannel) {
      for (TimeRange timeRange : timeRanges) {
        long rangeStartTime = timeRange.getStart();
        long rangeEndTime = timeRange.getEnd();
        addTimeTriples(i, multiFieldChannel, rangeStartTime, rangeEndTime);
        i++;
      }
    }

    /**
     * The gap count is just the size of the list passed in, so it counts gaps only when that list
     * is the inverted one built for dataGaps.
     */
    private void addNumberOfGapsTriples(final LongRangeList<TimeRange> timeRanges,
            NmxField multiFieldChannel) {
      NmxRdfModel bundle = getModel();
      MultiField numOfGapsField = MultiField.get(multiFieldChannel,
              PredefinedTokens.RESOURCE_NUM_OF_GAPS);
      bundle.addPart(multiFieldChannel, numOfGapsField);
      bundle.setType(numOfGapsField, PredefinedTokens.NMX_TYPE_NUM_OF_GAPS);
      bundle.addTriple(
              TripleFactory.triple(numOfGapsField, PredefinedTokens.RDF_VALUE,
                      NmxNumber.get(timeRanges.size()), false));
    }

    /**
     * Creates the channel node as a child of the given parent and links it as a part; the returned
     * node is where time ranges are attached.
     */
    private NmxField addChannelTriple(final NmxRdfModel bundle,
            final NmxField dataGapsMultiField, String channel) {
      NmxField channelResource = MultiField.get(dataGapsMultiField,
              NmxFieldFactory.loadResource(channel));
      bundle.addPart(dataGapsMultiField, channelResource);
      return channelResource;
    }

    /**
     * The start is tagged inclusive and the end exclusive, each as a time value on the indexed
     * range node.
     */
    private void addTimeTriples(int i, NmxField multiFieldChannel,
            long rangeStartTime, long rangeEndTime) {
      NmxRdfModel bundle = getModel();
      NmxField timeRangeMultiField = addIndexedTimeRangeTriple(bundle,
              multiFieldChannel, i);
      bundle.setType(timeRangeMultiField, PredefinedTokens.NMX_TYPE_TIME);
      bundle.addTriple(TripleFactory.triple(timeRangeMultiField,
              PredefinedTokens.NMX_TERMS_START_INCLUSIVE, NmxTime.get(rangeStartTime), true));
      bundle.addTriple(TripleFactory.triple(timeRangeMultiField,
              PredefinedTokens.NMX_TERMS_END_EXCLUSIVE, NmxTime.get(rangeEndTime), true));
    }

    private NmxField addIndexedTimeRangeTriple(final NmxRdfModel bundle,
            NmxField channelResource, int i) {
      NmxField timeRangeResource = MultiField.get(channelResource,
              IndexedToken.get(PredefinedTokens.RESOURCE_TIME_RANGE, i));
      bundle.addPart(channelResource, timeRangeResource);
      return timeRangeResource;
    }

    /**
     * For each channel, fetches the availability of the channel's band and crops it to the request
     * window. Only if something remains does it query the channel itself over the cropped extent.
     * Unset bounds come from the band's own extent: band ranges spanning 0 to 100, with start 50
     * and end unset, crop to 50..100. Returns true if any channel kept ranges.
     */
    private boolean addTimesForEachChannel(RetrievalStore store)
            throws StoreException, TooManyGapsInStoreException {
      NmxField channel = null;
      long rangeFromTime;
      long rangeTillTime;
      boolean foundRanges = false;
      LongRangeList<TimeRange> rangeList = null;
      for (int i = 0; i < getChannels().length; i++) {
        channel = NmxFieldFactory.loadResource(getChannels()[i]);
        BandId bandId = DataAvailabilityHelper.getBandForChannel(channel);
        rangeList = (LongRangeList<TimeRange>) DataAvailabilityHelper
                .getDataAvailability(bandId, store);
        // An empty band list is skipped before its minimum start or maximum end is read.
        if (rangeList.size() != 0) {
          rangeFromTime = setRangeListStart(rangeList);
          rangeTillTime = setRangeListEnd(rangeList);
          LongRangeList<TimeRange> croppedList = rangeList.subList(
                  rangeFromTime, rangeTillTime);
          if (croppedList.size() != 0) {
            foundRanges = true;
            updateChannelToTimes(channel, store, croppedList);
          }
        }
      }
      if (foundRanges) {
        return true;
      }
      return false;
    }

    /**
     * An unset end (Long.MIN_VALUE) falls back to this list's latest end, so each channel uses its
     * own extent rather than one shared across channels.
     */
    private long setRangeListEnd(LongRangeList<TimeRange> rangeList) {
      long rangeTillTime;
      if (getEndTimeNanos() == Long.MIN_VALUE) {
        rangeTillTime = rangeList.getMaxEnd();
      }
      else {
        rangeTillTime = getEndTimeNanos();
      }
      return rangeTillTime;
    }

    /**
     * An unset start (Long.MAX_VALUE) falls back to this list's earliest start, computed per
     * channel like the end.
     */
    private long setRangeListStart(LongRangeList<TimeRange> rangeList) {
      long rangeFromTime;
      if (getStartTimeNanos() == Long.MAX_VALUE) {
        rangeFromTime = rangeList.getMinStart();
      }
      else {
        rangeFromTime = getStartTimeNanos();
      }
      return rangeFromTime;
    }

    /**
     * Re-queries the channel over the cropped extent; for dataGaps the result is inverted so the
     * stored list holds the gaps. Entries are keyed by channel.toString(), so a repeated channel
     * replaces its earlier value while keeping its first position in the map.
     */
    private void updateChannelToTimes(NmxField channel, RetrievalStore store,
            LongRangeList<TimeRange> croppedList) throws StoreException,
            TooManyGapsInStoreException {
      LongRangeList<TimeRange> availableTimes = (LongRangeList<TimeRange>) DataAvailabilityHelper
              .getDataAvailability(channel, store, croppedList.getMinStart(),
                      croppedList.getMaxEnd());
      if (getReturnType().equals(DATA_GAPS)) {
        LongRangeList<TimeRange> gapList = availableTimes.inverse();
        setAvailableTimes(gapList);
      }
      else {
        setAvailableTimes(availableTimes);
      }
      getChannelWithTimes().put(channel.toString(), getAvailableTimes());
    }

    /**
     * Sets the flag true only if every channel returns exactly one range that covers the whole
     * window. For a window 0 to 100, a single range ending at 80 fails because 80 is less than
     * 100, and two ranges fail on the size check. A null result is skipped without clearing the
     * flag, and the first failing channel ends the loop.
     */
    private void searchChannelsAndSetFlagForAllAvailable(RetrievalStore store,
            long fromTime, long tillTime) throws StoreException,
            TooManyGapsInStoreException {
      for (int i = 0; i < getChannels().length; i++) {
        NmxField channel = NmxFieldFactory.loadResource(getChannels()[i]);
        LongRangeList<TimeRange> availableRanges = (LongRangeList<TimeRange>) DataAvailabilityHelper
                .getDataAvailability(channel, store, fromTime, tillTime);
        if (availableRanges != null) {
          setAvailableTimes(availableRanges);
          if (getReturnType().equalsIgnoreCase(IS_ALL_AVAILABLE)) {
            if ((getAvailableTimes().size() != 1)
                    || (isTimeRangeShorterThanInterval(availableRanges
                            .getMinStart(), availableRanges.getMaxEnd()))) {
              setAllRequestedDataAvailable(false);
              return;
            }
          }
        }
      }
      setAllRequestedDataAvailable(true);
    }

    /**
     * True when the range starts after the request start or ends before the request end; a range
     * reaching past the window on either side still counts as covering it.
     */
    public boolean isTimeRangeShorterThanInterval(long startTime, long endTime) {
      return (getStartTimeNanos() < startTime)
              || (getEndTimeNanos() > endTime);
    }

    /**
     * Under the root, writes one time-range node holding the request window, one node per
     * requested channel (taken straight from the request, duplicates included) and the boolean
     * result.
     */
    private void createTriplesForAllAvailable(NmxField rootType,
            NmxField rootResource) {
      NmxRdfModel bundle = getModel();
      NmxField availableDataMultiField = addRootTriple(rootResource,
              rootType);
      addTimeRangeTripleForAllAvailable(bundle, availableDataMultiField);

      for (int i = 0; i < getChannels().length; i++) {
        String channel = getChannels()[i];
        addChannelTriple(bundle, availableDataMultiField, channel);
      }
      addAllAvailableBooleanTriple(bundle, availableDataMultiField);
    }

    /**
     * isAllAvailable gets the single-window summary; timeRange and dataGaps both go through the
     * per-channel range output.
     */
    @Override
    protected void createTriples(HttpServletRequest request, NmxField rootType,
            NmxField rootResource) {
      if (getReturnType().equals(IS_ALL_AVAILABLE)) {
        createTriplesForAllAvailable(rootType, rootResource);
      }
      else {
        createTriplesForTimeRange(rootType, rootResource);
      }
    }

    private void addAllAvailableBooleanTriple(final NmxRdfModel bundle,
            NmxField availableDataMultiField) {
      bundle.addTriple(TripleFactory
              .triple(availableDataMultiField, PredefinedTokens.NMX_TERMS_IS_ALL_AVAILABLE,
                      NmxBoolean.get(isAllRequestedDataAvailable()), true));
    }

    private void addTimeRangeTripleForAllAvailable(final NmxRdfModel bundle,
            NmxField availableDataMultiField) {
      NmxField multiFieldTimeRange = MultiField.get(availableDataMultiField,
              PredefinedTokens.RESOURCE_TIME_RANGE);
      bundle.addPart(availableDataMultiField, multiFieldTimeRange);
      bundle.setType(multiFieldTimeRange, PredefinedTokens.NMX_TYPE_TIME);
      // These bounds may already have been replaced by findTheTimeIntervallOfTheRequest, so the
      // reply shows the window that was actually checked.
      bundle
              .addTriple(TripleFactory.triple(multiFieldTimeRange,
                      PredefinedTokens.NMX_TERMS_START_INCLUSIVE,
                      NmxTime.get(getStartTimeNanos()), true));
      bundle.addTriple(TripleFactory.triple(multiFieldTimeRange,
              PredefinedTokens.NMX_TERMS_END_EXCLUSIVE, NmxTime.get(getEndTimeNanos()),
              true));
    }

    public LongRangeList<TimeRange> getAvailableTimes() {
      return m_availableTimes;
    }

    public final void setAvailableTimes(
            LongRangeList<TimeRange> availableTimes) {
      this.m_availableTimes = availableTimes;
    }

    protected String getReturnType() {
      return m_returnType;
    }

    protected final void setReturnType(String type) {
      this.m_returnType = type;
    }

    public Map<String, LongRangeList<TimeRange>> getChannelWithTimes() {
      return m_channelToTimes;
    }

    public final void setChannelToTimes(
            Map<String, LongRangeList<TimeRange>> aChannelToTimes) {
      this.m_channelToTimes = aChannelToTimes;
    }

    public boolean isAllRequestedDataAvailable() {
      return m_isAllRequestedDataAvailable;
    }

    public final void setAllRequestedDataAvailable(
            boolean isAllRequestedDataAvailable) {
      this.m_isAllRequestedDataAvailable = isAllRequestedDataAvailable;
    }

    /**
     * dataGaps gets its own root type; timeRange and isAllAvailable share the availability type.
     */
    @Override
    public NmxField getRootType() {
      if (getReturnType().equals(DATA_GAPS)) {
        return PredefinedTokens.NMX_TYPE_DATA_GAPS;
      }
      else {
        return PredefinedTokens.NMX_TYPE_DATA_AVAILABILITY;
      }
    }

    /**
     * Chosen the same way as the root type, so the type and resource always agree on the mode.
     */
    @Override
    public NmxField getRootResource() {
      if (getReturnType().equals(DATA_GAPS)) {
        return PredefinedTokens.RESOURCE_DATA_GAPS;
      }
      else {
        return PredefinedTokens.RESOURCE_DATA_AVAILABILITY;
      }
    }

  }
}
