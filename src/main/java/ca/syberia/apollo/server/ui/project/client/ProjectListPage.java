/*
 * A GWT client page lists the server's projects in a grid, with a header row and one row per
 * project, and offers New, Copy, Delete and an open icon for the selected row. The project list
 * comes from an asynchronous RPC. A full refresh stores the list and rebuilds the rows. A timer
 * refresh, run every five seconds while the page is shown, rewrites only the status columns when
 * the project names are unchanged. Grid row r and element r-1 of the stored array describe the
 * same project, and every button handler depends on that alignment. Selection is never stored as
 * an index; it is found each time by scanning for the selected style in column 0.
 */
package ca.syberia.apollo.server.ui.project.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.ServiceDefTarget;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.ClickListener;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

/**
 * Grid row 0 holds the headers, and each later row r shows element r-1 of m_listOfProjects, so
 * each handler turns a row into a list index by subtracting one.
 */
public class ProjectListPage extends SideBarPage {
	 
	/**
	 * Serves as the side-bar page name and also reselects this page after a delete.
	 */
	private static final String PROJECT_LIST_PAGE = "Projects";	
	/**
	 * Only columns 0 to 3 get an explicit width of 17%; the Data Retrieved column is never given
	 * one.
	 */
	private static final String COL_WIDTH_NAME = "17%";
	private static final String COL_WIDTH_TYPE = "17%";	
	private static final String COL_WIDTH_STATUS = "17%";
	private static final String COL_WIDTH_LASTRUN = "17%";	
	/**
	 * The repeating period, in milliseconds, that onShow sets for the timer; onHide or a failed
	 * timer refresh stops it.
	 */
	private static final int REFRESH_PERIOD_MS = 5000;
			
	private ProjectGeneralServiceAsync m_generalServicesHandler; 
	private OverallConfigServiceAsync m_configServicesHandler;		
	/**
	 * Stays null until a refresh succeeds, and a full refresh replaces it even with a null result;
	 * the indexes from findSelectedIndex point into this array.
	 */
	private ProjectSummaryUiAdaptor[] m_listOfProjects;	
	private final VerticalPanel m_pagePanel;
	private final ScrollPanel m_scrollPanel;		
	private final HorizontalPanel m_buttonPanel;
	
	/**
	 * Every name label and open image shares one instance of each listener, and the name listener
	 * keeps the current selection, so replacing these instances would lose it.
	 */
	ProjectNameClickListener m_nameClickListener = new ProjectNameClickListener();
	OpenButtonClickListener m_openClickListener = new OpenButtonClickListener();
					
	private Button m_newButton;
	private Button m_copyButton;	
	private Button m_deleteButton;
		 	
	private final Grid m_projectsListGrid = new Grid(1,5);	// extended during refresh() 		
	
	/**
	 * Polling uses refresh(true), so ticks normally rewrite columns 1 to 4 and leave the name
	 * cells and their selection styling alone.
	 */
	Timer m_refreshTimer = new Timer() {
		@Override
		public void run() {							
			refresh(true);
		}
	};
            
    public ProjectListPage() {
    	
    	// The RPC proxies must exist before the refresh(false) call at the end of the constructor
    	// sends its first request.
    	initServices(); 
      
        // Create a vertical panel and initialize it
        m_pagePanel = new VerticalPanel();
        initWidget(m_pagePanel);
        m_pagePanel.setStyleName("gwt-TabBar");
        m_pagePanel.setWidth("100%");
                
        // The headers go into row 0 of the grid's initial single row before any project rows are
        // added.
        setupColumnHeaders();
        
        m_scrollPanel = new ScrollPanel();  
        m_pagePanel.add(m_scrollPanel); 
        m_scrollPanel.add(getProjectsListGrid());
        getProjectsListGrid().setStyleName("gwt-TabBar");     	                    
        getProjectsListGrid().setBorderWidth(1);         	
        getProjectsListGrid().setSize("100%", "100%");
                                     
        m_buttonPanel = new HorizontalPanel();
        m_buttonPanel.setWidth("100%");
        m_pagePanel.add(m_buttonPanel);
        m_buttonPanel.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);        
        m_buttonPanel.setStyleName("gwt-TabBar");
        
        addButtons();
        
        // This fetches the first list; polling starts only when onShow runs.
        refresh(false);
    }

    private void setupColumnHeaders() {
    	
    	// The five headers match the grid's five columns, and addProjectToList and
    	// updateProjectInfoInList fill columns 0 to 4 below them.
    	final String[] strColumnHeader = {"Name", "Type", "Status", "Last Run", "Data Retrieved"};
    	// column headers in the first row
        for(int i = 0; i < strColumnHeader.length; i++) {        	        	
        	getProjectsListGrid().setWidget(0, i, new HTML(strColumnHeader[i], false));
        	getProjectsListGrid().getCellFormatter().setHorizontalAlignment(0, i, HasHorizontalAlignment.ALIGN_CENTER);
        	getProjectsListGrid().getCellFormatter().setStyleName(0, i, "gwt-GreenHTML");	
        }    
        
    }

    /**
     * A full refresh (false) replaces the stored project list and rebuilds the rows. A timer
     * refresh (true) rewrites only columns 1 to 4 of rows that already exist, matched by position,
     * while the server list still names the same projects in the same order. Otherwise it rebuilds
     * the rows as a full refresh does; a null timer result is ignored.
     */
    protected void refresh(final boolean isTimerRefresh) {
    		
    	// callback for the list of projects
    	AsyncCallback callback = new AsyncCallback() {
			
			@Override
			public void onSuccess(Object result) {													
				// The result may be null; the branches below treat null differently for timer and
				// full refreshes.
				ProjectSummaryUiAdaptor[] listOfProjects = (ProjectSummaryUiAdaptor[]) result;		
				
				// Row i+1 still holds project i when the names match the stored list.
				if(isTimerRefresh && sameProjects(listOfProjects, getProjectList())) {
					for(int i=0; i < listOfProjects.length; i++) {													            												
						ProjectSummaryUiAdaptor projectSummaryInfo = listOfProjects[i];
						updateProjectInfoInList(projectSummaryInfo, i+1);							
					}
				} else if(!isTimerRefresh || listOfProjects != null) {
					setProjectList(listOfProjects);					
					if(listOfProjects != null) {
				  	  	final int rowCount = listOfProjects.length + 1; // one more for the header row
				  	  	// Resizing only on a count change keeps existing rows; shrinking drops the
				  	  	// trailing rows of projects that are gone.
				  	  	if(getProjectsListGrid().getRowCount() != rowCount)
				  	  		getProjectsListGrid().resize(rowCount, 5);
				  	  	// Add the projects to the grid
				  	  	for(int i=0; i < listOfProjects.length; i++) {													            												
				  	  		ProjectSummaryUiAdaptor projectSummaryInfo = listOfProjects[i];
				  	  		// addProjectToList keeps a row's name cell when it already shows the
				  	  		// same name, so a rebuild does not clear the current selection.
				  	  		addProjectToList(projectSummaryInfo, i+1); // one added for head, so first starts at 1
				  	  		updateProjectInfoInList(projectSummaryInfo, i+1);
				  	  	}									
				    }  					
				}							
			}
			
			@Override
			public void onFailure(Throwable e) {
				Window.alert(e.getMessage());
				// Stops polling after a failed tick, until onShow schedules the timer again.
				if(isTimerRefresh)
					m_refreshTimer.cancel();
			}
		};
				
		// The call returns at once; the grid and stored list change only when the callback runs.
		getServiceHandler().getListOfProjects(callback);
	}

	/**
	 * Compares project names position by position; a null array or a length mismatch gives false.
	 * For example, [A,B] against [A,C] fails at index 1, and two empty arrays count as equal.
	 */
	private static boolean sameProjects(ProjectSummaryUiAdaptor[] a, ProjectSummaryUiAdaptor[] b) {
		if(a == null || b == null || a.length != b.length)
			return false;
		for(int i = 0; i < a.length; i++) {
			if(!a[i].getProjectName().equals(b[i].getProjectName()))
				return false;
		}
		return true;
	}
    
	/**
	 * Builds the name cell: a panel whose widget 0 is the clickable label and widget 1 the open
	 * image. ProjectNameClickListener and findSelectedIndex rely on that layout. The cell is left
	 * untouched when it already shows this project's name.
	 */
	protected void addProjectToList(ProjectSummaryUiAdaptor projectSummaryInfo, int row) {
		
		Widget w = getProjectsListGrid().getWidget(row,0);
		if(w != null) {
			// The cast relies on column 0 of project rows only ever holding panels built below.
			HorizontalPanel hp = (HorizontalPanel) w;
			Label nameLabel = (Label) hp.getWidget(0); 
			if(projectSummaryInfo.getProjectName().equals(nameLabel.getText())) {
				return;
			}				
		}		
		
		final Label label = new Label(projectSummaryInfo.getProjectName());
		label.setStyleName("itemInList");
		label.addClickListener(m_nameClickListener);	
		
		final Image image = new Image("folder_open.gif");	
		// The open image stays hidden until its row's name is clicked.
		image.setStyleName("itemInvisible");		
		image.setTitle("Open this project");
		image.addClickListener(m_openClickListener);
				
		final HorizontalPanel columnPanel = new HorizontalPanel();
		columnPanel.setStyleName("itemInList");
		columnPanel.add(label);	
		columnPanel.add(image);
		columnPanel.setWidth("100%");
		columnPanel.setCellWidth(image, "20px");	
		columnPanel.setCellHorizontalAlignment(label, HasHorizontalAlignment.ALIGN_CENTER);		
		getProjectsListGrid().setWidget(row, 0, columnPanel);
		getProjectsListGrid().getCellFormatter().setWidth(row, 0, COL_WIDTH_NAME);
		getProjectsListGrid().getCellFormatter().setWordWrap(row, 0, false);
		getProjectsListGrid().getCellFormatter().setHorizontalAlignment(row, 0, HasHorizontalAlignment.ALIGN_CENTER);
					
	}

	/**
	 * Replaces columns 1 to 4 of the given row with new widgets on every call, including every
	 * timer tick. listIndex is a grid row, one more than the list index.
	 */
	protected void updateProjectInfoInList(ProjectSummaryUiAdaptor projectSummaryInfo, int listIndex){		
		
		// add attributes to the grid
  	  	getProjectsListGrid().setWidget(listIndex, 1, new Label(projectSummaryInfo.getProjectType()));  
  	  	getProjectsListGrid().getCellFormatter().setWidth(listIndex, 1, COL_WIDTH_TYPE);  
  	  	getProjectsListGrid().getCellFormatter().setWordWrap(listIndex, 1, false);
  	  	getProjectsListGrid().getCellFormatter().setHorizontalAlignment(listIndex, 1, HasHorizontalAlignment.ALIGN_CENTER);
  	  	
  	  	String strProjectStatus = projectSummaryInfo.getProjectStatus();
  	  	HTML projectStatusLabel = new HTML();
  	  	// A RUNNING status in any letter case gets a busy image after its text; any other status
  	  	// is shown as plain text.
  	  	if(strProjectStatus.equalsIgnoreCase("RUNNING")) {  	  	
  	  		final String busyIndicatorBitMapName = "busy_indicator.gif";  	  		
  	  		final String strHTML = strProjectStatus + "&nbsp&nbsp&nbsp" +
  			"<IMG SRC=\"" + busyIndicatorBitMapName + "\" ALT=\"\">"; 
  	  		projectStatusLabel.setHTML(strHTML);
  	  	} else {  	  		
  	  		projectStatusLabel.setText(strProjectStatus);
  	  	}
  	  	
  	  	// add attributes to the grid
  	  	getProjectsListGrid().setWidget(listIndex, 2, projectStatusLabel); 
  	  	getProjectsListGrid().getCellFormatter().setWidth(listIndex, 2, COL_WIDTH_STATUS);  
  	  	getProjectsListGrid().getCellFormatter().setWordWrap(listIndex, 2, false);
  	  	getProjectsListGrid().getCellFormatter().setHorizontalAlignment(listIndex, 2, HasHorizontalAlignment.ALIGN_CENTER);
  	  	
  	  	// add attributes to the grid
  	  	getProjectsListGrid().setWidget(listIndex, 3, new Label(projectSummaryInfo.getLastRunDateTime()));  
  	  	getProjectsListGrid().getCellFormatter().setWidth(listIndex, 3, COL_WIDTH_LASTRUN);  
  	  	getProjectsListGrid().getCellFormatter().setWordWrap(listIndex, 3, false);
  	  	getProjectsListGrid().getCellFormatter().setHorizontalAlignment(listIndex, 3, HasHorizontalAlignment.ALIGN_CENTER);
  	  	
  	  	// add attributes to the grid
  	  	final int DATA_RETRIEVED_COLUMN = 4;
  	  	// A project whose last run is "Never" gets an empty Data Retrieved cell. Otherwise the
  	  	// cell shows a progress bar built from the two percentages and whether the status is
  	  	// RUNNING.
  	  	if(projectSummaryInfo.getLastRunDateTime().equals("Never")) {	
  	  		getProjectsListGrid().clearCell(listIndex, DATA_RETRIEVED_COLUMN);
  	  	} else {
  	  		
  	  		Grid indicator;
  	  		boolean status = projectSummaryInfo.getProjectStatus().equalsIgnoreCase("RUNNING"); 
  	  		    	
  	  		final int state = projectSummaryInfo.getPercentRetrievedOfAvailable();
  	  		final int availablePercentage = projectSummaryInfo.getPercentAvailableOfRequested();
  	  		indicator = StatusProgressBar.makeProgressBar(state, availablePercentage, status);
  	  		
  	  		getProjectsListGrid().setWidget(listIndex, 
  	  										DATA_RETRIEVED_COLUMN, 	  													
  	  										indicator);	    	  		  		
  	  	}
	}
		
	/**
	 * The New button asks the config service for the project limit before opening the dialog. Copy
	 * and Delete act on the selected row.
	 */
	private void addButtons() {
		
		// add buttons and listeners
		m_newButton = new Button("New");
		m_newButton.setWidth("100");
		m_buttonPanel.add(m_newButton);
		m_newButton.addClickListener(new ClickListener() {
				
			public void onClick(Widget sender) {
				
				AsyncCallback callback = new AsyncCallback() {
										
					public void onSuccess(Object result) {						 
						
						final OverallConfigUiAdapter overallConfigUiAdapter = (OverallConfigUiAdapter) result;
						final int NUM_OF_ALLOWABLE_PROJECTS = overallConfigUiAdapter.getMaxSavedProjects();
						final int NUM_OF_CURRENT_PROJECTS = getProjectList().length;
								
						// With a limit of 3 and 3 projects stored, 3 >= 3, so an alert is shown
						// and no dialog opens.
						if(NUM_OF_CURRENT_PROJECTS >= NUM_OF_ALLOWABLE_PROJECTS) {
							Window.alert("Your License allows only " + NUM_OF_ALLOWABLE_PROJECTS + " project(s)");
							return;
						}
									
						// Provide a dialog to get the new project's name.
						final NewProjectPopUp m_newProjectDialogBox = new NewProjectPopUp();	
						m_newProjectDialogBox.show();
						m_newProjectDialogBox.center();
					}

					public void onFailure(Throwable e) {
						Window.alert(e.getMessage());	
					}
				};			
				
				getConfigServicesHandler().getOverallConfig(callback); 				
				
			}
			
		});
		
		m_copyButton = new Button("Copy");
		m_copyButton.setWidth("100");
		m_copyButton.addClickListener(new CopyButtonClickListener());
		m_buttonPanel.add(m_copyButton);
		
		m_deleteButton = new Button("Delete");
		m_deleteButton.setWidth("100");
		m_deleteButton.addClickListener(new DeleteButtonClickListener());
		m_buttonPanel.add(m_deleteButton);
		
	}	
		
	/**
	 * Keeps at most one name selected. A click restores the previous row's styles, then marks the
	 * clicked label and its panel as selected and reveals that row's open image.
	 */
	class ProjectNameClickListener implements ClickListener {
		
		Label m_currentSelection = null;
					
		public ProjectNameClickListener() {	}
		
		public void onClick(Widget sender) {
			
			// unselect last selection
			if(m_currentSelection != null) {
				// Reaches the previous row's image through the label's parent panel, where the
				// image is widget 1.
				HorizontalPanel hp = (HorizontalPanel) m_currentSelection.getParent();
				Image image = (Image) hp.getWidget(1);				
				image.setStyleName("itemInvisible");
				m_currentSelection.setStyleName("itemInList");
				hp.setStyleName("itemInList");
			}
			
			HorizontalPanel hp = (HorizontalPanel) sender.getParent();
			Widget image = hp.getWidget(1);				
			image.setStyleName("listItemVisible");			
			sender.setStyleName("itemInList-selected");
			hp.setStyleName("itemInList-selected");
						
			m_currentSelection = (Label) sender;
		}
	}
	
	/**
	 * index is a list index; the project counts as open when the side-bar menu has a page with its
	 * name.
	 */
	protected boolean isProjectInTheSideMenu(int index) {
		return Apollo.getSideBar().getMenu().findSideBarPageInfo(getProjectList()[index].getProjectName()) != null;
	}
	
	/**
	 * Scans the project rows and returns the list index of the first label whose style name is
	 * exactly the selected style, or -1 if none is. For example, a selected label in grid row 3
	 * gives index 2.
	 */
	protected int findSelectedIndex() {
		final String SELECTED_STYLE = "itemInList-selected"; 
		for(int i=1; i < getProjectsListGrid().getRowCount(); i++) {
			Widget w =  getProjectsListGrid().getWidget(i,0);			
			HorizontalPanel hp = (HorizontalPanel) w;
			Label nameLabel = (Label) hp.getWidget(0);
			if(nameLabel.getStyleName().equals(SELECTED_STYLE))
				return i - 1;
		}	
		return -1;		
	}
	
	/**
	 * Acts on the row found by findSelectedIndex rather than on the clicked image. The project's
	 * existing side-bar page is shown if there is one; otherwise it is selected on the server and
	 * added.
	 */
	class OpenButtonClickListener implements ClickListener {
		
		public OpenButtonClickListener() { }
		
		public void onClick(Widget sender) {
									
			final int index = findSelectedIndex();
			if(index < 0)
				return;				
			
			if(isProjectInTheSideMenu(index)) 					
				Apollo.getSideBar().showPageWithName(getProjectList()[index].getProjectName());							
			else
				addProjectToMenuAndOpenIt(index);			
		}		
	}
	
	/**
	 * Opens the copy dialog with the selected project's name and id; nothing happens when no row
	 * is selected.
	 */
	class CopyButtonClickListener implements ClickListener {
		
		public CopyButtonClickListener() { } 
		
		public void onClick(Widget sender) {
					
			final int index = findSelectedIndex();
			if(index < 0)
				return;				
								
			final CopyProjectPopUp copyProjectPopUp = new CopyProjectPopUp(getListOfProjects()[index].getProjectName(), getListOfProjects()[index].getProjectId());	
			copyProjectPopUp.show();
			copyProjectPopUp.center();	
		}
		
	}
	
	/**
	 * Asks for confirmation, then deletes by project id. On success the side-bar page with that
	 * project name is removed, this list page is shown and selected, and a full refresh rebuilds
	 * the grid.
	 */
	class DeleteButtonClickListener implements ClickListener {
		
		public DeleteButtonClickListener() { } 
		
		public void onClick(Widget sender) {
					
			final int selectedIndex = findSelectedIndex();
			if(selectedIndex < 0)
				return;	
			
			AsyncCallback callback = new AsyncCallback() {
				
				public void onSuccess(Object result) {

					// selectedIndex was captured at click time and is used against the stored list
					// as it stands when the reply arrives.
					String strName = getProjectList()[selectedIndex].getProjectName();
					Apollo.getSideBar().getMenu().removePageWithName(strName);														
					Apollo.getSideBar().showPageWithName(ProjectListPage.PROJECT_LIST_PAGE);						
					Apollo.getSideBar().m_menu.setPageSelection(ProjectListPage.PROJECT_LIST_PAGE);	
					refresh(false);					
				}

				public void onFailure(Throwable e) {
					Window.alert(e.getMessage());	
				}
			};

			String strMsg = "Delete project " + getProjectList()[selectedIndex].getProjectName() + " ?";						
			if(Window.confirm(strMsg)) {											
				final String projectId = getProjectList()[selectedIndex].getProjectId();
				getServiceHandler().deleteProject(projectId, callback);
			}

		}
		
	}
	
	/**
	 * labelIndex is a list index. The server is told to select the project first; only after it
	 * succeeds is a project page added, shown as the last page and selected by project name in the
	 * menu.
	 */
	protected void addProjectToMenuAndOpenIt(final int labelIndex) {
		
		// callback for selecting the project
    	  AsyncCallback callback = new AsyncCallback() {

  			
  			public void onSuccess(Object result) {
  				//add to the side menu  				
  				Apollo.getSideBar().addPage(ProjectPage.init(getProjectList()[labelIndex]));
  				Apollo.getSideBar().showLastPage();
  				Apollo.getSideBar().m_menu.setPageSelection(getProjectList()[labelIndex].getProjectName());	
  			}

  			public void onFailure(Throwable caught) {
  				Window.alert(caught.getMessage());  				
  			}
    	  };  
      
  	  getServiceHandler().selectProject(getProjectList()[labelIndex].getProjectId(), callback);
	}
		
	// page info for the project list page
	public static SideBarPage.SideBarPageInfo init() {
		// Each createInstance call builds a new ProjectListPage, and showCloseButton returns false
		// for this page.
		return new SideBarPage.SideBarPageInfo(PROJECT_LIST_PAGE, "Existing Projects") {
			
			@Override
			public SideBarPage createInstance() {				
				return new ProjectListPage();
			}
			
			@Override
			public boolean showCloseButton() {
				return false;
			}
		};        	
	}
  	
	/**
	 * Creates both RPC proxies and points each at the module base URL plus its service path.
	 */
	private void initServices() {
		final String baseUrl = GWT.getModuleBaseURL();
				  
        String projectServiceURLPath = "projectGeneralService";
        String serviceUrl = baseUrl + projectServiceURLPath;
        m_generalServicesHandler = (ProjectGeneralServiceAsync) GWT.create(ProjectGeneralService.class);       
        ((ServiceDefTarget) getServiceHandler()).setServiceEntryPoint(serviceUrl);        
        
        projectServiceURLPath = "overallConfigService";
        serviceUrl = baseUrl + projectServiceURLPath;
        setConfigServicesHandler((OverallConfigServiceAsync) GWT.create(OverallConfigService.class));       
        ((ServiceDefTarget) getConfigServicesHandler()).setServiceEntryPoint(serviceUrl);
	}
	
    public ProjectGeneralServiceAsync getServiceHandler() {
            return m_generalServicesHandler;
    }

	/**
	 * setProjectList and getProjectList delegate to setListOfProjects and getListOfProjects, so
	 * both pairs of names read and write the same field.
	 */
	protected void setProjectList(ProjectSummaryUiAdaptor[] listProjects) {
		setListOfProjects(listProjects);		
	}

	protected ProjectSummaryUiAdaptor[] getProjectList() {		
		return getListOfProjects();
	}
	
	/**
	 * Issues a full refresh and then starts repeating polling; the constructor has already sent
	 * one request, so the first show sends another.
	 */
	@Override
	public void onShow() {		
				
		refresh(false);
		// GWT's scheduleRepeating replaces any earlier schedule, so showing the page again does
		// not stack timers.
		m_refreshTimer.scheduleRepeating(REFRESH_PERIOD_MS);
		SideBarPanel.setBusyIndicator(false);
	}
	
	/**
	 * Stops polling while the page is hidden; onShow restarts it.
	 */
	@Override
	public void onHide() {
		m_refreshTimer.cancel();
	}

	protected Grid getProjectsListGrid() {
		return m_projectsListGrid;
	}

	protected void setListOfProjects(ProjectSummaryUiAdaptor[] listOfProjects) {
		m_listOfProjects = listOfProjects;
	}

	protected ProjectSummaryUiAdaptor[] getListOfProjects() {
		return m_listOfProjects;
	}

	protected void setConfigServicesHandler(
			OverallConfigServiceAsync configServicesHandler) {
		m_configServicesHandler = configServicesHandler;
	}

	protected OverallConfigServiceAsync getConfigServicesHandler() {
		return m_configServicesHandler;
	}	

}
