/*
 * Builds a readable, indented text report of a project's status tree by acting as a visitor. Each
 * visit appends one level to a shared buffer, and getProjectStatus returns everything appended so
 * far. The project level looks up the name in the project registry, asks the scheduler for the run
 * status and, for scheduled projects, the next run time. Failures there are logged and shown as
 * (Unknown). Channel visits print every time range with its downloaded, failure and not-available
 * sub-ranges, plus markers for gaps or overlaps between consecutive ranges.
 */
package ca.syberia.apollo.server.status;

import ca.syberia.apollo.server.project.ProjectRegistry;
import ca.syberia.apollo.server.project.ProjectRegistryException;
import ca.syberia.apollo.server.project.ProjectRegistryFinder;
import ca.syberia.apollo.server.project.ProjectSpec;
import ca.syberia.apollo.server.project.ScheduledProject;
import ca.syberia.apollo.server.store.b.ProjectSchedulerException;
import ca.syberia.apollo.server.store.b.ProjectScheduler;
import ca.syberia.field.NmxField;
import ca.syberia.range.TimeRange;
import ca.syberia.util.DateFormats;
import ca.syberia.util.DateFormatter;
import ca.syberia.util.Log;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;

public class ProjectStatusText implements ProjectStatusVisitor
{
    private static final char NEWLINE = '\n';
    /**
     * Holds the whole report across visits. It starts with two blank lines and is never reset, so
     * one instance serves one report.
     */
    private final StringBuffer m_result = new StringBuffer("\n\n");
    
    public void visit(ProjectStatus projectStatus)
    {
        m_result.append("Project Name:  ");
        
        // This is null when there is no registry, the id is unknown, or the lookup fails. The name
        // then prints as (Unknown) and the scheduled-project section is skipped.
        ProjectSpec project = getProject(projectStatus.getProjectId());
        if (project != null)
            m_result.append(project.getName());
        else
            m_result.append("(Unknown)");
        
        m_result.append(NEWLINE);
        
        m_result.append("Project Id:  ").append(projectStatus.getProjectId()).append(NEWLINE);
        
        Date lastRunTime = projectStatus.getLastRunTime();
        m_result.append("Last Run:  ");
        // The last run time keeps milliseconds, unlike the next run time printed below.
        DateFormatter dateFormatter = DateFormats.getISO8601WithMillis();
        m_result.append((lastRunTime == null) ? "(Never run)" : dateFormatter.format(lastRunTime));
        m_result.append(NEWLINE);
        
        m_result.append("Run Status:  ");
        m_result.append(getProjectRunStatus(projectStatus.getProjectId()));
        m_result.append(NEWLINE);
                
        // Only scheduled projects get a Next Run Time line.
        if (project != null && project instanceof ScheduledProject)
        {
            m_result.append("Next Run Time:  ");
            try
            {
                // A null next run time is reported as not scheduled rather than treated as an
                // error.
                Date nextRunTime = ProjectScheduler.getInstance().getNextRunTime(projectStatus.getProjectId());
                if (nextRunTime == null)
                    m_result.append("(Not currently scheduled)").append(NEWLINE);
                else
                {
                    DateFormatter dateFormatter2 = DateFormats.getISO8601(); 
                    m_result.append(dateFormatter2.format(nextRunTime));
                    m_result.append(NEWLINE); 
                }
            }
            catch (ProjectSchedulerException ex)
            {
                m_result.append("(Unknown)").append(NEWLINE);
                Log.error(this, 3, 
                          "A problem occurred when getting the next run time for project id " + projectStatus.getProjectId(), ex);
            }
            
        }
        
        m_result.append("Project-level Message:  ");
        m_result.append((projectStatus.getMessage() == null) ? "(No message)" : projectStatus.getMessage());
        m_result.append(NEWLINE);
    }

    /**
     * Store and instrument lines are indented two and four spaces, matching their depth below the
     * project.
     */
    public void visit(StoreStatus storeStatus)
    {
        m_result.append("  StoreId:  ").append((storeStatus.getStoreId())).append(NEWLINE);
        m_result.append("  Store-level Message:  ");
        m_result.append((storeStatus.getMessage() == null) ? "(No message)" : storeStatus.getMessage());
        m_result.append(NEWLINE);
    }

    public void visit(InstrumentStatus instrumentStatus)
    {
        m_result.append("    InstrumentId:  ").append((instrumentStatus.getInstrumentId())).append(NEWLINE);
        m_result.append("    Instrument-level Message:  ");
        m_result.append((instrumentStatus.getMessage() == null) ? "(No message)" : instrumentStatus.getMessage());
        m_result.append(NEWLINE);
    }

    /**
     * Channel lines are indented six spaces and each range eight, mirroring the nesting. The text
     * therefore reads correctly only when accept visits a parent before its children.
     */
    public void visit(ChannelStatus channelStatus)
    {
        m_result.append("      Channel:  ").append((channelStatus.getChannel())).append(NEWLINE);
        m_result.append("      Channel-level Message:  ");
        m_result.append((channelStatus.getMessage() == null) ? "  (No message)" : channelStatus.getMessage());
        m_result.append(NEWLINE);
        
        List<TimeRangeStatus> statusList = channelStatus.getAllStatusInfo();
        TimeRange previousTimeRange = null;

        for (TimeRangeStatus status : statusList)
        {
            // Compares each range with the one before it: a pair that does not adjoin gets a Gap
            // marker, and a pair that intersects gets an overlap marker. Both checks assume the
            // list is in time order. The first range has no predecessor and gets neither marker.
            if (previousTimeRange != null)
            {
                if (! previousTimeRange.isAdjoiningBefore(status.getTimeRange()) )
                    m_result.append("        <<Gap>>").append(NEWLINE);

                if (previousTimeRange.intersect(status.getTimeRange()) != null)
                    m_result.append("        <<Ranges above and below overlap>>").append(NEWLINE);
            }

            m_result.append("        ");
            m_result.append("Start:   ").append(status.getStart()).append("  (");
            m_result.append(getNanosecondsTimeAsString(status.getStart())).append(")").append(NEWLINE);
            m_result.append("            Downloaded sub-ranges:  ");
            List<TimeRange> subRanges = status.getDownloadedSubRanges();
            if (subRanges.size() == 0)
                m_result.append("(none)").append(NEWLINE);
            else
                m_result.append(NEWLINE).append(outputSubRanges(subRanges));
            
            m_result.append("            Failure sub-ranges:  ");
            subRanges = status.getFailureSubRanges();
            if (subRanges.size() == 0)
                m_result.append("(none)").append(NEWLINE);
            else
                m_result.append(NEWLINE).append(outputSubRanges(subRanges));

            m_result.append("            NotAvailable sub-ranges:  ");
            subRanges = status.getNotAvailableSubRanges();
            if (subRanges.size() == 0)
                m_result.append("(none)").append(NEWLINE);
             else
                m_result.append(NEWLINE).append(outputSubRanges(subRanges));

            m_result.append("            Number of data availability gaps:  ");
            m_result.append(status.getNumDataAvailabilityGaps()).append(NEWLINE);

            m_result.append("         ");
            m_result.append("End:    ").append(status.getEnd()).append("  (");
            m_result.append(getNanosecondsTimeAsString(status.getEnd())).append(")").append(NEWLINE);
            m_result.append("         ");
            m_result.append("Status:  ").append(status.getStatus());
            m_result.append("  (Span = ").append(getNanosecondsAsString(status.getSpan())).append(")  ");
            m_result.append("   Retrieval Count = ").append(status.getRetrievalCount()).append(")").append(NEWLINE);
            m_result.append("         ");
            m_result.append("TimeRange-level Message:  ");
            m_result.append((status.getMessage() == null) ? "  (No message)" : status.getMessage());
            m_result.append(NEWLINE);
            
            // Remembered for the gap and overlap checks on the next range.
            previousTimeRange = status.getTimeRange();            
        }
    }
    
    /**
     * Each sub-range prints as raw start and end nanoseconds with their formatted timestamps, plus
     * its span, indented sixteen spaces.
     */
    private String outputSubRanges(List<TimeRange> subRanges)
    {
        StringBuffer subRangesOutput = new StringBuffer();
        
        for (TimeRange subRange : subRanges)
        {
            subRangesOutput.append("                Start:   ");
            subRangesOutput.append(subRange.getStart()).append("  (");
            subRangesOutput.append(getNanosecondsTimeAsString(subRange.getStart())).append(")").append(NEWLINE);
            subRangesOutput.append("                End:     ");
            subRangesOutput.append(subRange.getEnd()).append("  (");
            subRangesOutput.append(getNanosecondsTimeAsString(subRange.getEnd())).append(")").append(NEWLINE);
            subRangesOutput.append("                (Span = ");
            subRangesOutput.append(getNanosecondsAsString(subRange.getSpan())).append(")").append(NEWLINE);
        }
        
        return subRangesOutput.toString();
    }
    
    /**
     * Converts to seconds rounded half up to two decimals and prints that when it is at least
     * 0.01; smaller spans print as raw nanoseconds. For example, 1234567890 becomes 1.23 seconds,
     * while 4000000 rounds to 0.00 and prints as 4000000 nanoseconds. Zero and negative spans also
     * take the nanosecond form.
     */
    private String getNanosecondsAsString(long nanos)
    {
        StringBuffer timeRange = new StringBuffer();
        BigDecimal dec = new BigDecimal(nanos / 1000000000.0);
        dec = dec.setScale(2, RoundingMode.HALF_UP);
        int hundreds = (int) (dec.doubleValue() * 100);
        if (hundreds > 0)
            timeRange.append(dec.doubleValue()).append(' ').append("seconds");
        else
            timeRange.append((nanos)).append(' ').append("nanoseconds");
        return timeRange.toString();
    }
    
    /**
     * Integer division by one million truncates the nanoseconds to whole milliseconds before
     * formatting with millisecond precision.
     */
    private String getNanosecondsTimeAsString(long nanos)
    {
        DateFormatter dateFormatter = DateFormats.getISO8601WithMillis();
        return dateFormatter.format(nanos/1000000);
    }

    public void visit(TimeRangeStatus timeRangeStatus)
    {
        // Do nothing with this.  Handled in visit(ChannelStatus)
    }

    public String getProjectStatus()
    {
        return m_result.toString();
    }
    
    /**
     * Protected so a subclass can bypass the registry. It returns null when there is no registry,
     * no matching project or a registry error, logging a warning in the last two cases.
     */
    protected ProjectSpec getProject(NmxField projectId)
    {
        try
        {
            ProjectRegistry registry = ProjectRegistryFinder.get();
            if (registry == null)
                return null;
            
            ProjectSpec project = registry.getProjectById(projectId);
            if (project == null)
                Log.warning(this, 1, "Unable to retrieve project with id " + projectId);
            
            return project;
        }
        catch (ProjectRegistryException ex)
        {
            Log.warning(this, 2, "A problem occurred when attempting to retrieve the project with id " + projectId, ex);
            return null;
        }
    }

    /**
     * Protected like getProject so the scheduler lookup can be replaced. On a scheduler error it
     * logs the exception and returns (Unknown).
     */
    protected String getProjectRunStatus(NmxField projectId)
    {
        try
        {
            return ProjectScheduler.getInstance().getRunStatus(projectId).toString();
        }
        catch (ProjectSchedulerException ex)
        {
            m_result.append("(Unknown)");
            Log.error(this, 2, 
                      "A problem occurred when getting the run status for project id " + projectId, ex);
            return "(Unknown)";
        }
    }
}
