/*
 * Exposes per-project status as a service. Each call looks up the shared ProjectStatus for a
 * project id and then either reads or changes it directly, or walks its tree with a visitor and
 * returns what the visitor gathered. Percentage and gap queries each build a fresh
 * ProjectStatsCollector and run a full traversal, so separate calls may see different states if
 * status changes between them. Time-range edits and retrieval counts pass to ProjectStatus along
 * with the store, instrument and channel path. The class has no fields; all state is reached
 * through ProjectStatus's static methods.
 */
package ca.syberia.apollo.server.status;

import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.range.TimeRange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every method starts from the static ProjectStatus lookup, so this instance can be created and
 * shared freely.
 */
public class ProjectStatusServiceImpl implements ProjectStatusService
{
    public Date getProjectLastRunTime(NmxField projectId)
    {
        ProjectStatus projectStatus = ProjectStatus.getProjectStatus(projectId);
        return projectStatus.getLastRunTime();
    }

    public void setProjectLastRunTime(NmxField projectId, Date runTime)
    {
        ProjectStatus projectStatus = ProjectStatus.getProjectStatus(projectId);
        projectStatus.setLastRunTime(runTime);
    }

    /**
     * Sends a ClearMessagesVisitor through the whole project tree, so clearing reaches every level
     * that visitor handles, not only the project itself.
     */
    public void clearAllMessages(NmxField projectId)
    {
        ProjectStatus projectStatus = ProjectStatus.getProjectStatus(projectId);
        projectStatus.accept(new ClearMessagesVisitor());
    }

    /**
     * Each percentage method below follows the same pattern: it binds a new collector to the
     * project id, lets accept feed it the tree, and returns one of its results. Asking for several
     * figures therefore costs one traversal per figure.
     */
    public int getPercentDownloadedOfRequestedData(
            NmxField projectId)
    {
        ProjectStatus projectStatus = ProjectStatus.getProjectStatus(projectId);
        ProjectStatsCollector collector = new ProjectStatsCollector(projectId);
        projectStatus.accept(collector);
        
        return collector.getOverallRequestedDataPercentComplete();
    }

    public int getPercentDownloadedOfAvailableData(
            NmxField projectId)
    {
        ProjectStatus projectStatus = ProjectStatus.getProjectStatus(projectId);
        ProjectStatsCollector collector = new ProjectStatsCollector(projectId);
        projectStatus.accept(collector);
        
        return collector.getOverallAvailableDataPercentComplete();
    }

    /**
     * Keys are store ids; the map is returned exactly as the collector built it.
     */
    public Map<String, Integer> getPercentDownloadedOfRequestedDataByStoreId(
            NmxField projectId)
    {
        ProjectStatus projectStatus = ProjectStatus.getProjectStatus(projectId);
        ProjectStatsCollector collector = new ProjectStatsCollector(projectId);
        projectStatus.accept(collector);
        
        return collector.getPercentCompleteRequestedDataByStoreId();
    }

    public Map<String, Integer> getPercentDownloadedOfAvailableDataByStoreId(
            NmxField projectId)
    {
        ProjectStatus projectStatus = ProjectStatus.getProjectStatus(projectId);
        ProjectStatsCollector collector = new ProjectStatsCollector(projectId);
        projectStatus.accept(collector);
        
        return collector.getPercentCompleteAvailableDataByStoreId();
    }

    /**
     * Keys are channel fields, so this view groups the same traversal by channel rather than by
     * store.
     */
    public Map<NmxField, Integer> getPercentDownloadedOfRequestedDataByChannel(
            NmxField projectId)
    {
        ProjectStatus projectStatus = ProjectStatus.getProjectStatus(projectId);
        ProjectStatsCollector collector = new ProjectStatsCollector(projectId);
        projectStatus.accept(collector);
        
        return collector.getPercentCompleteRequestedDataByChannel();
    }

    public Map<NmxField, Integer> getPercentDownloadedOfAvailableDataByChannel(
            NmxField projectId)
    {
        ProjectStatus projectStatus = ProjectStatus.getProjectStatus(projectId);
        ProjectStatsCollector collector = new ProjectStatsCollector(projectId);
        projectStatus.accept(collector);
        
        return collector.getPercentCompleteAvailableDataByChannel();
    }

    public int getPercentAvailableOfRequestedData(
            NmxField projectId)
    {
        ProjectStatus projectStatus = ProjectStatus.getProjectStatus(projectId);
        ProjectStatsCollector collector = new ProjectStatsCollector(projectId);
        projectStatus.accept(collector);
        
        return collector.getOverallPercentAvailableOfRequested();
    }

    public Map<String, Integer> getPercentAvailableOfRequestedDataByStoreId(
            NmxField projectId)
    {
        ProjectStatus projectStatus = ProjectStatus.getProjectStatus(projectId);
        ProjectStatsCollector collector = new ProjectStatsCollector(projectId);
        projectStatus.accept(collector);
        
        return collector.getOverallPercentAvailableOfRequestedByStoreId();
    }

    public Map<NmxField, Integer> getPercentAvailableOfRequestedDataByChannel(
            NmxField projectId)
    {
        ProjectStatus projectStatus = ProjectStatus.getProjectStatus(projectId);
        ProjectStatsCollector collector = new ProjectStatsCollector(projectId);
        projectStatus.accept(collector);
        
        return collector.getOverallPercentAvailableOfRequestedByChannel();
    }

    /**
     * Gap counts come from the same collector traversal as the percentages, one entry per channel
     * the collector recorded.
     */
    public Map<NmxField, Integer> getNumDataAvailabilityGapsByChannel(
            NmxField projectId)
    {
        ProjectStatus projectStatus = ProjectStatus.getProjectStatus(projectId);
        ProjectStatsCollector collector = new ProjectStatsCollector(projectId);
        projectStatus.accept(collector);
        
        return collector.getNumDataAvailabilityGapsByChannel();
    }

    /**
     * Delegates to the static ProjectStatus method; this service caches nothing.
     */
    public Set<NmxField> getProjectIds()
    {
        return ProjectStatus.getProjectIds();
    }

    /**
     * Renders the tree as indented text through ProjectStatusText, which also asks the project
     * registry and scheduler for the name and run status.
     */
    public String getProjectStatusAsText(NmxField projectId)
    {
        ProjectStatus projectStatus = ProjectStatus.getProjectStatus(projectId);
        ProjectStatusText text = new ProjectStatusText();
        projectStatus.accept(text);
        return text.getProjectStatus();
    }

    /**
     * Convenience form for a single status type: it wraps the type in a one-element set and reuses
     * the set-based filter below.
     */
    public List<TimeRangeStatus> getTimeRanges(NmxField projectId,
            String storeId, InstrumentId instrumentId,
            NmxField channelId, ProjectStatusType statusType)
    {
        Set<ProjectStatusType> statusTypes = new HashSet<ProjectStatusType>(1);
        statusTypes.add(statusType);
        
        return getTimeRanges(projectId, storeId, instrumentId, channelId, statusTypes);
    }

    /**
     * Descends project, store, instrument and channel in that order, then keeps each
     * TimeRangeStatus whose status is in statusTypes, in the channel's own order. For example,
     * with {SUCCESS, COMPLETE}, a channel holding SUCCESS, INCOMPLETE and COMPLETE entries yields
     * the first and third. An empty set yields an empty list.
     */
    public List<TimeRangeStatus> getTimeRanges(NmxField projectId,
            String storeId, InstrumentId instrumentId,
            NmxField channelId, Set<ProjectStatusType> statusTypes)
    {
        List<TimeRangeStatus> timeRanges = new ArrayList<TimeRangeStatus>();
        ProjectStatus projectStatus = ProjectStatus.getProjectStatus(projectId);
        StoreStatus storeStatus = projectStatus.getStoreStatus(storeId);
        InstrumentStatus instrumentStatus = storeStatus.getInstrumentStatus(instrumentId);
        ChannelStatus channelStatus = instrumentStatus.getChannelStatus(channelId);
        
        for (TimeRangeStatus timeRangeStatus : channelStatus.getAllStatusInfo())
        {
            if (statusTypes.contains(timeRangeStatus.getStatus()))
            {
                timeRanges.add(timeRangeStatus);
            }
        }
        
        return timeRanges;
    }

    /**
     * Failure and not-available sub-range edits go straight to ProjectStatus, which resolves the
     * channel and the enclosing timeRange from the path; this service adds no checks of its own.
     */
    public void addFailureSubRange(NmxField projectId, String storeId,
            InstrumentId instrumentId, NmxField channelId, TimeRange timeRange,
            TimeRange subRange)
    {
        ProjectStatus.getProjectStatus(projectId).addFailureSubRange(storeId,
                                                                     instrumentId, channelId, timeRange, subRange);
    }

    public void removeFailureSubRange(NmxField projectId, String storeId,
            InstrumentId instrumentId, NmxField channelId, TimeRange timeRange,
            TimeRange subRange)
    {
        ProjectStatus.getProjectStatus(projectId).removeFailureSubRange(storeId,
                                                                        instrumentId, channelId, timeRange, subRange);
    }

    public void addNotAvailableSubRange(NmxField projectId, String storeId,
            InstrumentId instrumentId, NmxField channelId, TimeRange timeRange,
            TimeRange subRange)
    {
        ProjectStatus.getProjectStatus(projectId).addNotAvailableSubRange(storeId,
                                                                          instrumentId, channelId, timeRange,
                                                                          subRange);
    }

    public void removeNotAvailableSubRange(NmxField projectId, String storeId,
            InstrumentId instrumentId, NmxField channelId, TimeRange timeRange,
            TimeRange subRange)
    {
        ProjectStatus.getProjectStatus(projectId).removeNotAvailableSubRange(storeId,
                                                                             instrumentId, channelId, timeRange,
                                                                             subRange);
    }

    /**
     * Persists the project's current status through ProjectStatus; any IOException reaches the
     * caller unchanged.
     */
    public void writeStatus(NmxField projectId) throws IOException
    {
        ProjectStatus.getProjectStatus(projectId).writeStatusToFile();
    }

    public void removeStatus(NmxField projectId)
    {
        ProjectStatus.removeProjectStatus(projectId);
    }

    /**
     * Both retrieval-count methods identify the count by the full store, instrument, channel and
     * assignedDataRange path, and return the int that ProjectStatus reports.
     */
    public int incrementRetrievalCount(NmxField projectId,
            String storeId,
            InstrumentId instrumentId,
            NmxField channelId,
            TimeRange assignedDataRange)
    {
        return ProjectStatus.getProjectStatus(projectId).incrementRetrievalCount(storeId,
                                                                                 instrumentId, channelId,
                                                                                 assignedDataRange);
    }

    public int getRetrievalCount(NmxField projectId,
            String storeId,
            InstrumentId instrumentId,
            NmxField channelId,
            TimeRange assignedDataRange)
    {
        return ProjectStatus.getProjectStatus(projectId).getRetrievalCount(storeId,
                                                                           instrumentId, channelId, assignedDataRange);
    }

    /**
     * Gathers per-channel details into a map keyed by channel in a single traversal.
     */
    public Map<NmxField, ChannelStatusDetails> getChannelStatusDetails(NmxField projectId)
    {
        ProjectStatus projectStatus = ProjectStatus.getProjectStatus(projectId);
        ChannelStatusDetailsVisitor visitor = new ChannelStatusDetailsVisitor();
        projectStatus.accept(visitor);

        return visitor.getChannelStatusDetails();
    }

    /**
     * LatestTimeVisitor walks the whole tree and reports one long; its units and its value for an
     * empty tree are decided by that visitor.
     */
    public long getLatestTime(NmxField projectId)
    {
        ProjectStatus projectStatus = ProjectStatus.getProjectStatus(projectId);
        LatestTimeVisitor visitor = new LatestTimeVisitor();
        projectStatus.accept(visitor);
        return visitor.getLatestTime();
    }

    /**
     * No setup is needed because all state is reached through ProjectStatus's static methods.
     */
    public void init() {}
    public String getServiceName() 
    {
        return "Project Status Service";
    }
}
