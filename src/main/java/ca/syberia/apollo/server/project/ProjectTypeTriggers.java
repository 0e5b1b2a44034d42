package ca.syberia.apollo.server.project;

import ca.syberia.cfg.ConfigResource;
import ca.syberia.cfg.TemplatedEntry;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.NmxString;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.TimeRange;
import ca.syberia.util.DateFormats;
import ca.syberia.util.DateFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Retrieval of a window around each trigger time, with the same pre and post seconds for every
 * trigger. Trigger times are absolute nanoseconds.
 */
public class ProjectTypeTriggers extends AbstractProjectBase {
    // data fields
    private static final String START_TIME_NANOS = "Start Time(ns)";

    private int m_preTriggerSecs;
    private int m_postTriggerSecs;
    private long[] m_triggersInNanos;

    // object constructor
    public ProjectTypeTriggers(String projectName) {
        super(projectName, ProjectType.TRIGGERS);

        addComponentId("Format");
        setDataFormat(new OutputFormatMiniSeed());

        // The defaults give a 120 s window: 30 s before and 90 s after each trigger.
        m_preTriggerSecs = 30;
        m_postTriggerSecs = 90;

        m_triggersInNanos = new long[0];
    }

    // clonable interface implementation
    public synchronized Object clone() {
        return super.clone();
    }

    // number of files that will be produced to complete this project
    // ie will include data files and mass positions depending on project configuration
    public int getNumberOfFilesProduced() {
        return super.getNumFilesProduced(m_triggersInNanos.length);
    }

    // number of discrete time ranges that must get downloaded
    public int getNumberOfDiscreteEvents() {
        return m_triggersInNanos.length;
    }

    // bean accessors
    public int getPreTriggerSecs() {
        return m_preTriggerSecs;
    }

    public void setPreTriggerSecs(int preTriggerSecs) {
        m_preTriggerSecs = preTriggerSecs;
    }

    public int getPostTriggerSecs() {
        return m_postTriggerSecs;
    }

    public void setPostTriggerSecs(int postTriggerSecs) {
        m_postTriggerSecs = postTriggerSecs;
    }

    /**
     * Returns a copy, so callers cannot change the stored triggers.
     */
    public long[] getTriggers() {
        long[] retVal = new long[m_triggersInNanos.length];
        System.arraycopy(m_triggersInNanos, 0, retVal, 0, m_triggersInNanos.length);
        return retVal;
    }

    public String[] getTriggersAsStringArray() {
        List<String> triggerStrings = new ArrayList<String>();

        DateFormatter dmy = DateFormats.getISO8601NoZone();

        for (int x = 0; x < m_triggersInNanos.length; x++) {
            triggerStrings.add(dmy.formatNanos(m_triggersInNanos[x]));
        }

        // sort the strings
        Collections.sort(triggerStrings);

        return triggerStrings.toArray(new String[m_triggersInNanos.length]);
    }

    /**
     * trigRecs[0] is a comma-separated header and every later record is one trigger. At least one
     * data record is required, so fewer than two records throws. Replaces all existing triggers.
     */
    public void setTriggerData(String[] trigRecs) {
        if (trigRecs.length <= 1) {
            throw new IllegalArgumentException("No trigger data provided");
        }

        // get array populated with all columns in the records
        String[] allCols = getColumnNames(trigRecs[0]);

        int startTimeCol = -1;

        // read the column headers to find the trigger start time column
        for (int x = 0; x < allCols.length; x++) {
            // The header match ignores case and surrounding spaces, and the first matching column
            // wins.
            if (START_TIME_NANOS.equalsIgnoreCase(allCols[x].trim())) {
                startTimeCol = x;
                break;
            }
        }

        // make sure it was supplied
        if (startTimeCol == -1) {
            throw new IllegalArgumentException("First record of trigger data did not contain " + START_TIME_NANOS + " column header");
        }

        // populate trigger array from supplied data
        m_triggersInNanos = new long[trigRecs.length - 1];
        for (int x = 1; x < trigRecs.length; x++) {
            String[] fields = trigRecs[x].split(",", -1);

            //must have the same number of fields as column headings, counted with or without trailing empty fields
            if (fields.length != allCols.length && trigRecs[x].split(",").length != allCols.length) {
                throw new IllegalArgumentException("Trigger data record " + x + " had " + fields.length + " fields but the first record had " + allCols.length + " fields");
            }

            // Only the start-time column is kept; the other columns are only counted. A
            // non-numeric value throws NumberFormatException.
            m_triggersInNanos[x - 1] = Long.parseLong(fields[startTimeCol].trim());
        }
    }

    private String[] getColumnNames(String headerRec) {
        StringTokenizer st = new StringTokenizer(headerRec, ",");

        String[] retVal = new String[st.countTokens()];

        for (int x = 0; x < retVal.length; x++) {
            retVal[x] = st.nextToken().trim();
        }

        return retVal;
    }

    // a list of all time ranges that must be downloaded
    public List<TimeRange> getTimeRangesToDownload() {
        List<TimeRange> ranges = new ArrayList<TimeRange>(m_triggersInNanos.length);

        for (long trigTime : m_triggersInNanos) {
            // Seconds are widened to long before multiplying. Example: trigger T with 30/90 covers
            // T - 30,000,000,000 to T + 90,000,000,000 ns.
            long startTime = trigTime - m_preTriggerSecs * 1000000000L;
            long endTime = trigTime + m_postTriggerSecs * 1000000000L;
            ranges.add(new InclusiveExclusiveTimeRange(startTime, endTime));
        }

        return ranges;
    }

    // used for folder creation decisions
    protected Date getStartDate() {
        // Throws on an empty trigger list, so call this only after doValidate. The order comes
        // from TimeRange's natural ordering.
        List<TimeRange> sortedRanges = getTimeRangesToDownload();
        Collections.sort(sortedRanges);
        return new Date(sortedRanges.get(0).getStartMillis());
    }

    // used for folder creation decisions
    protected Date getEndDate() {
        List<TimeRange> sortedRanges = getTimeRangesToDownload();
        Collections.sort(sortedRanges);
        return new Date(sortedRanges.get(sortedRanges.size() - 1).getEndMillis());
    }

    // data validation method -- throws ProjectValidationException if project is invalid
    void doValidate() throws ProjectValidationException {
        List<String> errMsgs = new ArrayList<String>();

        // cannot be negative
        if (m_preTriggerSecs < 0 || m_postTriggerSecs < 0) {
            errMsgs.add("Pre and post intervals can only be positive.");
        }

        // at least one interval must be positive
        if (m_preTriggerSecs == 0 && m_postTriggerSecs == 0) {
            errMsgs.add("At least one of the pre or post intervals must be positive.");
        }

        // must be at least one trigger
        if (m_triggersInNanos == null || m_triggersInNanos.length == 0) {
            errMsgs.add("At least one trigger must be specified.");
        }

        // if errors encountered send exception
        if (errMsgs.size() > 0) {
            throw new ProjectValidationException(errMsgs);
        }
    }

    // copy the project's attributes into a templated entry
    public void copyIntoTemplatedEntry(TemplatedEntry target) throws Exception {
        // copy base attributes
        super.copyIntoTemplatedEntry(target);

        // trigger-specific attributes
        NmxField id = ProjectTemplateCreator.TYPE_RETRIEVAL_PROJECT;

        target.setValue(id, ProjectTemplateCreator.PRE_TRIGGER_SECS_TYPE, new NmxNumber(m_preTriggerSecs));
        target.setValue(id, ProjectTemplateCreator.POST_TRIGGER_SECS_TYPE, new NmxNumber(m_postTriggerSecs));

        // save trigger list as a character-delimited string
        target.setValue(id, ProjectTemplateCreator.TRIGGER_LIST_TYPE, new NmxString(getTriggerListAsString()));
    }

    /**
     * Writes one decimal value per trigger, each ended by '¥'; loadTriggersFromString reads it
     * back. Example: 100 and 200 give "100¥200¥".
     */
    private String getTriggerListAsString() {
        StringBuffer sb = new StringBuffer();

        for (long trigTime : m_triggersInNanos) {
            // '¥' separates triggers
            sb.append(trigTime).append('¥');
        }

        return sb.toString();
    }

    // set the project's data fields based on the contents of the given templated entry
    public void doLoadAttributes(TemplatedEntry source) {
        // trigger-specific attributes
        ConfigResource cr = source.getConfigResource(ProjectTemplateCreator.PRE_TRIGGER_SECS_TYPE, -1);
        // The value must be an NmxNumber or the cast fails.
        m_preTriggerSecs = ((NmxNumber) cr.getValue()).intValue();

        cr = source.getConfigResource(ProjectTemplateCreator.POST_TRIGGER_SECS_TYPE, -1);
        m_postTriggerSecs = ((NmxNumber) cr.getValue()).intValue();

        // restore trigger list from string
        cr = source.getConfigResource(ProjectTemplateCreator.TRIGGER_LIST_TYPE, -1);
        m_triggersInNanos = loadTriggersFromString(cr.getValue().getString());
    }

    private long[] loadTriggersFromString(String trigList) {
        // Empty tokens are skipped, so the trailing '¥' adds nothing and an empty string gives no
        // triggers.
        StringTokenizer st = new StringTokenizer(trigList, Character.toString('¥'));

        // populate trigger array
        long[] retVal = new long[st.countTokens()];

        for (int x = 0; x < retVal.length; x++) {
            retVal[x] = Long.parseLong(st.nextToken());
        }

        return retVal;
    }
}
