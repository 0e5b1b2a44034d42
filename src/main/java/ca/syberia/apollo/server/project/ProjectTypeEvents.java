/*
 * Describes an events project in which each event time becomes one download window, stretched back
 * by a pre-event margin and forward by a post-event margin in seconds. The file count and event
 * count both come from the size of the event list, and the start and end dates come from sorting
 * the computed windows. Validation requires non-negative margins and a set event file name.
 */
package ca.syberia.apollo.server.project;

import ca.syberia.cfg.TemplatedEntry;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.TimeRange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ProjectTypeEvents extends AbstractProjectBase implements Cloneable {

    private ArrayList<EventInfo> m_eventList;
    private int m_preEventSecs;
    private int m_postEventSecs;
    private String m_eventFileName;

    public ProjectTypeEvents(final String projectName) {
        super(projectName, ProjectType.EVENTS);

        m_eventList = new ArrayList<EventInfo>();
        addComponentId("Format");
        setDataFormat(new OutputFormatMiniSeed());

        m_preEventSecs = 0;
        m_postEventSecs = 0;
    }

    public synchronized Object clone() {
        ProjectTypeEvents cloned = (ProjectTypeEvents) super.clone();
        // ArrayList.clone copies the list but not its elements, so the clone can add or remove
        // events independently while still sharing the EventInfo objects.
        cloned.m_eventList = (ArrayList<EventInfo>) m_eventList.clone();
        return cloned;
    }

    public int getNumberOfFilesProduced() {
        return super.getNumFilesProduced(m_eventList.size());
    }

    public int getNumberOfDiscreteEvents() {
        return m_eventList.size();
    }

    public int getPreEventSecs() {
        return m_preEventSecs;
    }

    public void setPreEventSecs(final int preEventSecs) {
        m_preEventSecs = preEventSecs;
    }

    public int getPostEventSecs() {
        return m_postEventSecs;
    }

    public void setPostEventSecs(final int postEventSecs) {
        m_postEventSecs = postEventSecs;
    }

    public String getEventFileName() {
        return m_eventFileName;
    }

    public void setEventFileName(final String eventFileName) {
        m_eventFileName = eventFileName;
    }

    public List<TimeRange> getTimeRangesToDownload() {
        final List<TimeRange> ranges = new ArrayList<TimeRange>(m_eventList.size());

        for (final EventInfo event : m_eventList) {
            // Multiplying by a long literal keeps seconds × 10^9 in long arithmetic, so int
            // margins cannot overflow. An event at 100 s with pre 5 and post 10 gives [95 s, 110
            // s).
            final long fromTimeNanos = event.getEventTimeNanos() - m_preEventSecs * 1000000000L;
            final long toTimeNanos = event.getEventTimeNanos() + m_postEventSecs * 1000000000L;
            ranges.add(new InclusiveExclusiveTimeRange(fromTimeNanos, toTimeNanos));
        }

        return ranges;
    }

    protected Date getStartDate() {
        final List<TimeRange> timeRanges = getTimeRangesToDownload();
        // Sorts by TimeRange's natural order and takes the first range's start. With no events,
        // get(0) throws IndexOutOfBoundsException.
        Collections.sort(timeRanges);
        return new Date(timeRanges.get(0).getStartMillis());
    }

    protected Date getEndDate() {
        final List<TimeRange> timeRanges = getTimeRangesToDownload();
        Collections.sort(timeRanges);
        // Returns the end of whichever range sorts last.
        return new Date(timeRanges.get(timeRanges.size() - 1).getEndMillis());
    }

    void doValidate() throws ProjectValidationException {
        final List<String> messages = new ArrayList<String>();

        // Both negative margins fall under one combined message.
        if (m_preEventSecs < 0 || m_postEventSecs < 0) {
            messages.add("Neither the pre nor post event time intervals for the " + ProjectType.EVENTS
                    + " project type can be negative.");
        }
        if (m_eventFileName == null) {
            messages.add("The " + ProjectType.EVENTS + " project type must have an event file specified.");
        }

        if (messages.size() > 0) {
            throw new ProjectValidationException(messages);
        }
    }

    public void copyIntoTemplatedEntry(final TemplatedEntry cfgEntry) throws Exception {
        super.copyIntoTemplatedEntry(cfgEntry);
        // TODO: Add properties for pre/post event times and event file
    }

    public void doLoadAttributes(final TemplatedEntry cfgEntry) {
        // TODO: Read in pre/post event times and event file
    }

    /**
     * The only constructor sets m_eventTimeNanos to 0, and the field is final.
     */
    private class EventInfo {
        private final long m_eventTimeNanos;

        public EventInfo() {
            m_eventTimeNanos = 0;
        }

        public long getEventTimeNanos() {
            return m_eventTimeNanos;
        }
    }
}
