/*
 * Shows a popup for editing the global logging, retry, output-location defaults and name-mapping
 * settings, talking to the server through three GWT RPC services. The constructor first creates
 * the service proxies, then builds the title, form and button panels, and finally asks the server
 * for the current configuration. The m_initConfigSettings callback then fills every field and
 * requests a sample output path. Key-release listeners validate the base directory and station
 * table file name and refresh the sample path through the shared m_asyncUpdateSamplePath callback.
 * gatherConfigInfo turns the current field values into an OverallConfigUiAdapter for the OK
 * button, the Edit popup and every sample-path request.
 */
package ca.syberia.apollo.server.ui.project.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.ServiceDefTarget;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.ClickListener;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.KeyboardListener;
import com.google.gwt.user.client.ui.RadioButton;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

public class OverallConfigPopup extends ShadowPopupPanel {

	/**
	 * The three service proxies are assigned in initServices, which the constructor runs before
	 * any widget or listener can issue a call.
	 */
	OverallConfigServiceAsync m_overallConfigService;
	OutputLocationServiceAsync m_outputLocationService;
	ScnlTableServiceAsync m_scnlTableService;

	/**
	 * The widget order inside this panel (Info, Verbose, Debug) is also the index order that
	 * gatherConfigInfo and m_initConfigSettings use.
	 */
	HorizontalPanel m_logVerbosityRadioButtonPanel;
	TextBox m_logLocationTextBox;
	TextBox m_baseDirTextBox;
	/**
	 * This button is created when the field is initialised, so it already exists when
	 * createDefaultsGrid places it and attaches its listener.
	 */
	Button m_createDirButton = new Button("Create");
	TextBox m_scnlTableFileNameTextBox;
	TextBox m_subDirSpecTextBox;
	TextBox m_fileNameSpecTextBox;
	TextBox m_maxRetrievalsTextBox;
	TextBox m_numRetriesTextBox;
	TextBox m_retryIntervalTextBox;
	TextBox m_networkNameTextBox;
	TextBox m_locationTextBox;
	TextBox m_channel1NameTextBox;
	TextBox m_channel2NameTextBox;
	TextBox m_channel3NameTextBox;
	/**
	 * Written by m_asyncUpdateSamplePath and handed, with its current style name, to the
	 * subdirectory spec popup so that popup can update it too.
	 */
	HTML m_sampleOutputPathHtml;

	public OverallConfigPopup() {

		// This must come first, because the last constructor step and all listeners call through
		// these service fields.
		initServices();

		DockPanel dockPanel = new DockPanel();
		dockPanel.setStyleName("gwt-TabBar");
		dockPanel.setBorderWidth(3);
		dockPanel.setSpacing(5);

		HorizontalPanel titlePanel = createTitlePanel();
		titlePanel.setWidth("100%");
		dockPanel.add(titlePanel,DockPanel.NORTH);
		dockPanel.setCellHorizontalAlignment(titlePanel, HasHorizontalAlignment.ALIGN_CENTER);
		dockPanel.setCellVerticalAlignment(titlePanel, HasVerticalAlignment.ALIGN_MIDDLE);
		
		VerticalPanel centralPanel = createCentralPanel();
		dockPanel.add(centralPanel,DockPanel.CENTER);
		dockPanel.setCellHorizontalAlignment(centralPanel, HasHorizontalAlignment.ALIGN_CENTER);
		
		HorizontalPanel buttonPanel = createButtonPanel();
		dockPanel.add(buttonPanel,DockPanel.SOUTH);
		dockPanel.setCellHorizontalAlignment(buttonPanel, HasHorizontalAlignment.ALIGN_CENTER);
		dockPanel.setCellVerticalAlignment(buttonPanel, HasVerticalAlignment.ALIGN_MIDDLE);
		
		setWidget(dockPanel);

		// m_initConfigSettings is a field initialiser, so it exists before the constructor body
		// runs. The request goes out only after every text box has been created, so its success
		// handler never writes to a null field.
		m_overallConfigService.getOverallConfig(m_initConfigSettings);
	}

	private HorizontalPanel createTitlePanel() {
		HorizontalPanel panel = new HorizontalPanel();
		panel.setStyleName("SideBar-Info");
		
		HTML iconLeft = new HTML("<IMG SRC=\"configure.gif\" ALT=\"\">");
		panel.add(iconLeft);
		panel.setCellHorizontalAlignment(iconLeft, HasHorizontalAlignment.ALIGN_CENTER);
		panel.setCellVerticalAlignment(iconLeft, HasVerticalAlignment.ALIGN_MIDDLE);
		HTML titleText = new HTML("Behaviour and Defaults");
		titleText.setWordWrap(false);
		panel.add(titleText);
		panel.setCellHorizontalAlignment(titleText, HasHorizontalAlignment.ALIGN_CENTER);
		
		HTML iconRight = new HTML("<IMG SRC=\"configure.gif\" ALT=\"\">");
		panel.add(iconRight);
		panel.setCellHorizontalAlignment(iconRight, HasHorizontalAlignment.ALIGN_CENTER);
		panel.setCellVerticalAlignment(iconRight, HasVerticalAlignment.ALIGN_MIDDLE);
		
		return panel;
	}

	private VerticalPanel createCentralPanel() {
		VerticalPanel panel = new VerticalPanel();
		panel.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);
		panel.setWidth("100%");
		
		Grid grid = createBehaviourGrid();
		panel.add(grid);

		HTML html = new HTML("<hr/>");
		html.setWidth("100%");
		panel.add(html);
		
		grid = createDefaultsGrid();
		panel.add(grid);

		HorizontalPanel samplePathPanel = new HorizontalPanel();
		samplePathPanel.add(new HTML("<b>Sample Path:&nbsp</b>"));
		panel.add(samplePathPanel);
		m_sampleOutputPathHtml = new HTML();
		samplePathPanel.add(m_sampleOutputPathHtml);
		panel.setCellHorizontalAlignment(samplePathPanel, HasHorizontalAlignment.ALIGN_CENTER);

		html = new HTML("<hr/>");
		html.setWidth("50%");
		panel.add(html);
		html.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);
		
		grid = createNameMappingGrid();
		panel.add(grid);
		
		return panel;
	}

	private Grid createBehaviourGrid() {

		// The grid has four rows: verbosity, log location, maximum retrievals, and the retry pair
		// packed into a nested grid in column 1.
		Grid grid = new Grid(4,2);
		
		HTML label = new HTML("Log Verbosity :");
		label.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_RIGHT);
		grid.setWidget(0,0,label);
		m_logVerbosityRadioButtonPanel = createLogVerbosityButtons();
		m_logVerbosityRadioButtonPanel.setWidth("100%");
		grid.setWidget(0,1,m_logVerbosityRadioButtonPanel);

		label = new HTML("Log Location :");
		label.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_RIGHT);
		grid.setWidget(1,0,label);
		m_logLocationTextBox = new TextBox();
		m_logLocationTextBox.setStyleName("gwt-TextBox-valid");
		grid.setWidget(1,1,m_logLocationTextBox);
		m_logLocationTextBox.setVisibleLength(40);
		
		label = new HTML("Maximum Number of Retrieval Attempts :");
		label.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_RIGHT);
		label.setTitle("The maximum number of attempts to retrieve a range before it is declared unretrievable");
		grid.setWidget(2,0,label);
		m_maxRetrievalsTextBox = new TextBox();
		m_maxRetrievalsTextBox.setStyleName("gwt-TextBox-valid");
		grid.setWidget(2,1,m_maxRetrievalsTextBox);
		m_maxRetrievalsTextBox.setVisibleLength(5);
		
		final String retryTitle = "The number of times to retry, in case of network connectivity problems";
		label = new HTML("Number Of Retries :");
		label.setTitle(retryTitle);
		label.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_RIGHT);
		grid.setWidget(3,0,label);
		// This 1x3 sub-grid places the retries box, the interval label and the interval box side
		// by side in a single cell of the outer grid.
		Grid subGrid = new Grid(1,3);
		subGrid.setWidth("100%");
		m_numRetriesTextBox = new TextBox();
		m_numRetriesTextBox.setTitle(retryTitle);
		m_numRetriesTextBox.setVisibleLength(5);
		m_numRetriesTextBox.setStyleName("gwt-TextBox-valid");
		subGrid.setWidget(0,0,m_numRetriesTextBox);
		label = new HTML("Retry Interval (secs):");
		label.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_RIGHT);
		subGrid.setWidget(0,1,label);
		m_retryIntervalTextBox = new TextBox();
		m_retryIntervalTextBox.setVisibleLength(5);
		m_retryIntervalTextBox.setStyleName("gwt-TextBox-valid");
		subGrid.setWidget(0,2,m_retryIntervalTextBox);
		subGrid.getCellFormatter().setHorizontalAlignment(0, 2, 
				HasHorizontalAlignment.ALIGN_RIGHT);
		grid.setWidget(3,1,subGrid);

		return grid;
	}

	private Grid createDefaultsGrid() {

		// The third column holds only the Create button (row 1) and the Edit button (row 2).
		Grid grid = new Grid(4,3);
		final String defaultsTitle = "This will be the default value used by all projects.  The default can be changed for each individual project.";
		
		HTML label = new HTML("<b>Station Table File Name :<b>");
		grid.setWidget(0,0,label);
		m_scnlTableFileNameTextBox = new TextBox();
		m_scnlTableFileNameTextBox.setTitle(defaultsTitle);
		grid.setWidget(0,1,m_scnlTableFileNameTextBox);
		m_scnlTableFileNameTextBox.setVisibleLength(40);
		// Each key release sends the whole current name to the server for validation, and the box
		// is restyled valid or invalid from the Boolean reply.
		m_scnlTableFileNameTextBox.addKeyboardListener(new ScnlTableFileNameKeyboardListener());

		label = new HTML("<b>Base Directory :</b>");
		label.setTitle(defaultsTitle);
		label.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_RIGHT);
		grid.setWidget(1,0,label);
		m_baseDirTextBox = new TextBox();
		m_baseDirTextBox.setTitle(defaultsTitle);
		grid.setWidget(1,1,m_baseDirTextBox);
		m_baseDirTextBox.setVisibleLength(40);
		m_baseDirTextBox.addKeyboardListener(new BaseDirectoryKeyboardListener());
		grid.setWidget(1,2,m_createDirButton);
		m_createDirButton.setWidth("100px");
		m_createDirButton.addClickListener(new CreateDirListener());

		label = new HTML("<b>Subdirectories :<b>");
		label.setTitle(defaultsTitle);
		label.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_RIGHT);
		grid.setWidget(2,0,label);
		m_subDirSpecTextBox = new TextBox();
		m_subDirSpecTextBox.setTitle(defaultsTitle);
		grid.setWidget(2,1,m_subDirSpecTextBox);
		m_subDirSpecTextBox.setVisibleLength(40);
		// The subdirectory and filename boxes share one listener, so typing in either one
		// refreshes the sample path.
		m_subDirSpecTextBox.addKeyboardListener(new OutputSamplePathKeyboardListener());

		label = new HTML("<b>Filename :<b>");
		label.setTitle(defaultsTitle);
		label.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_RIGHT);
		grid.setWidget(3,0,label);
		m_fileNameSpecTextBox = new TextBox();
		m_fileNameSpecTextBox.setTitle(defaultsTitle);
		grid.setWidget(3,1,m_fileNameSpecTextBox);
		m_fileNameSpecTextBox.setVisibleLength(40);
		m_fileNameSpecTextBox.addKeyboardListener(new OutputSamplePathKeyboardListener());

		Button button = new Button("Edit");
		button.setWidth("100");
		button.setTitle("Edit the subdirectory and filename specs");
		grid.setWidget(2,2,button);
		// The Edit popup receives a config snapshot taken at click time plus the live spec boxes
		// and sample-path widget, so its edits land directly in this form. gatherConfigInfo runs
		// first, so non-numeric retry fields throw before the popup opens.
		button.addClickListener(new ClickListener() {
			public void onClick(Widget sender) {
				SubDirectorySpecPopup popup = new SubDirectorySpecPopup(gatherConfigInfo(),m_subDirSpecTextBox,m_fileNameSpecTextBox,m_sampleOutputPathHtml,
						m_sampleOutputPathHtml.getStyleName()
				);
				popup.show();
				popup.center();
			}});

		return grid;
	}
	
	private Grid createNameMappingGrid() {
		// The grid is 2x6, but row 0 uses only columns 0 to 3 (network and location). Row 1 uses
		// all six columns for the three channel label and box pairs.
		Grid grid = new Grid(2,6);
		HTML label = new HTML("<b>Network Name : </b>");
		label.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_RIGHT);
		grid.setWidget(0,0,label);
		m_networkNameTextBox = new TextBox();
		grid.setWidget(0,1,m_networkNameTextBox);
		m_networkNameTextBox.setVisibleLength(2);
		
		grid.setWidget(0,2,new HTML("<b>Location : </b>"));
		m_locationTextBox = new TextBox();
		grid.setWidget(0,3,m_locationTextBox);
		m_locationTextBox.setVisibleLength(2);
		
		grid.setWidget(1,0,new HTML("<b>Channel 1 Name : </b>"));
		m_channel1NameTextBox = new TextBox();
		m_channel1NameTextBox.setVisibleLength(3);
		grid.setWidget(1,1,m_channel1NameTextBox);
		grid.setWidget(1,2,new HTML("<b>Channel 2 Name : </b>"));
		m_channel2NameTextBox = new TextBox();
		m_channel2NameTextBox.setVisibleLength(3);
		grid.setWidget(1,3,m_channel2NameTextBox);
		grid.setWidget(1,4,new HTML("<b>Channel 3 Name : </b>"));
		m_channel3NameTextBox = new TextBox();
		m_channel3NameTextBox.setVisibleLength(3);
		grid.setWidget(1,5,m_channel3NameTextBox);
		
		return grid;
	}

	private HorizontalPanel createLogVerbosityButtons() {

		HorizontalPanel panel = new HorizontalPanel();
		panel.setWidth("100%");

		// All three buttons share the group name "logVerbosity", so checking one unchecks the
		// others. Info starts checked, so a choice exists before the server reply arrives.
		RadioButton rb = new RadioButton("logVerbosity","Info");
		rb.setChecked(true);
		panel.add(rb);
		panel.add(new RadioButton("logVerbosity","Verbose"));
		panel.add(new RadioButton("logVerbosity","Debug"));

		return panel;
	}
	
	private HorizontalPanel createButtonPanel() {
		HorizontalPanel panel = new HorizontalPanel();
		panel.setWidth("100%");
		panel.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);
		panel.setSpacing(5);

		Button button = new Button("OK");
		button.setWidth("100px");
		button.addClickListener(new ClickListener() {
			public void onClick(Widget sender) {
				// The popup closes only after the server accepts the save. On failure it stays
				// open with the alert, so the user's edits are kept.
				AsyncCallback callback = new AsyncCallback() {
					public void onSuccess(Object result) {
						hide();
					}
	
					public void onFailure(Throwable caught) {
						Window.alert(caught.getMessage());
					}
				};
				// Building the adapter parses the three numeric boxes; empty or non-integer text
				// throws NumberFormatException here, and no RPC is sent.
				OverallConfigUiAdapter config = gatherConfigInfo();
				m_overallConfigService.setOverallConfig(config,callback);
			}
		});
		panel.add(button);
 	
		button = new Button("Cancel");
		button.setWidth("100px");
		button.addClickListener(new ClickListener() {
			public void onClick(Widget sender) {
				// Cancel sends nothing, so the server configuration is unchanged.
				hide();
			}
		});
		panel.add(button);
		
		return panel;
	}

	// package-private so inner listeners can access the current UI settings
	OverallConfigUiAdapter gatherConfigInfo() {
 		// The loop stops at the first checked button. Because the constructor checks Info, one is
 		// normally found; if none were checked, button would end on the last widget, Debug.
 		RadioButton button = (RadioButton)m_logVerbosityRadioButtonPanel.getWidget(0);
 		for (int i = 0; i < m_logVerbosityRadioButtonPanel.getWidgetCount(); i++) {
 			button = (RadioButton)m_logVerbosityRadioButtonPanel.getWidget(i);
 			if (button.isChecked()) {
 				break;
 			}
 		}
		// Upper-casing the label gives INFO, VERBOSE or DEBUG; for example "Verbose" becomes
		// "VERBOSE". m_initConfigSettings matches these case-insensitively.
		String logVerbosity  = button.getText().toUpperCase();
		// trim lets surrounding spaces pass, so " 5 " becomes 5. Empty or non-numeric text throws
		// NumberFormatException, and so does every caller of this method.
		int maxRetrievalAttempts = (new Integer(m_maxRetrievalsTextBox.getText().trim())).intValue();
		int numRetries = (new Integer(m_numRetriesTextBox.getText().trim())).intValue();
		int retryIntervalSecs = (new Integer(m_retryIntervalTextBox.getText().trim())).intValue();

		// The argument order must match the OverallConfigUiAdapter constructor. Note that the
		// station table file name goes last even though it appears first on screen.
		OverallConfigUiAdapter config = new OverallConfigUiAdapter(logVerbosity,
				m_logLocationTextBox.getText(),m_baseDirTextBox.getText(),m_subDirSpecTextBox.getText(),
				m_fileNameSpecTextBox.getText(),
				maxRetrievalAttempts,numRetries,retryIntervalSecs,
				m_networkNameTextBox.getText(),m_locationTextBox.getText(),
				m_channel1NameTextBox.getText(),m_channel2NameTextBox.getText(),
				m_channel3NameTextBox.getText(),
				m_scnlTableFileNameTextBox.getText()
		);

		return config;
	}

	private void initServices() {
		// Each proxy is pointed at the module base URL plus a service name. The config service
		// takes its name from OverallConfigService.relativeURL; the other two names are literal
		// here.
		String moduleRelativeURL = GWT.getModuleBaseURL() + OverallConfigService.relativeURL;
		m_overallConfigService 	= (OverallConfigServiceAsync) GWT.create(OverallConfigService.class);
		ServiceDefTarget endpoint = (ServiceDefTarget) m_overallConfigService;
		endpoint.setServiceEntryPoint(moduleRelativeURL);

		moduleRelativeURL = GWT.getModuleBaseURL() + "outputLocationService";
		m_outputLocationService  = (OutputLocationServiceAsync) GWT.create(OutputLocationService.class);
		endpoint = (ServiceDefTarget) m_outputLocationService;
		endpoint.setServiceEntryPoint(moduleRelativeURL);
	
		moduleRelativeURL = GWT.getModuleBaseURL() + "scnlTableService";
		m_scnlTableService  = (ScnlTableServiceAsync) GWT.create(ScnlTableService.class);
		endpoint = (ServiceDefTarget) m_scnlTableService;
		endpoint.setServiceEntryPoint(moduleRelativeURL);
	}

	/**
	 * Asks the server to create the directory named in the base directory box. A true reply means
	 * it was created and false means it already existed; both reset the box to the valid style,
	 * while a failure marks it invalid.
	 */
	protected final class CreateDirListener implements ClickListener {
		public void onClick(Widget sender) {
			AsyncCallback callback = new AsyncCallback() {
				public void onSuccess(Object result) {
					m_baseDirTextBox.setStyleName("gwt-TextBox-valid");
					if (((Boolean)result).booleanValue()) {
						Window.alert("Base Directory created successfully.");
					} else {
						Window.alert("Directory already exists.");
					}
				}
				public void onFailure(Throwable caught) {
					m_baseDirTextBox.setStyleName("gwt-TextBox-inValid");
					Window.alert(caught.getMessage());
				}
			};
			m_outputLocationService.createBaseDirectory(m_baseDirTextBox.getText(),callback);
		}
	}

	/**
	 * Only key-up does any work, so each request carries the text after the keystroke has been
	 * applied.
	 */
	protected final class BaseDirectoryKeyboardListener implements KeyboardListener {
		public void onKeyDown(Widget sender, char keyCode, int modifiers) {
		}
		public void onKeyPress(Widget sender, char keyCode, int modifiers) {
		}
		public void onKeyUp(Widget sender, char keyCode, int modifiers) {
			AsyncCallback callback = new AsyncCallback() {
				public void onSuccess(Object result) {
					if (((Boolean)result).booleanValue()) {
						m_baseDirTextBox.setStyleName("gwt-TextBox-valid");
					} else {
						m_baseDirTextBox.setStyleName("gwt-TextBox-inValid");
					}
					// The sample path is requested only after validation succeeds, so a failed
					// validation call leaves the previous sample path shown.
					m_outputLocationService.getSampleOutputPath(gatherConfigInfo(),m_asyncUpdateSamplePath);
				}
				public void onFailure(Throwable caught) {
					Window.alert(caught.getMessage());
				}
			};
			m_outputLocationService.validateDirectory(m_baseDirTextBox.getText(),callback);			
		}
	}

	protected final class ScnlTableFileNameKeyboardListener implements KeyboardListener {
		public void onKeyDown(Widget sender, char keyCode, int modifiers) {
		}
		public void onKeyPress(Widget sender, char keyCode, int modifiers) {
		}
		public void onKeyUp(Widget sender, char keyCode, int modifiers) {
			AsyncCallback callback = new AsyncCallback() {
				public void onSuccess(Object result) {
					if (((Boolean)result).booleanValue()) {
						m_scnlTableFileNameTextBox.setStyleName("gwt-TextBox-valid");
					} else {
						m_scnlTableFileNameTextBox.setStyleName("gwt-TextBox-inValid");
					}
				}
				public void onFailure(Throwable caught) {
					Window.alert(caught.getMessage());
				}
			};
			m_scnlTableService.validateFileName(m_scnlTableFileNameTextBox.getText(),callback);			
		}
	}
	
	/**
	 * Each key release sends the entire current configuration, not just the edited spec, because
	 * the sample path depends on the base directory and both specs.
	 */
	protected final class OutputSamplePathKeyboardListener implements KeyboardListener {
		public void onKeyDown(Widget sender, char keyCode, int modifiers) {
		}
		public void onKeyPress(Widget sender, char keyCode, int modifiers) {
		}
		public void onKeyUp(Widget sender, char keyCode, int modifiers) {
			m_outputLocationService.getSampleOutputPath(gatherConfigInfo(),m_asyncUpdateSamplePath);
		}
	}
	
	/**
	 * One callback is shared by the base directory listener, the spec listener and the initial
	 * load. A null result shows the raw concatenation in the invalid style; for example "/data" +
	 * "sub" + "f" displays "/datasubf", with no separators. A non-null result is set as HTML, so
	 * markup in the server's string is rendered.
	 */
	AsyncCallback m_asyncUpdateSamplePath = new AsyncCallback() {
		public void onSuccess(Object result) {
			if (result == null) {
				m_sampleOutputPathHtml.setStyleName("status-value-inValid");
				m_sampleOutputPathHtml.setText(m_baseDirTextBox.getText() + m_subDirSpecTextBox.getText() + m_fileNameSpecTextBox.getText());
			} else {
				m_sampleOutputPathHtml.setStyleName("status-value-valid");
				m_sampleOutputPathHtml.setHTML((String)result);
			}
		}

		public void onFailure(Throwable caught) {
			Window.alert(caught.getMessage());
		}
	};
	
	/**
	 * Handles the reply to the constructor's getOverallConfig call and copies every adapter value
	 * into the matching widget.
	 */
	final AsyncCallback m_initConfigSettings = new AsyncCallback() {

		// This is an asynchronous method to set the UI to reflect the initial
		// overall config state.  Callback objects are constructed in the form
		// of asynchronous callbacks. These callbacks can be notified when an
		// asynchronous call succeeds or fails.
		public void onSuccess(Object result) {
			// update logging fields
			OverallConfigUiAdapter uiAdapter = (OverallConfigUiAdapter)result;
			// The comparison ignores case. DEBUG selects index 2, VERBOSE index 1, and any other
			// value, INFO included, falls back to Info at index 0.
			String logVerbosity = uiAdapter.getLogVerbosity();
			if (logVerbosity.equalsIgnoreCase("DEBUG")) {
				((RadioButton)m_logVerbosityRadioButtonPanel.getWidget(2)).setChecked(true);
			} else if (logVerbosity.equalsIgnoreCase("VERBOSE")) {
				((RadioButton)m_logVerbosityRadioButtonPanel.getWidget(1)).setChecked(true);
			} else {
				((RadioButton)m_logVerbosityRadioButtonPanel.getWidget(0)).setChecked(true);
			}
			m_logLocationTextBox.setText(uiAdapter.getLogLocation());
			
			// update output fields
			m_baseDirTextBox.setText(uiAdapter.getBaseDirectory());
			m_scnlTableFileNameTextBox.setText(uiAdapter.getScnlFileName());
			m_subDirSpecTextBox.setText(uiAdapter.getSubdirSpec());
			m_fileNameSpecTextBox.setText(uiAdapter.getFileNameSpec());

			// Concatenating with "" turns the int into text, for example 3 becomes "3", which
			// gatherConfigInfo parses back with trim and Integer.
			m_maxRetrievalsTextBox.setText(""+uiAdapter.getMaxRetrievals());
			m_numRetriesTextBox.setText(""+uiAdapter.getNumRetries());
			m_retryIntervalTextBox.setText(""+uiAdapter.getRetryIntervalSecs());

			// update name mapping fields
			m_networkNameTextBox.setText(uiAdapter.getNetworkName());
			m_locationTextBox.setText(uiAdapter.getLocation());
			m_channel1NameTextBox.setText(uiAdapter.getChannel1Name());
			m_channel2NameTextBox.setText(uiAdapter.getChannel2Name());
			m_channel3NameTextBox.setText(uiAdapter.getChannel3Name());

			// refresh sample output path
			m_outputLocationService.getSampleOutputPath(gatherConfigInfo(),m_asyncUpdateSamplePath);
		}

		// On failure the fields keep their initial contents, so the numeric boxes stay empty until
		// the user fills them.
		public void onFailure(Throwable caught) {
			Window.alert(caught.getMessage());
		}
	};
}
