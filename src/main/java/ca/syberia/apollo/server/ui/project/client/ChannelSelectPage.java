/*
 * Runs the client page where the user chooses which channels are selected. The page has three
 * parts: a station table file name box, a filter panel, and a grid of the selected channels whose
 * names can be edited. The filter panel holds an all-channels box, three channel boxes and five
 * spec text boxes. Every edit is sent to the server through the async service. A successful reply
 * usually calls refreshDynamicContent, which asks for the selected list and the total count; their
 * two callbacks rebuild the grid and the "N of M" stats from the shared counters. The constructor
 * must create the service and the listener fields before it builds the widgets that use them.
 */
package ca.syberia.apollo.server.ui.project.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.ServiceDefTarget;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.ClickListener;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.FocusListener;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.KeyboardListener;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

public class ChannelSelectPage extends SideBarPage
{
	/**
	 * Upper limit passed to setMaxLength on each per-channel name box in the selected grid.
	 */
	private static final int MAX_SIZE_CHANNEL_NAME = 15;
	
	/**
	 * Row 0 captions of the selected grid; its two entries match the grid's two columns, and
	 * addSelectedChannelsHeadings loops over this array.
	 */
	final String [] CHANNEL_SELECTION_TABLE_HEADINGS = 
		 										   {"Channel", "Network.Station.Location.Channel"};
	private static final int CELL_SPACING = 5;

	/**
	 * Async RPC proxy set once by initService; every server call reads it through
	 * getServiceHandler.
	 */
	private ChannelSelectServiceAsync m_serviceHandler;
	
	DockPanel m_pagePanel = new DockPanel();

	/**
	 * When checked, updateFieldEnables disables the three channel boxes and the five spec boxes.
	 */
	final CheckBox m_allChannelsCheckBox = new CheckBox();
	final CheckBox m_channel1CheckBox = new CheckBox();
	final CheckBox m_channel2CheckBox = new CheckBox();
	final CheckBox m_channel3CheckBox = new CheckBox();
	/**
	 * Spec boxes start disabled in createChannelFilterPanel and are enabled only by
	 * updateFieldEnables.
	 */
	final TextBox m_networkTextBox = new TextBox();
	final TextBox m_stationTextBox = new TextBox();
	final TextBox m_locationTextBox = new TextBox();
	final TextBox m_channelTextBox = new TextBox();
	final TextBox m_instrumentTextBox = new TextBox();
	/**
	 * Holds the station table file name; its style shows whether the server last accepted the
	 * typed name.
	 */
	final TextBox m_stationTableTextBox = new TextBox();

	final HorizontalPanel m_statsPanel = new HorizontalPanel();
	/**
	 * Placeholder until the counts arrive; repaintStats swaps in a new panel instead of editing
	 * this one.
	 */
	HTMLPanel m_statsText = new HTMLPanel("<b>0</b> of <b>0</b>");

	/**
	 * Row 0 holds headings and rows 1..n hold one channel each; m_asyncUpdateChannelList resizes
	 * it on every list reply.
	 */
	final Grid m_selectedChannelsGrid = new Grid(1, 2);

	/**
	 * Null until addListeners runs; createChannelFilterPanel registers these fields, so
	 * addListeners must come first.
	 */
	ClickListener m_clickListener = null;	
	KeyboardListener m_keyboardListener = null;
	FocusListener m_focusListener = null;

	/**
	 * Counts cached from server replies; repaintStats reads both.
	 */
	private int m_numSelectedChannels = 0;
	private int m_totalNumChannels = 0;

	
	
    /**
     * On every key release, sends the box's full text as the station table file name. The server's
     * boolean reply sets the valid or invalid style. A valid name also refetches the channel list
     * and count.
     */
    protected final class StationTableTextBoxKeyboardListener implements KeyboardListener 
    {
        public void onKeyDown(Widget sender, char keyCode, int modifiers) 
        {
        }

        public void onKeyUp(Widget sender, char keyCode, int modifiers) 
        {
            AsyncCallback callback = new AsyncCallback()
                {
                    public void onSuccess(Object result) 
                    {
                        // Unboxes the reply, so a null result would throw NullPointerException
                        // here.
                        boolean validstring = (Boolean) result;

                        if (validstring) 
                        {
                            m_stationTableTextBox
                                    .setStyleName("gwt-TextBox-valid");

                            refreshDynamicContent();
                        } 
                        else 
                        {
                            m_stationTableTextBox
                                    .setStyleName("gwt-TextBox-inValid");
                        }
                    }

                    public void onFailure(Throwable caught) 
                    {
                        Window.alert(caught.getMessage());
                    }
                };
                
            // Each key up sends a request, including keys that leave the text unchanged.
            getServiceHandler().setScnlTableFileName(
                    m_stationTableTextBox.getText(), callback);
        }

        public void onKeyPress(Widget sender, char keyCode, int modifiers) 
        {
        }

    }

	
	/**
	 * Bound to one grid row. It keeps that row's channel identifier and its TextBox so each name
	 * edit is sent together with the channel it belongs to.
	 */
	protected final class ChannelNameKeyboardListener implements KeyboardListener 
	{
		private final TextBox m_channelName;
		private final String m_channel;

		protected ChannelNameKeyboardListener(String channel, TextBox channelName) 
		{
			m_channelName = channelName;
			m_channel = channel;
		}

		public void onKeyDown(Widget sender, char keyCode, int modifiers) 
		{
		}

		public void onKeyUp(Widget sender, char keyCode, int modifiers) 
		{
			AsyncCallback callback = new AsyncCallback() 
			{
				public void onSuccess(Object result) 
				{
					boolean validstring = (Boolean)result;

					if (validstring)
					{
						getChannelName().setStyleName("gwt-TextBox-valid");
						
					}
					else
					{
						getChannelName().setStyleName("gwt-TextBox-inValid");
					}
				}

				public void onFailure(Throwable caught) 
				{
					Window.alert(caught.getMessage());
				}
			};
			
			// Unlike the station table listener, a valid reply does not refresh the grid, so the
			// box being typed in is not rebuilt under the user.
			getServiceHandler().setChannelName(new ChannelNamesUiAdapter(m_channel, getChannelName().getText()), callback);
		}

		public void onKeyPress(Widget sender, char keyCode, int modifiers) {}

		protected TextBox getChannelName()
		{
			return m_channelName;
		}
	}

	
	/**
	 * Copies the server's stored settings into the filter widgets once, from the constructor.
	 * channelFlags needs at least three entries; indexes 0, 1 and 2 drive the channel 1, 2 and 3
	 * boxes.
	 */
	final AsyncCallback m_asyncInitChannelSettings = new AsyncCallback()
	{
		public void onSuccess(Object result) 
		{
			ChannelSettingsUiAdapter channelSettings = (ChannelSettingsUiAdapter)result;
			
			boolean allChannels = channelSettings.isAllChannels();
			boolean [] channelFlags = channelSettings.getChannelFlags();
			String networkSpec = channelSettings.getNetworkSpec();
			String stationSpec = channelSettings.getStationSpec();
			String locationSpec = channelSettings.getLocationSpec();
			String channelSpec = channelSettings.getChannelSpec();
			String instrumentSpec = channelSettings.getInstrumentSpec();
			
			if (allChannels)
			{
				m_allChannelsCheckBox.setChecked(true);
			}
			else
			{
				m_allChannelsCheckBox.setChecked(false);
			}

			if (channelFlags[0])
			{
				m_channel1CheckBox.setChecked(true);
			}
			else
			{
				m_channel1CheckBox.setChecked(false);
			}

			if (channelFlags[1])
			{
				m_channel2CheckBox.setChecked(true);
			}
			else
			{
				m_channel2CheckBox.setChecked(false);
			}

			if (channelFlags[2])
			{
				m_channel3CheckBox.setChecked(true);
			}
			else
			{
				m_channel3CheckBox.setChecked(false);
			}
			
			m_networkTextBox.setText(networkSpec);
			m_stationTextBox.setText(stationSpec);
			m_locationTextBox.setText(locationSpec);
			m_channelTextBox.setText(channelSpec);
			m_instrumentTextBox.setText(instrumentSpec);

			// Derives the enable state from the loaded all-channels flag so the filters match it.
			updateFieldEnables();
		}

		public void onFailure(Throwable caught) 
		{
			Window.alert(caught.getMessage());
		}
	};

	/**
	 * The boolean reply to setChannelSettings is ignored; any success refetches the grid and the
	 * count.
	 */
	final AsyncCallback m_asyncCheckSettingsUpdate = new AsyncCallback()
	{
		public void onSuccess(Object result) 
		{
			refreshDynamicContent();
		}

		public void onFailure(Throwable caught) 
		{
			Window.alert(caught.getMessage());
		}
	};

	/**
	 * A failure blanks the station table box without an alert.
	 */
	final AsyncCallback m_callbackGetDirectory = new AsyncCallback() 
	{
		public void onSuccess(Object result) 
		{
			m_stationTableTextBox.setStyleName("gwt-TextBox-valid");
			m_stationTableTextBox.setText((String) result);
		}

		public void onFailure(Throwable caught) 
		{
			m_stationTableTextBox.setText("");
		}
	};

	/**
	 * Rebuilds the grid from the server list. For example, three names give four rows, with
	 * channelNames[0..2] placed in rows 1 to 3.
	 */
	final AsyncCallback m_asyncUpdateChannelList = new AsyncCallback()
	{
		public void onSuccess(Object result) 
		{
			ChannelNamesUiAdapter[] channelNames = (ChannelNamesUiAdapter [])result;

			setNumSelectedChannels(channelNames.length);
			
			// clear removes every widget, headings included, which is why they are added again
			// below.
			m_selectedChannelsGrid.clear();
			
			int numRows = getNumSelectedChannels()+1;
		
			m_selectedChannelsGrid.resizeRows(numRows);

			addSelectedChannelsHeadings();
			
			for (int i=1 ; i<numRows ; i++)
			{
				String channel = channelNames[i-1].getChannel();
				// Create a new HTMLPanel and place it in the grid.
				HTMLPanel panel = new HTMLPanel(channel);
				m_selectedChannelsGrid.setWidget(i, 0, panel);

				// Create a new TextBox and place it in the grid.
				TextBox t = new TextBox();
				t.setStyleName("gwt-TextBox-valid");
				// Each row gets its own listener so edits carry that row's channel identifier.
				t.addKeyboardListener(new ChannelNameKeyboardListener(channel, t));
				t.setText(channelNames[i-1].getChannelName());
				t.setMaxLength(MAX_SIZE_CHANNEL_NAME);
				m_selectedChannelsGrid.setWidget(i, 1, t);
			}

			// Pairs the new selected count with the last known total, which may still be 0 if that
			// reply has not arrived.
			repaintStats();
		}

		public void onFailure(Throwable caught) 
		{
			Window.alert(caught.getMessage());
		}
	};

	final AsyncCallback m_asyncUpdateTotalNumChans = new AsyncCallback()
	{
		public void onSuccess(Object result) 
		{
			// Unboxes the Integer reply into the cached total.
			setTotalNumChannels((Integer)result);
			
			repaintStats();
		}

		public void onFailure(Throwable caught) 
		{
			Window.alert(caught.getMessage());
		}
	};
	

	/**
	 * disableStationTableButton set to true shows the create-default-table button disabled.
	 * initService runs first because building the station table panel already calls the service.
	 */
	public ChannelSelectPage(boolean disableStationTableButton) 
	{
		initService();
		
		m_pagePanel.setSpacing(CELL_SPACING);
		m_pagePanel.setStyleName("gwt-TabBar");
		
		initWidget(m_pagePanel);

		addListeners();
		
		VerticalPanel centralPanel = createCentralPanel(disableStationTableButton);
		m_pagePanel.add(centralPanel, DockPanel.CENTER);

		m_pagePanel.setCellHorizontalAlignment(centralPanel, 
											  HasHorizontalAlignment.ALIGN_CENTER);
		
		// The settings request and the refresh requests below are independent: one fills the
		// filters, the others fill the grid and the stats.
		getServiceHandler().getChannelSettings(m_asyncInitChannelSettings);

        refreshDynamicContent();
	}

	private void addListeners()
	{
		addFocusListener();
		addKeyboardListener();
		addClickListener();
	}

	/**
	 * Any click on the four checkboxes sends the full settings. It then updates the enables
	 * locally without waiting for the server.
	 */
	private void addClickListener()
	{
		m_clickListener = new ClickListener() 
		{
			public void onClick(Widget sender) 
			{
				updateSettings();
				updateFieldEnables();
			}
		};

	}

	/**
	 * Only Enter submits the settings; other keys just edit the text locally.
	 */
	private void addKeyboardListener()
	{
		m_keyboardListener = new KeyboardListener()
		{
			public void onKeyDown(Widget sender, char keyCode, int modifiers) 
			{
			}

			public void onKeyPress(Widget sender, char keyCode, int modifiers) 
			{
			}

			public void onKeyUp(Widget sender, char keyCode, int modifiers) 
			{
				if (keyCode == KeyboardListener.KEY_ENTER)
					updateSettings();
			}
		};
	}

	/**
	 * Leaving a spec box also submits the settings, so pressing Enter and then leaving sends them
	 * twice.
	 */
	private void addFocusListener()
	{
		m_focusListener = new FocusListener()
		{
			public void onFocus(Widget theWidget) 
			{
			}

			public void onLostFocus(Widget theWidget) 
			{
				updateSettings();
			}
		};
	}

	/**
	 * Stacks the station table, filter and selected-channel sections with a horizontal rule
	 * between each.
	 */
	private VerticalPanel createCentralPanel(boolean disableStationTableButton)
	{
		VerticalPanel vPanel = new VerticalPanel();

		vPanel.setHorizontalAlignment(HorizontalPanel.ALIGN_CENTER);
		vPanel.setWidth("100%");
		
		vPanel.add(createStationTablePanel(disableStationTableButton));
		
		HTML lineSeparator = new HTML("<hr/>");
		lineSeparator.setWidth("100%");
		vPanel.add(lineSeparator);
		
		vPanel.add(createChannelFilterPanel());
		
		lineSeparator = new HTML("<hr/>");
		lineSeparator.setWidth("100%");
		vPanel.add(lineSeparator);
		
		vPanel.add(createChannelSelectedPanel());		
		
		return vPanel;
	}


	private Panel createStationTablePanel(boolean disableStationTableButton)
	{
		VerticalPanel vPanel = new VerticalPanel();

		vPanel.setSpacing(5);
		
		vPanel.setHorizontalAlignment(HorizontalPanel.ALIGN_CENTER);
		
		HorizontalPanel hPanel = new HorizontalPanel();

		hPanel.setSpacing(5);
		
		hPanel.add(new HTMLPanel("<b>Station Table:</b>"));
		hPanel.add(m_stationTableTextBox);

		vPanel.add(hPanel);

		m_stationTableTextBox.setStyleName("gwt-TextBox-valid");
        m_stationTableTextBox.addKeyboardListener(new StationTableTextBoxKeyboardListener());
        m_stationTableTextBox.setWidth("321px");
        
        // The current file name fills the box when this reply arrives.
        getServiceHandler().getScnlTableFileName(m_callbackGetDirectory);
       
        
        Button makeTableButton = createStationTableButton();
    	vPanel.add(makeTableButton);
        
        if (disableStationTableButton)
        	makeTableButton.setEnabled(false);
        

		return vPanel;
	}

	/**
	 * Creates the "create station table" button. 
	 */
	private Button createStationTableButton() 
	{
		Button makeTableButton = new Button("Create Default Station Table");

		makeTableButton.addClickListener(new ClickListener()
        {
            public void onClick(Widget sender) 
            {
            	// After the server creates the default table, the file name is fetched again and
            	// the grid and count are reloaded.
            	AsyncCallback callback = new AsyncCallback()
				{
					public void onSuccess(Object result) 
					{
                        getServiceHandler().getScnlTableFileName(m_callbackGetDirectory);
                        
                        refreshDynamicContent();
					}

					public void onFailure(Throwable caught) 
					{
						Window.alert(caught.getMessage());
					}
				};

                getServiceHandler().createScnlTable(callback);
            }
        });
        
		return makeTableButton;
	}

	private Panel createChannelSelectedPanel()
	{
		VerticalPanel vPanel = new VerticalPanel();

		vPanel.setSpacing(5);
		
		HorizontalPanel hPanel = new HorizontalPanel();

		hPanel.setSpacing(5);
		
		hPanel.add(new HTML("Selected Channels"));
		hPanel.add(m_statsPanel);
		m_statsPanel.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_RIGHT);
		m_statsPanel.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
		m_statsPanel.add(m_statsText);
		
		vPanel.add(hPanel);		
		
		ScrollPanel scrollPanel = new ScrollPanel();
		scrollPanel.setHeight("210");
		scrollPanel.setAlwaysShowScrollBars(false);

		scrollPanel.setWidget(m_selectedChannelsGrid);

		m_selectedChannelsGrid.setBorderWidth(1);

		// Headings are placed now so the empty grid shows them before the first channel list
		// arrives.
		addSelectedChannelsHeadings();
		
		vPanel.add(scrollPanel);
		
		
		return vPanel;
	}

	/**
	 * Called at build time and again after every grid clear, since clear also removes row 0.
	 */
	protected void addSelectedChannelsHeadings() 
	{
		for (int i=0 ; i<CHANNEL_SELECTION_TABLE_HEADINGS.length ; i++)
		{
			m_selectedChannelsGrid.setWidget(0, i, 
									new HTML(CHANNEL_SELECTION_TABLE_HEADINGS[i], false));
			m_selectedChannelsGrid.getCellFormatter().setHorizontalAlignment(0, i, 
									HasHorizontalAlignment.ALIGN_CENTER);
			m_selectedChannelsGrid.getCellFormatter().setStyleName(0, i, "gwt-GreenHTML");
		}
	}

	private Panel createChannelFilterPanel()
	{
		// Column 0 holds the four checkboxes; columns 1–2 and 3–4 hold label and box pairs. Cells
		// (0,1..4), (3,3) and (3,4) stay empty.
		Grid cellPanel = new Grid(4,5);
		cellPanel.setCellPadding(5);
		
		cellPanel.setWidget(0, 0, m_allChannelsCheckBox);
		m_allChannelsCheckBox.addClickListener(m_clickListener);
		m_allChannelsCheckBox.setHTML("<b>All Channels</b> (no filtering)");

		cellPanel.setWidget(1, 0, m_channel1CheckBox);
		m_channel1CheckBox.addClickListener(m_clickListener);
		m_channel1CheckBox.setHTML("<b>Channel 1</b>");

		cellPanel.setWidget(2, 0, m_channel2CheckBox);
		m_channel2CheckBox.addClickListener(m_clickListener);
		m_channel2CheckBox.setHTML("<b>Channel 2</b>");

		cellPanel.setWidget(3, 0, m_channel3CheckBox);
		m_channel3CheckBox.addClickListener(m_clickListener);
		m_channel3CheckBox.setHTML("<b>Channel 3</b>");

		cellPanel.setWidget(1, 1, new HTMLPanel("<b>Network :</b>"));
		cellPanel.setWidget(1, 2, m_networkTextBox);
		// Disabled until updateFieldEnables runs with the all-channels box unchecked.
		m_networkTextBox.setEnabled(false);
		m_networkTextBox.setWidth("100");
		m_networkTextBox.addKeyboardListener(m_keyboardListener);
		m_networkTextBox.addFocusListener(m_focusListener);
		
		cellPanel.setWidget(2, 1, new HTMLPanel("<b>Station :</b>"));
		cellPanel.setWidget(2, 2, m_stationTextBox);
		m_stationTextBox.setEnabled(false);
		m_stationTextBox.setWidth("100");
		m_stationTextBox.addKeyboardListener(m_keyboardListener);
		m_stationTextBox.addFocusListener(m_focusListener);
		
		cellPanel.setWidget(3, 1, new HTMLPanel("<b>Location :</b>"));
		cellPanel.setWidget(3, 2, m_locationTextBox);
		m_locationTextBox.setEnabled(false);
		m_locationTextBox.setWidth("100");
		m_locationTextBox.addKeyboardListener(m_keyboardListener);
		m_locationTextBox.addFocusListener(m_focusListener);

		cellPanel.setWidget(1, 3, new HTMLPanel("<b>Channel :</b>"));
		cellPanel.setWidget(1, 4, m_channelTextBox);
		m_channelTextBox.setEnabled(false);
		m_channelTextBox.setWidth("100");
		m_channelTextBox.addKeyboardListener(m_keyboardListener);
		m_channelTextBox.addFocusListener(m_focusListener);

		cellPanel.setWidget(2, 3, new HTMLPanel("<b>Instrument :</b>"));
		cellPanel.setWidget(2, 4, m_instrumentTextBox);
		m_instrumentTextBox.setEnabled(false);
		m_instrumentTextBox.setWidth("100");
		m_instrumentTextBox.addKeyboardListener(m_keyboardListener);
		m_instrumentTextBox.addFocusListener(m_focusListener);

		return cellPanel;
	}

	/**
	 * Replaces the stats panel with a new one. For example, 0 selected of 12 shows "0 of 12" in
	 * the invalid style, and any nonzero count uses the valid style.
	 */
	protected void repaintStats() 
	{
		m_statsPanel.remove(m_statsText);
		int numSelectedChannels = getNumSelectedChannels();
	
		m_statsText = new HTMLPanel("<b>" + numSelectedChannels + "</b> of <b>" +
									getTotalNumChannels() + "</b>");
		if (numSelectedChannels == 0)
		{
			m_statsText.setStyleName("status-value-inValid");
		}
		else
		{
			m_statsText.setStyleName("status-value-valid");
		}
		
		m_statsPanel.add(m_statsText);
	}
	
	/**
	 * Sends two independent requests; each callback repaints the stats, so the final text appears
	 * once both replies have arrived.
	 */
	protected void refreshDynamicContent()
	{
        getServiceHandler().getSelectedChannels(m_asyncUpdateChannelList);
        
        getServiceHandler().getTotalNumberOfChannels(m_asyncUpdateTotalNumChans);
	}

    private void initService()
    {
    	// GWT.create builds the RPC proxy, which is then pointed at the module base URL plus
    	// relativeURL.
    	setServiceHandler((ChannelSelectServiceAsync) GWT.create(ChannelSelectService.class));
        ((ServiceDefTarget) getServiceHandler()).setServiceEntryPoint(GWT.getModuleBaseURL()
                + ChannelSelectService.relativeURL);
    }
    
    /**
     * Sends a full snapshot of the filter UI every time. The spec texts and channel flags are
     * included even while the all-channels box is checked and they are disabled.
     */
    protected void updateSettings() 
    {
    	boolean [] channelFlags = new boolean[3];

    	for (int j=0 ; j<channelFlags.length ; j++)
    		channelFlags[j] = false;
    	
        if (m_channel1CheckBox.isChecked())
    	{
    		channelFlags[0] = true;
    	}
    	
        if (m_channel2CheckBox.isChecked())
    	{
    		channelFlags[1] = true;
    	}

        if (m_channel3CheckBox.isChecked())
    	{
    		channelFlags[2] = true;
    	}

        ChannelSettingsUiAdapter adapter = 
        	new ChannelSettingsUiAdapter(m_allChannelsCheckBox.isChecked(),
        							 channelFlags,
        							 m_networkTextBox.getText(),
        							 m_stationTextBox.getText(),
        							 m_locationTextBox.getText(),
        							 m_channelTextBox.getText(),
        							 m_instrumentTextBox.getText());

        getServiceHandler().setChannelSettings(adapter, m_asyncCheckSettingsUpdate);
    }

    protected void updateFieldEnables()
    {
    	// Filters are enabled exactly when the all-channels box is unchecked.
    	boolean state = !m_allChannelsCheckBox.isChecked();
    	
		m_channel1CheckBox.setEnabled(state);
		m_channel2CheckBox.setEnabled(state);
		m_channel3CheckBox.setEnabled(state);
		m_networkTextBox.setEnabled(state);
		m_stationTextBox.setEnabled(state);
		m_locationTextBox.setEnabled(state);
		m_channelTextBox.setEnabled(state);
		m_instrumentTextBox.setEnabled(state);
    }
    
    protected void setNumSelectedChannels(int numSelectedChannels) 
    {
		m_numSelectedChannels = numSelectedChannels;
	}

    public int getNumSelectedChannels() 
    {
		return m_numSelectedChannels;
	}

    protected void setTotalNumChannels(int totalNumChannels) 
    {
		m_totalNumChannels = totalNumChannels;
	}

    public int getTotalNumChannels() 
    {
		return m_totalNumChannels;
	}

	protected void setServiceHandler(ChannelSelectServiceAsync serviceHandler) 
	{
		m_serviceHandler = serviceHandler;
	}

    protected ChannelSelectServiceAsync getServiceHandler() 
    {
		return m_serviceHandler;
	}

	/**
	 * Each showing refetches the selected list and the count; the filter settings are not
	 * reloaded.
	 */
	@Override
    public void onShow()
    {
        refreshDynamicContent();
    }
}
