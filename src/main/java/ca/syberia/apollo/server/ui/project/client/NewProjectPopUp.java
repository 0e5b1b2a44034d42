/*
 * Lets the user create a project from a popup that asks for a name and a project type. The
 * constructor first creates the service proxy, then builds a dock with a title, a central panel
 * holding the name box, and OK/Cancel buttons. It then requests the available types; when the
 * reply arrives, CallBackForGetTypes fills a grid of radio buttons with descriptions and adds it
 * to the central panel. Each key release in the name box asks the server to validate the name and
 * restyles the box. OK sends the name and the checked type's label to createNewProject, and on
 * success replaces this popup with an EditProjectPopup for the returned project.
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

public class NewProjectPopUp extends ShadowPopupPanel
{
	protected final class ClickedOKButtonListener implements ClickListener
	{
		public void onClick(Widget sender) 
		{
			// On success the result is cast to ProjectSummaryUiAdaptor, and this popup is hidden
			// before the edit popup for that project is shown and centred.
			AsyncCallback callBackCreateProj = new AsyncCallback()
			{
				public void onSuccess(Object result) 
				{
					ProjectSummaryUiAdaptor projectSummaryUiAdaptor = (ProjectSummaryUiAdaptor) result;
					hide();
					EditProjectPopup editProjPopup = new EditProjectPopup(projectSummaryUiAdaptor, false);
					editProjPopup.show();
					editProjPopup.center();
			    }

				public void onFailure(Throwable caught) 
				{
					Window.alert(caught.getMessage());
				}
			};
			String projectName = getNameTextBox().getText();
			
			// Only an empty name or a missing type is rejected here. The result of the keystroke
			// validation is shown as a style and is not checked, and the type is read from
			// whichever radio button is checked.
			if ( (projectName != null) && (projectName.length() > 0) )
			{
				RadioButton checkedButton = getCheckedButton();
				if (checkedButton != null)
					getServiceHandler().createNewProject(projectName, checkedButton.getText(), callBackCreateProj);
				else
					Window.alert("Project must have a type");
			}
			else
				Window.alert("Project must have a name");
		}
	}
	
	/**
	 * Only key releases do anything: each one sends the box's current text to the server as a
	 * separate request.
	 */
	protected final class ProjectNameKeyboardListener implements KeyboardListener
	{
		public void onKeyDown(Widget sender, char keyCode, int modifiers) {}
		public void onKeyPress(Widget sender, char keyCode, int modifiers) {}
		public void onKeyUp(Widget sender, char keyCode, int modifiers) 
		{
			AsyncCallback callbackValidate = new AsyncCallback()
			{
				// The reply only changes the style: true gives gwt-TextBox-valid, false gives
				// gwt-TextBox-inValid. It never blocks the OK button.
				public void onSuccess(Object result) 
				{
					boolean validName = ((Boolean)result).booleanValue();
					if (validName)
					{
						m_nameTextBox.setStyleName("gwt-TextBox-valid");
					}
					else
					{
						m_nameTextBox.setStyleName("gwt-TextBox-inValid");
					}
				}

				public void onFailure(Throwable caught) 
				{
					Window.alert(caught.getMessage());
				}
			};
			getServiceHandler().validateProjectName(m_nameTextBox.getText(), callbackValidate);
		}
	}

	/**
	 * Receives the type names as a String[] and builds one grid row per name, with the radio
	 * button in column 0 and its description in column 1.
	 */
	protected final class CallBackForGetTypes implements AsyncCallback
	{
		VerticalPanel m_panel;
		/**
		 * Descriptions are matched to server types by position, so row i shows entry i whatever
		 * the type name is. A fifth type would index past this four-entry array and throw.
		 */
		final String[] projDecriptions = {"Used for recurring data retrievals.  Can run on specified schedules or be run manually at will.",
										"A manually-run project for retrieving a single time set.",
										"Retrieved data is specified as a set of individually entered \"shots\".", 
										"Upload a CSV-formatted trigger list to specify the data to be retrieved."};
		
		protected CallBackForGetTypes(VerticalPanel panel)
		{
			m_panel = panel;
		}
		
		public void onSuccess(Object result) 
		{
			String[] projTypesString = (String[]) result;
			// A null reply shows an alert and leaves the grid out of the panel, so
			// getCheckedButton then finds nothing and OK reports a missing type.
			if (projTypesString == null)
			{
				Window.alert("Unable to get project types");
				return;
			}
			
			int numTypes = projTypesString.length;
			
			// Resizing replaces the initial 1x2 shape. For three types the grid becomes 3 rows by
			// 2 columns.
			getProjTypesGrid().resize(numTypes, 2);
			getProjTypesGrid().setBorderWidth(1);
			getProjTypesGrid().setCellPadding(2);
			
			for (int i=0; i<numTypes; i++)
			{
				String currentType = projTypesString[i];
				// Every button shares the group "grp1", so checking one unchecks the rest. The
				// button's text is the exact string later sent as the project type.
				RadioButton currentRadio = new RadioButton("grp1", currentType);
				getProjTypesGrid().setWidget(i, 0, currentRadio);
				getProjTypesGrid().getCellFormatter().setWordWrap(i, 0, false);

				HTML description = new HTML(projDecriptions[i]);
				getProjTypesGrid().setWidget(i, 1, description);
			}
			// The grid is added under the name row only now, after the types arrive.
			m_panel.add(getProjTypesGrid());
			((RadioButton)getProjTypesGrid().getWidget(0, 0)).setChecked(true);
			// Re-centres because adding the grid changed the popup's size.
			center();
		}

		public void onFailure(Throwable caught) 
		{
			Window.alert(caught.getMessage());
		}

	}
	private ProjectGeneralServiceAsync m_serviceHandler;
	/**
	 * Placeholder shape until CallBackForGetTypes resizes it to the number of types.
	 */
	private Grid m_projTypesGrid = new Grid(1, 2);
		
	/**
	 * Package-private so the inner listeners can read it directly; assigned only through
	 * setNameTextBox so the keyboard listener is always attached.
	 */
	TextBox m_nameTextBox;
	
	public 	NewProjectPopUp()
	{
		// Must run first: the type request below and every listener go through the handler it
		// sets.
		initService();
		
		DockPanel dock = new DockPanel();
		dock.setStyleName("gwt-TabBar");
		dock.setWidth("500");
		dock.setBorderWidth(3);
		dock.setSpacing(5);

		HorizontalPanel titlePanel = createTitlePanel();
		titlePanel.setWidth("100%");
		dock.setBorderWidth(3);
		dock.add(titlePanel, DockPanel.NORTH);
		dock.setCellHorizontalAlignment(titlePanel, HasHorizontalAlignment.ALIGN_CENTER);
		dock.setCellVerticalAlignment(titlePanel, HasVerticalAlignment.ALIGN_MIDDLE);

		VerticalPanel centralPanel = createCentralPanel();
		dock.add(centralPanel, DockPanel.CENTER);
		dock.setCellHorizontalAlignment(centralPanel, HasHorizontalAlignment.ALIGN_CENTER);
		
		HorizontalPanel buttonPanel = createButtonPanel();
		dock.add(buttonPanel, DockPanel.SOUTH);
		dock.setCellHorizontalAlignment(buttonPanel, HasHorizontalAlignment.ALIGN_CENTER);
		dock.setCellVerticalAlignment(buttonPanel, HasVerticalAlignment.ALIGN_MIDDLE);

		// The request is asynchronous, so the popup is built and shown without the type grid,
		// which appears when the callback runs.
		AsyncCallback callbackForGetTypes = new CallBackForGetTypes(centralPanel);
		getServiceHandler().getAvailableProjectTypes(callbackForGetTypes);

		this.setWidget(dock);
	}

	private HorizontalPanel createTitlePanel()
	{
		HorizontalPanel horiPanel = new HorizontalPanel();
		horiPanel.setStyleName("SideBar-Info");
		
		HTML folder = new HTML("<IMG SRC=\"folder_new.gif\" ALT=\"\">");
		horiPanel.add(folder);
		horiPanel.setCellHorizontalAlignment(folder, HasHorizontalAlignment.ALIGN_CENTER);
		horiPanel.setCellVerticalAlignment(folder, HasVerticalAlignment.ALIGN_MIDDLE);

		HTML htmlEditProject = new HTML("Create New Project");
		htmlEditProject.setWordWrap(false);
		horiPanel.add(htmlEditProject);
		horiPanel.setCellHorizontalAlignment(htmlEditProject, HasHorizontalAlignment.ALIGN_CENTER);
		
		HTML folder2 = new HTML("<IMG SRC=\"folder_new.gif\" ALT=\"\">");
		horiPanel.add(folder2);
		horiPanel.setCellHorizontalAlignment(folder2, HasHorizontalAlignment.ALIGN_CENTER);
		horiPanel.setCellVerticalAlignment(folder2, HasVerticalAlignment.ALIGN_MIDDLE);
		
		return horiPanel;
	}

	private VerticalPanel createCentralPanel()
	{
		VerticalPanel mainPanel = new VerticalPanel();
		mainPanel.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);

		final int FIELD_WIDTH = 50;
		final int SPACING = 5;

		HorizontalPanel projNamePanel = new HorizontalPanel();
		projNamePanel.setSpacing(SPACING);

		HTML projNameLabel = new HTML("<b>Project Name : </b>");
		projNameLabel.setWordWrap(false);
		projNamePanel.add(projNameLabel);
		
		// setNameTextBox also registers the validation listener. The box starts styled invalid
		// because it starts empty.
		setNameTextBox(new TextBox());
		m_nameTextBox.setStyleName("gwt-TextBox-inValid");
		getNameTextBox().setVisibleLength(FIELD_WIDTH);
		
		projNamePanel.add(getNameTextBox());
		mainPanel.add(projNamePanel);
		
		return mainPanel;
	}

	private HorizontalPanel createButtonPanel()
	{
		final int SPACING = 5;
		
		HorizontalPanel buttonsPanel = new HorizontalPanel();
		buttonsPanel.setWidth("100%");
		buttonsPanel.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);
		buttonsPanel.setSpacing(SPACING);
		
		Button ok = new Button("OK");
		ok.setWidth("100");
		ok.addClickListener(new ClickedOKButtonListener());
		buttonsPanel.add(ok);

		Button cancel = new Button("Cancel");
		cancel.setWidth("100");
		cancel.addClickListener(new ClickListener()
		{
			public void onClick(Widget sender) 
			{
				hide();
			}
		});
		buttonsPanel.add(cancel);

		return buttonsPanel;
	}
	
	private void initService()
	{
		// GWT.create builds the client proxy. Its endpoint is the module base URL followed by
		// "projectGeneralService".
		setServiceHandler( (ProjectGeneralServiceAsync) GWT.create(ProjectGeneralService.class) );
		ServiceDefTarget endpoint = (ServiceDefTarget) getServiceHandler();
		String moduleRelativeURL = GWT.getModuleBaseURL() + "projectGeneralService";
		endpoint.setServiceEntryPoint(moduleRelativeURL);		
	}

	/**
	 * Returns the first checked button in column 0, or null when none is checked. Rows whose
	 * first cell holds no RadioButton are skipped.
	 */
	protected RadioButton getCheckedButton()
	{
		for (int i=0; i < getProjTypesGrid().getRowCount(); i++)
		{
			// The cast assumes column 0 holds only radio buttons; an empty cell gives null and is
			// skipped.
			RadioButton radioButton = (RadioButton)getProjTypesGrid().getWidget(i, 0);
			if ((radioButton != null) && radioButton.isChecked())
				return radioButton;
		}
		return null;
	}

	protected void setProjTypesGrid(Grid projTypesGrid)
	{
		m_projTypesGrid = projTypesGrid;
	}

	protected Grid getProjTypesGrid()
	{
		return m_projTypesGrid;
	}

	/**
	 * Each call adds a new listener to the box passed in, so setting the same box twice makes each
	 * key release send two validation requests.
	 */
	protected void setNameTextBox(TextBox nameTextBox)
	{
		m_nameTextBox = nameTextBox;
		m_nameTextBox.addKeyboardListener(new ProjectNameKeyboardListener());
	}
	
	protected TextBox getNameTextBox()
	{
		return m_nameTextBox;
	}
	
	protected void setServiceHandler(ProjectGeneralServiceAsync serviceHandler)
	{
		m_serviceHandler = serviceHandler;
	}

	protected ProjectGeneralServiceAsync getServiceHandler()
	{
		return m_serviceHandler;
	}

}
