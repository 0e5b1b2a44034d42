package ca.syberia.apollo.server.status;

import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.range.TimeRange;
import ca.syberia.util.Service;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Status operations for all projects, each addressed by project id and obtained through
 * ProjectStatusServiceFinder. The percentage methods return whole numbers from 0 to 100, either
 * overall or keyed by store id or channel id. The sub-range and retrieval-count methods take the
 * same arguments as the ProjectStatus methods of the same names, with the project id added in
 * front. getTimeRanges selects ranges either by a single status type or by a set of types.
 */
public interface ProjectStatusService extends Service
{
    /**
     * Returns the percentage of the requested data that has been downloaded.
     *
     * @param projectId
     * @return Integer 0-100
     */
    int getPercentDownloadedOfRequestedData(NmxField projectId);

    /**
     * Returns the percentage of the available data that has been downloaded.
     *
     * @param projectId
     * @return Integer 0-100
     */
    int getPercentDownloadedOfAvailableData(NmxField projectId);

    /**
     * Returns the percentage of the requested data for each store that has been downloaded.
     *
     * @param projectId
     * @return Map store id to Integer 0-100
     */
    Map<String, Integer> getPercentDownloadedOfRequestedDataByStoreId(NmxField projectId);

    /**
     * Returns the percentage of the available data for each store that has been downloaded.
     *
     * @param projectId
     * @return Map store id to Integer 0-100
     */
    Map<String, Integer> getPercentDownloadedOfAvailableDataByStoreId(NmxField projectId);

    /**
     * Returns the percentage of the requested data for each channel that has been downloaded.
     *
     * @param projectId
     * @return Map channel id to Integer 0-100
     */
    Map<NmxField, Integer> getPercentDownloadedOfRequestedDataByChannel(NmxField projectId);

    /**
     * Returns the percentage of the available data for each channel that has been downloaded.
     *
     * @param projectId
     * @return Map channel id to Integer 0-100
     */
    Map<NmxField, Integer> getPercentDownloadedOfAvailableDataByChannel(NmxField projectId);

    /**
     * Returns the percentage of the requested data that is available from the current stores.
     *
     * @param projectId
     * @return Integer 0-100
     */
    int getPercentAvailableOfRequestedData(NmxField projectId);

    /**
     * Returns for each store, the percentage of the request data that was available from that store.
     *
     * @param projectId
     * @return Map store id to Integer 0-100
     */
    Map<String, Integer> getPercentAvailableOfRequestedDataByStoreId(NmxField projectId);

    /**
     * Returns the percentage of the requested data that is available from the current stores.
     *
     * @param projectId
     * @return Map channel id to Integer 0-100
     */
    Map<NmxField, Integer> getPercentAvailableOfRequestedDataByChannel(NmxField projectId);

    /**
     * Returns the number of gaps in data availability for the requested data of each channel.
     *
     * @param projectId
     * @return Map channel id to number of gaps
     */
    Map<NmxField, Integer> getNumDataAvailabilityGapsByChannel(NmxField projectId);

    /**
     * Returns the project ids for all projects.
     *
     * @return the list of project ids
     */
    Set<NmxField> getProjectIds();

    /**
     * Gets the project status as text.
     *
     * @param projectId the project id
     * @return the project status text
     */
    String getProjectStatusAsText(NmxField projectId);

    /**
     * Gets the project last run time.
     *
     * @param projectId the project id
     * @return the last run time.
     */
    Date getProjectLastRunTime(NmxField projectId);

    /**
     * Sets the project last run time
     *
     * @param projectId the project id.
     */
    void setProjectLastRunTime(NmxField projectId, Date lastRunTime);

    /**
     * Deletes all status messages for a project.
     *
     * @param projectId the project id
     */
    void clearAllMessages(NmxField projectId);

    /**
     * Returns the details of a set of StatusTimeRanges.
     *
     * @param projectId    the project that the range belongs to
     * @param storeId      the store that the range belongs to
     * @param instrumentId the instrument that the range belongs to
     * @param channelId    the channel id
     * @param status       the status type
     * @return the StatusTimeRanges contained by projectId, storeId, instrumentId, channelId, status
     */
    List<TimeRangeStatus> getTimeRanges(NmxField projectId, String storeId, InstrumentId instrumentId, NmxField channelId, ProjectStatusType status);

    /**
     * Returns the details of a set of StatusTimeRanges.
     *
     * @param projectId    the project that the range belongs to
     * @param storeId      the store that the range belongs to
     * @param instrumentId the instrument that the range belongs to
     * @param channelId    the channel id
     * @param types        the status types to return
     * @return the StatusTimeRanges contained by projectId, storeId, instrumentId, channelId, types
     */
    List<TimeRangeStatus> getTimeRanges(NmxField projectId, String storeId, InstrumentId instrumentId, NmxField channelId, Set<ProjectStatusType> types);

    /**
     * Adds the given sub range to the list of time ranges that could not be downloaded from the store.
     *
     * @param projectId    the project id
     * @param storeId      the store id
     * @param instrumentId the instrument id
     * @param channelId    the channel id
     * @param range        the requested time range
     * @param subRange     the sub range that could not be downloaded
     */
    public void addFailureSubRange(NmxField projectId, String storeId, InstrumentId instrumentId, NmxField channelId, TimeRange range, TimeRange subRange);

    /**
     * Removes the sub range from the list of time ranges that could not be download for a store.
     *
     * @param projectId    the project id
     * @param storeId      the store id
     * @param instrumentId the instrument id
     * @param channelId    the channel id
     * @param range        the requested time range
     * @param subRange     the sub range
     */
    public void removeFailureSubRange(NmxField projectId, String storeId, InstrumentId instrumentId, NmxField channelId, TimeRange range, TimeRange subRange);

    /**
     * Adds the given sub range to the list of time ranges that were not available from the store.
     *
     * @param projectId    the project id
     * @param storeId      the store id
     * @param instrumentId the instrument id
     * @param channelId    the channel id
     * @param range        the requested time range
     * @param subRange     the sub range
     */
    public void addNotAvailableSubRange(NmxField projectId, String storeId, InstrumentId instrumentId, NmxField channelId, TimeRange range, TimeRange subRange);

    /**
     * Removes the sub range from the list of time ranges that were not available for a store.
     *
     * @param projectId    the project id
     * @param storeId      the store id
     * @param instrumentId the instrument id
     * @param channelId    the channel id
     * @param range        the requested time range
     * @param subRange     the sub range
     */
    public void removeNotAvailableSubRange(NmxField projectId, String storeId, InstrumentId instrumentId, NmxField channelId, TimeRange range, TimeRange subRange);

    /**
     * Write the status for the project to the persistent store.
     *
     * @param projectId the project to write status for.
     * @throws IOException on error writing the status.
     */
    void writeStatus(NmxField projectId) throws IOException;

    /**
     * Removes the status for the given project.
     *
     * @param projectId the id of the project.
     */
    void removeStatus(NmxField projectId);

    /**
     * Increments and returns the request count for the time range.
     *
     * @param projectId    the project containing the time range
     * @param storeId      the store id
     * @param instrumentId the instrument id
     * @param channelId    the channel id
     * @param range        the requested time range information
     * @return the request count
     */
    int incrementRetrievalCount(NmxField projectId, String storeId, InstrumentId instrumentId, NmxField channelId, TimeRange range);

    /**
     * Returns the time range request count.
     *
     * @param projectId    the project containing the time range
     * @param storeId      the store id
     * @param instrumentId the instrument id
     * @param channelId    the channel id
     * @param range        the requested time range information
     * @return the request count
     */
    int getRetrievalCount(NmxField projectId, String storeId, InstrumentId instrumentId, NmxField channelId, TimeRange range);

    /**
     * Gets the details of Channels for a Project.
     *
     * @param projectId the project id
     * @return the status details for each channel
     */
    Map<NmxField, ChannelStatusDetails> getChannelStatusDetails(NmxField projectId);

    /**
     * Returns the latest time for the given project
     *
     * @param projectId the project id
     * @return the latest time
     */
    long getLatestTime(NmxField projectId);
}
