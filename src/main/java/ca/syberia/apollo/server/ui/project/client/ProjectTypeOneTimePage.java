/*
 * Lets the user set a one-time project's start time, either an end time or a duration, and a file
 * interval, keeping each box in step with values the server computes. Every edit is sent through
 * the project-specific RPC service. Its callback styles the box valid or invalid from the reply
 * and then asks the server for the dependent value, so end time and duration are recomputed on the
 * server, not locally. The two radio buttons decide which of end time or duration is editable and
 * which is derived. Changes that can affect it end by refetching the files-produced count from the
 * general service.
 */
package ca.syberia.apollo.server.ui.project.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.ServiceDefTarget;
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
import com.google.gwt.user.client.ui.RadioButton;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

public class ProjectTypeOneTimePage extends SideBarPage {
	private static final int SPACING = 5;
	
	/**
	 * Seconds per unit, used both to turn a typed value into seconds and to pick the largest unit
	 * that divides a server value evenly.
	 */
	private static final int SEC_PER_MIN = 60;
	private static final int SEC_PER_HOUR = 3600;
	private static final int SEC_PER_DAY = 24 * 3600;
	
	/**
	 * Unit names, matched against the selected list item's text. Items are added in this order, so
	 * list indices 0 to 3 are Seconds, Minutes, Hours and Days.
	 */
	private static final String SECONDS = "Seconds";
	private static final String MINUTES ="Minutes";
	private static final String HOURS = "Hours";
	private static final String DAYS = "Days";
	
	private ProjectTypeOneTimeServiceAsync m_projectSpecificServiceHandler;
	private ProjectGeneralServiceAsync m_generalServiceHandler;
	final TextBox m_startTimeTextBox = new TextBox();               //contents of the TextBox
	/**
	 * Both radio buttons share one group name so only one stays checked; selectEndTime and
	 * selectProjectDuration also set both states explicitly.
	 */
	final RadioButton m_endTimeRadioButton = new RadioButton("oneTime-group");
	final TextBox m_endTimeTextBox = new TextBox();                 //contents of the TextBox
	final RadioButton m_projectDurationRadioButton = new RadioButton("oneTime-group");
	final TextBox m_projectDurationTextBox = new TextBox();
	final ListBox m_projectDurationLlistBox = new ListBox();
	final TextBox m_fileIntervalTextBox = new TextBox();
	final ListBox m_fileIntervalListBox = new ListBox();
	final HorizontalPanel m_statsPanel = new HorizontalPanel();
	/**
	 * Not final because repaintNumFilesProduced swaps in a new HTML widget on every refresh.
	 */
	HTML m_statsText =  new HTML("<b>0</b>");
	
	/**
	 * Creates callback object associated with the start time textbox
	 */
	AsyncCallback updateStartTimeCallback = new AsyncCallback() {
		public void onSuccess(Object result) {
			// The server's boolean says whether it accepted the typed start time. When it does,
			// the derived field is recomputed from whichever mode is checked: in duration mode the
			// end time moves, otherwise the duration is recomputed from the stored end time.
			if ((Boolean)result) {
				m_startTimeTextBox.setStyleName("gwt-TextBox-valid");
				if (m_projectDurationRadioButton.isChecked()) {
					getService().getEndTimeFromDuration(updateEndTimeFromDurationCallback);
				} else {
					getService().getProjectDurationSecsFromEndTime(initProjectDurationCallback);
				}
			} else {
				m_startTimeTextBox.setStyleName("gwt-TextBox-inValid");
			}
		}
		public void onFailure(Throwable e) {
			Window.alert(e.getMessage());
		}
	};
	
	final AsyncCallback updateEndTimeCallback = new AsyncCallback() {
		public void onSuccess(Object result) {
			// An accepted end time makes the duration the derived value, so it is fetched and
			// shown in its best-fitting unit, followed by a count refresh.
			if ((Boolean)result) {
				m_endTimeTextBox.setStyleName("gwt-TextBox-valid");
				getService().getProjectDurationSecsFromEndTime(updateProjectDurationFromEndTimeCallback);
			} else {
				m_endTimeTextBox.setStyleName("gwt-TextBox-inValid");
			}
		}
		public void onFailure(Throwable e) {
			Window.alert(e.getMessage());
		}
	};

	final AsyncCallback updateProjectDurationCallback = new AsyncCallback() {
		// Requested once the new duration is stored, so the end-time box and the count follow it.
		public void onSuccess(Object result) {
			getService().getEndTimeFromDuration(updateEndTimeFromDurationCallback);
			repaintNumFilesProduced();
		}
		public void onFailure(Throwable e) {
			Window.alert(e.getMessage());
		}
	};

	final AsyncCallback updateFileIntervalCallback = new AsyncCallback() {
		public void onSuccess(Object result) {
			repaintNumFilesProduced();
		}
		public void onFailure(Throwable e) {
			Window.alert(e.getMessage());
		}
	};
	
	/**
	 * Create callback object associated with initializing the start time textbox
	 */
	final AsyncCallback initStartTimeCallback = new AsyncCallback() {
		public void onSuccess(Object result) {
			m_startTimeTextBox.setText((String)result);
		}
		public void onFailure(Throwable e) {
			Window.alert(e.getMessage());
		}
	};
	
	final AsyncCallback initEndTimeCallback = new AsyncCallback() {
		public void onSuccess(Object result) {
			m_endTimeTextBox.setText((String)result);
			// An empty end time from the server means none is stored, so the page starts in
			// duration mode; otherwise it starts in end-time mode and pulls the matching duration.
			if (((String)result).length() != 0) {
				selectEndTime();
				getService().getProjectDurationSecsFromEndTime(updateProjectDurationFromEndTimeCallback);
			} else {
				selectProjectDuration();
			}
		}
		public void onFailure(Throwable e) {
			Window.alert(e.getMessage());
		}
	};
	
	final AsyncCallback updateEndTimeFromDurationCallback = new AsyncCallback() {
		public void onSuccess(Object result) {
			final String endTimeString = (String)result;
			m_endTimeTextBox.setText(endTimeString);
		}
		public void onFailure(Throwable e) {
			Window.alert(e.getMessage());
		}
	};
	
	final AsyncCallback initProjectDurationCallback = new AsyncCallback() {
		public void onSuccess(Object result) {
			final int duration = (Integer)result;
			updateProjectDurationValueAndUnits(duration);
			repaintNumFilesProduced();
		}
		public void onFailure(Throwable e) {
			Window.alert(e.getMessage());
		}
	};
	
	final AsyncCallback updateProjectDurationFromEndTimeCallback = new AsyncCallback() {
		public void onSuccess(Object result) {
			updateProjectDurationValueAndUnits((Integer)result);
			repaintNumFilesProduced();
		}
		public void onFailure(Throwable e) {
			Window.alert(e.getMessage());
		}
	};
	
	final AsyncCallback initFileDurationCallback = new AsyncCallback() {
		public void onSuccess(Object result) {
			updateFileIntervalValueAndUnits((Integer)result);
			repaintNumFilesProduced();
		}
		public void onFailure(Throwable e) {
			Window.alert(e.getMessage());
		}
	};
	
	/**
	 * Shows a second count in the largest unit that divides it exactly and selects that unit's
	 * list index. For example 7200 is not a multiple of 86400 but is of 3600, so Hours (index 2)
	 * and "2" are shown; 90 falls through to Seconds showing "90"; 0 divides every unit and shows
	 * as "0" Days.
	 */
	protected void updateProjectDurationValueAndUnits(int secs) {
		int valueInUnits = secs;
		String durationStr = String.valueOf(valueInUnits);
		if (secs%SEC_PER_DAY == 0) {
			m_projectDurationLlistBox.setItemSelected(3, true);
			valueInUnits = secs / SEC_PER_DAY;
			durationStr = String.valueOf(valueInUnits);
		} else if (secs%SEC_PER_HOUR == 0) {
			m_projectDurationLlistBox.setItemSelected(2, true);
			valueInUnits = secs / SEC_PER_HOUR;
			durationStr = String.valueOf(valueInUnits);
		} else if (secs%SEC_PER_MIN == 0) {
			m_projectDurationLlistBox.setItemSelected(1, true);
			valueInUnits = secs / SEC_PER_MIN;
			durationStr = String.valueOf(valueInUnits);
		} else {
			m_projectDurationLlistBox.setItemSelected(0, true);
		}
		m_projectDurationTextBox.setText(durationStr);
	}
	
	/**
	 * Same unit choice as updateProjectDurationValueAndUnits, applied to the file interval box and
	 * its list.
	 */
	protected void updateFileIntervalValueAndUnits(int secs) {
		int valueInUnits = secs;
		String durationStr = String.valueOf(valueInUnits);
		if (secs%SEC_PER_DAY == 0) {
			m_fileIntervalListBox.setItemSelected(3, true);
			valueInUnits = secs / SEC_PER_DAY;
			durationStr = String.valueOf(valueInUnits);
		} else if (secs%SEC_PER_HOUR == 0) {
			m_fileIntervalListBox.setItemSelected(2, true);
			valueInUnits = secs / SEC_PER_HOUR;
			durationStr = String.valueOf(valueInUnits);
		} else if (secs%SEC_PER_MIN == 0) {
			m_fileIntervalListBox.setItemSelected(1, true);
			valueInUnits = secs / SEC_PER_MIN;
			durationStr = String.valueOf(valueInUnits);
		} else {
			m_fileIntervalListBox.setItemSelected(0, true);
		}
		m_fileIntervalTextBox.setText(durationStr);
	}
	
	/**
	 * Builds a grid with one row per field: row 0 the date format hint, 1 start time, 2 end time,
	 * 3 duration, 4 a rule, 5 file interval, 6 the files-produced count. initServices runs first
	 * because every listener and the initial loads call getService().
	 */
	public ProjectTypeOneTimePage() {
		initServices();
		VerticalPanel p = new VerticalPanel();
		p.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);
		p.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
		p.setSpacing(SPACING);
		p.setStyleName("gwt-TabBar");

		FlexTable flexTable = new FlexTable();
		flexTable.setCellPadding(5);

		flexTable.setWidget(2, 0, m_endTimeRadioButton);
		m_endTimeRadioButton.addClickListener(new ClickListener() {
			public void onClick(Widget sender) {
				selectEndTime();
				// Switching to end-time mode resends the box's current text so the server
				// reevaluates it and the duration follows.
				getService().setEndTime(m_endTimeTextBox.getText(), updateEndTimeCallback);
			}
		});
		
		flexTable.setWidget(3, 0, m_projectDurationRadioButton);
		m_projectDurationRadioButton.addClickListener(new ClickListener() {
			public void onClick(Widget sender) {
				selectProjectDuration();
				// Switching to duration mode resends the current duration, which makes the server
				// derive the end time.
				doProjectDurationUpdate();
			}
		});
		
		m_projectDurationTextBox.addKeyboardListener(new KeyboardListener() {
			public void onKeyDown(Widget sender, char keyCode, int modifiers) {
			}
			public void onKeyPress(Widget sender, char keyCode, int modifiers) {
			}
			public void onKeyUp(Widget sender, char keyCode, int modifiers) {
				// Each key release sends the whole value, so every keystroke costs a server round
				// trip.
				doProjectDurationUpdate();
			}
		});
		m_projectDurationTextBox.setWidth("60px");
		flexTable.setWidget(3, 2, m_projectDurationTextBox);
		flexTable.getCellFormatter().setWordWrap(3, 2, false);
		
		flexTable.setWidget(3, 3, m_projectDurationLlistBox);
		m_projectDurationLlistBox.addChangeListener(new ChangeListener() {
			public void onChange(Widget sender) {
				doProjectDurationUpdate();
			}
		});
		m_projectDurationLlistBox.setSelectedIndex(3);
		m_projectDurationLlistBox.addItem(SECONDS);
		m_projectDurationLlistBox.addItem(MINUTES);
		m_projectDurationLlistBox.addItem(HOURS);
		m_projectDurationLlistBox.addItem(DAYS);
		m_projectDurationLlistBox.setSize("76px", "23px");
		m_projectDurationLlistBox.setVisibleItemCount(1);
		
		flexTable.setWidget(1, 2, m_startTimeTextBox);
		flexTable.getCellFormatter().setWordWrap(1, 2, false);
		flexTable.getFlexCellFormatter().setColSpan(1, 2, 2);
		m_startTimeTextBox.setStyleName("gwt-TextBox-valid");
		m_startTimeTextBox.addKeyboardListener(new KeyboardListener() {
			public void onKeyDown(Widget sender, char keyCode, int modifiers) {
			}
			public void onKeyPress(Widget sender, char keyCode, int modifiers) {
			}
			public void onKeyUp(Widget sender, char keyCode, int modifiers) {
				// The server validates the text; updateStartTimeCallback styles the box from its
				// answer and then updates the derived field.
				getService().setStartTimePTOT(m_startTimeTextBox.getText(), updateStartTimeCallback);
			}
		});
		
		m_endTimeTextBox.addKeyboardListener(new KeyboardListener() {
			public void onKeyDown(Widget sender, char keyCode, int modifiers) {
			}
			public void onKeyPress(Widget sender, char keyCode, int modifiers) {
			}
			public void onKeyUp(Widget sender, char keyCode, int modifiers) {
				getService().setEndTime(m_endTimeTextBox.getText(), updateEndTimeCallback);
			}
		});
		m_endTimeTextBox.setStyleName("gwt-TextBox-valid");
		flexTable.setWidget(2, 2, m_endTimeTextBox);
		flexTable.getCellFormatter().setWordWrap(2, 2, false);
		flexTable.getFlexCellFormatter().setColSpan(2, 2, 2);
		
		m_fileIntervalTextBox.setWidth("60px");
		m_fileIntervalTextBox.addKeyboardListener(new KeyboardListener() {
			public void onKeyDown(Widget sender, char keyCode, int modifiers) {
			}
			public void onKeyPress(Widget sender, char keyCode, int modifiers) {
			}
			public void onKeyUp(Widget sender, char keyCode, int modifiers) {
				doFileDurationUpdate();
			}
		});
		flexTable.setWidget(5, 2, m_fileIntervalTextBox);
		flexTable.getCellFormatter().setWordWrap(5, 2, false);
		
		m_fileIntervalListBox.setSize("76px", "22px");
		m_fileIntervalListBox.setVisibleItemCount(1);
		m_fileIntervalListBox.setSelectedIndex(2);
		m_fileIntervalListBox.addItem(SECONDS);
		m_fileIntervalListBox.addItem(MINUTES);
		m_fileIntervalListBox.addItem(HOURS);
		m_fileIntervalListBox.addItem(DAYS);
		flexTable.setWidget(5, 3, m_fileIntervalListBox);
		m_fileIntervalListBox.addChangeListener(new ChangeListener() {
			public void onChange(Widget sender) {
				doFileDurationUpdate();
			}
		});
		
		HTML hr = new HTML("<hr/>");
		flexTable.setWidget(4, 1, hr);
		flexTable.getFlexCellFormatter().setColSpan(4, 1, 3);
		hr.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);
		
		// Hint for the date-time format the start and end time boxes are expected to hold.
		HTMLPanel formatLabel = new HTMLPanel("yyyy-mm-dd hh:mm:ss");
		flexTable.setWidget(0, 2, formatLabel);
		flexTable.getFlexCellFormatter().setColSpan(0, 2, 2);
		
		Widget html = new HTML("<b>Start Time :</b>");
		flexTable.setWidget(1, 1, html);
		
		html = new HTMLPanel("<b>End Time :</b>");
		flexTable.setWidget(2, 1, html);
		html = new HTMLPanel("<b>Duration :</b>");
		flexTable.setWidget(3, 1, html);
		html = new HTMLPanel("<b>File Interval :</b>");
		flexTable.setWidget(5, 1, html);
		
		flexTable.setWidget(6, 3, m_statsPanel);
		m_statsPanel.add(m_statsText);
		m_statsText.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_RIGHT);
		
		
		html = new HTML("Files Produced:");
		flexTable.setWidget(6, 2, html);
		html.setTitle("Takes into account the number of selected " +
					  "instruments, and whether they are combined " +
					  "on output into a single file");
		
		p.add(flexTable);
		initWidget(p);
		
		
		// The four initial loads are issued back to back without waiting for one another; each
		// callback fills its own box, and the end-time one also picks the mode.
		getService().getStartTimePTOT(initStartTimeCallback);
		getService().getEndTime(initEndTimeCallback);
		getService().getProjectDurationSecs(initProjectDurationCallback);
		getService().getFileIntervalSecsPTOT(initFileDurationCallback);
	}
	
	private void initServices() {
		// Initialize the service proxy.
		String moduleRelativeURL = GWT.getModuleBaseURL() + ProjectTypeOneTimeService.relativeURL;
		// GWT.create builds the client proxy, which must be pointed at its servlet URL under the
		// module base before any call is made.
		m_projectSpecificServiceHandler = (ProjectTypeOneTimeServiceAsync) GWT.create(ProjectTypeOneTimeService.class);
		ServiceDefTarget endpoint = (ServiceDefTarget) m_projectSpecificServiceHandler;
		endpoint.setServiceEntryPoint(moduleRelativeURL);
		
		// The general service, used here only for the files-produced count, lives at its own path.
		moduleRelativeURL = GWT.getModuleBaseURL() + "projectGeneralService";
		m_generalServiceHandler = (ProjectGeneralServiceAsync) GWT.create(ProjectGeneralService.class);
		endpoint = (ServiceDefTarget) m_generalServiceHandler;
		endpoint.setServiceEntryPoint(moduleRelativeURL);
	}
	
	protected ProjectTypeOneTimeServiceAsync getService() {
		return m_projectSpecificServiceHandler;
	}
	
	/**
	 * End-time mode: the end time is editable, while the duration box and unit list are disabled
	 * because the server derives them.
	 */
	protected void selectEndTime() {
		m_endTimeTextBox.setEnabled(true);
		m_endTimeRadioButton.setChecked(true);
		m_projectDurationRadioButton.setChecked(false);
		m_projectDurationTextBox.setEnabled(false);
		m_projectDurationLlistBox.setEnabled(false);
		
	}
	
	/**
	 * Duration mode: the duration and its unit are editable, and the end-time box is disabled
	 * because it is derived.
	 */
	protected void selectProjectDuration() {
		m_projectDurationTextBox.setEnabled(true); 
		m_projectDurationRadioButton.setChecked(true); 
		m_projectDurationLlistBox.setEnabled(true);
		m_endTimeRadioButton.setChecked(false);
		m_endTimeTextBox.setEnabled(false); 
	}
	
	/**
	 * Converts the typed value to seconds using the selected unit's item text and sends it. For
	 * example "3" with Hours gives 3 * 3600 = 10800, while Seconds has no multiplier and passes
	 * through unchanged. Text that is not an integer, including an empty box, is marked invalid
	 * and nothing is sent; a zero or negative value is marked invalid but is still sent.
	 */
	protected void doProjectDurationUpdate() {
		int secs = 0;
		try {
			final int valueInUnits = Integer.parseInt(m_projectDurationTextBox.getText().toString());
			if (valueInUnits <= 0) {
				m_projectDurationTextBox.setStyleName("gwt-TextBox-inValid");
			} else {
				m_projectDurationTextBox.setStyleName("gwt-TextBox-valid");
			}
			final int selected = m_projectDurationLlistBox.getSelectedIndex();
			final String selectedName = m_projectDurationLlistBox.getItemText(selected);
			secs = valueInUnits;
			if (selectedName.equalsIgnoreCase(DAYS)) {
				secs *= SEC_PER_DAY;
			} else if (selectedName.equalsIgnoreCase(HOURS)) {
				secs *= SEC_PER_HOUR;
			} else if (selectedName.equalsIgnoreCase(MINUTES)) {
				secs *= SEC_PER_MIN;
			}
		} catch (NumberFormatException e) {
			m_projectDurationTextBox.setStyleName("gwt-TextBox-inValid");
			return;
		}
		getService().setProjectDurationSecs(secs, updateProjectDurationCallback);
	}
	
	/**
	 * Same conversion as doProjectDurationUpdate, for the file interval; the reply only triggers a
	 * count refresh, since nothing else on the page depends on the interval.
	 */
	protected void doFileDurationUpdate() {
		int secs = 0;
		try {
			final int valueInUnits = Integer.parseInt(m_fileIntervalTextBox.getText().toString());
			if (valueInUnits <= 0) {
				m_fileIntervalTextBox.setStyleName("gwt-TextBox-inValid");
			} else {
				m_fileIntervalTextBox.setStyleName("gwt-TextBox-valid");
			}
			final int selected = m_fileIntervalListBox.getSelectedIndex();
			final String selectedName = m_fileIntervalListBox.getItemText(selected);
			secs = valueInUnits;
			if (selectedName.equalsIgnoreCase(DAYS)) {
				secs *= SEC_PER_DAY;
			} else if (selectedName.equalsIgnoreCase(HOURS)) {
				secs *= SEC_PER_HOUR;
			} else if (selectedName.equalsIgnoreCase(MINUTES)) {
				secs *= SEC_PER_MIN;
			}
		} catch (NumberFormatException e) {
			m_fileIntervalTextBox.setStyleName("gwt-TextBox-inValid");
			return;
		}
		getService().setFileIntervalSecsPTOT(secs, updateFileIntervalCallback);
	}
	
	/**
	 * The count comes from the general service. The old HTML widget is removed and a new one is
	 * added with the number in bold, styled invalid when the count is zero or negative.
	 */
	protected void repaintNumFilesProduced() {
		AsyncCallback repaintNumFilesProducedCallback = new AsyncCallback() {
			public void onSuccess(Object result) {
				final int filesProduced = (Integer)result;
				m_statsPanel.remove(m_statsText);
				m_statsText =  new HTML("<b>" + filesProduced + "</b>");
				if (filesProduced <= 0) {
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
		m_generalServiceHandler.getNumberOfFilesProduced(repaintNumFilesProducedCallback);
	}
	
	@Override
	public void onShow() {
		repaintNumFilesProduced();
	}
}
