package ca.syberia.apollo.server.ui.project.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.ServiceDefTarget;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.ChangeListener;
import com.google.gwt.user.client.ui.ClickListener;
import com.google.gwt.user.client.ui.FlexTable;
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
 * Page for defining shots (shot time plus pre- and post-time windows) and for listing and removing
 * them through the shots RPC service. All server calls are asynchronous, so each one is handled by
 * one of the callbacks below.
 */
public class ProjectTypeShotsPage extends SideBarPage {

	private final static int SPACING = 3;
	/**
	 * Shared sentinel for "not yet valid". It is the initial value of all three shot fields, and
	 * the page compares the server's validated shot time against it.
	 */
	private final static int INVALID = -1;
	private final static int SEC_PER_MIN = 60;
	private final static int SEC_PER_HOUR = 60 * SEC_PER_MIN;
	private final static String SECONDS = "Seconds";
	private final static String MINUTES = "Minutes";
	private final static String HOURS = "Hours";

	private ProjectTypeShotsServiceAsync m_serviceHandler;

	private long m_shotTimeNanos = INVALID;
	private int m_preTime = INVALID;
	private int m_postTime = INVALID;

	final TextBox m_shotTimeTextBox = new TextBox();
	final TextBox m_preTimeTextBox = new TextBox();
	final ListBox m_preTimeListBox = new ListBox();
	final TextBox m_postTimeTextBox = new TextBox();
	final ListBox m_postTimeListBox = new ListBox();
	final ListBox m_shotListBox = new ListBox();

	/**
	 * Receives the boxed Long from validateShotTime. A result equal to INVALID marks the text box
	 * invalid, and any other value is kept as the shot time in nanoseconds.
	 */
	AsyncCallback m_asyncUpdateShotTime = new AsyncCallback() {
		public void onSuccess(Object result) {
			// update the field
			setShotTimeNanos(((Long) result).longValue());

			if (getShotTimeNanos() == INVALID)
				m_shotTimeTextBox.setStyleName("gwt-TextBox-inValid");
			else
				m_shotTimeTextBox.setStyleName("gwt-TextBox-valid");
		}

		public void onFailure(Throwable e) {
			Window.alert(e.getMessage());
		}
	};

	/**
	 * A false result leaves the list unchanged and shows no alert. Only a true result triggers a
	 * full refetch of the shot list.
	 */
	final AsyncCallback m_asyncUpdateShotAdded = new AsyncCallback() {
		public void onSuccess(Object result) {
			if (((Boolean) result).booleanValue()) {
				// update the list
				getServiceHandler().getAllShots(m_asyncUpdateShotList);
			}
		}

		public void onFailure(Throwable e) {
			Window.alert(e.getMessage());
		}
	};

	final AsyncCallback m_asyncUpdateShotsRemoved = new AsyncCallback() {
		public void onSuccess(Object result) {
			if (((Boolean) result).booleanValue()) {
				// update the list
				getServiceHandler().getAllShots(m_asyncUpdateShotList);
			} else {
				Window.alert("Problem removing shots");
			}
		}

		public void onFailure(Throwable e) {
			Window.alert(e.getMessage());
		}
	};

	/**
	 * Shared by getAllShots and removeAllShots. The list box is always cleared first, so a null
	 * result leaves it empty.
	 */
	final AsyncCallback m_asyncUpdateShotList = new AsyncCallback() {
		public void onSuccess(Object result) {
			// add the new shot(s) to the list box
			m_shotListBox.clear();

			String[] shotArray = (String[]) result;
			// removeAllShots returns no result, leaving the list empty
			if (shotArray == null)
				return;
			for (int i = 0; i < shotArray.length; i++) {
				m_shotListBox.addItem(shotArray[i]);
			}
		}

		public void onFailure(Throwable e) {
			Window.alert(e.getMessage());
		}
	};

	// ****************** CONSTRUCTOR *******************************

	public ProjectTypeShotsPage() {
		// Must run before any widget listener can fire, because every listener goes through
		// getServiceHandler().
		initService();

		// Use a vertical panel to hold everything together
		VerticalPanel floater = new VerticalPanel();
		floater.setStyleName("gwt-TabBar");
		floater.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);
		floater.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
		floater.setSpacing(SPACING);

		// Use a table to layout the shot parameters
		FlexTable vpTable = new FlexTable();
		vpTable.addStyleName("gwt-TabBar");

		vpTable.setCellPadding(SPACING);
		floater.add(vpTable);

		// Display the format for shot specification
		vpTable.setWidget(0, 1, new HTMLPanel("yyyy-mm-dd hh:mm:ss"));
		vpTable.getFlexCellFormatter().setColSpan(0, 1, 2);

		// Display the widgets for shot time definition
		vpTable.setWidget(1, 0, new HTML("<b>Shot Time:</b>"));

		vpTable.setWidget(1, 1, m_shotTimeTextBox);
		vpTable.getFlexCellFormatter().setColSpan(1, 1, 2);

		m_shotTimeTextBox.addKeyboardListener(new KeyboardListener() {
			public void onKeyDown(Widget sender, char keyCode, int modifiers) {
			}

			public void onKeyPress(Widget sender, char keyCode, int modifiers) {
			}

			// Every key release sends the whole current text to the server. The shot time only
			// changes when the response arrives.
			public void onKeyUp(Widget sender, char keyCode, int modifiers) {
				// validate the input - call the service to handle this
				getServiceHandler()
						.validateShotTime(m_shotTimeTextBox.getText(),
								m_asyncUpdateShotTime);
			}
		});

		// put an "Add" button at the end of the row
		Button button = new Button();
		vpTable.setWidget(1, 2, button);
		button.setWidth("100px");
		button.setText("Add");
		button.addClickListener(new ClickListener() {
			public void onClick(Widget sender) {
				// check for valid inputs
				if (getPreShotSecs() >= 0 && getPostShotSecs() >= 0
						&& getShotTimeNanos() != INVALID
						&& (getPreShotSecs() > 0 || getPostShotSecs() > 0)) {
					// create a ShotInfo object for this shot
					ShotInfo shotInfo = new ShotInfo(getShotTimeNanos(),
							getPreShotSecs(), getPostShotSecs(), 0.0, 0.0);

					// add shot to the server
					getServiceHandler().addShot(shotInfo,
							m_asyncUpdateShotAdded);
				} else {
					Window.alert("Invalid shot parameters");
				}
			}
		});

		// display the widgets for the pre-shot time duration
		vpTable.setWidget(2, 0, new HTML("<b>Pre Time: </b>"));

		vpTable.setWidget(2, 1, m_preTimeTextBox);
		m_preTimeTextBox.setText("0");
		m_preTimeTextBox.setWidth("39px");

		m_preTimeTextBox.addKeyboardListener(new KeyboardListener() {
			public void onKeyDown(Widget sender, char keyCode, int modifiers) {
			}

			public void onKeyPress(Widget sender, char keyCode, int modifiers) {
			}

			public void onKeyUp(Widget sender, char keyCode, int modifiers) {
				doPreTimeUpdate();
			}
		});

		vpTable.setWidget(2, 2, m_preTimeListBox);
		m_preTimeListBox.setSize("83px", "19px");
		m_preTimeListBox.setSelectedIndex(0);
		// The items must exist before doPreTimeUpdate runs below, because it reads the selected
		// item's text.
		m_preTimeListBox.addItem(SECONDS);
		m_preTimeListBox.addItem(MINUTES);
		m_preTimeListBox.setVisibleItemCount(1);

		m_preTimeListBox.addChangeListener(new ChangeListener() {
			public void onChange(Widget sender) {
				doPreTimeUpdate();
			}
		});

		// till a valid update is done set pre time to 0
		doPreTimeUpdate();

		// display the widgets for the post shot duration
		vpTable.setWidget(2, 3, new HTML("<b>Post Time: </b>"));

		vpTable.setWidget(2, 4, m_postTimeTextBox);
		// Post time defaults to 90 in the first unit listed, Seconds.
		m_postTimeTextBox.setText("90");
		m_postTimeTextBox.setWidth("39px");

		m_postTimeTextBox.addKeyboardListener(new KeyboardListener() {
			public void onKeyDown(Widget sender, char keyCode, int modifiers) {
			}

			public void onKeyPress(Widget sender, char keyCode, int modifiers) {
			}

			public void onKeyUp(Widget sender, char keyCode, int modifiers) {
				doPostTimeUpdate();
			}
		});

		vpTable.setWidget(2, 5, m_postTimeListBox);
		m_postTimeListBox.setSize("86px", "19px");
		m_postTimeListBox.addItem(SECONDS);
		m_postTimeListBox.addItem(MINUTES);
		m_postTimeListBox.setVisibleItemCount(1);

		m_postTimeListBox.addChangeListener(new ChangeListener() {
			public void onChange(Widget sender) {
				doPostTimeUpdate();
			}
		});

		// till the user does a valid update set the post time to 90
		doPostTimeUpdate();

		// put a horizontal rule under the widgets
		vpTable.setWidget(3, 0, new HTML("<hr/>"));
		vpTable.getFlexCellFormatter().setColSpan(3, 0, 6);

		// allow user to view the list of shot events and remove them
		vpTable.setWidget(4, 0, new HTMLPanel("Shot List"));
		vpTable.setWidget(4, 1, m_shotListBox);
		m_shotListBox.setWidth("64%");

		vpTable.getFlexCellFormatter().setColSpan(4, 1, 5);
		m_shotListBox.setMultipleSelect(true);
		m_shotListBox.setVisibleItemCount(10);

		// put out the "Remove" buttons
		HorizontalPanel removePanel = new HorizontalPanel();
		removePanel
				.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);

		Button removeButton = new Button();
		removePanel.add(removeButton);
		removeButton.setText("Remove");

		removeButton.addClickListener(new ClickListener() {
			public void onClick(Widget sender) {
				// get the index of the first selected item
				int index1 = m_shotListBox.getSelectedIndex();

				if (index1 == -1)
					return;

				// find the end at which selection has been removed
				int index2 = index1;
				// The scan stops at the first unselected item, so only the contiguous run starting
				// at index1 is sent. For example, selecting items 2, 3 and 5 removes only 2 and 3.
				while ((index2 < m_shotListBox.getItemCount())
						&& (m_shotListBox.isItemSelected(index2)))
					index2++;

				// create a list of shot names to be removed from the server
				int numShots = index2 - index1;
				// numShots is at least 1, because index1 itself is selected.
				String shotNames[] = new String[numShots];
				for (int i = 0; i < numShots; i++)
					shotNames[i] = m_shotListBox.getItemText(index1 + i);

				// remove shots
				getServiceHandler().removeShots(shotNames,
						m_asyncUpdateShotsRemoved);
			}
		});

		Button removeAllButton = new Button();
		removePanel.add(removeAllButton);
		removeAllButton.addClickListener(new ClickListener() {
			public void onClick(Widget sender) {
				// removeAllShots returns nothing, so the list callback gets null and just clears
				// the box without refetching.
				getServiceHandler().removeAllShots(m_asyncUpdateShotList);
			}
		});
		removeAllButton.setText("Remove All");

		floater.add(removePanel);

		// Wraps the assembled panel as this page's widget. The initial shot list is requested only
		// after the page is built.
		initWidget(floater);

		// update shot list
		getServiceHandler().getAllShots(m_asyncUpdateShotList);
	}

	// ****************** MEMBER FUNCTIONS *******************************

	private void initService() {
		// Specify the URL at which the service is located.
		m_serviceHandler = (ProjectTypeShotsServiceAsync) GWT
				.create(ProjectTypeShotsService.class);
		// The GWT.create proxy also implements ServiceDefTarget. The entry point is the module
		// base URL followed by relativeURL.
		ServiceDefTarget endpoint = (ServiceDefTarget) m_serviceHandler;
		endpoint.setServiceEntryPoint(GWT.getModuleBaseURL()
				+ ProjectTypeShotsService.relativeURL);

	}

	/**
	 * Parses the pre-time text, styles both boxes, and stores the result in seconds. m_preTime is
	 * reset before parsing, so a failed parse keeps no earlier value.
	 */
	protected void doPreTimeUpdate() {
		// check if pre time value is valid number
		m_preTime = INVALID;
		try {
			m_preTime = Integer.parseInt(m_preTimeTextBox.getText().toString());
		} catch (NumberFormatException e) {
			m_preTimeTextBox.setStyleName("gwt-TextBox-inValid");
		}

		// can't have pre and post time both be zero!
		if (m_preTime < 0 || (m_preTime == 0 && m_postTimeTextBox.getText()
				.equals("0")))

			m_preTimeTextBox.setStyleName("gwt-TextBox-inValid");

		else {
			m_preTimeTextBox.setStyleName("gwt-TextBox-valid");
			// make post time valid if currently a zero
			if (m_postTimeTextBox.getText().equals("0"))
				m_postTimeTextBox.setStyleName("gwt-TextBox-valid");
		}

		// now correct for hours and minutes multipliers
		int index = m_preTimeListBox.getSelectedIndex();
		String timeUnits = m_preTimeListBox.getItemText(index);
		// Scaling happens after validation, so the stored value is in seconds. For example, 2 with
		// Minutes selected gives 120.
		if (timeUnits.equalsIgnoreCase(HOURS))
			m_preTime *= SEC_PER_HOUR;
		else if (timeUnits.equalsIgnoreCase(MINUTES))
			m_preTime *= SEC_PER_MIN;

	}

	/**
	 * Mirror of doPreTimeUpdate for the post-time window, with the same zero rule and unit
	 * scaling.
	 */
	protected void doPostTimeUpdate() {
		// check if post time value is valid number
		m_postTime = INVALID;
		try {
			m_postTime = Integer.parseInt(m_postTimeTextBox.getText()
					.toString());
		} catch (NumberFormatException e) {
			m_postTimeTextBox.setStyleName("gwt-TextBox-inValid");
		}

		// can't have pre and post time both be zero!
		if (m_postTime < 0 || m_postTime == 0
				&& m_preTimeTextBox.getText().equals("0"))

			m_postTimeTextBox.setStyleName("gwt-TextBox-inValid");

		else {
			m_postTimeTextBox.setStyleName("gwt-TextBox-valid");
			// make pre time valid if currently a zero
			if (m_preTimeTextBox.getText().equals("0"))
				m_preTimeTextBox.setStyleName("gwt-TextBox-valid");
		}

		// now correct for hours and minutes multipliers
		int index = m_postTimeListBox.getSelectedIndex();
		String timeUnits = m_postTimeListBox.getItemText(index);
		// For example, 3 with Minutes selected stores 180 seconds.
		if (timeUnits.equalsIgnoreCase(HOURS))
			m_postTime *= SEC_PER_HOUR;
		else if (timeUnits.equalsIgnoreCase(MINUTES))
			m_postTime *= SEC_PER_MIN;
	}

	// ****************** GETTERS & SETTERS *******************************

	protected long getShotTimeNanos() {
		return m_shotTimeNanos;
	}

	protected int getPreShotSecs() {
		return m_preTime;
	}

	protected int getPostShotSecs() {
		return m_postTime;
	}

	protected ProjectTypeShotsServiceAsync getServiceHandler() {
		return m_serviceHandler;
	}

	protected void setShotTimeNanos(long nanos) {
		m_shotTimeNanos = nanos;
	}

}
