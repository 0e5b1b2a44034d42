/*
 * Serves a wizard page that starts one of two store jobs, building a substore or merging stores,
 * and reports how it ended; the task request parameter picks the job. Each request follows one of
 * three paths in _jspService. With the complete flag, it reads the ProgressMonitor kept in the
 * session under the task name plus "Monitor" and then removes it. With a directory and both times,
 * it may ask the user to confirm an overwrite, then starts the job through doTask and forwards to
 * a progress page. Otherwise it fills in defaults from the helper methods and renders the
 * parameter form. While the session attribute is set, a second start of the same task is refused.
 */
package pages.taurus.wizards;

import ca.syberia.apollo.MissionControl;
import ca.syberia.apollo.configuration.StoreResourceOwner;
import ca.syberia.np.tokens.BandId;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.TimeRange;
import ca.syberia.store.NPStore;
import ca.syberia.store.exception.StoreException;
import ca.syberia.util.DateFormats;
import ca.syberia.util.FileHelper;
import ca.syberia.util.ProgressMonitor;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import org.apache.jasper.runtime.HttpJspBase;
import org.apache.jasper.runtime.JspRuntimeLibrary;

/**
 * Page servlet whose helpers are instance methods called from _jspService. TASKS,
 * TASKS_DIR_PARAM_LABEL and TASKS_CHECK_OVERWRITE are parallel arrays indexed by the task index.
 */
public class storeTask_jsp extends HttpJspBase {


/**
 * Converts milliseconds to nanoseconds, since store times are in nanoseconds while the date format
 * works in milliseconds.
 */
static final long NS_PER_MS = 1000*1000;

/**
 * Lowercased pattern of the zone-less ISO 8601 format, used as the start-time field value for
 * tasks other than substore, so that field shows the expected layout.
 */
static final String DATE_FORMAT = 
    DateFormats.getISO8601NoZone().getPattern().toLowerCase();
/**
 * Request parameter names. Band parameters are PARAM_BAND followed by an index from 0 to
 * numBands-1, such as band0 and band1.
 */
static final String PARAM_TASK = "task";
static final String PARAM_DIRECTORY = "directory";
static final String PARAM_STORENAME = "storename";
static final String PARAM_START_TIME = "startTime";
static final String PARAM_END_TIME = "endTime";
static final String PARAM_BAND = "band";
static final String PARAM_NUM_BANDS = "numBands";
static final String PARAM_OVERWRITE = "overwrite";
static final String PARAM_COMPLETE = "complete";

// TASKS constants and support methods

static final String[] TASKS = {
    "Substore", "Merge"};

/**
 * Label for the directory field, by task index: substore treats it as the output directory and
 * merge as the source directory.
 */
static final String[] TASKS_DIR_PARAM_LABEL = {
    "Output Directory", "Source Directory"};

/**
 * Whether an existing store in the target directory must be confirmed before the task starts; only
 * substore, at index 0, asks.
 */
static final boolean[] TASKS_CHECK_OVERWRITE = {true, false};

/**
 * Parses zone-less ISO 8601 text to milliseconds, then scales it to nanoseconds, so a time 1500 ms
 * after the epoch gives 1,500,000,000. Bad text throws ParseException, which _jspService turns
 * into an "Invalid data" message.
 */
long getTime(String s) throws ParseException {
    return DateFormats.getISO8601NoZone().parseToMillis(s) * NS_PER_MS;
}

/**
 * Exact, case-sensitive linear search. It returns -1 for null or unknown names, so "Merge" gives 1
 * but "merge" gives -1.
 */
int getTaskIndex(String t) {
    int i = 0;
    for (i = 0; i < TASKS.length; i++) {
        if (TASKS[i].equals(t)) return i;
    }
    return -1;
}

/**
 * Maps a task index to the method that starts that job and returns the monitor for the running
 * work. Any index other than 0 or 1 raises StoreException.
 */
ProgressMonitor doTask(int task, String dir, String name, TimeRange time,
    Collection bands) throws StoreException
{
    switch (task) {
        case 0 : return makeSubstore(dir, name, time, bands);
        case 1 : return mergeStores(dir, name, time, bands);
        default:
            if (task < 0 || task >= TASKS.length)
                throw new StoreException("Unknown Task Index: " + task); 
            else
                throw new StoreException("Unknown Task: " + TASKS[task]); 
    }
}

/**
 * Asks the licence held by MissionControl whether the feature for this task is enabled. Unknown
 * indices throw, as in doTask.
 */
boolean isTaskEnabled(int task) {
    switch (task) {
        case 0: return MissionControl.instance().getLicence()
            .isFeatureEnabled("http://nmx.ca/05/features/store/substore");
        case 1: return MissionControl.instance().getLicence()
            .isFeatureEnabled("http://nmx.ca/05/features/store/merge");
        default:
            if (task < 0 || task >= TASKS.length)
                throw new StoreException("Unknown Task Index: " + task); 
            else
                throw new StoreException("Unknown Task: " + TASKS[task]); 

    }
}

ProgressMonitor makeSubstore(String dir, String name, TimeRange time, 
    Collection bands)
{
    // Passes its arguments straight to the store singleton's substore start and returns the
    // monitor it gives back.
    return NPStore.instance().startSubstore(dir, name, time, bands);
}

ProgressMonitor mergeStores(String sourceStorePath, String outputStorePath, TimeRange timeRange, Collection bands)
{
    // The page passes its directory field as sourceStorePath and its store name field as
    // outputStorePath.
    return NPStore.instance().startMerge(sourceStorePath, 
        outputStorePath, timeRange, bands);
}

// escapes text for use in HTML content and attribute values
static String escapeHtml(String text) {
    // Null input gives null output.
    if (text == null) return null;
    // Sized to the input and grows with each replacement, so "a<b" becomes "a&lt;b".
    StringBuffer sb = new StringBuffer(text.length());
    for (int i = 0; i < text.length(); i++) {
        char c = text.charAt(i);
        switch (c) {
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '&': sb.append("&amp;"); break;
            case '"': sb.append("&quot;"); break;
            // The single quote gets a numeric entity so attribute values stay intact whichever
            // quote mark encloses them.
            case '\'': sb.append("&#39;"); break;
            default: sb.append(c);
        }
    }
    return sb.toString();
}

// default values

String getDefaultStartTime(int task) {
    // Substore defaults to the start of all available data, converted from nanoseconds back to
    // milliseconds for formatting; other tasks get the lowercased format pattern.
    switch (task) {
        case 0: return DateFormats.getISO8601NoZone().format(
            NPStore.instance().getOverallAvailableTime().getStart()/NS_PER_MS);
        default: return DATE_FORMAT;
    }

}

/**
 * Substore defaults to the end of available data; every other task defaults to the current time.
 */
String getDefaultEndTime(int task) {
    switch (task) {
        case 0: return DateFormats.getISO8601NoZone().format(
            NPStore.instance().getOverallAvailableTime().getEnd()/NS_PER_MS);
        default: return DateFormats.getISO8601NoZone().format(
            System.currentTimeMillis());
    }
}

/**
 * Chooses a default directory. The first-choice media is the store location label, and the other
 * media is whichever of IDE and Compact Flash that label is not. Whether the other media has space
 * decides the result, which is empty when no rule applies.
 */
String getDefaultDirectory(int task) {

    String substoreDirectory = "";
    String firstChoiceMedia = StoreResourceOwner.instance().getStoreLocationLabel();
    String otherMedia;
    if (firstChoiceMedia.equals("IDE")) {
        otherMedia = "Compact Flash";
    } else {
        otherMedia = "IDE";
    }
    
    long maxSpaceAvailableOtherMedia = 0;
    // Any failure while querying the other media counts as zero space; the merge branch takes zero
    // to mean that media is not mounted.
    try {
        maxSpaceAvailableOtherMedia = StoreResourceOwner.instance().getMaxSpaceAvailableToUse (otherMedia); 
    } catch (Exception e) {
        maxSpaceAvailableOtherMedia = 0;
    }
    
    if (task == 0) {
        if (maxSpaceAvailableOtherMedia > 0) {
            // The trailing separator is stripped first so the suffix extends the directory name
            // instead of naming an entry inside it.
            substoreDirectory = StoreResourceOwner.instance().getStoreDirectory();
            // first remove trailing slash
            if (substoreDirectory.endsWith("/") || substoreDirectory.endsWith("\\"))
                substoreDirectory = substoreDirectory.substring(0,substoreDirectory.length() - 1);

            // The suffix starts at 2. For /data/store with /data/store2 present, the loop stops at
            // 3 and the result is /data/store3.
            int suffix = 2;
            while (new File(substoreDirectory + suffix).exists()) suffix++;
            substoreDirectory += suffix;
        }
    } else if (task == 1) {
        if (maxSpaceAvailableOtherMedia == 0) {
           // the other media is not mounted, so pick the oldest store directory beside the current one

            substoreDirectory = StoreResourceOwner.instance().getStoreDirectory();
            File fileSubstore = new File(substoreDirectory);
            File fileSubstoreParent = fileSubstore.getParentFile();

            // Lists the entries beside the store directory. If listFiles returns null or an empty
            // array, the default stays empty.
            File [] possibleMergeFiles = fileSubstoreParent.listFiles();

            if (possibleMergeFiles == null || possibleMergeFiles.length < 1) {
                substoreDirectory = "";
            } else {            
                // Keeps the least recently modified entry whose name starts with "store" in any
                // letter case. Only a strictly older time replaces the pick, so ties keep the
                // first one listed, and with no match the result stays empty.
                long oldestModifiedTime = Long.MAX_VALUE;
                substoreDirectory = "";
                for (int ii=0; ii < possibleMergeFiles.length; ii++) {
                    if (possibleMergeFiles[ii].getName().toLowerCase().startsWith("store")) {
                        if (possibleMergeFiles[ii].lastModified() < oldestModifiedTime) {
                            oldestModifiedTime = possibleMergeFiles[ii].lastModified();
                            substoreDirectory = possibleMergeFiles[ii].getPath();
                        }
                    }
                }
            }
        }
    }
    return substoreDirectory;
}




    private static Vector jspxIncludes;

    public List getIncludes() {
        return jspxIncludes;
    }

    /**
     * Handles one request. The page context sends uncaught errors to the error page and buffers
     * 8192 bytes, which lets the catch block drop partial output and lets forward replace it.
     */
    public void _jspService(HttpServletRequest request, HttpServletResponse response)
          throws IOException, ServletException {

        JspFactory _jspxFactory = null;
        PageContext pageContext = null;
        HttpSession session = null;
        ServletContext application = null;
        ServletConfig config = null;
        JspWriter out = null;
        Object page = this;
        JspWriter _jspx_out = null;


        try {
            _jspxFactory = JspFactory.getDefaultFactory();
            response.setContentType("text/html;charset=ISO-8859-1");
            pageContext = _jspxFactory.getPageContext(this, request, response,
            			"/pages/taurus/util/errorPage.jsp", true, 8192, true);
            application = pageContext.getServletContext();
            config = pageContext.getServletConfig();
            session = pageContext.getSession();
            out = pageContext.getOut();
            _jspx_out = out;

      out.write("\r\n");
      out.write("\r\n\r\n");
      out.write("\r\n\r\n");
 
	// checks: licensed

	// variables declarations

	String message = null;
    boolean showArguments = false;
	
	NPStore store = NPStore.instance();	
	
    // param read off page
    
	String taskString = request.getParameter(PARAM_TASK);
	
	// A missing or unknown task gives -1, and the licence check below is then skipped.
	int task = getTaskIndex(taskString);
    
    // validation
    
	if (task != -1 && !isTaskEnabled(task)) {

	
      out.write("\r\n\t\tYour licence does not allow you to ");
      out.print( taskString);
      out.write(" your Store.\r\n");
 return; 

	}

      out.write("\r\n\r\n");
      // The header title is the raw task name, URL-encoded; the "" + makes a missing task print as
      // the text null.
      JspRuntimeLibrary.include(request, response, "/pages/taurus/util/headerPanel.jsp?pageTitle=" + URLEncoder.encode("" + taskString)+ "&" + "sectionTitle=" + "Store+Tools", out, false);
      out.write("\r\n\r\n");
 
    // read of input
   
    boolean complete = (request.getParameter(PARAM_COMPLETE) != null); 
    
    String directory = request.getParameter(PARAM_DIRECTORY);
    String storename = request.getParameter(PARAM_STORENAME);
    String timeFrom = request.getParameter(PARAM_START_TIME);
    String timeTo = request.getParameter(PARAM_END_TIME);
        
    Collection bands = new ArrayList();
    // numBands says how many band parameters to read, and a non-numeric value throws through to
    // the error page. Unchecked checkboxes are not submitted, so with numBands=3 and only band0
    // and band2 sent, two bands are collected.
    int nbands = request.getParameter(PARAM_NUM_BANDS) == null ? 0 :
        Integer.parseInt(request.getParameter(PARAM_NUM_BANDS));
    for (int i = 0; i < nbands; i ++) {
        String b = request.getParameter(PARAM_BAND + i);
        if (b != null) {
            bands.add(new BandId(b));
        }
    }
         
    // Completion request: reports the monitor's outcome and removes it so the task can be started
    // again. With no monitor in the session it still reports the task as complete.
    if (complete) {
    
        // task finished; clean up, check for errors.
        
        ProgressMonitor pm = (ProgressMonitor) session.
            getAttribute(taskString + "Monitor");
        if (pm == null) {
            message = escapeHtml(taskString) + " Complete";
        } else {
            session.removeAttribute(taskString + "Monitor");
            if (pm.isSuccessful()) {
                message = escapeHtml(taskString) + " Complete";
            } else {
                Exception e = pm.getException();
                // The failure text is escaped because message is later printed as raw HTML, so
                // every part added to it must be escaped where it is built.
                message = escapeHtml(taskString) + " Failed<BR>" + (e == null ? "" : escapeHtml(e.getMessage()));
            }
        }
         
    } else if(directory != null && timeFrom != null && timeTo != null) {
    
        // task arguments were submitted. Check for overwrites, and begin task.
     
        String overwrite = request.getParameter(PARAM_OVERWRITE);
        // Only the exact string "true" confirms, matching the value of the Yes radio button.
        boolean readyToGo = (overwrite != null && overwrite.equals("true"));
        
        boolean endFileExists = NPStore.storeExists(directory, storename);

        // Prompts only for tasks flagged in TASKS_CHECK_OVERWRITE, so a merge goes ahead even when
        // a store exists.
        if (endFileExists && !readyToGo && TASKS_CHECK_OVERWRITE[task]) {
    
            // need to prompt for overwrite
     
      out.write("\r\n");
      out.write("<BR>\r\n");
      // The confirmation form carries every entered value back as hidden or text fields, so the
      // next request takes this argument branch again.
      out.write("<FORM name=\"overwrite\" method=\"GET\" action=\"/pages/taurus/wizards/storeTask.page\">\r\n\tStore already exists in this directory\t");
      out.write("<BR>\r\n\t");
      out.write("<INPUT name=\"");
      out.print( PARAM_TASK );
      out.write("\" type=\"hidden\" value=\"");
      out.print( escapeHtml(taskString) );
      out.write("\">\t\r\n\t");
      out.write("<INPUT type=\"hidden\" name=\"");
      out.print( PARAM_START_TIME );
      out.write("\" value=\"");
      out.print( escapeHtml(timeFrom) );
      out.write("\">\t\r\n\t");
      out.write("<INPUT type=\"hidden\" name=\"");
      out.print( PARAM_END_TIME );
      out.write("\" value=\"");
      out.print( escapeHtml(timeTo) );
      out.write("\">\t\t\r\n\t");
      out.write("<INPUT type=\"hidden\" name=\"");
      out.print( PARAM_NUM_BANDS );
      out.write("\" value=\"");
      out.print( bands.size() );
      out.write("\">\r\n");
 
        // Bands are renumbered from 0 to match the numBands value written above, whatever indices
        // they arrived with.
        int i = 0;
        for (Iterator it = bands.iterator(); it.hasNext(); i ++) {
        
      out.write("        \r\n\t");
      out.write("<INPUT type=\"hidden\" name=\"");
      out.print( PARAM_BAND + i );
      out.write("\" value=\"");
      out.print( escapeHtml(String.valueOf(it.next())) );
      out.write("\">\r\n");
 
         }
         
      out.write("\t\r\n\t");
      out.write("<INPUT type=\"text\" name=\"");
      out.print( PARAM_DIRECTORY );
      out.write("\" size=\"30\" value=\"");
      out.print( escapeHtml(directory) );
      out.write("\">");
      out.write("<BR>\r\n\t");
      out.write("<INPUT type=\"text\" name=\"");
      out.print( PARAM_STORENAME );
      out.write("\" size=\"30\" value=\"");
      out.print( escapeHtml(storename) );
      out.write("\">");
      out.write("<BR>");
      out.write("<BR>\r\n\t");
      out.write("<BR>");
      out.write("<BR>\r\n\tDo you want to overwrite?");
      out.write("<BR>\r\n\tYes");
      out.write("<INPUT type=\"radio\" name=\"");
      out.print( PARAM_OVERWRITE );
      out.write("\" value=\"true\">&nbsp;&nbsp;No");
      out.write("<INPUT name=\"");
      out.print( PARAM_OVERWRITE );
      out.write("\" type=\"radio\" value=\"false\" checked>\r\n\t");
      out.write("<BR>(If no, enter a new directory)");
      out.write("<BR>");
      out.write("<BR>\r\n\t");
      // The submit button is named after the task; the task itself travels in the hidden field.
      out.write("<INPUT type=\"submit\" class=\"NMXBUTTON\" name=\"");
      out.print( escapeHtml(taskString) );
      out.write("\" value=\"Delete Directory\">\t\r\n");
      out.write("</FORM>\r\n");
 
        } else {
        
            // either overwrite wasn't specified or we're overwriting               
            
            if (endFileExists && readyToGo) {
                  
		// A confirmed overwrite deletes the whole target directory before starting. If deletion
		// fails, the message blocks the start and the form is shown again with the typed values.
		File targetDir = new File(directory);

		boolean suceeded = FileHelper.deleteFile(targetDir);

		if (!suceeded) {
			message =  "Could not delete the Store in "+escapeHtml(directory);
			showArguments = true;
		}
            }
            
            // Still null here unless the delete failed.
            if (message == null) {                

                try {
                    String monitorName = taskString + "Monitor";
                    // A monitor already in the session means this task was started and not yet
                    // completed, so a second start is refused and the user gets a link to its
                    // progress.
                    if (session.getAttribute(monitorName) == null) {
                        // Both times are parsed before doTask, so an invalid time is reported
                        // without starting any work.
                        TimeRange range = new InclusiveExclusiveTimeRange(getTime(timeFrom), 
                            getTime(timeTo));
                        ProgressMonitor download = doTask(task, directory, storename, 
                            range, bands);
                        // Stored before forwarding so the progress page can find the monitor under
                        // the name passed in its progress parameter.
                        session.setAttribute(taskString + "Monitor", download);
                       
      out.write("\r\n                    \t");
                        // The forward carries the monitor name, a display name and a return URL
                        // that keeps the task parameter; the return that follows stops any further
                        // output.
                        pageContext.forward("/pages/taurus/util/progress.page?" + 
                             "progress=" + URLEncoder.encode("" + taskString + "Monitor")+ "&" + "processName=" + URLEncoder.encode("" + taskString)+ "&" + "goto=" + URLEncoder.encode("" + request.getRequestURI() + "?" + PARAM_TASK + "=" + taskString) );
 

                        return;
                    } else {
                        // This message holds HTML markup and URL-encoded link parts, and it is
                        // printed unescaped below.
                        message = "Task " +  escapeHtml(taskString) + " already in progress." + 
                            "<BR><BR><A href=\"/pages/taurus/util/progress.page?progress=" + URLEncoder.encode(monitorName) + "&processName=" +
                            URLEncoder.encode("" + taskString) + "&goto=" + URLEncoder.encode("" + request.getRequestURI() + "?" + PARAM_TASK + "=" + taskString) + "\">Click to Monitor Progress</A>";
                    }
                } catch (ParseException e) {
                    // A parse error only sets the message; showArguments stays false, so no form
                    // follows it.
                    message = "Invalid data: " + escapeHtml(e.getMessage());
                }
           }
        }
    } else {
        
        // main form for collecting parameters from user
        
        // set parameter defaults
        
        showArguments = true;
        
        // Defaults depend on the task index; the store name always starts as the fixed prefix
        // NmxVolume.
        directory = getDefaultDirectory(task);
        storename = "NmxVolume";
        
        timeFrom = getDefaultStartTime(task);
        timeTo = getDefaultEndTime(task);

    }
    
    // Printed as HTML, relying on each part having been escaped when message was built.
    if (message != null) {

      out.write("\r\n");
      out.write("<BR>\r\n");
      out.write("<CENTER>");
      out.write("<B>");
      out.write("<FONT COLOR=\"red\">");
      out.print(message);
      out.write("</FONT>");
      out.write("</B>");
      out.write("</CENTER>\r\n");
 }

    if (showArguments) {
    
        // Available bands are sorted and each is rendered as a checked checkbox. numBands is set
        // to the list size so the next request reads indices 0 to size-1.
        List availBands = store.getBands();
        Collections.sort(availBands);
      
      out.write("\r\n");
      out.write("<BR>\r\n");
      out.write("<CENTER>");
      out.write("<B>");
      out.print( escapeHtml(taskString) );
      out.write("</B>");
      out.write("</CENTER>\r\n");
      out.write("<BR>\r\n");
      out.write("<FORM name=\"taskParams\" method=\"GET\" action=\"/pages/taurus/wizards/storeTask.page\">\r\n\t");
      out.write("<INPUT name=\"");
      out.print( PARAM_TASK );
      out.write("\" type=\"hidden\" value=\"");
      out.print( escapeHtml(taskString) );
      out.write("\">\r\n\t");
      out.write("<TABLE>\r\n\t\t");
      out.write("<TR>\r\n\t\t\t");
      out.write("<TD style=\"text-align: right;\">");
      out.write("<B>");
      out.print( TASKS_DIR_PARAM_LABEL[task] );
      out.write("</B>");
      out.write("</TD>\r\n\t\t\t");
      out.write("<TD>\r\n\t\t\t\t");
      out.write("<INPUT name=\"");
      out.print( PARAM_DIRECTORY );
      out.write("\" type=\"text\" value=\"");
      out.print( escapeHtml(directory) );
      out.write("\">");
      out.write("<BR>\r\n\r\n\t\t\t");
      out.write("</TD>\r\n\t\t");
      out.write("</TR>\r\n\t\t");
      out.write("<TR>\r\n\t\t\t");
      out.write("<TD style=\"text-align: right;\">");
      out.write("<B>Store File Prefix");
      out.write("</B>");
      out.write("</TD>\r\n\t\t\t");
      out.write("<TD>\r\n\t\t\t\t");
      out.write("<INPUT name=\"");
      out.print( PARAM_STORENAME );
      out.write("\" type=\"text\" value=\"");
      out.print( escapeHtml(storename) );
      out.write("\">\t\t\t\r\n\t\t\t");
      out.write("</TD>\r\n\t\t");
      out.write("</TR>\r\n\t\t");
      out.write("<TR>\r\n\t\t\t");
      out.write("<TD>&nbsp;");
      out.write("</TD>\r\n\t\t\t");
      out.write("<TD>&nbsp;");
      out.write("</TD>\r\n\t\t");
      out.write("</TR>\r\n\t\t");
      out.write("<TR>\r\n\t\t\t");
      out.write("<TD style=\"text-align: right;\">");
      out.write("<B>Start Time");
      out.write("</B>");
      out.write("</TD>\r\n\t\t\t");
      out.write("<TD>\r\n\t\t\t\t");
      out.write("<INPUT name=\"");
      out.print( PARAM_START_TIME );
      out.write("\" type=\"text\" size=\"19\" maxlength=\"19\" value=\"");
      out.print( escapeHtml(timeFrom) );
      out.write("\"> \r\n\t\t\t");
      out.write("</TD>\r\n\t\t");
      out.write("</TR>\r\n\t\t");
      out.write("<TR>\r\n\t\t\t");
      out.write("<TD style=\"text-align: right;\">");
      out.write("<B>End Time");
      out.write("</B>");
      out.write("</TD>\r\n\t\t\t");
      out.write("<TD>\r\n\t\t\t\t");
      out.write("<INPUT name=\"");
      out.print( PARAM_END_TIME );
      out.write("\" type=\"text\" size=\"19\" maxlength=\"19\" value=\"");
      out.print( escapeHtml(timeTo) );
      out.write("\"> \r\n\t\t\t");
      out.write("</TD>\r\n\t\t");
      out.write("</TR>\r\n\t\t");
      out.write("<TR>\r\n\t\t\t");
      out.write("<TD colspan=\"2\">\r\n\t\t\t\t");
      out.write("<B>Channels to Include");
      out.write("</B>\r\n\t\t\t\t");
      out.write("<INPUT type=\"hidden\" name=\"");
      out.print( PARAM_NUM_BANDS );
      out.write("\" value=\"");
      out.print( availBands.size() );
      out.write("\">\r\n\t\t\t");
      out.write("</TD>\r\n\t\t");
      out.write("</TR>\r\n");
 
        int i = 0;
        for (Iterator it = availBands.iterator(); it.hasNext(); i ++) {
            String bandId = (String) it.next();
        
      out.write("\t\r\n\t\t");
      out.write("<TR>\r\n\t\t\t");
      out.write("<TD style=\"text-align: right;\">\r\n\t\t\t\t");
      out.write("<INPUT name=\"");
      out.print( PARAM_BAND + i );
      out.write("\" type=\"checkbox\" value=\"");
      out.print( bandId );
      out.write("\" checked>\r\n\t\t\t");
      out.write("</TD>\r\n\t\t\t");
      out.write("<TD>\r\n\t\t\t\t");
      out.print( bandId );
      out.write("\r\n\t\t\t");
      out.write("</TD>\r\n\t\t");
      out.write("</TR>\r\n");
 
         }

      out.write("\r\n\t\t");
      out.write("<TR>\r\n\t\t\t");
      out.write("<TD colspan=\"2\">\r\n\t\t\t\t");
      out.write("<INPUT type=\"submit\" class=\"NMXBUTTON\" name=\"Task\" value=\"Proceed\">\t\t\t\r\n\t\t\t");
      out.write("</TD>\r\n\t\t");
      out.write("</TR>\r\n\t");
      out.write("</TABLE>\r\n\t\r\n");
      out.write("</FORM>\r\n");
 
       }
        
      // The store tools menu button and footer are written on every path that reaches this point,
      // with or without a message or form.
      out.write("\r\n\r\n");
      out.write("<BR>\r\n");
      out.write("<FORM name=\"naviForm\" action=\"/pages/taurus/wizards/storeTools.jsp\">\r\n  ");
      out.write("<INPUT type=\"submit\" class=\"NMXBUTTON\" value=\"Store Tools Menu\">");
      out.write("<BR>\r\n");
      out.write("</FORM>\r\n\r\n");
      JspRuntimeLibrary.include(request, response, "/pages/taurus/util/footerPanel.jsp", out, false);
    
          } catch (Throwable t) {
            // On any error, buffered output is cleared so the error page starts empty, then
            // handlePageException hands off to the error page named in getPageContext.
            out = _jspx_out;
            if (out != null && out.getBufferSize() != 0) {
              out.clearBuffer();
            }
            if (pageContext != null) pageContext.handlePageException(t);
          } finally {
            // The page context is released whether the request finished, returned early, forwarded
            // or failed.
            if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
          }
  }
}
