/*
 * Describes an archive project that cuts data from a start time up to the present into
 * fixed-length file intervals. The constructor defaults to midnight GMT today, one-hour files and
 * a manual daily schedule. getTimeRangesToDownload picks its start from the configured start or
 * from the status service's latest time, depending on whether the project has run.
 * calculateTimeRanges then slices that span into intervals. copyIntoTemplatedEntry and
 * doLoadAttributes write and read the same three template values, start time, file interval and
 * schedule-enabled flag, alongside the scheduling info.
 */
package ca.syberia.apollo.server.project;

import ca.syberia.apollo.server.scheduling.SchedulingException;
import ca.syberia.apollo.server.scheduling.SchedulingInfo;
import ca.syberia.apollo.server.scheduling.SpecificFrequency;
import ca.syberia.apollo.server.status.ProjectStatusServiceFinder;
import ca.syberia.apollo.server.store.b.b;
import ca.syberia.apollo.server.store.b.h;
import ca.syberia.apollo.server.store.b.r;
import ca.syberia.cfg.TemplatedEntry;
import ca.syberia.field.NmxBoolean;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.TimeRange;
import ca.syberia.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ProjectTypeArchive extends AbstractProjectBase implements ScheduledProject, Cloneable {

    /**
     * 86400 seconds. It serves as the scheduling frequency and, multiplied by 10^9, as the
     * nanosecond day length in getNumberOfFilesProduced.
     */
    private static final int SECS_PER_DAY = 24 * 60 * 60;

    private SchedulingInfo m_schedulingInfo;
    private long m_startTimeNanos;
    private long m_fileIntervalNanos;
    private boolean m_scheduleEnabled;

    public ProjectTypeArchive(String projectName) {
        super(projectName, ProjectType.ARCHIVE);
        addComponentId("Format");
        setDataFormat(new OutputFormatMiniSeed());

        m_schedulingInfo = new SchedulingInfo(new SpecificFrequency(SECS_PER_DAY));
        m_schedulingInfo.setManual();
        // One hour in nanoseconds, 3600 × 10^9.
        m_fileIntervalNanos = 3600000000000L;
        final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Truncates the current time to 00:00:00.000 GMT and converts milliseconds to nanoseconds
        // by multiplying by 10^6.
        m_startTimeNanos = calendar.getTimeInMillis() * 1000000;
    }

    public synchronized Object clone() {
        ProjectTypeArchive cloned = (ProjectTypeArchive) super.clone();
        if (m_schedulingInfo != null) {
            // Gives the clone its own SchedulingInfo object from SchedulingInfo.clone() instead of
            // sharing the original's reference.
            SchedulingInfo clonedSchedulingInfo = (SchedulingInfo) m_schedulingInfo.clone();
            cloned.m_schedulingInfo = clonedSchedulingInfo;
        }
        return cloned;
    }

    public boolean isScheduleEnabled() {
        return m_scheduleEnabled;
    }

    public boolean isManual() {
        return m_schedulingInfo.isManual();
    }

    /**
     * @param scheduleEnabled
     * @return <code>true</code> if the schedule was enabled, false otherwise. Schedule enabling
     *         fails if there is no scheduling info.
     */
    public boolean setScheduleEnabled(final boolean scheduleEnabled) {
        boolean result;
        // Enabling is refused while m_schedulingInfo is null and leaves the flag unchanged.
        // Disabling always succeeds.
        if (scheduleEnabled) {
            if (m_schedulingInfo == null) {
                result = false;
            } else {
                // TODO: this should perhaps perform some additional checks of the schedule
                result = true;
                m_scheduleEnabled = scheduleEnabled;
            }
        } else {
            m_scheduleEnabled = scheduleEnabled;
            result = true;
        }
        return result;
    }

    public String getProjectName() {
        return getName();
    }

    public NmxField getProjectId() {
        return getId();
    }

    public void setFileIntervalNanos(final long fileIntervalNanos) {
        m_fileIntervalNanos = fileIntervalNanos;
    }

    public long getFileIntervalNanos() {
        return m_fileIntervalNanos;
    }

    /**
     * Counts files per day, rounding up. A 1-hour interval gives 86400e9 / 3600e9 = 24. A 7-hour
     * interval gives 3 with a remainder, so the count becomes 4. A non-positive interval returns 0
     * to avoid dividing by zero.
     */
    public int getNumberOfFilesProduced() {
        if (getFileIntervalNanos() <= 0) {
            return 0;
        }
        final long nanosPerDay = SECS_PER_DAY * 1000000000L;
        long filesPerDay = nanosPerDay / getFileIntervalNanos();
        if (nanosPerDay % getFileIntervalNanos() != 0) {
            filesPerDay++;
        }
        // A very small interval, such as 1 ns, gives 86.4e12 files, which is clamped to
        // Integer.MAX_VALUE before the narrowing cast.
        int numberFilesPerDay = (int) Math.min(filesPerDay, Integer.MAX_VALUE);

        return super.getNumFilesProduced(numberFilesPerDay);
    }

    public SchedulingInfo getSchedulingInfo() {
        return m_schedulingInfo;
    }

    public void setSchedulingInfo(SchedulingInfo schedulingInfo) {
        // Clearing the scheduling info also disables the schedule, so an enabled flag is never
        // left without a schedule.
        if (schedulingInfo == null) {
            m_scheduleEnabled = false;
        }
        m_schedulingInfo = schedulingInfo;
    }

    public List<TimeRange> getTimeRanges() {
        // Covers everything from the configured start to now, whatever has already been
        // downloaded.
        return calculateTimeRanges(m_startTimeNanos, new Date().getTime() * 1000000, m_fileIntervalNanos);
    }

    public List<TimeRange> getTimeRangesToDownload() {
        final Date now = new Date();
        try {
            final r runStatus = h.b().d(m_projectIdentifier);
            // Only the NEVER_RUN result starts from m_startTimeNanos. If the lookup throws, the
            // error is logged and control falls through to the latest-time path below.
            if (r.NEVER_RUN == runStatus) {
                return calculateTimeRanges(m_startTimeNanos, now.getTime() * 1000000, m_fileIntervalNanos);
            }
        } catch (final b e) {
            Log.error(this, 1, "Unable to get run status for project " + m_projectName, e);
        }
        final long mostRecentDataTime = ProjectStatusServiceFinder.get().getLatestTime(m_projectIdentifier);
        // A project that has run but reports 0 as its latest time yields an empty list rather than
        // ranges starting at time zero.
        if (mostRecentDataTime == 0) {
            Log.error(this, 5, "Project " + m_projectName + " has run before but its status has a latest time of 0");
            return new ArrayList<TimeRange>(0);
        } else {
            return calculateTimeRanges(mostRecentDataTime, now.getTime() * 1000000, m_fileIntervalNanos);
        }
    }

    /**
     * Emits consecutive [start, start+interval) ranges. Example with times in hours: start 0, end
     * 2.5, interval 1. The loop adds [0,1) and [1,2) and exits with fromTime 3. Because 3 − 2.5 =
     * 0.5 < 1, the partial [2,3) is added, reaching past end. With end 2 the final check gives 1,
     * which is not < 1, so nothing is added.
     */
    protected List<TimeRange> calculateTimeRanges(final long startNanos, final long endNanos,
            final long fileIntervalNanos) {
        List<TimeRange> ranges = new ArrayList<TimeRange>();

        long fromTime, nextStart;
        nextStart = startNanos;
        fromTime = nextStart + fileIntervalNanos;
        while (fromTime <= endNanos) {
            ranges.add(new InclusiveExclusiveTimeRange(nextStart, fromTime));
            nextStart = fromTime;
            fromTime += fileIntervalNanos;
        }

        // When endNanos ≤ startNanos, fromTime − endNanos ≥ the interval, so the result is empty.
        if (fromTime - endNanos < fileIntervalNanos) {
            ranges.add(new InclusiveExclusiveTimeRange(nextStart, fromTime));
        }

        return ranges;
    }

    protected Date getStartDate() {
        return new Date(m_startTimeNanos / 1000000);
    }

    protected Date getEndDate() {
        // An archive has no end date.
        return null;
    }

    /**
     * Collects every problem found, then throws once with all the messages.
     */
    void doValidate() throws ProjectValidationException {
        final List<String> messages = new ArrayList<String>();

        if (m_fileIntervalNanos <= 0) {
            messages.add("File interval must be greater than zero.");
        }
        if (m_schedulingInfo == null) {
            messages.add("Scheduling info must be set.");
        } else {
            try {
                m_schedulingInfo.doValidate();
            } catch (ProjectValidationException e) {
                messages.add(e.getMessage());
            }
        }

        if (messages.size() > 0) {
            throw new ProjectValidationException(messages);
        }
    }

    public long getStartTimeNanos() {
        return m_startTimeNanos;
    }

    public void setStartTimeNanos(long startTimeNanos) {
        m_startTimeNanos = startTimeNanos;
    }

    public void copyIntoTemplatedEntry(final TemplatedEntry cfgEntry) throws Exception {
        super.copyIntoTemplatedEntry(cfgEntry);

        final NmxField namespace = ProjectTemplateCreator.TYPE_RETRIEVAL_PROJECT;

        cfgEntry.setValue(namespace, ProjectTemplateCreator.STARTTIME_TYPE, new NmxNumber(m_startTimeNanos));
        cfgEntry.setValue(namespace, ProjectTemplateCreator.FILE_INTERVAL_TYPE, new NmxNumber(m_fileIntervalNanos));
        // Always writes the flag, true or false, so doLoadAttributes can read it back.
        if (isScheduleEnabled()) {
            cfgEntry.setValue(namespace, ProjectTemplateCreator.SCHEDULE_ENABLED_TYPE, new NmxBoolean(true));
        } else {
            cfgEntry.setValue(namespace, ProjectTemplateCreator.SCHEDULE_ENABLED_TYPE, new NmxBoolean(false));
        }

        if (m_schedulingInfo != null) {
            m_schedulingInfo.copyIntoTemplatedEntry(cfgEntry);
        }
    }

    public void doLoadAttributes(final TemplatedEntry cfgEntry) throws ProjectRegistryException {

        // Read properties from the template
        m_startTimeNanos =
                ((NmxNumber) cfgEntry.getConfigResource(ProjectTemplateCreator.STARTTIME_TYPE, -1).getValue())
                        .longValue();
        m_fileIntervalNanos =
                ((NmxNumber) cfgEntry.getConfigResource(ProjectTemplateCreator.FILE_INTERVAL_TYPE, -1).getValue())
                        .longValue();
        m_scheduleEnabled =
                ((NmxBoolean) cfgEntry.getConfigResource(ProjectTemplateCreator.SCHEDULE_ENABLED_TYPE, -1).getValue())
                        .booleanValue();
        // Cleared first, so a failed load leaves no scheduling info from before.
        m_schedulingInfo = null;

        try {
            m_schedulingInfo = new SchedulingInfo(cfgEntry);
        } catch (SchedulingException e) {
            // Keeps the rule that no schedule means not enabled, then rethrows wrapped as
            // ProjectRegistryException.
            m_scheduleEnabled = false;
            final String message = getName() + ": failed to load scheduling info (scheduling disabled).";
            Log.error(this, 5, message, e);

            throw new ProjectRegistryException(e.getMessage(), e);
        }

    }
}
