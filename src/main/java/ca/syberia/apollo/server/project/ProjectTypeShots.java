package ca.syberia.apollo.server.project;

import ca.syberia.apollo.server.ui.project.client.ShotInfo;
import ca.syberia.cfg.ConfigResource;
import ca.syberia.cfg.TemplatedEntry;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxString;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.TimeRange;
import ca.syberia.util.DateFormats;
import ca.syberia.util.DateFormatter;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Retrieval of a window around each shot. Output is always SEGY, so format changes are refused.
 */
public class ProjectTypeShots extends AbstractProjectBase {
    // data fields
    private ArrayList<ShotInfo> m_shotList;
    private SortOrderType m_sortOrder;

    // object constructor
    public ProjectTypeShots(String projectName) {
        super(projectName, ProjectType.SHOTS);

        m_shotList = new ArrayList<ShotInfo>();

        // there is no component selection -- SEGY is the only data format

        // set SEGY as data format
        m_outputDataFormat = new OutputFormatSegy(true, true);
    }

    // clonable interface implementation
    public synchronized Object clone() {
        ProjectTypeShots p = (ProjectTypeShots) super.clone();
        // ArrayList.clone is shallow: the copy gets its own list but shares the ShotInfo objects.
        p.m_shotList = (ArrayList<ShotInfo>) m_shotList.clone();
        return p;
    }

    // number of files that will be produced to complete this project.
    // ie will include data files and mass positions depending on project configuration
    public int getNumberOfFilesProduced() {
        return super.getNumFilesProduced(m_shotList.size());
    }

    // number of discrete time ranges that must get downloaded
    public int getNumberOfDiscreteEvents() {
        return m_shotList.size();
    }

    // bean accessors
    public SortOrderType getSortOrder() {
        return m_sortOrder;
    }

    public void setSortOrder(SortOrderType so) {
        m_sortOrder = so;
    }

    public boolean addShot(ShotInfo si) {
        return m_shotList.add(si);
    }

    /**
     * Parses a display fragment such as " -30s" or " +2h" into seconds. Example: " +2h" gives "2"
     * and "h", so 7200. Any unit other than h or m counts as seconds, and a non-numeric count
     * throws NumberFormatException.
     */
    private int parsePrePostString(String s) {
        int seconds = 0;

        // form is " -<n><unit>" or " +<n><unit>" where unit is one of s, m, h
        String num = s.substring(2, s.length() - 1);	// strip off leading space, +/- and unit
        String units = s.substring(s.length() - 1);	// get units

        if (units.equalsIgnoreCase("h")) {
            seconds = Integer.parseInt(num) * 3600;
        } else if (units.equalsIgnoreCase("m")) {
            seconds = Integer.parseInt(num) * 60;
        } else {
            seconds = Integer.parseInt(num);
        }

        return seconds;
    }

    private ShotInfo parseFromString(String s) {
        ShotInfo si = null;

        // Input is a getShotListAsStringArray entry, "<time>, -<pre>, +<post>", so fields 1 and 2
        // keep their leading space.
        String[] fields = s.split(",");

        DateFormatter dmy = DateFormats.getISO8601NoZone();

        try {
            long shotTime = dmy.parseToMillis(fields[0]) * 1000000L;
            int preSecs = parsePrePostString(fields[1]);
            int postSecs = parsePrePostString(fields[2]);

            // Coordinates are not part of the display string, so the rebuilt shot carries 0.0 for
            // both.
            si = new ShotInfo(shotTime, preSecs, postSecs, 0.0D, 0.0D);
        } catch (ParseException pe) {
            // unparsable time -- no shot
        }

        return si;
    }

    /**
     * Stops at the first entry that cannot be parsed or matched, and shots removed before it stay
     * removed. Matching relies on ShotInfo equality with the rebuilt shot.
     */
    public boolean removeShots(String[] selectedShotList) {
        // parse each incoming shot string and remove it from the shot list
        for (String sel : selectedShotList) {
            ShotInfo si = parseFromString(sel);
            if (si == null) {
                return false;
            }

            if (!m_shotList.remove(si)) {
                return false;
            }
        }

        return true;
    }

    public void removeAllShots() {
        m_shotList.clear();
    }

    public List<ShotInfo> getShotList() {
        // Returns the live list, so a caller's changes alter this project.
        return m_shotList;
    }

    public void setDataFormat(OutputFormat dataFormat) {
        throw new UnsupportedOperationException("Shot projects are only in SEGY format");
    }

    // a list of all time ranges that must be downloaded
    public List<TimeRange> getTimeRangesToDownload() {
        List<TimeRange> ranges = new ArrayList<TimeRange>(m_shotList.size());

        for (ShotInfo si : m_shotList) {
            // Seconds are widened to long before multiplying, so large pre/post values do not
            // overflow int. Example: pre 30 s starts 30,000,000,000 ns before the shot.
            long startTime = si.getShotTimeNanos() - si.getPreShotSecs() * 1000000000L;
            long endTime = si.getShotTimeNanos() + si.getPostShotSecs() * 1000000000L;
            ranges.add(new InclusiveExclusiveTimeRange(startTime, endTime));
        }

        return ranges;
    }

    // used for folder creation decisions
    protected Date getStartDate() {
        // Throws on an empty shot list, so call this only after doValidate has passed. The order
        // comes from TimeRange's natural ordering.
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

        // must be at least one shot
        if (m_shotList == null || m_shotList.size() == 0) {
            errMsgs.add("At least one shot must be specified.");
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

        // shot-specific attributes
        NmxField id = ProjectTemplateCreator.TYPE_RETRIEVAL_PROJECT;
        // Sort order is optional and written only when set; doLoadAttributes skips it when absent.
        if (m_sortOrder != null) {
            target.setValue(id, ProjectTemplateCreator.SORT_ORDER_TYPE, new NmxString(m_sortOrder.name()));
        }

        // save shot list as a character-delimited string
        target.setValue(id, ProjectTemplateCreator.SHOT_LIST_TYPE, new NmxString(getShotListAsString()));
    }

    /**
     * loadShotListFromString reads this format back: five fields, each ended by '§', then '¥' per
     * shot. Example: time 1000, pre 30, post 90 at 0.0/0.0 gives "1000§30§90§0.0§0.0§¥".
     */
    private String getShotListAsString() {
        StringBuffer sb = new StringBuffer();

        for (ShotInfo si : m_shotList) {
            // '§' separates shot attributes and '¥' separates shots
            sb.append(si.getShotTimeNanos()).append('§');
            sb.append(si.getPreShotSecs()).append('§');
            sb.append(si.getPostShotSecs()).append('§');
            sb.append(si.getLatitude()).append('§');
            sb.append(si.getLongitude()).append('§');
            sb.append('¥');
        }

        return sb.toString();
    }

    /**
     * Picks the largest unit that divides exactly: 7200 gives "2h", 120 gives "2m", 90 gives
     * "90s", 0 gives "0s". parsePrePostString reads these back.
     */
    private String getPrePostSecString(int seconds) {
        String sval = null;

        if (seconds == 0) {
            sval = new String(seconds + "s");
        } else if (seconds % 3600 == 0) {
            int hr = seconds / 3600;
            sval = new String(hr + "h");
        } else if (seconds % 60 == 0) {
            int min = seconds / 60;
            sval = new String(min + "m");
        } else {
            sval = new String(seconds + "s");
        }

        return sval;
    }

    public String[] getShotListAsStringArray() {
        List<String> shotStrings = new ArrayList<String>();

        for (ShotInfo si : m_shotList) {
            // shot display format: <time>, -<pre>, +<post>
            String timeStr = DateFormats.getISO8601NoZone().formatNanos(si.getShotTimeNanos());
            String preStr = getPrePostSecString(si.getPreShotSecs());
            String postStr = getPrePostSecString(si.getPostShotSecs());

            String shotStr = timeStr + ", -" + preStr + ", +" + postStr;
            shotStrings.add(shotStr);
        }

        // sort the strings
        Collections.sort(shotStrings);

        return shotStrings.toArray(new String[m_shotList.size()]);
    }

    // set the project's data fields based on the contents of the given templated entry
    public void doLoadAttributes(TemplatedEntry source) throws ProjectRegistryException {
        // shot-specific attributes
        ConfigResource cr = source.getConfigResource(ProjectTemplateCreator.SORT_ORDER_TYPE, -1);
        if (cr.getValue().getString() != null) {
            m_sortOrder = SortOrderType.parseSortOrderType(cr.getValue().getString());
        }

        // restore shot list from string
        cr = source.getConfigResource(ProjectTemplateCreator.SHOT_LIST_TYPE, -1);
        m_shotList = loadShotListFromString(cr.getValue().getString());
    }

    private ArrayList<ShotInfo> loadShotListFromString(String sList) throws ProjectRegistryException {
        // restore shot list from string
        ArrayList<ShotInfo> shotList = new ArrayList<ShotInfo>();
        // StringTokenizer skips empty tokens, so trailing separators are harmless and an empty
        // string gives an empty list.
        StringTokenizer stShotList = new StringTokenizer(sList, Character.toString('¥'));

        // populate each shot's attributes
        while (stShotList.hasMoreTokens()) {
            String sShot = stShotList.nextToken();
            StringTokenizer stShot = new StringTokenizer(sShot, Character.toString('§'));

            // Each shot must have exactly five fields, so the inner loop runs once per shot.
            if (stShot.countTokens() != 5) {
                throw new ProjectRegistryException("Expected 5 shot attributes but found " + stShot.countTokens());
            }

            while (stShot.hasMoreTokens()) {
                long shotTimeNanos = Long.parseLong(stShot.nextToken());
                int preShotSecs = Integer.parseInt(stShot.nextToken());
                int postShotSecs = Integer.parseInt(stShot.nextToken());
                double latitude = Double.parseDouble(stShot.nextToken());
                double longitude = Double.parseDouble(stShot.nextToken());

                shotList.add(new ShotInfo(shotTimeNanos, preShotSecs, postShotSecs, latitude, longitude));
            }
        }

        return shotList;
    }
}
