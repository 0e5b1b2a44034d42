package ca.syberia.apollo.server.status;

import ca.syberia.field.InstrumentId;
import ca.syberia.field.IntegerField;
import ca.syberia.field.MultiField;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxString;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.TimeRange;
import ca.syberia.rdf.MetaBundle;
import ca.syberia.rdf.MultipleValuesException;
import ca.syberia.rdf.RdfException;
import ca.syberia.rdf.Triple;
import ca.syberia.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A <code>ChannelStatus</code> tracks all of the requested, failed and
 * complete time ranges for a particular channel.
 *
 */
class ChannelStatus implements WriteToRdf, Visitable {

    private final Map<TimeRange, TimeRangeStatus> m_timeRanges = new HashMap<TimeRange, TimeRangeStatus>();
    /**
     * Any range that compares greater than this initial range from 0 to 1 replaces it. Until one
     * is added or loaded, getLastTimeRange returns this initial range.
     */
    private TimeRange m_lastTimeRange = new InclusiveExclusiveTimeRange(0L, 1L);
    private NmxField m_channel;
    private String m_message;

    protected static NmxField getType() {
        return NMX_TYPE_PROJECT_STATUS_CHANNEL;
    }

    public ChannelStatus(NmxField channel) {
        setChannel(channel);
    }

    /**
     * Channel, ranges and message all come from the bundle. Load throws if the field is not of the
     * channel status type.
     */
    public ChannelStatus(NmxField field, MetaBundle bundle)
        throws RdfException {
        load(field, bundle);
    }

    /**
     * Adds new range to the status list.  It will be ignored if the status
     * already exists or if an existing SUCCESS range contains it.
     *
     * @param timeRange time range to add
     */
    public void initializeStatusInfo(TimeRange timeRange) {
        // A duplicate key keeps its existing status, sub-ranges and retrieval count untouched.
        if (m_timeRanges.get(timeRange) != null) {
            if (Log.isDebug()) {
                Log.debug(this, 1,
                    "Range in status already exists:  " + timeRange +
                    " so its status is not being initialized");
            }
            return;
        }

        // Only full containment in a SUCCESS range suppresses the new range. A range that only
        // partly overlaps one is still added.
        for (TimeRangeStatus status : m_timeRanges.values()) {
            if (status.getStatus() == ProjectStatusType.SUCCESS &&
                status.getTimeRange().contains(timeRange)) {
                if (Log.isDebug()) {
                    Log.debug(this, 2,
                        "Range " + timeRange +
                        " is not being initialized because an existing SUCCESS range " +
                        status.getTimeRange() +
                        " overlaps it");
                }

                return;
            }
        }

        m_timeRanges.put(timeRange, new TimeRangeStatus(timeRange));

        // This only ever moves forward. Removing a range does not reset it.
        if (timeRange.compareTo(m_lastTimeRange) > 0) {
            m_lastTimeRange = timeRange;
        }
    }

    /**
     * Removes the status information for the given range.  Nothing is done
     * if the range is not in the status list.
     *
     * @param timeRange time range to remove
     */
    public void removeRange(TimeRange timeRange) {
        // The last time range is left unchanged, so it can name a range that is no longer tracked.
        m_timeRanges.remove(timeRange);
    }

    /**
     * Returns the latest time range added.
     *
     * @return latest time range added
     */
    public TimeRange getLastTimeRange() {
        return m_lastTimeRange;
    }

    /**
     * Returns time ranges that still need to be retrieved for the given
     * range.
     *
     * @param timeRange time range to analyse
     * @return time ranges still requested for the given range 
     */
    public List<TimeRange> getRetrievableRanges(TimeRange timeRange) {
        return getExistingTimeRange(timeRange).getRetrievableSubRanges();
    }

    public List<TimeRange> getDataNotAvailableRanges(TimeRange timeRange) {
        return getExistingTimeRange(timeRange).getNotAvailableSubRanges();
    }

    /**
     * Adds a range retrieved for the same channel of an already initialized range.
     *
     * @param existingRange existing, initialized range
     * @param subRange sub-range downloaded in the existing range
     * @return <code>true</code> if the specified range was added, <code>false</code> otherwise
     */
    public boolean addDownloadedSubRange(TimeRange existingRange,
        TimeRange subRange) {
        return getExistingTimeRange(existingRange).addDownloadedSubRange(subRange);
    }

    /**
     * Adds a failure range for the given already-initialized time range. 
     *
     * @param existingRange existing, initialized range
     * @param subRange sub-range of failed data
     */
    public void addFailureSubRange(TimeRange existingRange, TimeRange subRange) {
        getExistingTimeRange(existingRange).addFailureSubRange(subRange);
    }

    /**
     * Removes a failure range for the given already-initialized time range. 
     *
     * @param existingRange existing, initialized range
     * @param subRange sub-range of failed data to remove
     */
    public void removeFailureSubRange(TimeRange existingRange,
        TimeRange subRange) {
        getExistingTimeRange(existingRange).removeFailureSubRange(subRange);
    }

    /**
     * Returns the discontinuous failure subranges for the given initialized
     * range.
     *
     * @param existingRange existing, initialized range
     * @return discontinuous failure subranges
     */
    public List<TimeRange> getFailureSubRanges(TimeRange existingRange) {
        return getExistingTimeRange(existingRange).getFailureSubRanges();
    }

    /**
     * Adds sub-range to the status as NOT_AVAILABLE.
     *
     * @param existingRange existing, initialized range
     * @param subRange sub-range of failed data
     */
    public void addNotAvailableSubRange(TimeRange existingRange,
        TimeRange subRange) {
        getExistingTimeRange(existingRange).addNotAvailableSubRange(subRange);
    }

    /**
     * Removes sub-range from the list of not-available subranges
     *
     * @param existingRange existing, initialized range
     * @param subRange sub-range of failed data
     */
    public void removeNotAvailableSubRange(TimeRange existingRange,
        TimeRange subRange) {
        getExistingTimeRange(existingRange).removeNotAvailableSubRange(subRange);
    }

    /**
     * Returns a list of all time ranges for this channel.
     *
     * @return all time ranges for this channel
     */
    public List<TimeRange> getTimeRanges() {
        // Copy of the keys in HashMap order, which is unspecified.
        return new ArrayList<TimeRange>(m_timeRanges.keySet());
    }

    /**
     * Returns the number of times retrieving of the given timeRange has been
     * attempted.
     *
     * @param timeRange time range to query
     * @return number of times retrieving of the given timeRange has been attempted
     */
    public int getRetrievalCount(TimeRange timeRange) {
        // An unknown range fails with IllegalArgumentException.
        TimeRangeStatus status = getExistingTimeRange(timeRange);

        return status.getRetrievalCount();
    }

    /**
     * Increments the retrieval count for the specified timeRange
     *
     * @param timeRange time range to increment
     * @return retrieval count
     */
    public int incrementRetrievalCount(TimeRange timeRange) {
        TimeRangeStatus status = getStatus(timeRange);

        // For an unknown range, this logs an error and reports a count of 1 as if it were the
        // first attempt. No status is created.
        if (status == null) {
            Log.error(this, 3,
                "Unable to increment retrieval count for range " + timeRange +
                " because no status exists for the range");

            return 1;
        }

        return status.incrementRetrievalCount();
    }

    /**
     * Per-range operations fail with IllegalArgumentException unless this exact range, by equals
     * and hashCode, was initialized or loaded. After optimizeRanges merges ranges, only the merged
     * ranges are valid keys.
     */
    private TimeRangeStatus getExistingTimeRange(TimeRange timeRange) {
        TimeRangeStatus status = m_timeRanges.get(timeRange);
        if (status == null) {
            throw new IllegalArgumentException("Unknown time range " +
                timeRange);
        }

        return status;
    }

    /**
     * The goal is to minimize the number of TimeRanges that the status
     * keeps to track SUCCESS and COMPLETE segments.
     * <p/>
     * This method will merge all adjacent or overlapping TimeRanges
     * that are all SUCCESS or COMPLETE into one TimeRange.
     */
    void optimizeRanges() {
        // Sorting puts candidate pairs next to each other, because merging only ever compares
        // neighbours in this order.
        List<TimeRangeStatus> previousList =
            new ArrayList<TimeRangeStatus>(m_timeRanges.values());
        Collections.sort(previousList);

        // One pass merges disjoint neighbouring pairs, so longer runs need several passes.
        // Example: adjoining SUCCESS ranges A, B, C become A∪B and C on the first pass, then A∪B∪C
        // on the second.
        while (rangesCanBeOptimized(previousList)) {
            List<TimeRangeStatus> originalList = previousList;
            previousList = new ArrayList<TimeRangeStatus>();

            TimeRangeStatus status = null;

            // status holds the element still waiting for a partner. It is null after a merge, so
            // the next pair starts fresh.
            for (Iterator iterator = originalList.iterator();
                 iterator.hasNext();) {
                if (status == null) {
                    status = (TimeRangeStatus) iterator.next();
                }

                // An odd element left at the end of the list is kept as is.
                if (!iterator.hasNext()) {
                    previousList.add(status);

                    break;
                }

                TimeRangeStatus next = (TimeRangeStatus) iterator.next();

                // Only SUCCESS with SUCCESS or COMPLETE with COMPLETE are merged, and only if they
                // adjoin or overlap. Pairs of mixed type, or of any other type, are never merged.
                if ((status.getStatus() == ProjectStatusType.SUCCESS &&
                    (ProjectStatusType.SUCCESS == next.getStatus()) ||
                    status.getStatus() == ProjectStatusType.COMPLETE &&
                    (ProjectStatusType.COMPLETE == next.getStatus())) &&
                    (next.getTimeRange().isAdjoiningAfter(status.getTimeRange()) ||
                    status.getTimeRange().doesOverlap(next.getTimeRange()))) {
                    previousList.add(TimeRangeStatus.union(status, next));
                    status = null;

                    continue;
                }

                previousList.add(status);
                status = next;

                // When next is the final element, the loop ends here, so next must be added now or
                // it would be dropped.
                if (!iterator.hasNext()) {
                    previousList.add(next);
                }
            }
        }

        // The map is rebuilt keyed by the merged ranges. The keys of the ranges that were merged
        // away no longer resolve.
        m_timeRanges.clear();

        for (TimeRangeStatus range : previousList) {
            m_timeRanges.put(range.getTimeRange(), range);
        }
    }

    /**
     * This method returns <code>true</code> if the given list of ranges can
     * be optimized and <code> false</code> otherwise.
     *
     * @param ranges ranges to test
     * @return <code>true</code> if the given list of ranges can be optimized, <code> false</code> otherwise
     */
    private boolean rangesCanBeOptimized(List<TimeRangeStatus> ranges) {
        // This must accept exactly the pairs optimizeRanges merges. If it reports a pair the merge
        // loop does not combine, the while loop never terminates.
        TimeRangeStatus status = null;

        for (Iterator<TimeRangeStatus> iterator = ranges.iterator();
             iterator.hasNext();) {
            if (status == null) {
                status = iterator.next();
            }

            // An empty or single-element list cannot be optimized.
            if (!iterator.hasNext()) {
                return false;
            }

            TimeRangeStatus next = iterator.next();
            ProjectStatusType firstStatus = status.getStatus();
            ProjectStatusType secondStatus = next.getStatus();

            if ((firstStatus == ProjectStatusType.SUCCESS) &&
                (firstStatus == secondStatus)) {
                // adjacent or overlapping SUCCESS ranges that can be optimized

                if (next.getTimeRange().isAdjoiningAfter(status.getTimeRange()) ||
                    next.getTimeRange().doesOverlap(status.getTimeRange())) {
                    return true;
                }
            } else if ((firstStatus == ProjectStatusType.COMPLETE) &&
                (firstStatus == secondStatus)) {

                // adjacent or overlapping COMPLETE ranges that may be
                // optimized
                if (next.getTimeRange().isAdjoiningAfter(status.getTimeRange()) ||
                    next.getTimeRange().doesOverlap(status.getTimeRange())) {

                    return true;
                }
            }

            status = next;
        }

        return false;
    }

    public NmxField getChannel() {
        return m_channel;
    }

    private void setChannel(NmxField channel) {
        m_channel = channel;
    }

    /**
     * Sorted copy; both serialization order and equality depend on this order.
     */
    List<TimeRangeStatus> getAllStatusInfo() {
        ArrayList sortedList =
            new ArrayList<TimeRangeStatus>(m_timeRanges.values());

        Collections.sort(sortedList);

        return sortedList;
    }

    @Override
    public void addTriples(NmxField parent, MetaBundle bundle) {
        bundle.setType(parent, getType());
        addChannelNameTriples(parent, bundle);
        // Writing mutates state: ranges are merged before they are serialized.
        optimizeRanges();
        addTimeRangeStatusTriples(parent, bundle);
        addMessageTriples(parent, bundle);
    }

    protected void addTimeRangeStatusTriples(NmxField parent,
        MetaBundle bundle) {
        // Part indices are 1-based and follow the sorted order of getAllStatusInfo.
        int index = 1;

        for (TimeRangeStatus status : getAllStatusInfo()) {
            MultiField rangeStatusField =
                MultiField.get(parent, RESOURCE_PROJECT_STATUS_TIMERANGE,
                    IntegerField.get(index));
            bundle.addPart(parent, rangeStatusField);
            status.addTriples(rangeStatusField, bundle);
            index++;
        }
    }

    protected void addChannelNameTriples(NmxField parent, MetaBundle bundle) {
        MultiField channelNameField =
            MultiField.get(parent, RESOURCE_PROJECT_STATUS_CHANNEL_NAME);
        bundle.addPart(parent, channelNameField);
        bundle.setType(channelNameField, NMX_TYPE_PROJECT_STATUS_CHANNEL_NAME);
        bundle.addTriple(new Triple(channelNameField,
                PredefinedTokens.RDF_VALUE, getChannel(), false));
    }

    protected void addMessageTriples(NmxField parent, MetaBundle bundle) {
        // A null message writes no part. Loading then finds no part and leaves the message null,
        // so the round trip keeps it null.
        if (m_message == null) {
            return;
        }

        MultiField messageField =
            MultiField.get(parent, RESOURCE_PROJECT_STATUS_MESSAGE);
        bundle.addPart(parent, messageField);
        bundle.setType(messageField, NMX_TYPE_PROJECT_STATUS_MESSAGE);
        bundle.addTriple(new Triple(messageField, PredefinedTokens.RDF_VALUE,
                new NmxString(m_message), true));
    }

    @Override
    public void load(NmxField field, MetaBundle bundle) throws RdfException {
        bundle.checkType(field, getType());
        loadChannelNameTriples(field, bundle);
        loadTimeRangeStatusTriples(field, bundle);
        loadMessageTriples(field, bundle);
    }

    private void loadTimeRangeStatusTriples(NmxField field, MetaBundle bundle)
        throws RdfException {
        // Loaded ranges are stored as found: no containment check and no merging.
        List<NmxField> timeRangeFields = (List<NmxField>) (List)
            bundle.getPartsOfType(field, NMX_TYPE_PROJECT_STATUS_TIME_RANGE);
        
        for (NmxField timeRangeField : timeRangeFields) { 
            TimeRangeStatus status = new TimeRangeStatus(timeRangeField, bundle);
            m_timeRanges.put(status.getTimeRange(), status);

            // keep track of the latest time range loaded
            if (status.getTimeRange().compareTo(m_lastTimeRange) > 0) {
                m_lastTimeRange = status.getTimeRange();
            }
        }
    }

    private void loadChannelNameTriples(NmxField field, MetaBundle bundle)
        throws MultipleValuesException {
        NmxField channelNameField =
            bundle.getSinglePartOfType(field, NMX_TYPE_PROJECT_STATUS_CHANNEL_NAME);

        setChannel(bundle.getValue(channelNameField));
    }

    private void loadMessageTriples(NmxField field, MetaBundle bundle)
        throws MultipleValuesException {
        List messageNmxStrings =
            bundle.getPartsOfType(field, NMX_TYPE_PROJECT_STATUS_MESSAGE);

        if (messageNmxStrings.size() == 0) {
            return;
        }

        // Zero message parts is valid; more than one is rejected.
        if (messageNmxStrings.size() > 1) {
            throw new MultipleValuesException("Instrument status resource had " +
                messageNmxStrings.size() + " message parts");
        }

        m_message =
            ((NmxString) bundle.getValue((NmxField) messageNmxStrings.get(0))).getString();
    }

    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }

        if (!(object instanceof ChannelStatus)) {
            return false;
        }

        ChannelStatus status = (ChannelStatus) object;

        // Compares only the channel and the sorted range statuses. The message and the last time
        // range are ignored.
        return (status.getChannel().equals(getChannel()) &&
        status.getAllStatusInfo().equals(getAllStatusInfo()));
    }

    @Override
    public int hashCode() {
        return getChannel().hashCode();
    }

    @Override
    public String toString() {
        return "ChannelStatus: " + getChannel().toString();
    }

    private TimeRangeStatus getStatus(TimeRange timeRange) {
        return m_timeRanges.get(timeRange);
    }

    /**
     * @param timeRange time range to set
     */
    public void setComplete(TimeRange timeRange) {
        getExistingTimeRange(timeRange).setComplete();
    }

    /**
     * @param message sets the message 
     */
    public void setMessage(String message) {
        m_message = message;
    }

    public String getMessage() {
        return m_message;
    }

    public ChannelRetrievalStats getRetrievalStats() {
        // Every tracked range contributes. Totals are plain sums across ranges.
        long requestedNanoseconds = 0;
        long retrievedNanoseconds = 0;
        long notAvailableNanoseconds = 0;
        int numDataAvailabilityGaps = 0;
        long failedNanoseconds = 0;

        for (TimeRangeStatus status : m_timeRanges.values()) {
            requestedNanoseconds += status.getSpan();
            retrievedNanoseconds += status.getRetrievedNanos();
            notAvailableNanoseconds += status.getNotAvailableNanos();
            numDataAvailabilityGaps += status.getNumDataAvailabilityGaps();
            failedNanoseconds += status.getFailureNanos();
        }

        return new ChannelRetrievalStats(requestedNanoseconds,
            retrievedNanoseconds, notAvailableNanoseconds,
            numDataAvailabilityGaps, failedNanoseconds);
    }

    public void setMessage(TimeRange timeRange, String message) {
        getExistingTimeRange(timeRange).setMessage(message);
    }

    public String getMessage(TimeRange timeRange) {
        return getExistingTimeRange(timeRange).getMessage();
    }

    /**
     * @return list of all time ranges in the given status that are not complete.
     */
    public List<ChannelTimeRange> getIncompleteTimeRanges(InstrumentId id,
        NmxField stream) {
        List<ChannelTimeRange> ranges = new ArrayList<ChannelTimeRange>();

        for (TimeRangeStatus status : m_timeRanges.values()) {
            // Only INCOMPLETE ranges are returned. The result follows HashMap iteration order.
            if (ProjectStatusType.INCOMPLETE == status.getStatus()) {
                ranges.add(new ChannelTimeRange(id, stream, status.getTimeRange()));
            }
        }

        return ranges;
    }

    @Override
    public void accept(ProjectStatusVisitor visitor) {
        visitor.visit(this);

        // The visitor sees the channel before its ranges, and the ranges in unspecified order.
        for (TimeRangeStatus timeRangeStatus : m_timeRanges.values()) {
            timeRangeStatus.accept(visitor);
        }
    }
}
