package ca.syberia.apollo.server.project;

import ca.syberia.cfg.ConfigResource;
import ca.syberia.cfg.TemplatedEntry;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.range.TimeRange;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * One-time retrieval of a single span, cut into files of a fixed interval. All times are
 * nanoseconds. An end time of 0 means the span is start plus duration instead.
 */
public class ProjectTypeOneTime extends AbstractProjectBase implements Cloneable {
    // data fields
    private long m_startTimeNanos;
    private long m_endTimeNanos;
    private long m_projectDurationNanos;
    private long m_fileIntervalNanos;

    // object constructor
    public ProjectTypeOneTime(String projectName) {
        super(projectName, ProjectType.ONE_TIME);

        addComponentId("Format");
        setDataFormat(new OutputFormatMiniSeed());

        // initialize start time to midnight (GMT) of current day
        Calendar startTime = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        startTime.setTimeInMillis(System.currentTimeMillis());
        startTime.set(Calendar.HOUR_OF_DAY, 0);
        startTime.set(Calendar.MINUTE, 0);
        startTime.set(Calendar.SECOND, 0);
        startTime.set(Calendar.MILLISECOND, 0);
        // Milliseconds to nanoseconds. Example: 1,000 ms becomes 1,000,000,000 ns.
        m_startTimeNanos = startTime.getTimeInMillis() * 1000000L;

        // initialize end time to 24 hours from start time
        m_endTimeNanos = m_startTimeNanos + 24L * 3600L * 1000000000L;

        // initialize file interval to 1 hour
        m_fileIntervalNanos = 3600L * 1000000000L;
    }

    // clonable interface implementation
    public synchronized Object clone() {
        return super.clone();
    }

    // number of files that will be produced to complete this project
    // ie will include data files and mass positions depending on project configuration
    public int getNumberOfFilesProduced() {
        // A non-positive interval would divide by zero below, so it counts as no files.
        if (getFileIntervalNanos() <= 0) {
            return 0;
        }
        // The count is rounded up. A 25.5 h span at a 1 h interval gives 25 whole files plus a
        // partial one, 26 in total.
        int actualNumFiles = (int) ((getRealEndTimeNanos() - getStartTimeNanos()) / getFileIntervalNanos());
        int leftOver = (int) ((getRealEndTimeNanos() - getStartTimeNanos()) % getFileIntervalNanos());
        if (leftOver != 0) {
            actualNumFiles++;
        }
        return super.getNumFilesProduced(actualNumFiles);
    }

    // bean accessors
    public void setStartTimeNanos(long startTime) {
        m_startTimeNanos = startTime;
    }

    public long getStartTimeNanos() {
        return m_startTimeNanos;
    }

    // both end time and duration can be specified
    // in such a case the end time takes precedence and duration value is ignored
    public void setEndTimeNanos(long endTime) {
        m_endTimeNanos = endTime;
        // A duration of zero means it is unset. setProjectDurationNanos zeroes the end time the
        // same way, so only the last one set is in effect.
        m_projectDurationNanos = 0;
    }

    public long getEndTimeNanos() {
        return m_endTimeNanos;
    }

    public long getProjectDurationNanos() {
        return m_projectDurationNanos;
    }

    // calling this overrides any end time that has been set
    public void setProjectDurationNanos(long projectDuration) {
        m_projectDurationNanos = projectDuration;
        // remove any end time because duration overrides it
        m_endTimeNanos = 0;
    }

    public void setFileIntervalNanos(long fileIntervalNanos) {
        m_fileIntervalNanos = fileIntervalNanos;
    }

    public long getFileIntervalNanos() {
        return m_fileIntervalNanos;
    }

    // derive the end time from the duration
    public long getEndTimeNanosFromDuration() {
        return getStartTimeNanos() + getProjectDurationNanos();
    }

    // get the "true" end time -- takes into account that a duration may have been set
    public long getRealEndTimeNanos() {
        // 0 is the unset marker, so an end time of exactly 0 falls back to the duration.
        if (getEndTimeNanos() != 0) {
            return getEndTimeNanos();
        } else {
            return getEndTimeNanosFromDuration();
        }
    }

    // a list of all time ranges that must be downloaded
    public List<TimeRange> getTimeRangesToDownload() {
        return getTimeRanges(getStartTimeNanos(), getRealEndTimeNanos(), m_fileIntervalNanos);
    }

    // used for folder creation decisions
    protected Date getStartDate() {
        // Integer division drops the sub-millisecond part.
        return new Date(m_startTimeNanos / 1000000L);
    }

    // used for folder creation decisions
    protected Date getEndDate() {
        return new Date(getRealEndTimeNanos() / 1000000L);
    }

    // data validation method -- throws ProjectValidationException if project is invalid
    void doValidate() throws ProjectValidationException {
        List<String> errMsgs = new ArrayList<String>();

        // start and end time (or duration) must be set
        if (m_startTimeNanos <= 0) {
            errMsgs.add("Invalid start time specified.");
        }

        if (m_endTimeNanos <= 0 && m_projectDurationNanos <= 0) {
            errMsgs.add("Either an end time or a duration must be specified");
        }

        // start time must be before end time
        if (m_startTimeNanos >= getRealEndTimeNanos()) {
            errMsgs.add("Start time must be earlier than end time.");
        }

        // file interval must be positive
        if (m_fileIntervalNanos <= 0) {
            errMsgs.add("File interval must be greater than zero.");
        }

        // if errors encountered send exception
        if (errMsgs.size() > 0) {
            throw new ProjectValidationException(errMsgs);
        }
    }

    // returns true if EITHER a valid end time is set or a valid duration is set
    protected boolean hasValidEndTime() {
        // Unlike doValidate, the end time must be after the start here, while a duration only
        // needs to be positive.
        return getEndTimeNanos() > getStartTimeNanos() || getProjectDurationNanos() > 0;
    }

    // copy the project's attributes into a templated entry
    public void copyIntoTemplatedEntry(TemplatedEntry target) throws Exception {
        // copy base attributes
        super.copyIntoTemplatedEntry(target);

        // one-time type-specific attributes
        NmxField id = ProjectTemplateCreator.TYPE_RETRIEVAL_PROJECT;

        target.setValue(id, ProjectTemplateCreator.STARTTIME_TYPE, new NmxNumber(m_startTimeNanos));
        target.setValue(id, ProjectTemplateCreator.ENDTIME_TYPE, new NmxNumber(m_endTimeNanos));
        target.setValue(id, ProjectTemplateCreator.DURATION_TYPE, new NmxNumber(m_projectDurationNanos));
        target.setValue(id, ProjectTemplateCreator.FILE_INTERVAL_TYPE, new NmxNumber(m_fileIntervalNanos));
    }

    // set the project's data fields based on the contents of the given templated entry
    public void doLoadAttributes(TemplatedEntry source) {
        // one-time type-specific attributes
        ConfigResource cr = source.getConfigResource(ProjectTemplateCreator.STARTTIME_TYPE, -1);
        // End time and duration are both restored as stored, so whichever was zeroed stays zeroed
        // and precedence survives a reload. Each value must be an NmxNumber or the cast fails.
        m_startTimeNanos = ((NmxNumber) cr.getValue()).longValue();

        cr = source.getConfigResource(ProjectTemplateCreator.ENDTIME_TYPE, -1);
        m_endTimeNanos = ((NmxNumber) cr.getValue()).longValue();

        cr = source.getConfigResource(ProjectTemplateCreator.DURATION_TYPE, -1);
        m_projectDurationNanos = ((NmxNumber) cr.getValue()).longValue();

        cr = source.getConfigResource(ProjectTemplateCreator.FILE_INTERVAL_TYPE, -1);
        m_fileIntervalNanos = ((NmxNumber) cr.getValue()).longValue();
    }
}
