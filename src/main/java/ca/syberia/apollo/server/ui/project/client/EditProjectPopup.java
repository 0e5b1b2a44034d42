/*
 * Shows a tabbed pop-up for editing or viewing a project's settings, with the tabs chosen by the
 * server. Construction stores the project, creates the RPC proxy and lays out a heading with name
 * and type, the tab panel and OK/Cancel buttons. An existing project is first selected on the
 * server, whose success asks for the project components; a new project asks for components at
 * once. The component list decides which pages become tabs, and m_pageList keeps those pages in
 * tab order for the tab listener. OK saves through saveProject; Cancel releases the server-side
 * edit for existing projects.
 */
package ca.syberia.apollo.server.ui.project.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.ServiceDefTarget;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.ClickListener;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.SourcesTabEvents;
import com.google.gwt.user.client.ui.TabListener;
import com.google.gwt.user.client.ui.TabPanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;
import java.util.List;

public class EditProjectPopup extends ShadowPopupPanel {
  private ProjectGeneralServiceAsync m_serviceHandler;
  /**
   * Pages in the same order as the tabs, so index x here is tab x; every tab add is paired with an
   * add here.
   */
  final ArrayList m_pageList = new ArrayList();
  final TabPanel  m_editTabPanel = new TabPanel();
  private ProjectSummaryUiAdaptor m_project;
  /**
   * Set in initializeAll before any tab exists and handed to ChannelSelectPage when tabs are
   * built.
   */
  boolean m_isViewOnly = false;

  public EditProjectPopup(ProjectSummaryUiAdaptor project, boolean viewOnly) {
    setProject(project);
    // The callback fields it uses are instance initializers, which Java runs before this
    // constructor body, so they are set when initializeAll passes them to the service.
    initializeAll(viewOnly);
  }

  private void initializeAll(boolean viewOnly) {
    m_isViewOnly = viewOnly;    
    initService();

    final VerticalPanel ptabsPanel = new VerticalPanel();
    // View-only mode changes this style, disables OK and is passed to the channel page; Cancel
    // still works.
    if (viewOnly)
      ptabsPanel.setStyleName("gwt-TabBar-EditViewOnly");
    else
      ptabsPanel.setStyleName("gwt-TabBar");
    ptabsPanel.setBorderWidth(3);
    setWidget(ptabsPanel);
    
    SimplePanel infoPanel = new SimplePanel();
    infoPanel.setStyleName("SideBar-Info");
    HTML info = new HTML();
    info.setText(getProject().getProjectName() + " (" + getProject().getProjectType() + ")");
    info.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);    
    infoPanel.add(info);
    ptabsPanel.add(infoPanel);
    
    ptabsPanel.add(m_editTabPanel);
    //create buttonpanel and its buttons
    HorizontalPanel buttonPanel = new HorizontalPanel();
    buttonPanel.setWidth("100%");
    buttonPanel.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);
    buttonPanel.add(createOkButton(viewOnly));
    buttonPanel.add(createCancelButton());    
    ptabsPanel.add(buttonPanel);

    m_editTabPanel.addTabListener(new TabListener() {
      public boolean onBeforeTabSelected(SourcesTabEvents sender, int tabIndex) {
        // Every tab switch is allowed.
        return true;
      }

      public void onTabSelected(SourcesTabEvents sender, int tabIndex) {
        // For each tab, the matching page in m_pageList gets onShow if it is the selected one and
        // onHide otherwise; choosing tab 1 of 3 hides pages 0 and 2 and shows page 1.
        int numTabs = m_editTabPanel.getTabBar().getTabCount();
        for (int x = 0; x < numTabs; x++) {
          SideBarPage page = (SideBarPage) m_pageList.get(x);
          if (x == tabIndex) {
            page.onShow();
          } else {
            page.onHide();
          }
        }
      }
    });

    if (!getProject().isNewProject()) {
      // for existing projects select the project on the server first
      getServiceHandler().selectProject(getProject().getProjectId(),
          selectProjectCallback);
    } else {
      // for new projects just retrieve project components for the project type
      getServiceHandler().getProjectComponents(getCompnentsCallback);
    }
  }

  /**
   * Runs last in both load paths: builds tabs from the returned list, selects the first, which
   * fires the tab listener so page 0 is shown and the rest hidden, then centres the pop-up.
   */
  protected final AsyncCallback getCompnentsCallback = new AsyncCallback() {
    public void onSuccess(Object result) {
      addTabsForComponents((List)result);
      m_editTabPanel.selectTab(0); // ensure first page displayed
      center();
    }

    public void onFailure(Throwable caught) {
      Window.alert(caught.getMessage());
    }
  };
  
  /**
   * Used only for existing projects; components are requested only after selection succeeds, so
   * the two calls run in that order.
   */
  private final AsyncCallback selectProjectCallback = new AsyncCallback() {
    public void onSuccess(Object result) {
      // the project components determine which tabs to display
      getServiceHandler().getProjectComponents(getCompnentsCallback);
    }

    public void onFailure(Throwable caught) {
      Window.alert(caught.getMessage());
    }
  };

  /**
   * Tabs come in fixed order whatever the list order: Store Selection for "Sources", Channel
   * Selection for "Channels", Time Selection from the project type, Output Format for "Format",
   * Output Location for "Output". Components ["Channels", "Output"] on an Archive project give
   * Channel Selection, Time Selection, Output Location.
   */
  protected void addTabsForComponents(List components) {
    if (components.contains("Sources")) {
      StoreSelectionPage page = new StoreSelectionPage();
      m_editTabPanel.add(page, "Store Selection");
      m_pageList.add(page);
    }
    if (components.contains("Channels")) {
      ChannelSelectPage page = new ChannelSelectPage(m_isViewOnly);
      m_editTabPanel.add(page, "Channel Selection");
      m_pageList.add(page);
    }

    SideBarPage projectTypePage = getProjectTypePage(getProject().getProjectType());
    if (projectTypePage != null) {
      m_editTabPanel.add(projectTypePage, "Time Selection");
      m_pageList.add(projectTypePage);
    }

    if (components.contains("Format")) {
      OutputFormatPage page = new OutputFormatPage();
      m_editTabPanel.add(page, "Output Format");
      m_pageList.add(page);
    }
    if (components.contains("Output")) {
      OutputLocationPage page = new OutputLocationPage();
      m_editTabPanel.add(page, "Output Location");
      m_pageList.add(page);
    }
  }

  /**
   * Maps the four known type names to their page; any other name gives null and so no Time
   * Selection tab.
   */
  protected SideBarPage getProjectTypePage(String projectType) {
    SideBarPage projectTypePage = null;
    if (projectType.equals("Archive")) {
      projectTypePage = new ProjectTypeArchivePage();
    } else if (projectType.equals("One Time")) {
      projectTypePage = new ProjectTypeOneTimePage();
    } else if (projectType.equals("Triggers")) {
      projectTypePage = new ProjectTypeTriggersPage();
    } else if (projectType.equals("Controlled Source")) {
      projectTypePage = new ProjectTypeShotsPage();
    }
    return projectTypePage;
  }

  private Button createOkButton(boolean viewOnly) {
    Button okButton = new Button(" OK ");
    okButton.setWidth("100");
    if (viewOnly) {
      okButton.setEnabled(false);
    }
    okButton.addClickListener(new ClickListener() {
      public void onClick(Widget sender) {
        AsyncCallback callback = new AsyncCallback() {

          public void onSuccess(Object result) {
            // For a new project the server's returned summary replaces the local one before its
            // page is added and the project list refreshed, so the page shown next is looked up by
            // the saved project's name.
            if (getProject().isNewProject()) {
              setProject((ProjectSummaryUiAdaptor) result);
              Apollo.getSideBar().addPage(ProjectPage.init(getProject()));
              Apollo.getSideBar().getListPage().refresh(false);
            }
            Apollo.getSideBar().showPageWithName(getProject().getProjectName());
            hide();
          }

          public void onFailure(Throwable caught) {
            // A null throwable shows no alert.
            if (caught != null)
              Window.alert(caught.getMessage());
          }
        };
        // new and existing projects are both saved the same way
        getServiceHandler().saveProject(callback);
      }
    });
    return okButton;
  }

  private Button createCancelButton() {
    Button cancelButton = new Button("Cancel");
    cancelButton.setWidth("100");
    cancelButton.addClickListener(new ClickListener() {
      public void onClick(Widget sender) {
        AsyncCallback callback = new AsyncCallback() {

          // Hides only once the server confirms the release; on failure the alert shows and the
          // pop-up stays open.
          public void onSuccess(Object result) {
            hide();
          }

          public void onFailure(Throwable caught) {
            Window.alert(caught.getMessage());
          }
        };
        if (getProject().isNewProject())
          hide();
        else // existing projects need server side release of edit
          getServiceHandler().cancelEdit(callback);
      }
    });
    return cancelButton;
  }

  private void initService() {
    // Create a proxy to the ProjectGeneralService.
    m_serviceHandler = (ProjectGeneralServiceAsync) GWT.create(ProjectGeneralService.class);
    ((ServiceDefTarget) getServiceHandler()).setServiceEntryPoint(GWT.getModuleBaseURL()
        + "projectGeneralService");

  }

  protected ProjectGeneralServiceAsync getServiceHandler() {
    return m_serviceHandler;
  }

  protected void setProject(ProjectSummaryUiAdaptor m_project) {
    this.m_project = m_project;
  }

  protected ProjectSummaryUiAdaptor getProject() {
    return m_project;
  }

}
