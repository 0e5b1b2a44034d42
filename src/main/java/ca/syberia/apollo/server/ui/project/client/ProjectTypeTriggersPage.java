/*
 * Client page for editing a project type's pre and post trigger times and uploading trigger files,
 * with all server work done through the asynchronous triggers service. The constructor binds the
 * service proxy first and builds a table with rows for the upload form, pre time, post time and
 * the trigger list. It then asks the server for both times and the trigger list, and the callback
 * fields fill the widgets as replies arrive. Each key release or unit change in a time row
 * converts the entry to seconds and sends it at once; the matching update callback restyles the
 * boxes from the server's boolean answer. A completed upload reloads the trigger list.
 */
package ca.syberia.apollo.server.ui.project.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.ServiceDefTarget;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.ChangeListener;
import com.google.gwt.user.client.ui.ClickListener;
import com.google.gwt.user.client.ui.FileUpload;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.FormHandler;
import com.google.gwt.user.client.ui.FormPanel;
import com.google.gwt.user.client.ui.FormSubmitCompleteEvent;
import com.google.gwt.user.client.ui.FormSubmitEvent;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.KeyboardListener;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

/**
 * SideBarPage that configures the trigger file and the pre and post trigger
 * times of a project type.
 */

public class ProjectTypeTriggersPage extends SideBarPage {
    
    /**
     * Stands for an unparsable entry; being negative, it fails the range check in the update
     * methods and is styled invalid.
     */
    private static final int INVALID = -1;
    private static final int SPACING = 3;
    /**
     * Conversion factors between the displayed units and the seconds the service stores.
     */
    private static final int SEC_PER_MIN = 60;
    private static final int SEC_PER_HOUR = 3600;
    /**
     * These labels are both the list box item text and the text the update methods match the
     * selection against, so changing one changes both.
     */
    private static final String SECONDS = "Seconds";
    private static final String MINUTES = "Minutes";
    private static final String HOURS = "Hours";
    
    /**
     * Proxy created and bound to its URL by initService; every read and write on this page goes
     * through it.
     */
    private ProjectTypeTriggersServiceAsync m_serviceHandler;
    
    /**
     * Holds a count in the unit chosen by the list box beside it; the service only ever sees
     * seconds.
     */
    final TextBox m_preTimeTextBox = new TextBox();
    final ListBox m_preTimeListBox = new ListBox();
    
    final TextBox m_postTimeTextBox = new TextBox();
    final ListBox m_postTimeListBox = new ListBox();

    /**
     * Shows the trigger names from the server and is refilled by m_asyncInitTriggerList.
     */
    final ListBox m_triggerListBox = new ListBox();

    public ProjectTypeTriggersPage() {

        // Has to run before the service calls at the end of the constructor, which go through the
        // handler it sets.
        initService();
        
        VerticalPanel mainPanel = new VerticalPanel();
        mainPanel.setStyleName("gwt-TabBar");
        mainPanel.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);
        mainPanel.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
        mainPanel.setSpacing(SPACING);
        FlexTable table = new FlexTable();
        table.addStyleName("gwt-TabBar");
        table.setCellPadding(SPACING);

        mainPanel.add(table);
        initWidget(mainPanel);
        
        // Row 0 holds this label in column 0; the upload form is placed in column 1 of the same
        // row further down.
        int rowIndex = 0;   // title row
        table.setWidget(rowIndex, 0, new HTML("<b>Trigger File :</b>"));
        table.getCellFormatter().setHeight(rowIndex, 0, "45px");

        ++rowIndex;
        table.setWidget(rowIndex, 0, new HTML("<hr/>"));
        // Spanning all three columns makes the rule cover the label, text box and unit list
        // columns.
        table.getFlexCellFormatter().setColSpan(rowIndex, 0, 3);

        ++rowIndex; // preTime
        table.setWidget(rowIndex, 0, new HTML("<b>Pre Time:</b>"));
        table.setWidget(rowIndex, 1, m_preTimeTextBox);
        
        // Shows 0 only until m_asyncInitPreTime replaces it with the stored value.
        m_preTimeTextBox.setText("0");
        m_preTimeTextBox.setWidth("54px");
        m_preTimeTextBox.addKeyboardListener(new KeyboardListener() {
            // Key up is used so the text already includes the key just typed; every key release
            // sends an update to the server.
            public void onKeyUp(Widget sender, char keyCode,
                    int modifiers) {
                doPreTimeUpdate();
            }

            public void onKeyDown(Widget sender, char keyCode,
                    int modifiers) {
                // noop
            }

            public void onKeyPress(Widget sender, char keyCode,
                    int modifiers) {
                // noop
            }
        });
        
        table.setWidget(rowIndex, 2, m_preTimeListBox);
        // Adding in the order Seconds, Minutes, Hours gives indices 0, 1 and 2, which the init
        // callbacks select by number.
        m_preTimeListBox.addItem(SECONDS);
        m_preTimeListBox.addItem(MINUTES);
        m_preTimeListBox.addItem(HOURS);

        m_preTimeListBox.setSelectedIndex(0);
        m_preTimeListBox.setVisibleItemCount(1);
        m_preTimeListBox.addChangeListener(new ChangeListener() {

            public void onChange(Widget sender) {
                // Changing the unit resends the same number scaled to seconds, so 5 becomes 300
                // when Minutes is picked.
                doPreTimeUpdate();
            }
        });
        
        ++rowIndex;
        table.setWidget(rowIndex, 0, new HTML("<b>Post Time: </b>"));
        table.setWidget(rowIndex, 1, m_postTimeTextBox);
        
        m_postTimeTextBox.setText("0");
        m_postTimeTextBox.setWidth("54px");
        m_postTimeTextBox.setWidth("54px");
        // Same wiring as the pre time box, sending through doPostTimeUpdate instead.
        m_postTimeTextBox.addKeyboardListener(new KeyboardListener() {

            public void onKeyUp(Widget sender, char keyCode, int modifiers) {
                doPostTimeUpdate();
            }

            public void onKeyDown(Widget sender, char keyCode,
                    int modifiers) {
                // noop
            }

            public void onKeyPress(Widget sender, char keyCode,
                    int modifiers) {
                // noop
            }
        });
        
        table.setWidget(rowIndex, 2, m_postTimeListBox);
        m_postTimeListBox.addItem(SECONDS);
        m_postTimeListBox.addItem(MINUTES);
        m_postTimeListBox.addItem(HOURS);
        m_postTimeListBox.setVisibleItemCount(1);
        m_postTimeListBox.addChangeListener(new ChangeListener() {

            public void onChange(Widget sender) {
                doPostTimeUpdate();
            }
        });
        
        ++rowIndex;
        table.setWidget(rowIndex, 0, new HTML("<hr/>"));
        table.getFlexCellFormatter().setColSpan(rowIndex, 0, 3);

        final FormPanel form = new FormPanel();
        // The chosen file is posted to this path under the module base URL, separate from the RPC
        // service URL.
        form.setAction(GWT.getModuleBaseURL() + "/uploadTriggerData" );

        // Because we're going to add a FileUpload widget, we'll need to set the
        // form to use the POST method, and multipart MIME encoding.
        form.setEncoding(FormPanel.ENCODING_MULTIPART);
        form.setMethod(FormPanel.METHOD_POST);

        // Create a panel to hold all of the form widgets.
        HorizontalPanel panel = new HorizontalPanel();
        form.setWidget(panel);
        panel.setSpacing(SPACING);

        // Create a FileUpload widget.
        final FileUpload upload = new FileUpload();
        // The file is posted under this form field name.
        upload.setName("uploadFormElement");
        
        panel.add(upload);
        panel.setCellVerticalAlignment(upload, HasVerticalAlignment.ALIGN_MIDDLE);
        
        Button uploadButton = new Button("Submit", new ClickListener() {
            public void onClick(Widget sender) {
                // Submitting fires onSubmit first, which may cancel the post.
                form.submit();
            }
        });
        
        panel.add(uploadButton);
        panel.setCellVerticalAlignment(uploadButton, HasVerticalAlignment.ALIGN_MIDDLE);
        
        // The form sits beside the title in row 0 and spans the two remaining columns.
        table.setWidget(0, 1, form);
        table.getCellFormatter().setHeight(0, 1, "45px");
        table.getFlexCellFormatter().setColSpan(0, 1, 2);
        table.getFlexCellFormatter().setVerticalAlignment(0, 1, HasVerticalAlignment.ALIGN_MIDDLE);
        table.getFlexCellFormatter().setVerticalAlignment(0, 0, HasVerticalAlignment.ALIGN_MIDDLE);
        
        form.addFormHandler(new FormHandler() {

            public void onSubmitComplete(FormSubmitCompleteEvent event) {
                // When the form submission is completed, this event is
                // fired. We'll just reload the trigger list.
                ProjectTypeTriggersPage.this.getServiceHandler().getTriggers(m_asyncInitTriggerList);
            }

            public void onSubmit(FormSubmitEvent event) {
                // This event is fired just before the form is submitted. We can
                // take
                // this opportunity to perform validation.
                if (upload.getFilename().length() == 0) {
                    // Cancelling stops the post when no file is chosen, so onSubmitComplete is not
                    // reached and the list is not reloaded.
                    event.setCancelled(true);
                }
            }
        });
        
        ++rowIndex;
        table.setWidget(rowIndex, 0, new HTMLPanel("Triggers:"));
        table.getCellFormatter().setVerticalAlignment(rowIndex, 0, HasVerticalAlignment.ALIGN_TOP);
        
        table.setWidget(rowIndex, 1, m_triggerListBox);
        m_triggerListBox.setWidth("66%");
        table.getFlexCellFormatter().setColSpan(rowIndex, 1, 2);
        // Ten visible rows make this a scrolling list rather than a drop-down.
        m_triggerListBox.setVisibleItemCount(10);
        
        // initialize
        getServiceHandler().getPreTriggerSecs(m_asyncInitPreTime);
        getServiceHandler().getPostTriggerSecs(m_asyncInitPostTime);
        getServiceHandler().getTriggers(m_asyncInitTriggerList);
    }
    
    private void initService() {

        // GWT.create produces the client proxy, which is cast to ServiceDefTarget so its endpoint
        // can be set to the module base URL plus the service's relative URL.
        setServiceHandler((ProjectTypeTriggersServiceAsync) GWT
                .create(ProjectTypeTriggersService.class));
        ServiceDefTarget endPoint = (ServiceDefTarget) getServiceHandler();
        endPoint.setServiceEntryPoint(GWT.getModuleBaseURL()
                + ProjectTypeTriggersService.relativeURL);

    }


    /**
     * Validates the pre time entry, converts it to seconds using the selected unit and sends it to
     * the server.
     */
    protected void doPreTimeUpdate() {

        int enteredValue = INVALID;
        
        try {
            // On a parse failure enteredValue stays INVALID, so the range check below also styles
            // it invalid.
            enteredValue = Integer.parseInt(m_preTimeTextBox.getText());
        } catch (NumberFormatException e) {
            m_preTimeTextBox.setStyleName("gwt-TextBox-inValid");
        }
        
        // A value is invalid when negative, or when it is zero while the post time box reads
        // exactly "0", so both times can't be zero together.
        if ((enteredValue < 0) || ((enteredValue == 0) && (m_postTimeTextBox.getText().equals("0")))) {
            m_preTimeTextBox.setStyleName("gwt-TextBox-inValid");
        } else {
            m_preTimeTextBox.setStyleName("gwt-TextBox-valid");
        }

        int enteredIndex = m_preTimeListBox.getSelectedIndex();
        // The unit is matched by item text rather than index.
        String unit = m_preTimeListBox.getItemText(enteredIndex);

        if (unit.equalsIgnoreCase(HOURS)) {
            // For example 2 with Hours gives 7200 and 5 with Minutes gives 300; Seconds leaves the
            // value unchanged.
            enteredValue = enteredValue * SEC_PER_HOUR;
        }
        
        else if (unit.equalsIgnoreCase(MINUTES)) {
            enteredValue = enteredValue * SEC_PER_MIN;
        }
        
        // The value is sent whatever the styling above decided, so "abc" with Minutes sends -60;
        // the server's boolean reply then sets the final style in m_asyncUpdatePreTime.
        getServiceHandler().setPreTriggerSecs(enteredValue, m_asyncUpdatePreTime);
    }

    
    /**
     * Mirrors doPreTimeUpdate with the pre and post roles swapped, including the check against the
     * pre box for the both-zero rule.
     */
    protected void doPostTimeUpdate() {

        int enteredValue = INVALID;
        
        try {
            enteredValue = Integer.parseInt(m_postTimeTextBox.getText());
        } catch (NumberFormatException e) {
            m_postTimeTextBox.setStyleName("gwt-TextBox-inValid");
        }
        
        if ((enteredValue < 0) || ((enteredValue == 0) && (m_preTimeTextBox.getText().equals("0")))) {
            m_postTimeTextBox.setStyleName("gwt-TextBox-inValid");
        } else {
            m_postTimeTextBox.setStyleName("gwt-TextBox-valid");
        }

        int enteredIndex = m_postTimeListBox.getSelectedIndex();
        String unit = m_postTimeListBox.getItemText(enteredIndex);

        if (unit.equalsIgnoreCase(HOURS)) {
            enteredValue = enteredValue * SEC_PER_HOUR;
        }
        
        else if (unit.equalsIgnoreCase(MINUTES)) {
            enteredValue = enteredValue * SEC_PER_MIN;
        }
        
        getServiceHandler().setPostTriggerSecs(enteredValue, m_asyncUpdatePostTime);
    }

    protected void setServiceHandler(ProjectTypeTriggersServiceAsync m_serviceHandler) {
        this.m_serviceHandler = m_serviceHandler;
    }

    protected ProjectTypeTriggersServiceAsync getServiceHandler() {
        return m_serviceHandler;
    }

    /**
     * Shows the stored pre time in the largest unit that divides it evenly, selecting that unit in
     * the list box.
     */
    final AsyncCallback m_asyncInitPreTime = new AsyncCallback() {

        public void onSuccess(Object result) {
            
            // The reply is an Integer number of seconds, unboxed here.
            int preTime = (Integer) result;
            
            String preTimeStr = String.valueOf(preTime);
            
            // Examples: 7200 shows as 2 Hours, 120 as 2 Minutes, 90 as 90 Seconds, and 0 as 0
            // Hours since zero divides evenly.
            if ((preTime % SEC_PER_HOUR) == 0) {
                m_preTimeListBox.setItemSelected(2, true);
                preTime = preTime / SEC_PER_HOUR;
                preTimeStr = String.valueOf(preTime);
            }
            
            else if ((preTime % SEC_PER_MIN)  == 0) {
                m_preTimeListBox.setItemSelected(1, true);
                preTime = preTime / SEC_PER_MIN;
                preTimeStr = String.valueOf(preTime);
            }
            
            else {
                m_preTimeListBox.setItemSelected(0, true);
            }
            
            m_preTimeTextBox.setText(preTimeStr);
        }

        public void onFailure(Throwable caught) {
            // Any RPC failure is shown as a browser alert with the exception message; the widgets
            // keep their current values.
            Window.alert(caught.getMessage());
        }

    };

    /**
     * Same conversion as m_asyncInitPreTime, applied to the post time widgets.
     */
    final AsyncCallback m_asyncInitPostTime = new AsyncCallback() {

        public void onSuccess(Object result) {
            
            int postTime = (Integer) result;
            
            String postTimeStr = String.valueOf(postTime);
            
            if ((postTime % SEC_PER_HOUR) == 0) {
                m_postTimeListBox.setItemSelected(2, true);
                postTime = postTime / SEC_PER_HOUR;
                postTimeStr = String.valueOf(postTime);
            }
            
            else if ((postTime % SEC_PER_MIN)  == 0) {
                m_postTimeListBox.setItemSelected(1, true);
                postTime = postTime / SEC_PER_MIN;
                postTimeStr = String.valueOf(postTime);
            }
            
            else {
                m_postTimeListBox.setItemSelected(0, true);
            }
            
            m_postTimeTextBox.setText(postTimeStr);
        }

        public void onFailure(Throwable caught) {
            Window.alert(caught.getMessage());
        }

    };

    final AsyncCallback m_asyncInitTriggerList = new AsyncCallback() {

        public void onSuccess(Object result) {
            
            // Clearing first keeps a reload after an upload from duplicating entries.
            m_triggerListBox.clear();
            
            // The reply is the array of trigger names, added in the order the server returns them.
            String[] triggerList = (String[]) result;
            
            for (int i = 0; i < triggerList.length; i++) {
                m_triggerListBox.addItem(triggerList[i]);
            }
        }

        public void onFailure(Throwable caught) {
            Window.alert(caught.getMessage());
        }

    };

    final AsyncCallback m_asyncUpdatePreTime = new AsyncCallback() {

        public void onSuccess(Object result) {
            
            // The reply is the server's verdict on the value sent by doPreTimeUpdate.
            boolean success = (Boolean) result;
            
            if (success) {
                m_preTimeTextBox.setStyleName("gwt-TextBox-valid");
                // If the post box reads "0" it may have been marked invalid by the both-zero rule
                // while this box was zero; now that this value is accepted, that mark is cleared.
                if (m_postTimeTextBox.getText().equals("0")) {
                    m_postTimeTextBox.setStyleName("gwt-TextBox-valid");
                }
            }
            else {
                // A rejected value is marked invalid even if the local check passed.
                m_preTimeTextBox.setStyleName("gwt-TextBox-inValid");
            }

        }

        public void onFailure(Throwable caught) {
            Window.alert(caught.getMessage());
        }

    };

    final AsyncCallback m_asyncUpdatePostTime = new AsyncCallback() {

        public void onSuccess(Object result) {
            
            boolean success = (Boolean) result;
            
            if (success) {
                m_postTimeTextBox.setStyleName("gwt-TextBox-valid");
                // Same clearing as in m_asyncUpdatePreTime, for a pre box left marked invalid by
                // the both-zero rule.
                if (m_preTimeTextBox.getText().equals("0")) {
                    m_preTimeTextBox.setStyleName("gwt-TextBox-valid");
                }
            }
            else {
                m_postTimeTextBox.setStyleName("gwt-TextBox-inValid");
            }
        }

        public void onFailure(Throwable caught) {
            Window.alert(caught.getMessage());
        }

    };

}
