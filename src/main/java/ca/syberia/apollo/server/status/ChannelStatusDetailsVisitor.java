/*
 * Builds one ChannelStatusDetails per channel while visiting a status tree of project, store,
 * instrument, channel and time range nodes. The visits for the higher levels record the current
 * store id, the current channel and the message at each level. Each time range visit then feeds
 * its downloaded, not-available and failure sub-ranges into the details for the current channel.
 * The calls must come in tree order, with each store and channel visited before its time ranges,
 * because the time range visit reads the values those visits left behind.
 */
package ca.syberia.apollo.server.status;

import ca.syberia.field.NmxField;
import ca.syberia.range.TimeRange;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ChannelStatusDetailsVisitor implements ProjectStatusVisitor
{
    private final Map<NmxField,ChannelStatusDetails> m_channelStatusDetailsMap;
    /**
     * Used as the store sequence key for not-available and failure ranges.
     */
    private String m_currentStoreId;
    private NmxField m_currentChannel;

    /**
     * One message per level. Each visit clears the levels beneath it, so a message from an earlier
     * sibling does not carry over to the next one.
     */
    private String m_projectStatusErrorMessage;
    private String m_storeStatusErrorMessage;
    private String m_instrumentStatusErrorMessage;
    private String m_channelStatusErrorMessage;

    public ChannelStatusDetailsVisitor()
    {
        m_channelStatusDetailsMap = new HashMap<NmxField,ChannelStatusDetails>();
    }

    public void visit(ProjectStatus projectStatus)
    {
        m_projectStatusErrorMessage = projectStatus.getMessage();

        m_storeStatusErrorMessage = null;
        m_instrumentStatusErrorMessage = null;
        m_channelStatusErrorMessage = null;
    }

    public void visit(StoreStatus statusSinkStatus)
    {
        m_currentStoreId = statusSinkStatus.getStoreId();

        m_storeStatusErrorMessage = statusSinkStatus.getMessage();

        m_instrumentStatusErrorMessage = null;
        m_channelStatusErrorMessage = null;
    }

    public void visit(InstrumentStatus instrumentStatus)
    {
        m_instrumentStatusErrorMessage = instrumentStatus.getMessage();
        m_channelStatusErrorMessage = null;
    }

    public void visit(ChannelStatus channelStatus)
    {
        m_currentChannel = channelStatus.getChannel();

        m_channelStatusErrorMessage = channelStatus.getMessage();
    }

    public void visit(TimeRangeStatus timeRangeStatus)
    {
        // A channel met again under another store or time range reuses its details, so ranges from
        // every visit build up in one object.
        ChannelStatusDetails channelStatusDetails = m_channelStatusDetailsMap.get(m_currentChannel);
        if (channelStatusDetails == null)
            channelStatusDetails = new ChannelStatusDetails(m_currentChannel);

        // downloaded range
        for (TimeRange downloadedRange : timeRangeStatus.getDownloadedSubRanges())
        {
            channelStatusDetails.addDownloadedRange(downloadedRange);
        }

        // not available range
        for (TimeRange notAvailableRange : timeRangeStatus.getNotAvailableSubRanges())
        {
            // The time range's retrieval count is stored with each not-available range.
            channelStatusDetails.addNotAvailableRange(m_currentStoreId,timeRangeStatus.getRetrievalCount(),notAvailableRange);
        }

        // failure range
        for (TimeRange failureRange : timeRangeStatus.getFailureSubRanges())
        {
            // The message attached to a failure comes from the highest level that has one; for
            // example, a store message wins over any instrument, channel or time range message.
            String highestErrorMessage = getHighestErrorMessage(timeRangeStatus.getMessage());

            channelStatusDetails.addFailureRange(m_currentStoreId,highestErrorMessage,timeRangeStatus.getRetrievalCount(),failureRange);
        }

        // Needed for a newly created details object; for an existing one it puts back the same
        // object.
        m_channelStatusDetailsMap.put(m_currentChannel,channelStatusDetails);
    }

    private String getHighestErrorMessage(String timeRangeStatusErrorMessage)
    {
        if (m_projectStatusErrorMessage != null)
            return m_projectStatusErrorMessage;

        if (m_storeStatusErrorMessage != null)
            return m_storeStatusErrorMessage;

        if (m_instrumentStatusErrorMessage != null)
            return m_instrumentStatusErrorMessage;

        if (m_channelStatusErrorMessage != null)
            return m_channelStatusErrorMessage;

        if (timeRangeStatusErrorMessage != null)
            return timeRangeStatusErrorMessage;

        // Fallback used only when no level, down to the time range itself, has a message.
        return "<Unknown Error>";
    }

    /**
     * Read-only view keyed by channel; it reflects later visits.
     */
    public Map<NmxField,ChannelStatusDetails> getChannelStatusDetails()
    {
        return Collections.unmodifiableMap(m_channelStatusDetailsMap);
    }

}
