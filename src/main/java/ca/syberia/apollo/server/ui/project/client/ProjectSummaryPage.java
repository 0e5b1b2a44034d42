/*
 * Shows a project's summary page in the GWT client. The page has a general-info grid, a
 * store-specification list beside a statistics table, and an output-settings table. The
 * constructor first builds each section with a create method, then fills it with the matching
 * populate method. Most values arrive through asynchronous RPC callbacks that write into fixed row
 * and column cells, so the create and populate methods must agree on those positions. onShow
 * fetches a fresh copy of the project and starts a repeating timer that keeps the general row and
 * busy indicator current; onHide stops the timer. m_project holds the latest project snapshot
 * shared by these paths.
 */
package ca.syberia.apollo.server.ui.project.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.ServiceDefTarget;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.VerticalPanel;

import java.util.List;

public class ProjectSummaryPage extends SideBarPage {

	/**
	 * Seconds in each unit; getFileIntervalStr divides by these to find the largest unit that
	 * divides the interval exactly.
	 */
	private static final int SEC_PER_MIN = 60;
	private static final int SEC_PER_HOUR = 60 * 60;
	private static final int SEC_PER_DAY = 24 * 60 * 60;

	/**
	 * Unit words placed after the number in the formatted file interval.
	 */
	private static final String SECONDS = "Seconds";
	private static final String MINUTES = "Minutes";
	private static final String HOURS = "Hours";
	private static final String DAYS = "Days";

	/**
	 * Polling period in milliseconds for m_refreshTimer, which onShow starts.
	 */
	private static final int REFRESH_PERIOD_MS = 5000;

	/**
	 * RPC proxies, each bound to its endpoint in initServices; every call through them is
	 * asynchronous and answers through a callback.
	 */
	private ChannelSelectServiceAsync m_channelSelectService;
	private ProjectGeneralServiceAsync m_projectInfoService;
	private OutputFormatServiceAsync m_outputFormatService;
	private OutputLocationServiceAsync m_outputLocationService;
	private StoreSelectionServiceAsync m_storeSelectService;
	
	/**
	 * Row 0 holds the headings and row 1 the values; the column order matches both
	 * createGeneralInfoTable's labels and populateGeneralInfoTable.
	 */
	final Grid m_generalInfoGrid = new Grid(2, 5); // two rows, five columns
	final Grid m_storeSpecGrid = new Grid(2, 1); // two rows, 1 column

	/**
	 * Column 0 holds the labels and column 1 the values; the rows are fixed by position (0 stores,
	 * 1 channels, 2 start, 3 end, 4 files, 5 interval or events).
	 */
	final FlexTable m_statisticsGrid = new FlexTable();
	/**
	 * Row 0 holds the headings and row 1 the values; row 2 of column 3 holds the sort and combine
	 * checkboxes for formats other than Seisan.
	 */
	final FlexTable m_outputGrid = new FlexTable();

	final CheckBox m_ch1CheckBox = new CheckBox("Ch1");
	final CheckBox m_ch2CheckBox = new CheckBox("Ch2");
	final CheckBox m_ch3CheckBox = new CheckBox("Ch3");

	/**
	 * Latest project snapshot; onShow compares its modification time with a freshly fetched copy,
	 * and the refresh callbacks replace it.
	 */
	private ProjectSummaryUiAdaptor m_project;

	/**
	 * Holds the store list and the statistics table side by side, each in a cell with 50% width.
	 */
	final VerticalPanel m_pagePanel;
	final HorizontalPanel m_storesChannelsSubPanel;
	final ListBox m_storeSpecListBox = new ListBox(); 

	/**
	 * Order matters here: initServices must run before the populate calls, which use the proxies,
	 * and each panel must exist before the create methods add to it. Sections appear top to bottom
	 * in the order they are added.
	 */
	public ProjectSummaryPage(ProjectSummaryUiAdaptor project) {
		super();
		setProject(project);
		initServices();

		m_pagePanel = new VerticalPanel();
		// Makes the vertical panel this widget's root, so every later section is added to it.
		initWidget(m_pagePanel);
		m_pagePanel.setStyleName("gwt-TabBar");
		m_pagePanel.setWidth("100%");

		AbsolutePanel spacer0 = new AbsolutePanel();
		spacer0.setHeight("20");
		m_pagePanel.add(spacer0);
		
		HTML generalHeading = new HTML("<b>General :</b>");
		m_pagePanel.add(generalHeading);
		createGeneralInfoTable();

		AbsolutePanel spacer1 = new AbsolutePanel();
		spacer1.setHeight("20");
		m_pagePanel.add(spacer1);
		
		HTML storesHeading = new HTML("<b>Stores, Channels, Time :<b>", false);
		m_pagePanel.add(storesHeading);
		m_storesChannelsSubPanel = new HorizontalPanel();
		m_pagePanel.add(m_storesChannelsSubPanel);
		m_storesChannelsSubPanel.setWidth("100%");

		// Widgets added to a HorizontalPanel go left to right, so this gives store list, then a
		// 20-pixel gap, then statistics.
		createStoreSpecificationsList();
		
		AbsolutePanel spacer5 = new AbsolutePanel();
		spacer5.setWidth("20");
		m_storesChannelsSubPanel.add(spacer5);
		
		// The project is needed here to choose the label of the last statistics row.
		createStatisticsTable(project);

		AbsolutePanel spacer2 = new AbsolutePanel();
		spacer2.setHeight("20");
		m_pagePanel.add(spacer2);

		HTML outputHeading = new HTML("<b>Output :</b>");
		m_pagePanel.add(outputHeading);

		createOutputFormatTable();

		// Populating comes last because it writes into cells that the create methods have already
		// laid out. The RPC results fill their cells later, in whatever order they arrive.
		populateGeneralInfoTable(project);
		populateStoreSpecificationsList();
		populateOutputFormatTable();
		populateStatisticsTable(project);
	}

	/**
	 * Each proxy is made with GWT.create, and its entry point is set to the module base URL plus
	 * the service name, for example base + "outputFormatService".
	 */
	private void initServices() {
		String baseUrl = GWT.getModuleBaseURL();
		String moduleRelativeURL = baseUrl + "outputFormatService";
		m_outputFormatService = GWT.create(OutputFormatService.class);
		((ServiceDefTarget) m_outputFormatService).setServiceEntryPoint(moduleRelativeURL);

		moduleRelativeURL = baseUrl + "outputLocationService";
		m_outputLocationService = GWT.create(OutputLocationService.class);
		((ServiceDefTarget) m_outputLocationService).setServiceEntryPoint(moduleRelativeURL);

		moduleRelativeURL = baseUrl + "storeSelectionService";
		m_storeSelectService = GWT.create(StoreSelectionService.class);
		((ServiceDefTarget) m_storeSelectService).setServiceEntryPoint(moduleRelativeURL);
		
		moduleRelativeURL = baseUrl + "channelSelectService";
		m_channelSelectService = GWT.create(ChannelSelectService.class);
		((ServiceDefTarget) getSelectedChannelsService()).setServiceEntryPoint(moduleRelativeURL);

		moduleRelativeURL = baseUrl + "projectGeneralService";
		m_projectInfoService = GWT.create(ProjectGeneralService.class);
		((ServiceDefTarget) getProjectInfoService()).setServiceEntryPoint(moduleRelativeURL);
	}

	/**
	 * Alignment and no-wrap are also set on the row 1 cells now, because cell formatting belongs
	 * to the cell and stays in place when populateGeneralInfoTable later swaps the widgets.
	 */
	private void createGeneralInfoTable() {

		String[] labels =  {"Created",  "Modified",  "Status",  "Last Run",  "Next Run"};

		m_pagePanel.add(m_generalInfoGrid);
		m_generalInfoGrid.setWidth("100%");
		m_generalInfoGrid.setBorderWidth(1);

		for(int i=0; i < labels.length; i++) {
			m_generalInfoGrid.setWidget(0, i, new Label(labels[i]));
			m_generalInfoGrid.getCellFormatter().setStyleName(0, i, "gwt-GreenHTML");
			m_generalInfoGrid.getCellFormatter().setHorizontalAlignment(0, i, HasHorizontalAlignment.ALIGN_CENTER);
			m_generalInfoGrid.getCellFormatter().setHorizontalAlignment(1, i, HasHorizontalAlignment.ALIGN_CENTER);
			m_generalInfoGrid.getCellFormatter().setWordWrap(0, i, false);
			m_generalInfoGrid.getCellFormatter().setWordWrap(1, i, false);
		}
	}

	/**
	 * Replaces every row 1 widget on each call, so onShow and the timer can call it again and
	 * again without adding up content.
	 */
	protected void populateGeneralInfoTable(ProjectSummaryUiAdaptor project) {
		m_generalInfoGrid.setWidget(1, 0, new Label(project.getCreationDateTime()));
		m_generalInfoGrid.setWidget(1, 1, new Label(project.getModificationDateTime()));

		String status = project.getProjectStatus();
		Label statusLabel = new Label(status);
		// The comparison ignores case, so "Running" or "RUNNING" both get the highlighted style.
		if( status.equalsIgnoreCase("RUNNING")) {
			statusLabel.setStyleName("itemInList-selected");
		}
		m_generalInfoGrid.setWidget(1, 2, statusLabel);

		m_generalInfoGrid.setWidget(1, 3, new Label(project.getLastRunDateTime()));
		m_generalInfoGrid.setWidget(1, 4, new Label(project.getNextRunDateTime()));
	}

	private void createStoreSpecificationsList() {
		m_storesChannelsSubPanel.add(m_storeSpecGrid);
		m_storesChannelsSubPanel.setCellWidth(m_storeSpecGrid, "50%");
		m_storeSpecGrid.setSize("100%", "100%");
		m_storesChannelsSubPanel.setCellHorizontalAlignment(m_storeSpecGrid, HasHorizontalAlignment.ALIGN_LEFT);
		m_storeSpecGrid.setBorderWidth(1);

		Label heading = new Label("Store Specifications", false);
		m_storeSpecGrid.setWidget(0, 0, heading);
		heading.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);
		heading.setStyleName("gwt-GreenHTML");
		
		m_storeSpecGrid.setWidget(1, 0, m_storeSpecListBox);
		m_storeSpecListBox.setWidth("100%");
		// Shows seven entries at a time; further entries scroll.
		m_storeSpecListBox.setVisibleItemCount(7);
	}
	
	/**
	 * Clearing the list before adding lets repeated calls from onShow replace entries instead of
	 * appending to them. Each spec becomes one "type - expression" entry. On failure the message
	 * is shown in an alert and the list keeps its old contents.
	 */
	protected void populateStoreSpecificationsList() {
		AsyncCallback<List<StoreSpecificationUiAdapter>> callback = 
			new AsyncCallback<List<StoreSpecificationUiAdapter>>() {
			public void onSuccess(List<StoreSpecificationUiAdapter> result) {
				m_storeSpecListBox.clear();
				for (StoreSpecificationUiAdapter spec: result) { 
					m_storeSpecListBox.addItem(spec.getType() + " - " + spec.getExpression());
				}
			}

			public void onFailure(Throwable caught) {
				Window.alert(caught.getMessage());
			}
		};

		m_storeSelectService.getSelectedSpecifications(callback);
	}

	private void createStatisticsTable(ProjectSummaryUiAdaptor project) {
		m_storesChannelsSubPanel.add(m_statisticsGrid);
		m_statisticsGrid.setSize("100%", "100%");
		m_storesChannelsSubPanel.setCellHorizontalAlignment(m_statisticsGrid, HasHorizontalAlignment.ALIGN_RIGHT);
		m_storesChannelsSubPanel.setCellWidth(m_statisticsGrid, "50%");
		m_statisticsGrid.setBorderWidth(1);
		// Six rows; the " ... " placeholder in the last row is relabelled below to suit the
		// project.
		final String[] labels =  {
				"Selected Stores",
				"Selected Channels",
				"Start Time",
				"End Time",
				"Files Produced"," ... " };
		// Parallel to labels and indexed with the same i, so both arrays must keep the same
		// length.
		String[] toolTips = {
				"",
				"",
				"",
				"",
				"Takes into account the number of selected instruments, and whether they are combined on output into a single file",
				""
		};

		for(int i=0; i < labels.length; i++) {
			Label label = new Label(labels[i]);
			label.setTitle(toolTips[i]);
			m_statisticsGrid.setWidget(i, 0, label);
			m_statisticsGrid.getCellFormatter().setStyleName(i, 0, "gwt-GreenHTML");
			m_statisticsGrid.getCellFormatter().setHorizontalAlignment(i, 0, HasHorizontalAlignment.ALIGN_CENTER);
			m_statisticsGrid.getCellFormatter().setHorizontalAlignment(i, 1, HasHorizontalAlignment.ALIGN_CENTER);
			m_statisticsGrid.getCellFormatter().setWordWrap(i, 0, false);
			m_statisticsGrid.getCellFormatter().setWordWrap(i, 1, false);
		}

		// Other choices: File interval | Shots | Triggers | Events
		int lastRowIndex = labels.length - 1;
		
		// Checked in order: a positive file interval wins whatever the type is. Otherwise the type
		// is compared ignoring case, and if none of them matches, the " ... " placeholder stays.
		// populateStatisticsTable uses the same interval test to fill this row's value.
		if( project.getFileIntervalSecs() > 0 ) {
			m_statisticsGrid.setWidget(lastRowIndex, 0, new Label("File Interval"));
			
		} else if( project.getProjectType().equalsIgnoreCase("Controlled Source") ) {
			m_statisticsGrid.setWidget(lastRowIndex, 0, new Label("Shots"));
				
		} else if( project.getProjectType().equalsIgnoreCase("Triggers") ) {
			m_statisticsGrid.setWidget(lastRowIndex, 0, new Label("Triggers"));
			
		} else if( project.getProjectType().equalsIgnoreCase("Events") ) {
			m_statisticsGrid.setWidget(lastRowIndex, 0, new Label("Events"));
		}		
	}

	
	/**
	 * Rows 0 and 1 show "retrieving info ..." until their callbacks replace it. Rows 2, 3 and 5
	 * are filled right away from proj, and row 4 from an RPC. The requests are sent without
	 * waiting on one another.
	 */
	protected void populateStatisticsTable(final ProjectSummaryUiAdaptor proj) {
		m_statisticsGrid.setWidget(0, 1, new Label("retrieving info ..."));
		m_statisticsGrid.getWidget(0, 1).setStyleName("itemInList-selected");

		m_statisticsGrid.setWidget(1, 1, new Label("retrieving info ..."));
		m_statisticsGrid.getWidget(1, 1).setStyleName("itemInList-selected");

		AsyncCallback<List<RetrievalStoreUiAdapter>> storeCountCallback = new AsyncCallback<List<RetrievalStoreUiAdapter>>() {
			public void onSuccess(List<RetrievalStoreUiAdapter> storesList) {
				int count = storesList.size();
				m_statisticsGrid.setWidget(0, 1, new Label(String.valueOf(count)));
				// A store count of zero or less gets the invalid style.
				if( count <= 0 ) {
					m_statisticsGrid.getWidget(0, 1).setStyleName("status-value-inValid");
				}
			}

			public void onFailure(Throwable caught) {
				// On failure the count is shown as "?" with the invalid style.
				m_statisticsGrid.setWidget(0, 1, new Label("?"));
				m_statisticsGrid.getWidget(0, 1).setStyleName("status-value-inValid");
			}
		};
		m_storeSelectService.getSelectedStores(storeCountCallback);

		// number of selected and total channels
		AsyncCallback<Integer> totalChannelsCallback = new AsyncCallback<Integer>() {
			public void onSuccess(Integer numTotalChannels) {
				final String numTotalChannelsStr = String.valueOf(numTotalChannels.intValue());

				AsyncCallback<Integer> selectedChannelsCallback = new AsyncCallback<Integer>() {
					public void onSuccess(Integer numSelectedChannels) {
						String numSelectedChannelsStr = String.valueOf(numSelectedChannels.intValue());
						m_statisticsGrid.setWidget(1, 1, new Label(numSelectedChannelsStr + " of " + numTotalChannelsStr));
						// Zero selected channels is flagged with the invalid style.
						if( numSelectedChannelsStr.equals("0") ) {
							m_statisticsGrid.getWidget(1, 1).setStyleName("status-value-inValid");
						}
					}

					public void onFailure(Throwable caught) {
						m_statisticsGrid.setWidget(1, 1, new Label("? of ?"));
						m_statisticsGrid.getWidget(1, 1).setStyleName("status-value-inValid");
					}
				};
				getSelectedChannelsService().getNumberOfSelectedChannels(selectedChannelsCallback);
			}

			public void onFailure(Throwable caught) {
				Window.alert(caught.getMessage());
			}
		};
		getSelectedChannelsService().getTotalNumberOfChannels(totalChannelsCallback);

		// Files Produced
		AsyncCallback<Integer> filesCallback = new AsyncCallback<Integer>() {
			public void onSuccess(Integer filesProduced) {
				String countStr = String.valueOf(filesProduced.intValue());
				Label label = new Label();
				// For Archive projects the count is per day. If the file interval is longer than a
				// day (for example 172800 seconds), the text is prefixed with "< ", as in "< 1
				// (per day)". Other types show the plain count.
				if( proj.getProjectType().equalsIgnoreCase("Archive")) {
					if( proj.getFileIntervalSecs() > SEC_PER_DAY ) {
						label.setText("< " + countStr + " (per day)");
					} else {
						label.setText(countStr + " (per day)");
					}
				} else {
					label.setText(countStr);
				}
				// Row 4 is the "Files Produced" row.
				m_statisticsGrid.setWidget(4, 1, label);			
			}

			public void onFailure(Throwable caught) {
				Window.alert(caught.getMessage());
			}
		};

		m_projectInfoService.getNumberOfFilesProduced(filesCallback);


		// Start time and end time
		String dataStartDateTime = proj.getDataStartDateTime();
		m_statisticsGrid.setWidget(2, 1, new Label(dataStartDateTime));
		String dataEndDateTime = proj.getDataEndDateTime();
		m_statisticsGrid.setWidget(3, 1, new Label(dataEndDateTime));

		// File interval, or number of discrete events
		if( proj.getFileIntervalSecs() > 0 ) {
			String fileIntervalStr = getFileIntervalStr(proj.getFileIntervalSecs());
			m_statisticsGrid.setWidget(5, 1, new Label(fileIntervalStr));

		} else {
			String discreteEvents = String.valueOf(proj.getNumDiscreteEvents());
			m_statisticsGrid.setWidget(5, 1, new Label(discreteEvents));
		}
	}

	/**
	 * Picks the largest unit that divides the interval exactly, testing days, then hours, then
	 * minutes, and falls back to seconds. For example, 172800 gives "2 Days" and 7200 gives "2
	 * Hours". 5400 gives "90 Minutes", since 5400 % 3600 = 1800 but 5400 % 60 = 0, and 90 gives
	 * "90 Seconds". Zero returns null; in this class it is only called with a positive interval.
	 */
	private String getFileIntervalStr(int fileIntervalSecs) {
		if( fileIntervalSecs == 0 ) return null;

		String str = String.valueOf(fileIntervalSecs) + " " + SECONDS;       

		if( fileIntervalSecs % SEC_PER_DAY == 0 ) {
			int num = fileIntervalSecs / SEC_PER_DAY;
			str = String.valueOf(num) + " " + DAYS;
		} 
		else if( fileIntervalSecs % SEC_PER_HOUR == 0 ) {
			int num = fileIntervalSecs / SEC_PER_HOUR;
			str = String.valueOf(num) + " " + HOURS;
		}
		else if( fileIntervalSecs % SEC_PER_MIN == 0 ) {
			int num = fileIntervalSecs / SEC_PER_MIN;
			str = String.valueOf(num) + " " + MINUTES;
		}

		return str;
	}

	/**
	 * Four heading columns; row 1 cells are aligned and set to no-wrap ahead of time, as in the
	 * general table.
	 */
	private void createOutputFormatTable() {
		m_pagePanel.add(m_outputGrid);
		m_outputGrid.setWidth("100%");
		m_outputGrid.setBorderWidth(1);

		String[] labels =  {"Base Directory",  "SubDirectory Spec",  "FileName Spec", "Format"};

		for(int i=0; i < labels.length; i++) {
			m_outputGrid.setWidget(0, i, new Label(labels[i]));
			m_outputGrid.getCellFormatter().setStyleName(0, i, "gwt-GreenHTML");
			m_outputGrid.getCellFormatter().setHorizontalAlignment(0, i, HasHorizontalAlignment.ALIGN_CENTER);
			m_outputGrid.getCellFormatter().setHorizontalAlignment(1, i, HasHorizontalAlignment.ALIGN_CENTER);
			m_outputGrid.getCellFormatter().setWordWrap(0, i, false);
			m_outputGrid.getCellFormatter().setWordWrap(1, i, false);
		}
	}

	/**
	 * Sends four independent requests, each filling one row 1 cell. A failure shows an alert and
	 * leaves that cell as it was.
	 */
	protected void populateOutputFormatTable() {
		AsyncCallback<String> directoryCallback = new AsyncCallback<String>() {
			public void onSuccess(String result) {
				m_outputGrid.setWidget(1, 0, new Label(result));
			}

			public void onFailure(Throwable caught) {
				Window.alert(caught.getMessage());
			}
		};
		m_outputLocationService.getDirectory(directoryCallback);

		AsyncCallback<String> subDirectoryCallback = new AsyncCallback<String>() {
			public void onSuccess(String result) {
				m_outputGrid.setWidget(1, 1, new Label(result));
			}

			public void onFailure(Throwable caught) {
				Window.alert(caught.getMessage());
			}
		};
		m_outputLocationService.getSubDirectorySpec(subDirectoryCallback);

		AsyncCallback<String> fileNameCallback = new AsyncCallback<String>() {
			public void onSuccess(String result) {
				m_outputGrid.setWidget(1, 2, new Label(result));
			}

			public void onFailure(Throwable caught) {
				Window.alert(caught.getMessage());
			}
		};
		m_outputLocationService.getFileNameSpec(fileNameCallback);

		AsyncCallback<OutputFormatUiAdapter> formatCallback = new AsyncCallback<OutputFormatUiAdapter>() {
			public void onSuccess(OutputFormatUiAdapter result) {
				OutputFormatUiAdapter format = result;
				String type = format.getOutputFormatType();

				// For Seisan only the type is shown, and rows 2 and 3 of column 3 are cleared,
				// removing any checkbox panel from an earlier populate. Any other type shows
				// read-only sort and combine flags in row 2; MiniSEED also gets its record size
				// appended, for example "MiniSEED (512)".
				if( type.equals("Seisan")) {
					m_outputGrid.setWidget(1, 3, new Label(type) );

					m_outputGrid.clearCell(2, 3);
					m_outputGrid.clearCell(3, 3);
				} else {

					if( type.equals("MiniSEED")) {
						type += " (" + String.valueOf(format.getRecordSize()) + ")";
					}
					m_outputGrid.setWidget(1, 3, new Label(type) );

					CheckBox sortedCheckBox = new CheckBox("Sorted");
					// Disabled so the checkboxes only show the saved settings and cannot be
					// changed here.
					sortedCheckBox.setEnabled(false);
					sortedCheckBox.setChecked(format.isSort());

					CheckBox combinedCheckBox = new CheckBox("Combined");
					combinedCheckBox.setEnabled(false);
					combinedCheckBox.setChecked(format.isCombine());

					HorizontalPanel containerPanel = new HorizontalPanel();
					containerPanel.setWidth("100%");
					containerPanel.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);
					// Combined is added before Sorted, so it appears to the left.
					containerPanel.add(combinedCheckBox);
					containerPanel.add(sortedCheckBox);
					m_outputGrid.setWidget(2, 3, containerPanel);
				}
			}

			public void onFailure(Throwable caught) {
				Window.alert(caught.getMessage());
			}
		};
		m_outputFormatService.getOutputFormatSettings(formatCallback);
	}

	@Override
	public void onShow() {
		// Updates the busy indicator from the cached status right away, before the fresh copy
		// arrives.
		ProjectPage.updateBusyIndicator(getProject().getProjectStatus());

		// make an RPC call to get the latest info on this project, to make sure
		// its up-to-date
		AsyncCallback<ProjectSummaryUiAdaptor> method = 
			new AsyncCallback<ProjectSummaryUiAdaptor>() {

			public void onSuccess(ProjectSummaryUiAdaptor freshProject) {
				ProjectPage.updateBusyIndicator(freshProject.getProjectStatus());
				populateGeneralInfoTable(freshProject);
				
				// The cached time must be read before setProject overwrites it. If the times are
				// equal, only the general row was refreshed and the cached project is kept.
				String timeBeforeRefresh = getProject().getModificationDateTime();
				String timeAfterRefresh = freshProject.getModificationDateTime();
				if( timeAfterRefresh.equals(timeBeforeRefresh) ) {
					return;	// already up-to-date
				} else {
					// want to refresh the part of the summary if projct modification
					// datestamp changed
					populateStoreSpecificationsList();
					// Passes freshProject directly, because m_project is not replaced until the
					// next line runs.
					populateStatisticsTable(freshProject);
					populateOutputFormatTable();
					setProject(freshProject);
				}			
			}

			public void onFailure(Throwable caught) {
				Window.alert(caught.getMessage());
			}
		};
		getProjectInfoService().getProjectByName(getProject().getProjectName(), method);
		// Polling starts as soon as the request is sent, not when it answers. In GWT, rescheduling
		// a Timer cancels its earlier schedule, so showing the page again does not stack timers.
		m_refreshTimer.scheduleRepeating(REFRESH_PERIOD_MS);
	}

	@Override
	public void onHide() {
		// Stops polling while the page is hidden; onShow restarts it.
		m_refreshTimer.cancel();
	}

	/** the timer execute on each repeat */
	Timer m_refreshTimer = new Timer() { // every 5 seconds

		// Runs every REFRESH_PERIOD_MS. It fetches the project by name, stores it, then refreshes
		// the general row and busy indicator from it. Any failed request cancels the timer, so
		// polling stays off until onShow runs again.
		public void run() {
		
			AsyncCallback<ProjectSummaryUiAdaptor> callback = 
				new AsyncCallback<ProjectSummaryUiAdaptor>() {

				public void onSuccess(ProjectSummaryUiAdaptor freshProject) {
					// The project is stored first so that the following calls read the fresh copy
					// through getProject.
					setProject(freshProject);
					populateGeneralInfoTable(getProject());
					ProjectPage.updateBusyIndicator(getProject().getProjectStatus());
				}

				public void onFailure(Throwable caught) {
					m_refreshTimer.cancel();
				}	
			};
			getProjectInfoService().getProjectByName(getProject().getProjectName(), callback);
		}
	};


	protected ProjectGeneralServiceAsync getProjectInfoService() {
		return m_projectInfoService;
	}

	protected ProjectSummaryUiAdaptor getProject() {
		return m_project;
	}

	protected ChannelSelectServiceAsync getSelectedChannelsService() {
		return m_channelSelectService;
	}

	/**
	 * Replacing the snapshot changes what onShow compares against on its next run.
	 */
	protected void setProject(ProjectSummaryUiAdaptor project) {
		m_project = project;
	}
}
