/*
 * Builds the archive scheduling page for a project. The page has a start time, three mutually
 * exclusive run modes (manual, regular interval, weekly schedule), a file interval, and a line
 * showing files produced per day. The constructor lays the widgets out in a FlexTable, wires a
 * listener to each input, and then asks the archive service for the stored settings;
 * m_asyncInitPage copies those settings into the widgets and selects the stored mode. Each edit is
 * parsed on the client, styled valid or invalid, and sent to the archive service; the Boolean
 * reply then sets the box's style again. After edits that change the interval or mode, the
 * files-produced line is refetched from the general service. initServices must run before any
 * getService call, so the constructor calls it first.
 */
package ca.syberia.apollo.server.ui.project.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.ServiceDefTarget;
import com.google.gwt.user.client.ui.ChangeListener;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.ClickListener;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.KeyboardListener;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.RadioButton;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

/**
 * Provide UI for ProjectTypeArchiveService.
 */

public class ProjectTypeArchivePage extends SideBarPage {

    // handles
    final VerticalPanel m_pagePanel = new VerticalPanel();

    /**
     * Every key-up sends this box's whole text to setStartTimePTA, and the server's Boolean reply
     * decides its style. The expected format is shown in the header cell above it.
     */
    final TextBox m_startTimeTextBox = new TextBox();
    /**
     * All three mode radio buttons share the group name "archive-group", so the browser keeps at
     * most one checked. The select* methods also set the checked state of each button explicitly.
     */
    final RadioButton m_manualRadioButton = new RadioButton("archive-group");
    
    final RadioButton m_regularIntervalRadioButton = new RadioButton("archive-group");
    final TextBox m_regularIntervalTextBox = new TextBox();
    final ListBox m_regularIntervalListBox = new ListBox();
    
    final RadioButton m_weeklyScheduleRadioButton = new RadioButton("archive-group");
    final TextBox m_hoursTextBox = new TextBox();
    final TextBox m_minutesTextBox = new TextBox();
    
    /**
     * One row of seven cells holding the day check boxes in Sunday-first order. This matches index
     * 0 to 6 of the arrays built by getDays and read by initWeeklySchedule.
     */
    final Grid m_weekDaysGrid = new Grid(1,7);
    private final CheckBox m_sunCheckBox = new CheckBox("Sun");
    private final CheckBox m_monCheckBox = new CheckBox("Mon");
    private final CheckBox m_tueCheckBox = new CheckBox("Tue");
    private final CheckBox m_wedCheckBox = new CheckBox("Wed");
    private final CheckBox m_thuCheckBox = new CheckBox("Thu");
    private final CheckBox m_friCheckBox = new CheckBox("Fri");
    private final CheckBox m_satCheckBox = new CheckBox("Sat");

    /**
     * The number typed here is scaled by the unit chosen in m_fileIntervalListBox to give seconds.
     */
    final TextBox m_fileIntervalTextBox = new TextBox();
    final ListBox m_fileIntervalListBox = new ListBox();

    final VerticalPanel m_statsPanel = new VerticalPanel();
    /**
     * Not final because repaintNumFilesProduced removes this widget and replaces it with a new
     * HTML each time a reply arrives.
     */
    HTML m_statsText;
    
    // services
    private ProjectTypeArchiveServiceAsync m_projectSpecificServiceHandler;
    private ProjectGeneralServiceAsync m_generalServiceHandler;
    
    /**
     * Seconds per minute, hour and day: 60, 3600 and 86400.
     */
    private static final int SEC_PER_MIN = 60;
    private static final int SEC_PER_HOUR = SEC_PER_MIN * 60;
    private static final int SEC_PER_DAY = SEC_PER_HOUR * 24;
    /**
     * The update methods match these labels case-insensitively against the selected item text. The
     * init methods select by index 0 to 3 instead, which relies on the constructor adding the
     * labels in this exact order.
     */
    private static final String SECONDS = "Seconds";
    private static final String MINUTES = "Minutes";
    private static final String HOURS = "Hours";
    private static final String DAYS = "Days";

    // cached values
    private int m_runIntervalSecs;
    /**
     * Cached interval values. m_fileIntervalSecs stays 0 until initFileInterval or
     * updateFileInterval runs, and it is read by the files-produced reply. m_runIntervalSecs is
     * written by the regular-interval and weekly-schedule paths.
     */
    private int m_fileIntervalSecs;

    /**
     * Runs once, in reply to getArchiveSettings at the end of the constructor, and replaces the
     * widget defaults with the stored settings.
     */
    final AsyncCallback m_asyncInitPage = new AsyncCallback() {
        public void onFailure(Throwable e) {
            Window.alert(e.getMessage());
        }

        public void onSuccess(Object result) {
            ArchiveProjectUiAdapter adapter = (ArchiveProjectUiAdapter) result;
            m_startTimeTextBox.setText(adapter.getStartDateTime());
            initFileInterval(adapter.getFileIntervalSecs());

            // Manual takes priority. Otherwise a nonzero regular interval means the regular mode,
            // and anything else falls through to the weekly schedule. selectManualOperation also
            // sends setManualOperation back to the server, so loading a manual project issues one
            // extra call.
            if (adapter.isManualProject()) {
                selectManualOperation();
            } else if (adapter.getRegularIntervalSecs() != 0) {
                selectRegularInterval();
                initRegularInterval(adapter.getRegularIntervalSecs());
            } else {
                selectWeeklySchedule();
                initWeeklySchedule(adapter.getHourOfDay(),adapter.getMinute(),adapter.getDaysOfWeek());
            }

            repaintNumFilesProduced();
        }
    };

    /**
     * Shows a stored interval in the largest unit that divides it evenly, so it reads back as a
     * whole number. The chosen unit is also cached in seconds for the stats line.
     */
    void initFileInterval(int fileIntervalSecs) {
        m_fileIntervalSecs = fileIntervalSecs;
        
        String valueInUnits = String.valueOf(m_fileIntervalSecs);
        
        // Example: 7200 is not a multiple of 86400 but is a multiple of 3600, so Hours (index 2)
        // is selected with text "2". An input of 90 falls to Seconds with text "90". Zero divides
        // evenly by a day, so it shows as "0" Days.
        if (m_fileIntervalSecs % SEC_PER_DAY == 0) {
            m_fileIntervalListBox.setItemSelected(3,true);
            valueInUnits = String.valueOf(m_fileIntervalSecs / SEC_PER_DAY);
        } else if (m_fileIntervalSecs % SEC_PER_HOUR == 0){
            m_fileIntervalListBox.setItemSelected(2,true);
            valueInUnits = String.valueOf(m_fileIntervalSecs / SEC_PER_HOUR);
        } else if (m_fileIntervalSecs % SEC_PER_MIN == 0){
            m_fileIntervalListBox.setItemSelected(1,true);
            valueInUnits =  String.valueOf(m_fileIntervalSecs / SEC_PER_MIN);
        } else {
            m_fileIntervalListBox.setItemSelected(0,true);
        }
        
        m_fileIntervalTextBox.setText(valueInUnits);
    }
    
    /**
     * Uses the same largest-even-unit scheme as initFileInterval, applied to the regular interval
     * widgets, and caches the value in m_runIntervalSecs.
     */
    void initRegularInterval(int runIntervalSecs) {
        m_runIntervalSecs = runIntervalSecs;
        
        String valueInUnits = String.valueOf(m_runIntervalSecs);
        
        if (m_runIntervalSecs % SEC_PER_DAY == 0) {
            m_regularIntervalListBox.setItemSelected(3,true);
            valueInUnits = String.valueOf(m_runIntervalSecs / SEC_PER_DAY);
        } else if (m_runIntervalSecs % SEC_PER_HOUR == 0){
            m_regularIntervalListBox.setItemSelected(2,true);
            valueInUnits = String.valueOf(m_runIntervalSecs / SEC_PER_HOUR);
        } else if (m_runIntervalSecs % SEC_PER_MIN == 0){
            m_regularIntervalListBox.setItemSelected(1,true);
            valueInUnits =  String.valueOf(m_runIntervalSecs / SEC_PER_MIN);
        } else {
            m_regularIntervalListBox.setItemSelected(0,true);
        }
        
        m_regularIntervalTextBox.setText(valueInUnits);
        
    }
    
    /**
     * Fills the weekly schedule widgets from stored values. days must hold at least seven entries,
     * indexed 0 for Sunday through 6 for Saturday; a shorter array throws
     * ArrayIndexOutOfBoundsException.
     */
    void initWeeklySchedule(int hours,int minutes,boolean[] days) {
        // Records a weekly schedule as a run every seven days, which is 604800 seconds.
        m_runIntervalSecs = SEC_PER_DAY * 7;
        
        m_hoursTextBox.setText(String.valueOf(hours));
        m_minutesTextBox.setText(String.valueOf(minutes));
        
        // Boxes are only switched on here, never cleared. Days stored as false keep whatever state
        // the box already had, which is unchecked on a freshly built page.
        if (days[0]) {
            getSunCheckBox().setChecked(true);
        }
        
        if (days[1]) {
            getMonCheckBox().setChecked(true);
        }

        if (days[2]) {
            getTueCheckBox().setChecked(true);
        }

        if (days[3]) {
            getWedCheckBox().setChecked(true);
        }

        if (days[4]) {
            getThuCheckBox().setChecked(true);
        }

        if (days[5]) {
            getFriCheckBox().setChecked(true);
        }

        if (days[6]) {
            getSatCheckBox().setChecked(true);
        }        
    }

    /**
     * The result is cast to Boolean and unboxed. true gives the valid style and false the invalid
     * one, overriding any style set locally before the call.
     */
    AsyncCallback m_asyncUpdateStartTime = new AsyncCallback() {
        public void onSuccess(Object result) {
            Boolean valid = (Boolean) result;

            if (valid) {
                m_startTimeTextBox.setStyleName("gwt-TextBox-valid");
            } else {
                m_startTimeTextBox.setStyleName("gwt-TextBox-inValid");
            }
        }

        public void onFailure(Throwable e) {
            Window.alert(e.getMessage());
        }
    };

    /**
     * Applies the server's verdict on the regular interval to its text box, the same way the
     * start-time callback does.
     */
    AsyncCallback m_asyncUpdateProjectInterval = new AsyncCallback() {
        public void onSuccess(Object result) {
            Boolean valid = (Boolean) result;

            if (valid) {
                m_regularIntervalTextBox.setStyleName("gwt-TextBox-valid");
            } else {
                m_regularIntervalTextBox.setStyleName("gwt-TextBox-inValid");
            }
        }

        public void onFailure(Throwable e) {
            Window.alert(e.getMessage());
        }
    };
    
    AsyncCallback m_asyncUpdateWeeklyScheduleHours = new AsyncCallback() {
        public void onSuccess(Object result) {
            Boolean valid = (Boolean) result;

            if (valid) {
                m_hoursTextBox.setStyleName("gwt-TextBox-valid");
            } else {
                m_hoursTextBox.setStyleName("gwt-TextBox-inValid");
            }
        }

        public void onFailure(Throwable e) {
            Window.alert(e.getMessage());
        }
    };

    AsyncCallback m_asyncUpdateWeeklyScheduleMinutes = new AsyncCallback() {
        public void onSuccess(Object result) {
            Boolean valid = (Boolean) result;

            if (valid) {
                m_minutesTextBox.setStyleName("gwt-TextBox-valid");
            } else {
                m_minutesTextBox.setStyleName("gwt-TextBox-inValid");
            }
        }

        public void onFailure(Throwable e) {
            Window.alert(e.getMessage());
        }
    };
    
    /**
     * Shared by the calls whose result the page does not display: day toggles, the full weekly
     * schedule and manual mode. Only a failure is surfaced, as an alert.
     */
    AsyncCallback m_asyncDoNothingCallback = new AsyncCallback() {
        public void onSuccess(Object result) {
            // do nothing
        }

        public void onFailure(Throwable e) {
            Window.alert(e.getMessage());
        }
    };
    
    final AsyncCallback m_asyncUpdateFileInterval = new AsyncCallback() {
        public void onSuccess(Object result) {
            Boolean valid = (Boolean) result;

            if (valid) {
                m_fileIntervalTextBox.setStyleName("gwt-TextBox-valid");
            } else {
                m_fileIntervalTextBox.setStyleName("gwt-TextBox-inValid");
            }
        }

        public void onFailure(Throwable e) {
            Window.alert(e.getMessage());
        }
    };
    
    /**
     * Each day box gets a listener that sends the full seven-day array from getDays on every
     * click, not just the toggled day, so the server always receives the complete set.
     */
    private void initCheckBoxClickListener(CheckBox box) {
        box.addClickListener(new ClickListener(){
            public void onClick(Widget widget) {
                getService().setDaysOfWeek(getDays(), m_asyncDoNothingCallback);  
            }
        });
    }


    /**
     * Widgets are created with the instance. This constructor places them, sets defaults and
     * attaches listeners, and only at the end requests the stored settings.
     */
    public ProjectTypeArchivePage() {
        // Must come first, because the listeners and the final getArchiveSettings call all go
        // through getService, which is null until initServices runs.
        initServices();
        
        m_pagePanel.setStyleName("gwt-TabBar");
        initWidget(m_pagePanel);

        final FlexTable table = new FlexTable();
        m_pagePanel.add(table);
        m_pagePanel.setCellVerticalAlignment(table, HasVerticalAlignment.ALIGN_MIDDLE);
        m_pagePanel.setCellHorizontalAlignment(table, HasHorizontalAlignment.ALIGN_CENTER);

        // Column 0 holds the radio buttons, column 1 the labels, and columns 2 and 3 the inputs
        // and unit lists. Row 0 carries only the start-time format hint above the box.
        table.setWidget(1, 1, new HTMLPanel("<b>Start Time :</b>"));
        table.setWidget(0, 2, new HTMLPanel("yyyy-mm-dd hh:mm:ss"));
        table.getFlexCellFormatter().setColSpan(0, 2, 2);
        table.setWidget(1, 2, m_startTimeTextBox);
        table.getFlexCellFormatter().setColSpan(1, 2, 2);
        m_startTimeTextBox.addKeyboardListener(new KeyboardListener() {
            public void onKeyDown(Widget widget, char keyCode, int modifiers) {
            }

            public void onKeyPress(Widget widget, char keyCode, int modifiers) {
            }

            // Fires once per key release, so typing "2024" sends four calls. Each reply restyles
            // the box, and replies may arrive out of order.
            public void onKeyUp(Widget widget, char keyCode, int modifiers) {
                getService().setStartTimePTA(m_startTimeTextBox.getText(), m_asyncUpdateStartTime);
            }
        });

        // A separator row spanning all four columns, between the start time and the mode choices.
        table.setWidget(2, 0, new HTML("<hr/>"));
        table.getFlexCellFormatter().setColSpan(2, 0, 4);
        table.getFlexCellFormatter().setColSpan(2, 1, 3);


        //Manual mode stuff
        table.setWidget(3, 1, new HTML("<b>Manual</b>"));
        table.setWidget(3, 0, m_manualRadioButton);
        // Manual mode needs no further input. selectManualOperation itself tells the server, and
        // the stats line is then refetched.
        m_manualRadioButton.addClickListener(new ClickListener() {
            public void onClick(Widget widget) {
                selectManualOperation();
                repaintNumFilesProduced();
            }
        });
        
        //RegularInterval mode stuff
        table.setWidget(4, 1, new HTML("<b>Regular Interval :</b>"));
        table.setWidget(4, 0, m_regularIntervalRadioButton);
        // Switching to this mode pushes whatever is already in the interval box and list to the
        // server. Without this, the server would keep its previous mode until the user edited the
        // interval.
        m_regularIntervalRadioButton.addClickListener(new ClickListener() {
            public void onClick(Widget widget) {
                selectRegularInterval();
                updateRegularInterval();
                repaintNumFilesProduced();
            }
        });
                
        table.setWidget(5, 1, new HTMLPanel("Every"));
        table.getCellFormatter().setHorizontalAlignment(5, 1, HasHorizontalAlignment.ALIGN_RIGHT);
        table.setWidget(5, 2, m_regularIntervalTextBox);
        m_regularIntervalTextBox.setVisibleLength(5);
        m_regularIntervalTextBox.addKeyboardListener(new KeyboardListener() {
            public void onKeyDown(Widget widget, char keyCode, int modifiers) {
            }

            public void onKeyPress(Widget widget, char keyCode, int modifiers) {
            }

            public void onKeyUp(Widget widget, char keyCode, int modifiers) {
                updateRegularInterval();
                repaintNumFilesProduced();
            }
        });
        // Default of 1 together with Days (index 3 below) means a daily run until the stored
        // settings arrive.
        m_regularIntervalTextBox.setText("1");

        table.setWidget(5, 3, m_regularIntervalListBox);
        m_regularIntervalListBox.addChangeListener(new ChangeListener() {
            public void onChange(Widget widget) {
                updateRegularInterval();
                repaintNumFilesProduced();
            }
        });
        m_regularIntervalListBox.addItem(SECONDS);
        m_regularIntervalListBox.addItem(MINUTES);
        m_regularIntervalListBox.addItem(HOURS);
        m_regularIntervalListBox.addItem(DAYS);
        // Index 3 is Days, given the add order above.
        m_regularIntervalListBox.setSelectedIndex(3);
        m_regularIntervalListBox.setVisibleItemCount(1);
        
        // Weekly Schedule mode stuff
        
        table.setWidget(6, 1, new HTML("<b>Weekly Schedule :</b>"));
        table.setWidget(6, 0, m_weeklyScheduleRadioButton);
        m_weeklyScheduleRadioButton.setEnabled(true);
        // Weekly schedule is the mode shown checked before the stored settings load.
        m_weeklyScheduleRadioButton.setChecked(true);
        m_weeklyScheduleRadioButton.setVisible(true);
        m_weeklyScheduleRadioButton.addClickListener(new ClickListener() {
            public void onClick(Widget widget) {
                selectWeeklySchedule();
                // Sends days, hour and minute together so the server gets a complete schedule on
                // mode switch, rather than waiting for individual edits.
                updateWeeklyScheduleAll();
                repaintNumFilesProduced();
            }
        });
                
        table.setWidget(7, 1,new HTMLPanel("At"));
        table.getCellFormatter().setHorizontalAlignment(7, 1, HasHorizontalAlignment.ALIGN_RIGHT);
        
        table.setWidget(8, 2, new HTMLPanel(HOURS));
        table.setWidget(8, 3, new HTMLPanel(MINUTES));
        
        table.setWidget(7,2,m_hoursTextBox);
        m_hoursTextBox.setVisibleLength(5);
        m_hoursTextBox.setText("0");
        m_hoursTextBox.addKeyboardListener(new KeyboardListener(){
            public void onKeyDown(Widget widget, char keyCode, int modifiers) {
            }

            public void onKeyPress(Widget widget, char keyCode, int modifiers) {
            }

            // Hour and minute edits send only their own field and do not refetch the
            // files-produced line, unlike the interval boxes.
            public void onKeyUp(Widget widget, char keyCode, int modifiers) {
                updateWeeklyScheduleHours();
            }
        });
        
        table.setWidget(7,3,m_minutesTextBox);
        m_minutesTextBox.setVisibleLength(8);
        m_minutesTextBox.setText("0");
        m_minutesTextBox.addKeyboardListener(new KeyboardListener(){
            public void onKeyDown(Widget widget, char keyCode, int modifiers) {
            }

            public void onKeyPress(Widget widget, char keyCode, int modifiers) {
            }

            public void onKeyUp(Widget widget, char keyCode, int modifiers) {
                updateWeeklyScheduleMinutes();
            }
        });
        
        initCheckBoxClickListener(getSunCheckBox());
        initCheckBoxClickListener(getMonCheckBox());
        initCheckBoxClickListener(getTueCheckBox());
        initCheckBoxClickListener(getWedCheckBox());
        initCheckBoxClickListener(getThuCheckBox());
        initCheckBoxClickListener(getFriCheckBox());
        // Every day box shares one listener shape; see initCheckBoxClickListener.
        initCheckBoxClickListener(getSatCheckBox());        
                
        
        // set up days of week grid
        m_weekDaysGrid.setWidget(0, 0, getSunCheckBox());
        m_weekDaysGrid.setWidget(0, 1, getMonCheckBox() );
        m_weekDaysGrid.setWidget(0, 2, getTueCheckBox());
        m_weekDaysGrid.setWidget(0, 3, getWedCheckBox() );
        m_weekDaysGrid.setWidget(0, 4, getThuCheckBox());
        m_weekDaysGrid.setWidget(0, 5, getFriCheckBox());
        m_weekDaysGrid.setWidget(0, 6, getSatCheckBox());
        m_weekDaysGrid.setBorderWidth(1);
        // Keeps the grid at one row of seven cells after the boxes are placed.
        m_weekDaysGrid.resize(1, 7);

        table.setWidget(9,1,m_weekDaysGrid);
        table.getFlexCellFormatter().setColSpan(9,1,3);
        
        // File interval stuff
        
        table.setWidget(10, 0, new HTML("<hr/>"));
        table.getFlexCellFormatter().setColSpan(10, 0, 4);

        HTML html = new HTML("<b>File Interval :</b>");
        table.setWidget(11, 1, html);
        html.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_RIGHT);
        table.setWidget(11, 2, m_fileIntervalTextBox);
        m_fileIntervalTextBox.setVisibleLength(5);
        m_fileIntervalTextBox.addKeyboardListener(new KeyboardListener() {
            public void onKeyDown(Widget widget, char keyCode, int modifiers) {
            }

            public void onKeyPress(Widget widget, char keyCode, int modifiers) {
            }

            public void onKeyUp(Widget widget, char keyCode, int modifiers) {
                updateFileInterval();
                repaintNumFilesProduced();
            }
        });
        // Default of 1 together with Hours (index 2 below) shows hourly files until the stored
        // settings arrive. m_fileIntervalSecs remains 0 until then.
        m_fileIntervalTextBox.setText("1");

        table.setWidget(11, 3, m_fileIntervalListBox);
        m_fileIntervalListBox.addItem(SECONDS);
        m_fileIntervalListBox.addItem(MINUTES);
        m_fileIntervalListBox.addItem(HOURS);
        m_fileIntervalListBox.addItem(DAYS);
        // Index 2 is Hours, given the add order above.
        m_fileIntervalListBox.setSelectedIndex(2);
        m_fileIntervalListBox.setVisibleItemCount(1);
        m_fileIntervalListBox.addChangeListener(new ChangeListener() {
            public void onChange(Widget widget) {
                updateFileInterval();
                repaintNumFilesProduced();
            }
        });
        
        // push the file stats to the bottom
        table.setWidget(13,2,m_statsPanel);
        table.getFlexCellFormatter().setColSpan(13,2,2);  
        // Placeholder until the first reply from getNumberOfFilesProduced replaces this widget.
        m_statsText = new HTML("Files Produced: <b>0</b> (per day)");
        m_statsPanel.add(m_statsText);
        m_statsText.setWidth("100%");
        m_statsPanel.setCellHorizontalAlignment(m_statsText,HasHorizontalAlignment.ALIGN_LEFT);

        m_statsText.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_LEFT);
        // Set only on this first widget; the replacements built in repaintNumFilesProduced get
        // neither this title nor the 100% width.
        m_statsText.setTitle("Takes into account the number of selected instruments, and whether they are combined on output into a single file");
        
        // Placed last so the callback writes into widgets that are already built and wired.
        getService().getArchiveSettings(m_asyncInitPage);
    }
    
    /**
     * Binds two GWT RPC proxies to endpoints under the module base URL:
     * "projectTypeArchiveService" for settings and "projectGeneralService" for the files-produced
     * count.
     */
    private void initServices() {
        String moduleRelativeURL = GWT.getModuleBaseURL();
        String serviceUrl = moduleRelativeURL + "projectTypeArchiveService";

        m_projectSpecificServiceHandler = (ProjectTypeArchiveServiceAsync) GWT.create(ProjectTypeArchiveService.class);
        ServiceDefTarget endpoint = (ServiceDefTarget) m_projectSpecificServiceHandler;
        endpoint.setServiceEntryPoint(serviceUrl);

        serviceUrl = moduleRelativeURL + "projectGeneralService";

        m_generalServiceHandler = (ProjectGeneralServiceAsync) GWT.create(ProjectGeneralService.class);
        endpoint = (ServiceDefTarget) m_generalServiceHandler;
        endpoint.setServiceEntryPoint(serviceUrl);
    }
    
    public ProjectTypeArchiveServiceAsync getService() {
        return m_projectSpecificServiceHandler;
    }
    
    /**
     * Converts the box text and selected unit to seconds, caches the result and sends it.
     * Unparsable text only marks the box invalid and sends nothing. Negative numbers parse and are
     * sent.
     */
    protected void updateRegularInterval() {
        int interval = 0;
        try {
            interval = Integer.parseInt(m_regularIntervalTextBox.getText().toString());
        } catch (NumberFormatException ex) {
            m_regularIntervalTextBox.setStyleName("gwt-TextBox-inValid");
            return;
        }

        // The unit is resolved by item text rather than by this index, so reordering the list
        // items keeps the conversion correct.
        int listBoxIndex = m_regularIntervalListBox.getSelectedIndex();  // 0=Seconds 1=Minutes 2=Hours 3=Day
        String desc = m_regularIntervalListBox.getItemText(listBoxIndex);

        // Example: "3" with Hours gives 3 × 3600 = 10800. Seconds matches no branch and leaves the
        // value unscaled. The multiplication is plain int arithmetic, so 25000 Days exceeds
        // 2147483647 and wraps to a negative value.
        if (desc.equalsIgnoreCase(DAYS)) {
            interval *= SEC_PER_DAY;
        } else if (desc.equalsIgnoreCase(HOURS)) {
            interval *= SEC_PER_HOUR;
        } else if (desc.equalsIgnoreCase(MINUTES)) {
            interval *= SEC_PER_MIN;
        }

        m_runIntervalSecs = interval;

        // Marked valid as soon as parsing succeeds; the server's reply in
        // m_asyncUpdateProjectInterval may later switch it to invalid.
        m_regularIntervalTextBox.setStyleName("gwt-TextBox-valid");
        
        getService().setRegularIntervalSecs(interval, m_asyncUpdateProjectInterval);
    }
    
    /**
     * Accepts only a whole number from 0 to 23. Anything else marks the box invalid and sends
     * nothing, so the server keeps its previous hour.
     */
    protected void updateWeeklyScheduleHours() {
        int hours = 0;
        
        String hoursText = m_hoursTextBox.getText();
        try {
        hours = Integer.parseInt(hoursText);
        // The range check sits inside the try block, so both failure paths apply the same style
        // and return.
        if (hours < 0 || hours >23) {
            m_hoursTextBox.setStyleName("gwt-TextBox-inValid");
            return;
        }
        } catch (NumberFormatException ex) {
            m_hoursTextBox.setStyleName("gwt-TextBox-inValid");
            return;
        }

        m_hoursTextBox.setStyleName("gwt-TextBox-valid");

        getService().setHourOfDay(hours, m_asyncUpdateWeeklyScheduleHours);
    }

    protected void updateWeeklyScheduleMinutes() {
        int minutes = 0;
        String minuteText = m_minutesTextBox.getText();
        try {
            minutes = Integer.parseInt(minuteText);
            if (minutes < 0 || minutes>59){
                m_minutesTextBox.setStyleName("gwt-TextBox-inValid");
                return;
            }
        } catch (NumberFormatException ex) {
            m_minutesTextBox.setStyleName("gwt-TextBox-inValid");
            return;
        }

        m_minutesTextBox.setStyleName("gwt-TextBox-valid");

        getService().setMinute(minutes, m_asyncUpdateWeeklyScheduleMinutes);
    }
    
    /**
     * Reads the seven day boxes into a new array, with 0 for Sunday through 6 for Saturday. The
     * explicit clearing loop matches Java's default of false for a new boolean array.
     */
    protected boolean[] getDays() {
        boolean[] days = new boolean[7];
        // clear the days
        for (int i=0;i<7;i++) {
            days[i] = false;
        }
        
        // find the set days (0=Sunday ... 6=Saturday)
        if (getSunCheckBox().isChecked()) {
            days[0] = true;
        }
        
        if (getMonCheckBox().isChecked()) {
            days[1] = true;
        }
        
        if (getTueCheckBox().isChecked()) {
            days[2] = true;
        }

        if (getWedCheckBox().isChecked()) {
            days[3] = true;
        }

        if (getThuCheckBox().isChecked()) {
            days[4] = true;
        }

        if (getFriCheckBox().isChecked()) {
            days[5] = true;
        }

        if (getSatCheckBox().isChecked()) {
            days[6] = true;
        }
        return days;
    }
    
    /**
     * Unlike the single-field updates, invalid hour or minute text is replaced by 0 and still
     * sent, and the boxes' styles are left unchanged.
     */
    protected void updateWeeklyScheduleAll(){
        m_runIntervalSecs = SEC_PER_DAY * 7;
        
        int hours = 0;
        String hourText = m_hoursTextBox.getText();
        try {
            hours = Integer.parseInt(hourText);
            // Example: "25" hours is out of range and becomes 0. Text such as "x" fails to parse,
            // leaving the initial 0.
            if (hours<0||hours>23) {
                hours=0;
            }
        } catch (NumberFormatException ex) {
        }
        
        int minutes = 0;
        String minuteText = m_minutesTextBox.getText();
        try {
            minutes = Integer.parseInt(minuteText);
            if (minutes <0 || minutes > 59) {
                minutes = 0;
            }
        } catch (NumberFormatException ex) {
        }

        
        // A single call carrying the whole schedule, with the reply ignored unless it fails.
        getService().setEntireWeeklySchedule(getDays(), hours, minutes, m_asyncDoNothingCallback);
    }
    
    /**
     * Mirrors updateRegularInterval for the file interval and caches the result in
     * m_fileIntervalSecs, which the files-produced reply then reads.
     */
    protected void updateFileInterval() {
        int interval = 0;
        try {
            interval = Integer.parseInt(m_fileIntervalTextBox.getText().toString());
        } catch (NumberFormatException ex) {
            m_fileIntervalTextBox.setStyleName("gwt-TextBox-inValid");
            return;
        }

        int listBoxIndex = m_fileIntervalListBox.getSelectedIndex();  // 0=Seconds 1=Minutes 2=Hours 3=Day
        String desc = m_fileIntervalListBox.getItemText(listBoxIndex);

        if (desc.equalsIgnoreCase(DAYS)) {
            interval *= SEC_PER_DAY;
        } else if (desc.equalsIgnoreCase(HOURS)) {
            interval *= SEC_PER_HOUR;
        } else if (desc.equalsIgnoreCase(MINUTES)) {
            interval *= SEC_PER_MIN;
        }

        m_fileIntervalSecs = interval;

        m_fileIntervalTextBox.setStyleName("gwt-TextBox-valid");

        // The server's Boolean reply restyles the box through m_asyncUpdateFileInterval.
        getService().setFileIntervalSecsPTA(interval, m_asyncUpdateFileInterval);
    }
    
    /**
     * Manual mode has no inputs of its own, so only its radio button changes.
     */
    private void setEnabledManualOperation(boolean enabled) {
        m_manualRadioButton.setChecked(enabled);
    }
    
    /**
     * Disabling the inputs of an unselected mode prevents its key and change listeners from
     * sending values while another mode is active.
     */
    private void setEnabledRegularInterval(boolean enabled) {
        m_regularIntervalRadioButton.setChecked(enabled);
        m_regularIntervalTextBox.setEnabled(enabled);
        m_regularIntervalListBox.setEnabled(enabled);
    }

    private void setEnabledWeeklySchedule(boolean enabled) {
        m_weeklyScheduleRadioButton.setChecked(enabled);
        m_hoursTextBox.setEnabled(enabled);
        m_minutesTextBox.setEnabled(enabled);
        
        getSunCheckBox().setEnabled(enabled);
        getMonCheckBox().setEnabled(enabled);
        getTueCheckBox().setEnabled(enabled);
        getWedCheckBox().setEnabled(enabled);
        getThuCheckBox().setEnabled(enabled);
        getFriCheckBox().setEnabled(enabled);
        getSatCheckBox().setEnabled(enabled);
    }    

    /**
     * Besides switching the widgets, this informs the server immediately. The other two select
     * methods leave the server call to their callers.
     */
    protected void selectManualOperation() {
        setEnabledManualOperation(true);
        setEnabledRegularInterval(false);
        setEnabledWeeklySchedule(false);
        getService().setManualOperation(m_asyncDoNothingCallback);
    }

    /**
     * Makes no service call; callers follow it with updateRegularInterval or initRegularInterval.
     */
    protected void selectRegularInterval() {
        setEnabledRegularInterval(true);
        setEnabledWeeklySchedule(false);
        setEnabledManualOperation(false);
    }

    protected void selectWeeklySchedule() {
        setEnabledRegularInterval(false);
        setEnabledWeeklySchedule(true);
        setEnabledManualOperation(false);
    }   
  
    /**
     * Asks the general service for the files-per-day count and rebuilds the stats line when the
     * reply arrives. Each call creates its own callback, so overlapping requests each rebuild the
     * line in reply order.
     */
    protected void repaintNumFilesProduced() {
        AsyncCallback callback = new AsyncCallback() {
            public void onSuccess(Object result) {
                int numFiles = ((Integer) result).intValue();

                // The old widget is removed and a new one added, because the text and style are
                // rebuilt from scratch.
                m_statsPanel.remove(m_statsText);
                // With a file interval longer than one day (SEC_PER_DAY), the
                // count is shown prefixed with "<". The check reads m_fileIntervalSecs when the
                // reply arrives, not when the request was sent.
                if (m_fileIntervalSecs > SEC_PER_DAY) {
                    m_statsText = new HTML("Files Produced: <b>< " + numFiles + "</b> (per day)");
                } else {
                    m_statsText = new HTML("Files Produced: <b>" + numFiles + "</b> (per day)");
                }
                // A count of zero or less gets the invalid style; any positive count gets the
                // valid style.
                if (numFiles <= 0) {
                    m_statsText.setStyleName("status-value-inValid");
                } else {
                    m_statsText.setStyleName("status-value-valid");
                }
     
                m_statsPanel.add(m_statsText);
            }

            public void onFailure(Throwable e) {
                Window.alert(e.getMessage());
            }
        };

        // Uses the general service, not the archive one, because the count depends on settings
        // beyond this page, as the tooltip describes.
        m_generalServiceHandler.getNumberOfFilesProduced(callback);
    }

    /**
     * Refetches the count each time the page is shown, so changes made elsewhere are reflected.
     */
    @Override
    public void onShow(){
        repaintNumFilesProduced();
    }
    
    /**
     * These accessors return the fixed day boxes. The rest of the class reaches the boxes only
     * through them, so a subclass can substitute its own.
     */
    protected CheckBox getSatCheckBox() {
        return m_satCheckBox;
    }
    protected CheckBox getFriCheckBox() {
        return m_friCheckBox;
    }
    protected CheckBox getThuCheckBox() {
        return m_thuCheckBox;
    }
    protected CheckBox getWedCheckBox() {
        return m_wedCheckBox;
    }
    protected CheckBox getTueCheckBox() {
        return m_tueCheckBox;
    }
    protected CheckBox getMonCheckBox() {
        return m_monCheckBox;
    }
    protected CheckBox getSunCheckBox() {
        return m_sunCheckBox;
    }


    
}
