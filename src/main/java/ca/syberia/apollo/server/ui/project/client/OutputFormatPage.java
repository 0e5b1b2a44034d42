/*
 * Shows and edits the output-format settings: a choice of MiniSEED, SEGY or Seisan, a combine and
 * a sort option, and a record size that applies to MiniSEED. The constructor lays out a FlexTable,
 * wires one shared click listener, and finally requests the stored settings. m_asyncInitSettings
 * copies those settings into the widgets. Every later click or record-size change calls
 * updateSettings, which recomputes which controls are enabled and sends the full settings back to
 * the service. The MiniSEED and SEGY checkboxes are kept mirrored, and only the MiniSEED pair is
 * sent.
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
import com.google.gwt.user.client.ui.FocusListener;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.RadioButton;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

public class OutputFormatPage extends SideBarPage
{
	private static final int SPACING = 5;
	
	private OutputFormatServiceAsync m_serviceHandler;
	VerticalPanel m_pagePanel = new VerticalPanel();
	
	/**
	 * The three radio buttons share the group "format-group", so exactly one format can be checked
	 * at a time.
	 */
	final RadioButton m_miniSeedRadioButton = new RadioButton("format-group");
	final CheckBox m_miniSeedCombineCheckBox = new CheckBox("Combine");
	final CheckBox m_miniSeedSortCheckBox = new CheckBox("Sort");
	final ListBox m_recordSizeListBox = new ListBox();
	
	final RadioButton m_segyRadioButton = new RadioButton("format-group");
	final CheckBox m_segyCombineCheckBox = new CheckBox("Combine");
	final CheckBox m_segySortCheckBox = new CheckBox("Sort");
	
	final RadioButton m_seisanRadioButton = new RadioButton("format-group");

	ClickListener m_clickListener = null;
	FocusListener m_focusListener = null;
	
	final AsyncCallback m_asyncInitSettings = new AsyncCallback()
	{
		public void onSuccess(Object result) 
		{
			OutputFormatUiAdapter outputFormatAdapter = (OutputFormatUiAdapter)result;
			// set the radio button states
			String outputFormat = outputFormatAdapter.getOutputFormatType();
			// Any format other than MINISEED or SEGY, including SEISAN, checks the Seisan button.
			if (outputFormat.equals(OutputFormatUiAdapter.MINISEED))
			{
				m_miniSeedRadioButton.setChecked(true);
			}
			else if (outputFormat.equals(OutputFormatUiAdapter.SEGY))
			{
				m_segyRadioButton.setChecked(true);
			}
			else
			{
				m_seisanRadioButton.setChecked(true);
			}
			
			// set miniseed settings
			m_miniSeedCombineCheckBox.setChecked(outputFormatAdapter.isCombine());
			// set segy settings
			m_segyCombineCheckBox.setChecked(outputFormatAdapter.isCombine());

			// set miniseed settings
			m_miniSeedSortCheckBox.setChecked(outputFormatAdapter.isSort());
			// set segy settings
			m_segySortCheckBox.setChecked(outputFormatAdapter.isSort());
			
			int recordSize = outputFormatAdapter.getRecordSize();
			// Items are matched by parsing their text. A stored size of 2048 selects index 2. A
			// size not in the list leaves the selection unchanged.
			for (int i=0; i < m_recordSizeListBox.getItemCount(); i++)
			{
				int currentRecordSize = Integer.parseInt(m_recordSizeListBox.getItemText(i));
				if (currentRecordSize == recordSize)
					m_recordSizeListBox.setItemSelected(i, true);
			}
			
			// Only the enables are refreshed here; nothing is sent back to the server.
			updateFieldEnables();
		}

		public void onFailure(Throwable caught)
		{
			Window.alert(caught.getMessage());
		}
	};

	/**
	 * The reply to a settings save carries nothing the page uses; only failures are reported.
	 */
	final AsyncCallback m_asyncCheckSettingsUpdate = new AsyncCallback()
	{
		public void onSuccess(Object result) 
		{
		}

		public void onFailure(Throwable caught)
		{
			Window.alert(caught.getMessage());
		}
	};
	
	public OutputFormatPage()
	{
		initService();

		m_pagePanel.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);
		m_pagePanel.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
		m_pagePanel.setSpacing(SPACING);
		m_pagePanel.setStyleName("gwt-TabBar");
		
		// Update Settings when checked box changes
		m_clickListener = new ClickListener()
		{
			public void onClick(Widget widget)
			{
				updateSettings();
			}
		};
		
		FlexTable flexTable = new FlexTable();
		flexTable.setCellPadding(SPACING);
		
		HTML recodSizeLabel = new HTML("Record Size");
		// Layout: row 0 has the record-size header in column 4, rows 1, 3 and 5 hold the formats,
		// and rows 2 and 4 hold rules spanning all 5 columns.
		flexTable.setWidget(0, 4, recodSizeLabel);
		
		flexTable.setWidget(1, 0, m_miniSeedRadioButton);

		HTML miniseedLabel = new HTML("<b>MiniSEED</b>");
		flexTable.setWidget(1, 1, miniseedLabel);
		
		flexTable.setWidget(1, 2, m_miniSeedCombineCheckBox);
		flexTable.setWidget(1, 3, m_miniSeedSortCheckBox);
		flexTable.setWidget(1, 4, m_recordSizeListBox);
		initMiniSeed();
		
		// Horizontal Line
		flexTable.setWidget(2, 0, new HTML("<hr/>"));
		flexTable.getFlexCellFormatter().setColSpan(2, 0, 5);

		String description = "SEGY requires that all channels have the same sample rate, and that each trace be limited to no more than 32767 samples.";
		HTML segyLabel = new HTML("<b>SEGY</b>");
		segyLabel.setTitle(description);
		
		m_segyRadioButton.setTitle(description);
		flexTable.setWidget(3, 0, m_segyRadioButton);
		flexTable.setWidget(3, 1, segyLabel);
		flexTable.setWidget(3, 2, m_segyCombineCheckBox);
		flexTable.setWidget(3, 3, m_segySortCheckBox);
		initSegy();
	
		// Horizontal Line
		flexTable.setWidget(4, 0, new HTML("<hr/>"));
		flexTable.getFlexCellFormatter().setColSpan(4, 0, 5);
		
		m_seisanRadioButton.addClickListener(m_clickListener);
		flexTable.setWidget(5, 0, m_seisanRadioButton);
		flexTable.setWidget(5, 1, new HTML("<b>Seisan</b>"));

		m_pagePanel.add(flexTable);
		
		initWidget(m_pagePanel);
		
		//Update the UI from server
		m_serviceHandler.getOutputFormatSettings(m_asyncInitSettings);
	}

	private void initSegy()
	{
		m_segyRadioButton.addClickListener(m_clickListener);
		
		// The SEGY options start disabled. updateFieldEnables enables them once settings arrive or
		// the user picks SEGY.
		m_segyCombineCheckBox.setEnabled(false);
		m_segyCombineCheckBox.setTitle("Combine into one file per time range");
		m_segyCombineCheckBox.addClickListener(m_clickListener);
		
		m_segySortCheckBox.setEnabled(false);
		m_segySortCheckBox.setTitle("Sort by Station Name");
		m_segySortCheckBox.addClickListener(m_clickListener);
		
	}

	private void initMiniSeed()
	{
		m_miniSeedRadioButton.addClickListener(m_clickListener);
		
		m_miniSeedCombineCheckBox.setTitle("Combine into one file per time range");
		m_miniSeedCombineCheckBox.addClickListener(m_clickListener);
		
		m_miniSeedSortCheckBox.setTitle("Sort by Time");
		m_miniSeedSortCheckBox.addClickListener(m_clickListener);
		
		// The item texts must parse as integers from ALLOWABLE_RECORD_SIZES; any other text would
		// make parseInt or the adapter constructor throw in updateSettings.
		m_recordSizeListBox.addItem("512");
		m_recordSizeListBox.addItem("1024");
		m_recordSizeListBox.addItem("2048");
		m_recordSizeListBox.addItem("4096");
		m_recordSizeListBox.setVisibleItemCount(1);
		m_recordSizeListBox.addChangeListener(new ChangeListener() 
		{
            public void onChange(Widget sender) 
            {
            	updateSettings();
            }
        });
	}
	
	private void initService()
	{
		m_serviceHandler = (OutputFormatServiceAsync) GWT.create(OutputFormatService.class);

		// Set the service entry point
		ServiceDefTarget endpoint = (ServiceDefTarget) m_serviceHandler;
		String moduleRelativeURL = GWT.getModuleBaseURL() + OutputFormatService.relativeURL;
		endpoint.setServiceEntryPoint(moduleRelativeURL);
	}

	protected void updateSettings()
	{
		// Runs first so that, when SEGY is checked, its checkbox values are copied into the
		// MiniSEED checkboxes before they are read below.
		updateFieldEnables();
		String outputFormatType="Seisan";  // used when neither MiniSEED nor SEGY is checked
		
		if (m_miniSeedRadioButton.isChecked())
		{
			outputFormatType = OutputFormatUiAdapter.MINISEED;
		}
		else if (m_segyRadioButton.isChecked())
		{
			outputFormatType = OutputFormatUiAdapter.SEGY;
		}
		
		int selectedIndex = m_recordSizeListBox.getSelectedIndex();
		String currentlySelectedRecordSize = m_recordSizeListBox.getItemText(selectedIndex);
		
		// Only the MiniSEED checkboxes and record size are sent. This is correct for SEGY because
		// of the copy in updateFieldEnables. With Seisan, the last mirrored values are sent
		// unchanged.
		OutputFormatUiAdapter settingsAdapter = new OutputFormatUiAdapter(outputFormatType, 
																m_miniSeedCombineCheckBox.isChecked(),
																m_miniSeedSortCheckBox.isChecked(), 
																Integer.parseInt(currentlySelectedRecordSize));
		
		m_serviceHandler.setOutputFormatSettings(settingsAdapter, m_asyncCheckSettingsUpdate);
	}

	protected void updateFieldEnables()
	{
		// Enables only the checked format's controls and copies that format's combine and sort
		// values into the other set. The Seisan branch disables everything and copies nothing.
		if (m_miniSeedRadioButton.isChecked())
		{
			m_miniSeedCombineCheckBox.setEnabled(true);
			m_miniSeedSortCheckBox.setEnabled(true);
			m_recordSizeListBox.setEnabled(true);

			m_segyCombineCheckBox.setEnabled(false);
			m_segySortCheckBox.setEnabled(false);

			m_segyCombineCheckBox.setChecked(m_miniSeedCombineCheckBox.isChecked());
			m_segySortCheckBox.setChecked(m_miniSeedSortCheckBox.isChecked());
		}
		else if (m_segyRadioButton.isChecked())
		{
			m_segyCombineCheckBox.setEnabled(true);
			m_segySortCheckBox.setEnabled(true);

			m_miniSeedCombineCheckBox.setEnabled(false);
			m_miniSeedSortCheckBox.setEnabled(false);
			m_recordSizeListBox.setEnabled(false);
			
			m_miniSeedCombineCheckBox.setChecked(m_segyCombineCheckBox.isChecked());
			m_miniSeedSortCheckBox.setChecked(m_segySortCheckBox.isChecked());
		}
		else
		{
			m_miniSeedCombineCheckBox.setEnabled(false);
			m_miniSeedSortCheckBox.setEnabled(false);
			m_recordSizeListBox.setEnabled(false);

			m_segyCombineCheckBox.setEnabled(false);
			m_segySortCheckBox.setEnabled(false);
		}
	}
}
