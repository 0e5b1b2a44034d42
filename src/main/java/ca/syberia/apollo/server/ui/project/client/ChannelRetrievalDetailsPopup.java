/*
 * Popup that lists, for one channel of a project, each retrieval time range with its times,
 * status, remaining attempts, store id and details. The constructor binds the project-status RPC
 * proxy and builds a title showing the channel name. It then adds a grid holding only a heading
 * row inside a scroll panel, plus an OK button that hides the popup, and requests the channel's
 * details. When the reply arrives, the callback grows the grid to one row per entry below the
 * headings, fills each row through addEntryToList and centres the popup. A failure shows an alert
 * instead.
 */
package ca.syberia.apollo.server.ui.project.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.ServiceDefTarget;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.ClickListener;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

/**
 * popup showing the retrieval details for a channel.
 */

public class ChannelRetrievalDetailsPopup extends ShadowPopupPanel
{

	/**
	 * Column count of the grid; every row uses columns 0 to 5, and the heading array has exactly
	 * this many entries.
	 */
	private static final int NUM_COLUMNS = 6;

	/**
	 * Per-column widths applied to data cells only; the Details column gets none and sizes to its
	 * text.
	 */
	private static final String COL_WIDTH_STARTTIME = "20%";
	private static final String COL_WIDTH_ENDTIME = "20%";
	private static final String COL_WIDTH_STOREID = "20%";
	private static final String COL_WIDTH_STATUS = "20%";
	private static final String COL_WIDTH_REMAINING_RETRIEVAL_ATTEMPTS = "30%";
	
	
	private ProjectStatusServiceAsync m_serviceHandler;
	
	private final VerticalPanel m_pagePanel;
	
	private final ScrollPanel m_scrollPanel;
	private final HorizontalPanel m_buttonPanel;
	
	/**
	 * Starts with a single row for the headings. The reply callback resizes it, and row 0 is kept
	 * because resize only adds or removes rows at the end.
	 */
	private final Grid m_timeRangesListGrid = new Grid(1,NUM_COLUMNS);

	
	public ChannelRetrievalDetailsPopup(String projectId, String channel)
	{
		super();

		
		// Must run before getChannelTimeRangesList at the end of the constructor, which uses the
		// proxy.
		initService();
		
		m_pagePanel = new VerticalPanel();
		m_pagePanel.setStyleName("gwt-TabBar");
		m_pagePanel.setBorderWidth(3);
		m_pagePanel.setSpacing(5);
		setWidget(m_pagePanel);
		
		
		HorizontalPanel titlePanel = new HorizontalPanel();

		titlePanel.setStyleName("SideBar-Info");
		
		Label channelLabel = new Label(channel);
		channelLabel.setHorizontalAlignment(HorizontalPanel.ALIGN_CENTER);
		titlePanel.add(channelLabel);
		
		m_pagePanel.add(titlePanel);
		
		
		// Headings are written into row 0 before the grid is sized for data, so they survive the
		// later resize.
		addHeadings();
		
		
		m_scrollPanel = new ScrollPanel();
		m_pagePanel.add(m_scrollPanel);
		m_scrollPanel.add(getTimeRangesListGrid());
		
		getTimeRangesListGrid().setStyleName("gwt-TabBar");
		getTimeRangesListGrid().setBorderWidth(1);
		
		
		m_buttonPanel = new HorizontalPanel();
		m_pagePanel.add(m_buttonPanel);
		m_buttonPanel.setStyleName("gwt-TabBar");
		m_buttonPanel.setHorizontalAlignment(VerticalPanel.ALIGN_CENTER);
		
		Button b = new Button("OK");
		m_buttonPanel.add(b);
		b.setWidth("100");
		
   	b.addClickListener( new ClickListener()
		{	
			public void onClick(Widget sender)
			{
				hide();
			}			
		});
	
		// Asynchronous: the constructor returns with only the headings shown, and the data rows
		// and centring follow the reply.
		getChannelTimeRangesList(projectId, channel);
		
	}
	
	
	protected void addHeadings()
	{

		String[] headings = { "Start Time", "End Time", "Status", "Remaining Retrieval Attempts", "StoreId", "Details"};
		
		for (int i = 0; i<headings.length; i++)
		{
			// The false argument turns off word wrap, so each heading stays on one line.
			getTimeRangesListGrid().setWidget( 0, i, new HTML(headings[i], false));
			getTimeRangesListGrid().getCellFormatter().setHorizontalAlignment(0, i, HasHorizontalAlignment.ALIGN_CENTER);
			getTimeRangesListGrid().getCellFormatter().setStyleName(0, i, "gwt-GreenHTML");
		}

	}
	
	protected void getChannelTimeRangesList(String projectId, String channel)
	{
		AsyncCallback callback = new AsyncCallback()
		{

			public void onSuccess(Object result)
			{
				ChannelDetailsUiAdapter[] data = (ChannelDetailsUiAdapter[]) result;
				
				// For example, 3 entries give 4 rows, and the loop below fills rows 1 to 3 from
				// data[0] to data[2]. An empty array leaves only the heading row.
				int rows = data.length+1;	// add extra for the column headings
				
				getTimeRangesListGrid().resize( rows, NUM_COLUMNS ); 
				
				for (int i = 1; i<rows; i++)
				{
					ChannelDetailsUiAdapter timeRange = data[i-1];
					addEntryToList(timeRange, i);
				}
				
				// Centred after the rows are added, so the position reflects the final size.
				center(); // center the popup
			}

			public void onFailure(Throwable caught)
			{
				Window.alert(caught.getMessage());
			}

		};
		
		m_serviceHandler.getChannelDetailsList(projectId, channel,  callback);		
		
	}
	

	/**
	 * Writes one entry into grid row index, which must already exist after the resize. The column
	 * order matches the headings in addHeadings, and Labels built with false do not wrap.
	 */
	protected void addEntryToList(ChannelDetailsUiAdapter timeRange, int index)
	{
		getTimeRangesListGrid().setWidget(index, 0, new Label(timeRange.getStartTime(), false));
		getTimeRangesListGrid().getCellFormatter().setWidth(index, 0, COL_WIDTH_STARTTIME);
		getTimeRangesListGrid().getCellFormatter().setHorizontalAlignment(index, 0, HasHorizontalAlignment.ALIGN_CENTER);
		
		getTimeRangesListGrid().setWidget(index, 1, new Label(timeRange.getEndTime(), false));
		getTimeRangesListGrid().getCellFormatter().setWidth(index, 1, COL_WIDTH_ENDTIME);
		getTimeRangesListGrid().getCellFormatter().setHorizontalAlignment(index, 1, HasHorizontalAlignment.ALIGN_CENTER);
		
		getTimeRangesListGrid().setWidget(index, 2, new Label(timeRange.getStatus(), false));
		getTimeRangesListGrid().getCellFormatter().setWidth(index, 2, COL_WIDTH_STATUS);
		getTimeRangesListGrid().getCellFormatter().setHorizontalAlignment(index, 2, HasHorizontalAlignment.ALIGN_CENTER);
		
		// A count of -1 is shown as n/a; any other value, such as 2, is shown as its decimal text.
		String tmp = "";
		if (timeRange.getRemainingRetrievalAttempts()==-1)
		{
			tmp = "n/a";
		}
		else
		{
			tmp = Integer.toString(timeRange.getRemainingRetrievalAttempts() );
		}
		getTimeRangesListGrid().setWidget(index, 3, new Label(tmp, false));
		getTimeRangesListGrid().getCellFormatter().setWidth(index, 3, COL_WIDTH_REMAINING_RETRIEVAL_ATTEMPTS);
		getTimeRangesListGrid().getCellFormatter().setHorizontalAlignment(index, 3, HasHorizontalAlignment.ALIGN_CENTER);

		getTimeRangesListGrid().setWidget(index, 4, new Label(timeRange.getStoreId(), false));
		getTimeRangesListGrid().getCellFormatter().setWidth(index, 4, COL_WIDTH_STOREID);
		getTimeRangesListGrid().getCellFormatter().setHorizontalAlignment(index, 4, HasHorizontalAlignment.ALIGN_CENTER);
		
		String details = timeRange.getDetails();
		getTimeRangesListGrid().setWidget(index, 5, new Label(details, false));
		getTimeRangesListGrid().getCellFormatter().setHorizontalAlignment(index, 5, HasHorizontalAlignment.ALIGN_CENTER);
		

	}
	
	

	private void initService()
	{
		m_serviceHandler = (ProjectStatusServiceAsync ) GWT.create(ProjectStatusService.class);
		ServiceDefTarget endpoint = (ServiceDefTarget) m_serviceHandler;
		// The endpoint is the module base URL followed by projectStatusService.
		String moduleRelativeURL = GWT.getModuleBaseURL() + "projectStatusService";
		endpoint.setServiceEntryPoint(moduleRelativeURL);
	}


	protected Grid getTimeRangesListGrid()
	{
		return m_timeRangesListGrid;
	}

	
	
	


}
