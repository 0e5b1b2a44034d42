/*
 * Shows a project's per-channel retrieval progress as a table of channel name, retrieved/available
 * percentages and a progress bar, filled from the project status RPC service. The constructor
 * builds a fixed header grid above a scrolling status grid and sends the first channel-status
 * request. Every reply passes through m_asyncUpdateCallback into updateStatusTable, which writes
 * channel i into row i+1. While the page is shown, a repeating timer re-reads the project by name
 * and keeps requesting channel status while it reports RUNNING, then refreshes once more and
 * stops. Clicking a channel name highlights its row and reveals an info icon that opens a details
 * popup for that channel.
 */
package ca.syberia.apollo.server.ui.project.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.ServiceDefTarget;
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

public class RetrievalStatusPage extends SideBarPage
{
    /**
     * Async proxy bound in initServices to the projectStatusService entry point; it supplies the
     * channel status lists.
     */
    private ProjectStatusServiceAsync  m_statusServiceHandler;
    /**
     * Async proxy bound to projectGeneralService; used to re-read the project by name so its
     * status stays current.
     */
    private ProjectGeneralServiceAsync m_projectInfoService;

    /**
     * Current project snapshot; it is replaced whenever a project lookup returns, and its id, name
     * and status are read on every request.
     */
    private ProjectSummaryUiAdaptor    m_project;
    VerticalPanel                      m_pagePanel            = new VerticalPanel();
    final Grid                         m_columnHeadersGrid    = new Grid(1, 2);
    /**
     * Row 0 stays a 1px spacer built by initStatusTable, and channel i from the server occupies
     * row i+1.
     */
    final Grid                         m_statusTableGrid      = new Grid(1, 3);

    /**
     * Holds only the status grid, so a long channel list scrolls while the header grid stays fixed
     * above it.
     */
    final ScrollPanel                  m_scrollPanel          = new ScrollPanel();

    /**
     * One instance is shared by every channel label, so it can remember the selected label across
     * rows.
     */
    ChannelNameClickListener           m_nameClickListener    = new ChannelNameClickListener();
    ViewDetailsClickListener           m_buttonClickListener  = new ViewDetailsClickListener();

    Timer                              m_refreshTimer         = new RefreshTimer();

    // call back interface used to update the status table
    protected final AsyncCallback      m_asyncUpdateCallback  = new AsyncCallback()
                                                              {
                                                                  public void onSuccess(Object result)
                                                                  {
                                                                      ChannelStatusUiAdapter[] statusList = (ChannelStatusUiAdapter[]) result;
                                                                      updateStatusTable(statusList);
                                                                  }

                                                                  public void onFailure(Throwable caught)
                                                                  {
                                                                      // A failure only alerts; the table keeps its last
                                                                      // contents and nothing here cancels the refresh
                                                                      // timer.
                                                                      Window.alert(caught.getMessage());
                                                                  }
                                                              };

    /**
     * Applied to cell 0 of the header row and of each status row, so the channel columns line up.
     */
    private static final String        COL_WIDTH_CHAN         = "45%";
    /**
     * Applied to cell 1 of each status row; no width is set for the progress bar column.
     */
    private static final String        COL_WIDTH_PERCENT      = "5%";

    /**
     * 5000 ms, so the refresh timer fires every five seconds while the page is shown.
     */
    private static final int           REFRESH_PERIOD_MS      = 5000;

    public RetrievalStatusPage(ProjectSummaryUiAdaptor project)
    {
        // The project must be set first, because the request at the end of the constructor reads
        // its id.
        setProject(project);
        initServices();

        // initWidget makes m_pagePanel the composite's root; the header grid is added before the
        // scroll panel so the headers sit above the scrolling rows.
        initWidget(m_pagePanel);
        m_pagePanel.setStyleName("gwt-TabPanel");
        m_pagePanel.setWidth("100%");

        createColumnHeaders();
        m_pagePanel.add(m_columnHeadersGrid);
        m_columnHeadersGrid.setWidth("100%");

        m_pagePanel.add(m_scrollPanel);
        m_scrollPanel.setWidth("100%");
        initStatusTable();
        m_scrollPanel.setWidget(m_statusTableGrid);
        m_statusTableGrid.setBorderWidth(1);

        // Initial fill of the table; the timer is started only in onShow.
        getStatusServiceHandler().getChannelStatusList(getProject().getProjectId(), m_asyncUpdateCallback);
    }

    private void createColumnHeaders()
    {
        HTML chanHtml = new HTML("Channel");
        m_columnHeadersGrid.setWidget(0, 0, chanHtml);
        m_columnHeadersGrid.getCellFormatter().setHorizontalAlignment(0, 0, HasHorizontalAlignment.ALIGN_CENTER);
        m_columnHeadersGrid.getCellFormatter().setWidth(0, 0, COL_WIDTH_CHAN);
        chanHtml.setStyleName("gwt-GreenHTML");

        HTML percentHTML = new HTML("% (Retrieved Of Available / Available)");
        m_columnHeadersGrid.setWidget(0, 1, percentHTML);
        // No wrapping keeps the long header text on one line.
        m_columnHeadersGrid.getCellFormatter().setWordWrap(0, 1, false);
        m_columnHeadersGrid.getCellFormatter().setHorizontalAlignment(0, 1, HasHorizontalAlignment.ALIGN_CENTER);
        percentHTML.setStyleName("gwt-GreenHTML");
    }

    private void initStatusTable()
    {
        m_statusTableGrid.setCellSpacing(0);
        m_statusTableGrid.setWidth("100%");
        m_statusTableGrid.setStyleName("gwt-TabBar");

        // Empty 1px cells give row 0 content and a small height before any data arrives; data rows
        // start at index 1.
        m_statusTableGrid.setWidget(0, 0, new HTML(""));
        m_statusTableGrid.getCellFormatter().setHeight(0, 0, "1px");
        m_statusTableGrid.setWidget(0, 1, new HTML(""));
        m_statusTableGrid.getCellFormatter().setHeight(0, 1, "1px");
        m_statusTableGrid.setWidget(0, 2, new HTML(""));
        m_statusTableGrid.getCellFormatter().setHeight(0, 2, "1px");
    }

    private void addStatusEntry(ChannelStatusUiAdapter status, int rowIndex, boolean running)
    {
        // The channel cell is built only when the row is new; on later refreshes an existing row
        // keeps its label and listeners and only cells 1 and 2 are replaced, so a row's name comes
        // from the first list that reached that index. Example: with only the spacer row, rowIndex
        // 1 resizes the grid to 2 rows.
        if (rowIndex >= m_statusTableGrid.getRowCount())
        {
            m_statusTableGrid.resizeRows(rowIndex+1);

            Label channelLabel = new Label(status.getChannelName(), false);
            channelLabel.setStyleName("itemInList");
            channelLabel.addClickListener(m_nameClickListener);

            // The icon starts hidden through itemInvisible and is made visible only when its row's
            // label is selected.
            Image infoButton = new Image("info.gif");
            infoButton.setStyleName("itemInvisible");
            infoButton.setTitle("View Channel Retrieval Details");
            infoButton.addClickListener(m_buttonClickListener);

            HorizontalPanel chanCell = new HorizontalPanel();
            chanCell.setStyleName("itemInList");
            // The label goes in before the icon; both click listeners rely on index 0 being the
            // label and index 1 the icon.
            chanCell.add(channelLabel);
            chanCell.add(infoButton);
            chanCell.setWidth("100%");
            chanCell.setCellWidth(infoButton,"20px");
            chanCell.setCellHorizontalAlignment(channelLabel, HasHorizontalAlignment.ALIGN_CENTER);

            m_statusTableGrid.setWidget(rowIndex, 0, chanCell);
            m_statusTableGrid.getCellFormatter().setWidth(rowIndex, 0, COL_WIDTH_CHAN);
        }
        int percent = status.getPercentOfRequested();
        int percentAvailable = status.getPercentOfAvaiable();

        // Example: percent 40 and percentAvailable 80 give the text 40/80.
        String percentLabel = new String(String.valueOf(percent) + "/" + String.valueOf(percentAvailable));

        Label percentText = new Label(percentLabel, false);
        m_statusTableGrid.setWidget(rowIndex, 1, percentText);
        m_statusTableGrid.getCellFormatter().setHorizontalAlignment(rowIndex, 1, HasHorizontalAlignment.ALIGN_CENTER);
        m_statusTableGrid.getCellFormatter().setWidth(rowIndex, 1, COL_WIDTH_PERCENT);

        // The bar is rebuilt on every update from both percentages and whether the project was
        // RUNNING.
        m_statusTableGrid.setWidget(rowIndex, 2, StatusProgressBar.makeProgressBar(percent, percentAvailable, running));
    }

    class ChannelNameClickListener implements ClickListener
    {
        /**
         * Label of the highlighted row, or null before the first click.
         */
        Label m_currSelection = null;

        public ChannelNameClickListener()
        {
        }

        public void onClick(Widget sender)
        {
            // The previous row's label, panel and icon get their unselected styles back before the
            // new row is highlighted; clicking the same label again just re-applies the selected
            // styles.
            if (m_currSelection != null)
            {
                HorizontalPanel panel = (HorizontalPanel)m_currSelection.getParent();
                Image image = (Image)panel.getWidget(1);

                m_currSelection.setStyleName("itemInList");
                image.setStyleName("itemInvisible");
                panel.setStyleName("itemInList");
            }
            sender.setStyleName("itemInList-selected");
            HorizontalPanel panel = (HorizontalPanel)sender.getParent();
            // Widget 1 of the row panel is the info icon added after the label.
            Widget image = panel.getWidget(1);
            image.setStyleName("listItemVisible");
            panel.setStyleName("itemInList-selected");
            m_currSelection = (Label)sender;
        }
    }

    class ViewDetailsClickListener implements ClickListener
    {

        public ViewDetailsClickListener()
        {
        }

        public void onClick(Widget sender)
        {
            // The sender is the info icon; its parent row panel holds the channel label at index
            // 0, whose text names the channel for the popup.
            HorizontalPanel panel = (HorizontalPanel)sender.getParent();
            Label chanLabel = (Label)panel.getWidget(0);
            String chanName = chanLabel.getText();
            ChannelRetrievalDetailsPopup popup = new ChannelRetrievalDetailsPopup(getProject().getProjectId(), chanName);
            popup.show();
            popup.center();
        }
    }

    private void initServices()
    {
        // Each proxy comes from GWT.create and is pointed at the module base URL plus its service
        // name; both must be set before the first request in the constructor.
        String statusUrl = GWT.getModuleBaseURL() + "projectStatusService";
        m_statusServiceHandler = (ProjectStatusServiceAsync) GWT.create(ProjectStatusService.class);
        ((ServiceDefTarget) m_statusServiceHandler).setServiceEntryPoint(statusUrl);

        String projectUrl = GWT.getModuleBaseURL() + "projectGeneralService";
        m_projectInfoService = (ProjectGeneralServiceAsync) GWT.create(ProjectGeneralService.class);
        ((ServiceDefTarget) m_projectInfoService).setServiceEntryPoint(projectUrl);
    }

    protected void updateStatusTable(ChannelStatusUiAdapter[] statusList)
    {
        // RUNNING is compared ignoring case; any other status draws the bars as not running.
        boolean projectRunning = false;
        if (getProject().getProjectStatus().equalsIgnoreCase("RUNNING"))
            projectRunning = true;

        // Entry i goes to row i+1, below the spacer; an empty list changes nothing, and rows past
        // the list's length are left as they were.
        for (int i = 0; i < statusList.length; i++)
        {
            addStatusEntry(statusList[i], i+1, projectRunning);
        }
    }

    public void onShow()
    {
        // The busy indicator is updated at once from the cached status, then again when the fresh
        // project arrives.
        ProjectPage.updateBusyIndicator(getProject().getProjectStatus());

        AsyncCallback statusCallback = new AsyncCallback()
        {
            public void onSuccess(Object result)
            {
                ProjectSummaryUiAdaptor project = (ProjectSummaryUiAdaptor) result;
                setProject(project);
                ProjectPage.updateBusyIndicator(getProject().getProjectStatus());
            }

            public void onFailure(Throwable caught)
            {
            }
        };

        // Both requests go out together, so the table may be drawn with the older RUNNING flag if
        // the channel list returns before the project.
        m_projectInfoService.getProjectByName(getProject().getProjectName(), statusCallback);
        getStatusServiceHandler().getChannelStatusList(getProject().getProjectId(), m_asyncUpdateCallback);

        // Fires every REFRESH_PERIOD_MS until onHide cancels it or a tick sees the project is not
        // running.
        m_refreshTimer.scheduleRepeating(REFRESH_PERIOD_MS);
    }

    public void onHide()
    {
        // Stops polling while the page is hidden; onShow starts it again.
        m_refreshTimer.cancel();
    }

    private class RefreshTimer extends Timer
    {
        /**
         * Set when a tick sees RUNNING and never cleared.
         */
        boolean m_isRunning;
        /**
         * Set together with m_isRunning, so false means no tick has yet seen the project running.
         */
        boolean m_refreshedAtLeastOnce;

        public RefreshTimer(){}

        public void run()
        {
            AsyncCallback statusCallback = new AsyncCallback()
            {
                public void onSuccess(Object result)
                {
                    ProjectSummaryUiAdaptor project = (ProjectSummaryUiAdaptor) result;
                    setProject(project);
                    String status = getProject().getProjectStatus();
                    ProjectPage.updateBusyIndicator(status);
                    // While RUNNING, the table is refreshed and polling goes on. Otherwise the
                    // table is fetched one last time and the timer cancelled, whether or not
                    // earlier ticks saw it running. Example: a project that is STOPPED at the
                    // first tick gets one refresh and polling ends; one that runs for three ticks
                    // and then stops gets its final refresh on the fourth.
                    if( status.equalsIgnoreCase("RUNNING"))
                    {
                        m_refreshedAtLeastOnce = true;
                        getStatusServiceHandler().getChannelStatusList(getProject().getProjectId(), m_asyncUpdateCallback);
                        m_isRunning = true;
                    } else if( m_isRunning || !m_refreshedAtLeastOnce)
                    {
                        getStatusServiceHandler().getChannelStatusList(getProject().getProjectId(), m_asyncUpdateCallback);
                        m_refreshTimer.cancel();
                    }
                }

                public void onFailure(Throwable caught)
                {
                    // A failed project lookup stops polling until the next onShow.
                    m_refreshTimer.cancel();
                }
            };

            // Each tick first re-reads the project by name; the decision to keep polling is made
            // in the reply.
            getProjectInfoService().getProjectByName(getProject().getProjectName(), statusCallback);
        }

    };

    protected ProjectStatusServiceAsync getStatusServiceHandler()
    {
        return m_statusServiceHandler;
    }

    protected ProjectSummaryUiAdaptor getProject()
    {
        return m_project;
    }

    protected void setProject(ProjectSummaryUiAdaptor project)
    {
        m_project = project;
    }

    protected ProjectGeneralServiceAsync getProjectInfoService()
    {
        return m_projectInfoService;
    }

}
