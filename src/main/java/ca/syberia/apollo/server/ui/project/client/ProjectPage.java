/*
 * Builds the client-side page for one project: a tab panel holding a summary tab and a retrieval
 * status tab, above a row of action buttons. The constructor fills the tabs and adds the buttons
 * in order. A tab listener forwards onShow and onHide to the sub-page at the selected index, so
 * m_tabPages must hold the pages in the same order as the tabs. Each button click sends an
 * asynchronous request through the ProjectGeneralService proxy made by initService and reports the
 * outcome with browser alerts. Button labels also carry state: "View" on the edit button and the
 * schedule button's text decide what later clicks do.
 */
package ca.syberia.apollo.server.ui.project.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.ServiceDefTarget;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.ClickListener;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.SourcesTabEvents;
import com.google.gwt.user.client.ui.TabListener;
import com.google.gwt.user.client.ui.TabPanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;

public class ProjectPage extends SideBarPage {
  // The service handler
  private ProjectGeneralServiceAsync m_serviceHandler;

  // The current project for this page
  private final ProjectSummaryUiAdaptor m_project;

  // Button text strings
  private final String CANCEL_TEXT = "Cancel Schedule";
  private final String START_TEXT = "Start Schedule";  

  // The main panel (contains the tab panel and the button panel)
  VerticalPanel m_pagePanel = new VerticalPanel();

  // Tab panel holding the project sub-pages
  private final TabPanel m_tabPanel;

  final Grid m_projectSummaryGrid = new Grid(2,5);

  final HorizontalPanel m_buttonPanel = new HorizontalPanel();

  final Button m_editButton = new Button("Edit");

  final Button m_runButton = new Button("Run Now");

  final Button m_cancelRunButton = new Button("Cancel Run");
  /**
   * The label stays empty until addStartOrCancelScheduleButton sets it, which happens only for
   * Archive projects; onShow still updates its enabled state for every project.
   */
  final Button m_startOrCancelScheduleButton = new Button("");

  final Button m_mergeButton = new Button("Merge");

  /**
   * Holds the sub-pages in the order they were added to m_tabPanel, so tab index i maps to element
   * i; the tab listener, onShow and onHide rely on this.
   */
  private final ArrayList m_tabPages = new ArrayList();

  private final static String BUTTON_WIDTH = "100";

  /**
   * initService runs first so the proxy exists before any button can send a request.
   */
  public ProjectPage(ProjectSummaryUiAdaptor projectInfo) {
    m_project = projectInfo;

    // Initialize the service entry point.
    initService();

    // Initialize the root panel
    m_pagePanel.setStyleName("gwt-TabBar");
    initWidget(m_pagePanel);
    m_pagePanel.setSize("100%", "100%");

    // Create the main tab panel
    m_tabPanel = new TabPanel();
    getTabPanel().setStyleName("gwt-plainTabPanel");
    m_pagePanel.add(getTabPanel());
    // The tab panel takes 90% of the page height, and the button row added below takes the
    // remaining 10%.
    m_pagePanel.setCellHeight(getTabPanel(), "90%");
    m_pagePanel.setCellWidth(getTabPanel(), "100%");
    getTabPanel().setSize("100%", "100%");

    {
      ProjectSummaryPage summaryPage = new ProjectSummaryPage(projectInfo);
      getTabPanel().add(summaryPage, "Summary");
      getTabPages().add(summaryPage);
    }
    {
        RetrievalStatusPage scheduledJobsPage = new RetrievalStatusPage(projectInfo);
        getTabPanel().add(scheduledJobsPage, "Retrieval Status");
        getTabPages().add(scheduledJobsPage);
    }
    // Make the first tab active
    getTabPanel().selectTab(0);

    // Listen to tab selection event so that onShow and onHide can be called for the appropriate tabs.
    getTabPanel().addTabListener(new TabListener() {
      public boolean onBeforeTabSelected(SourcesTabEvents sender, int tabIndex) {
        return true;
      }

      // Calls onShow on the newly selected page and onHide on every other one, casting each entry
      // of m_tabPages to SideBarPage by the same index as its tab.
      public void onTabSelected(SourcesTabEvents sender, int tabIndex) {
        int tabCount = getTabPanel().getTabBar().getTabCount();
        for (int curTabIndex = 0; curTabIndex < tabCount; ++curTabIndex) {
          SideBarPage curPage = (SideBarPage) getTabPages().get(curTabIndex);
          if (curTabIndex == tabIndex) {
            curPage.onShow();
          }
          else {
            curPage.onHide();
          }
        }
      }
    });

    // Create the main button panel
    {
      m_buttonPanel.setWidth("100%");
      m_buttonPanel.setStyleName("gwt-TabBar");
      m_pagePanel.add(m_buttonPanel);
      m_buttonPanel.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);
      m_pagePanel.setCellHeight(m_buttonPanel, "10%");
      m_pagePanel.setCellWidth(m_buttonPanel, "100%");

      // Only allow editing if the project hasn't been run and isn't scheduled
      boolean enableEdit = (getProject().getLastRunDateTime().compareTo("Never") != 0);
      boolean isArchiveProject = getProject().getProjectType().equalsIgnoreCase("Archive");
      // The edit button opens in "View" mode if the project has run (a last run text other than
      // "Never") or its schedule is enabled; for example, "Never" with scheduling off leaves the
      // label "Edit".
      addEditButton(enableEdit || projectInfo.isScheduleEnabled());
      addRunButton();
      addCancelRunButton();
      
      // The schedule button is added only for Archive projects, so non-Archive pages have no
      // schedule control in the panel.
      if (isArchiveProject) {
        addStartOrCancelScheduleButton(projectInfo.isManualProject(), projectInfo.isScheduleEnabled());
      }
      // Merge starts enabled only for a project that has run and is not Archive.
      addMergeButton(enableEdit, isArchiveProject);
    }
  }

  private void addEditButton(boolean disabledEdit) {
    m_editButton.setWidth(BUTTON_WIDTH);
    m_buttonPanel.add(m_editButton);
    m_editButton.addClickListener(new ClickListener() {
      public void onClick(Widget sender) {
        // The popup receives true when the button reads "View", a label set at creation or later
        // by a successful run or schedule start.
        EditProjectPopup popup = new EditProjectPopup(getProject(), m_editButton.getText().equalsIgnoreCase("View"));
        popup.show();
        popup.center();
      }
    });
    
    if(disabledEdit) {
      m_editButton.setText("View");
    }
  }

  private void addRunButton() {
    m_runButton.setWidth(BUTTON_WIDTH);
    m_buttonPanel.add(m_runButton);
    m_runButton.addClickListener(new ClickListener() {
      public void onClick(Widget sender) {
        // Asynchronous callback that switches the edit button to view mode,
        // enables merging for non-Archive projects and shows the
        // retrieval status tab
        AsyncCallback callback = new AsyncCallback() {
          // Once a run is accepted the project counts as run, so editing switches to view, merging
          // opens for non-Archive projects, and tab index 1, the Retrieval Status page added
          // second, is selected.
          public void onSuccess(Object result) {
            m_editButton.setText("View");
            if (!getProject().getProjectType().equalsIgnoreCase("Archive")) {
              m_mergeButton.setEnabled(true);
            }
            getTabPanel().selectTab(1);              
           }
          public void onFailure(Throwable caught) {
            Window.alert(caught.getMessage());
          }
        };

        // Request the run
        getServiceHandler().runProject(getProject().getProjectId(), callback);
      }
    });
  }

  private void addCancelRunButton() {
    m_buttonPanel.add(m_cancelRunButton);
    m_cancelRunButton.addClickListener(new ClickListener() {
      public void onClick(Widget sender) {
        // Asynchronous callback for a successful project cancel
        AsyncCallback callback = new AsyncCallback() {
          public void onSuccess(Object result) {
            // The service answers with a Boolean: true when a running job was cancelled, false
            // when nothing was running.
            boolean cancelSucceeded = ((Boolean)result).booleanValue();
            if (cancelSucceeded) {
              Window.alert("Run successfully cancelled");
            }
            else {
              Window.alert("Project is not currently running.");
            }
          }
          public void onFailure(Throwable caught) {
            Window.alert(caught.getMessage());
          }
        };

        // Issue the cancel
        getServiceHandler().cancelProject(getProject().getProjectId(), callback);
      }
    });
  }

  private void addStartOrCancelScheduleButton(boolean isManualProject, boolean isCurrentlyScheduled) {
    m_buttonPanel.add(m_startOrCancelScheduleButton);
    // Manual projects get a disabled button; the label starts as CANCEL_TEXT if scheduling is on,
    // otherwise START_TEXT.
    m_startOrCancelScheduleButton.setEnabled(!isManualProject);
    if(!isCurrentlyScheduled) {
      m_startOrCancelScheduleButton.setText(START_TEXT);
    }
    else {
      m_startOrCancelScheduleButton.setText(CANCEL_TEXT);
    }
      
    m_startOrCancelScheduleButton.addClickListener(new ClickListener() {
      public void onClick(Widget sender) {
        // Captured at click time so the callback reports and flips the label for the action
        // requested; e.g. "Start Schedule" gives start true, a confirmed startScheduledProject,
        // then on success the label "Cancel Schedule" and edit "View".
        final boolean start = (m_startOrCancelScheduleButton.getText().equals(START_TEXT));
          
        AsyncCallback callback = new AsyncCallback() {
          public void onSuccess(Object result) {
            if(start) {
              Window.alert("Schedule successfully started");
              m_startOrCancelScheduleButton.setText(CANCEL_TEXT);
                m_editButton.setText("View");
            }
            else {
              Window.alert("Schedule successfully cancelled");    
              m_startOrCancelScheduleButton.setText(START_TEXT);
            }
          }
          public void onFailure(Throwable caught) {
            Window.alert(caught.getMessage());
          }
        };

        // Declining the confirmation sends no request, so the label and the edit button stay
        // unchanged.
        if(start) {
          if(Window.confirm("Start scheduled runs?")) {
            getServiceHandler().startScheduledProject(getProject().getProjectId(), callback);
          }
        }        
        else {
          if(Window.confirm("Cancel all scheduled runs?")) {
            getServiceHandler().cancelScheduledProject(getProject().getProjectId(), callback);
          }
        }
      }
    });
  }

  private void addMergeButton(boolean enableMerge, boolean isArchiveProject) {
    m_mergeButton.setWidth(BUTTON_WIDTH);
    m_mergeButton.setEnabled(enableMerge && !isArchiveProject);
    m_mergeButton.setTitle("Only non-Archive projects that have alreay run can be merged.");
    m_buttonPanel.add(m_mergeButton);
    m_mergeButton.addClickListener(new ClickListener() {
      public void onClick(Widget sender) {
        // Asynchronous callback for a successful merge start
        AsyncCallback callback = new AsyncCallback() {
          public void onSuccess(Object result) {
            Window.alert("Merge successfully started");
          }
          public void onFailure(Throwable caught) {
            Window.alert(caught.getMessage());
          }
        };

        // Issue the merge
        getServiceHandler().mergeProject(getProject().getProjectId(), callback);
      }
    });
  }

  /**
   * The match ignores case: "running" or "RUNNING" turns the shared side-bar busy indicator on,
   * and any other status turns it off.
   */
  public static void updateBusyIndicator(String projectStatus) {
    if (projectStatus.equalsIgnoreCase("RUNNING")) {
      SideBarPanel.setBusyIndicator(true);
    }
    else {
      SideBarPanel.setBusyIndicator(false);
    }
  }

  public static SideBarPageInfo init(final ProjectSummaryUiAdaptor projectInfo) {
    // Page construction waits until createInstance is called; the second argument joins name and
    // type, e.g. "Alpha (Archive)".
    return new SideBarPageInfo(projectInfo.getProjectName(), projectInfo.getProjectName() + " (" + projectInfo.getProjectType() + ")", "close.gif", "SideBar-MenuItemClose") {
      public SideBarPage createInstance() {
        return new ProjectPage(projectInfo);
      }
    };
  }

  public void onShow() {
    // Forwards visibility to the selected sub-page only, then asks the server for the project
    // again by name to refresh the schedule button.
    int selectedTabIndex = getTabPanel().getTabBar().getSelectedTab();
    ((SideBarPage)getTabPages().get(selectedTabIndex)).onShow();
    
    //Update the schedule status etc.
    AsyncCallback callback = new AsyncCallback() {
      public void onSuccess(Object result) {
        ProjectSummaryUiAdaptor projectSummary = (ProjectSummaryUiAdaptor)result;
        // Only the enabled state is refreshed from the new summary; the schedule label and the
        // edit text keep their local values.
        m_startOrCancelScheduleButton.setEnabled(!projectSummary.isManualProject());
      }
      public void onFailure(Throwable caught) {
        Window.alert(caught.getMessage());
      }
    };
    getServiceHandler().getProjectByName(getProject().getProjectName(), callback);
  }

  public void onHide() {
    int selectedTabIndex = getTabPanel().getTabBar().getSelectedTab();
    ((SideBarPage)getTabPages().get(selectedTabIndex)).onHide();
  }

  private void initService() {
    m_serviceHandler = (ProjectGeneralServiceAsync) GWT.create(ProjectGeneralService.class);

    // Specify the URL at which our service implementation is running (relative to the module URL)
    ServiceDefTarget endpoint = (ServiceDefTarget) getServiceHandler();
    // The endpoint is the module base URL plus "projectGeneralService", so the server must map the
    // service at that path beside the module.
    String moduleRelativeURL = GWT.getModuleBaseURL() + "projectGeneralService";
    endpoint.setServiceEntryPoint(moduleRelativeURL);
  }

  protected ProjectGeneralServiceAsync getServiceHandler() {
    return (m_serviceHandler);
  }

  protected ProjectSummaryUiAdaptor getProject() {
    return (m_project);
  }

  protected TabPanel getTabPanel() {
    return (m_tabPanel);
  }

  protected ArrayList getTabPages() {
    return (m_tabPages);
  }

}
