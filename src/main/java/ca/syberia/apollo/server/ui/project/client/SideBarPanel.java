/*
 * Lays out a page-switching shell: a menu of registered pages on the left and, on the right, a
 * title row (description, busy indicator, configure/help/about buttons) above a container that
 * holds the page currently shown. Subclasses register pages through the menu in loadPages, and the
 * constructor then builds the layout and shows the page named by the browser history token, or the
 * menu's default page. Menu actions, history changes and the public show methods all end in show.
 * It hides and removes the old page, installs the new one, updates the menu selection and
 * description, and can push a history token.
 */
package ca.syberia.apollo.server.ui.project.client;

import com.google.gwt.user.client.History;
import com.google.gwt.user.client.HistoryListener;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.ClickListener;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

public abstract class SideBarPanel extends Composite implements HistoryListener
{
    /**
     * Static so pages can toggle it through setBusyIndicator without holding a panel; each new
     * panel replaces it, so the call acts on the indicator of the most recently built panel.
     */
    static private Image m_busyIndicator;

	protected SideBarMenu m_menu;
	/**
	 * Info of the page last passed to show, compared by identity to detect a request to show the
	 * same page again.
	 */
	private SideBarPage.SideBarPageInfo m_currentPageInfo;
	/**
	 * Widget now in the page container; it gets onHide before it is removed.
	 */
	private SideBarPage m_currentPage;
	private final HTML m_description = new HTML();
	private final DockPanel m_panel = new DockPanel();
	private final DockPanel m_pageContainer;
	private final VerticalPanel m_centerPanel;
	private ProjectListPage m_listPage;
	private Image m_cfgButton;
    private Image m_helpButton;
    private Image m_aboutButton;
	
	public SideBarPanel()
	{
		// The menu must exist before loadPages, because addPage registers pages on it; loadPages
		// runs before the page container and title row are built.
		m_menu = new SideBarMenu( this );
		
		loadPages();
		
		m_panel.setWidth("100%");
		// Makes m_panel the root widget of this composite; the rest of the layout is added into it
		// below.
		initWidget(m_panel);
		
		m_pageContainer = new DockPanel();
		getPageContainer().setStyleName("SideBar-Panel");
		
		HorizontalPanel titlePanel = createTitlePanel();
		
		m_centerPanel = new VerticalPanel();
		m_centerPanel.setWidth("100%");
		m_centerPanel.add(titlePanel);
		m_centerPanel.add(getPageContainer());
		m_centerPanel.setCellVerticalAlignment(getPageContainer(), HasVerticalAlignment.ALIGN_TOP);
		
		m_panel.add(m_menu, DockPanel.WEST);
		m_panel.add(m_centerPanel, DockPanel.CENTER);		
		m_panel.setCellVerticalAlignment(m_menu, HasVerticalAlignment.ALIGN_TOP);
		m_panel.setCellWidth(m_centerPanel, "100%");
	 
	 // listen for moves back and forwards in the pages. this also
	 // decodes the History token initiating a page view. if there
	 // is no token uses the default
	 
		History.addHistoryListener(this);
		// A non-empty token, such as a bookmarked page name, is resolved like any history change;
		// otherwise the default page is shown. Neither path adds a history entry.
		String token = History.getToken();
		if (token.length() > 0)
		{
			onHistoryChanged(token);
		}
		else
		{
			showDefaultPage();
		}
	}

	private HorizontalPanel createTitlePanel()
	{
		HorizontalPanel infoPanel = new HorizontalPanel();
		infoPanel.setStyleName("SideBar-Info");
		infoPanel.setWidth("100%");
		infoPanel.add(m_description);
		
		// Busy indicator widget, shown by pages while they are working
		m_busyIndicator = new Image( "busy_indicator.gif");
		m_busyIndicator.setVisible( false ); // initially not visible 

		infoPanel.add( m_busyIndicator );
		infoPanel.setCellHorizontalAlignment( m_busyIndicator, HasHorizontalAlignment.ALIGN_CENTER );
		
		HorizontalPanel buttonPanel = createButtonPanel();
		
		infoPanel.add( buttonPanel );
		infoPanel.setCellHorizontalAlignment( buttonPanel, HasHorizontalAlignment.ALIGN_RIGHT );
		

		return infoPanel;
	}	
	
	private HorizontalPanel createButtonPanel()
	{
	    HorizontalPanel buttonPanel = new HorizontalPanel();
	    
	    m_cfgButton = new Image("configure.gif");
	    m_cfgButton.addStyleName("SideBar-MenuItemClose");
	    m_cfgButton.setTitle("Configure Application Behaviour and Defaults");
	    m_cfgButton.addClickListener(
		        new ClickListener()
		        {
		            public void onClick( Widget whoCaresWhichOne )
		            {
		               // Each click builds a new popup rather than reusing one.
		               OverallConfigPopup popup = new OverallConfigPopup();
		               popup.show();
		               popup.center();
		            }
		        }
		    );
		buttonPanel.add( m_cfgButton );
		buttonPanel.setCellWidth( m_cfgButton, "20pixels" );
		
		m_helpButton = new Image("help.gif");
        m_helpButton.addStyleName("SideBar-MenuItemClose");
        m_helpButton.setTitle("View Manual");
        m_helpButton.addClickListener(
                new ClickListener()
                {
                    public void onClick( Widget whoCaresWhichOne )
                    {
                       // Opens the manual in a new browser window, giving no window name or
                       // features.
                       Window.open("ApolloProject.pdf", "","" );
                    }
                }
            );            
		buttonPanel.add( m_helpButton );
        buttonPanel.setCellWidth( m_helpButton, "20pixels" );
        
        m_aboutButton = new Image("info.gif");
        m_aboutButton.addStyleName("SideBar-MenuItemClose");
        m_aboutButton.setTitle("About");
        m_aboutButton.addClickListener(
                new ClickListener()
                {
                   public void onClick( Widget whoCaresWhichOne )
                   {
                      AboutPopup popup = new AboutPopup();
                      popup.show();
                      popup.center();
                   }
                }            
            );
        buttonPanel.add( m_aboutButton );
        buttonPanel.setCellWidth( m_aboutButton, "20pixels" );
        
		return buttonPanel;
	}
	
	// to be called by the application pages that wish to use the busy indicator
	static public void setBusyIndicator( boolean busy )
	{
	    // Works only after a panel has been constructed, since the indicator is created in
	    // createTitlePanel.
	    m_busyIndicator.setVisible( busy );
	}
	
	public void closePage(SideBarPage.SideBarPageInfo pageInfo)
	{
		// Removes the closed page's widget, switches to the default page without a history entry,
		// then drops the page from the menu.
		getPageContainer().remove(pageInfo.getInstance());
		showDefaultPage();
		m_menu.removePage( pageInfo );
	}
	
	/**
	 * Only the close image is acted on, matched case-insensitively, so a button named CLOSE.GIF
	 * also closes; any other button image does nothing here.
	 */
	public void menuButtonAction( SideBarPage.SideBarPageInfo pageInfo )
	{
		// dispatch menu actions based on image file names
		if( pageInfo.getButtonImageFileName().equalsIgnoreCase("close.gif") )
		{
			closePage( pageInfo );
		}
	}

	// tokens are page names
	public void onHistoryChanged(String tokenName) 
	{
		// Tokens that match no registered page name fall back to the default page.
		SideBarPage.SideBarPageInfo pageInfo = m_menu.findSideBarPageInfo(tokenName);
		
		if ( pageInfo == null )
		{
			showDefaultPage();
			return;
		}
		
		// Don't update the history, since we hit this function as a result of
		// finding a change in the history token.
		//
		show(pageInfo, false);
	}
	
	public void show(SideBarPage.SideBarPageInfo pageInfo, boolean addToHistory) 
	{
		// For the same info object, the page stays in place and only onShow is repeated, so
		// history, menu selection and description are left as they are.
		if ( pageInfo == getCurrentPageInfo() )
		{
			getCurrentPage().onShow();
			return;
		}

		setCurrentPageInfo(pageInfo);

		// The previous page is told it is hiding before its widget leaves the container.
		if ( getCurrentPage() != null) 
		{
			getCurrentPage().onHide();
			getPageContainer().remove(getCurrentPage());
		}
		
		if (pageInfo != null)
		{
			setCurrentPage(pageInfo.getInstance());
			m_menu.setPageSelection( pageInfo.getName() );
			m_description.setHTML( pageInfo.getDescription() );
			
			if ( addToHistory )
			{
				// Only showLastPage and showPageWithName pass true; history-driven and
				// default-page calls pass false, so replaying history creates no new entries.
				History.newItem( pageInfo.getName() );
			}
		}
		
		// now add the page to screen
		// and its some work to get it to scale based on page size
		// dockpanel helps.
		//
		getPageContainer().add(getCurrentPage(), DockPanel.CENTER);
		// A full-width, full-height cell with top alignment lets the page stretch to the size of
		// the container.
		getPageContainer().setCellWidth( getCurrentPage(), "100%" );
		getPageContainer().setCellHeight( getCurrentPage(), "100%" );
		getPageContainer().setCellVerticalAlignment(getCurrentPage(), HasVerticalAlignment.ALIGN_TOP);

		getCurrentPage().onShow();
	}
	
	// everyone implementing this function should do:
	//    m_menu.addPage( pageInfo );
	//
	protected abstract void loadPages();
	
	/**
	 * Registers a page in the menu; loadPages implementations use it to add their pages.
	 */
	protected void addPage(SideBarPage.SideBarPageInfo pagInfo) 
	{
		m_menu.addPage(pagInfo);
	}
	
	protected void showDefaultPage()
	{
		show( m_menu.getDefault(), false );
	}

	public void showLastPage()
	{
		// Shows the page the menu reports as its last one and records it in history.
		show( m_menu.getLastPageInfo(), true );
	}
	
	public void showPageWithName(String name)
	{
		// Looks the page up by the same name that serves as its history token.
		show( m_menu.findSideBarPageInfo(name), true );
	}
	
	/**
	 * @return the listPage
	 */
	public ProjectListPage getListPage() {
		return m_listPage;
	}

	/**
	 * @param listPage the listPage to set
	 */
	public void setListPage(ProjectListPage listPage) {
		m_listPage = listPage;
	}

	public SideBarMenu getMenu() 
	{
		return m_menu;
	}

	public void setMenu(SideBarMenu menu) 
	{
		m_menu = menu;
	}
	protected void setCurrentPage(SideBarPage aCurrentPage) {
		m_currentPage = aCurrentPage;
	}

	protected SideBarPage getCurrentPage() {
		return m_currentPage;
	}

	protected void setCurrentPageInfo(SideBarPage.SideBarPageInfo aCurrentPageInfo) {
		m_currentPageInfo = aCurrentPageInfo;
	}

	protected SideBarPage.SideBarPageInfo getCurrentPageInfo() {
		return m_currentPageInfo;
	}

	protected DockPanel getPageContainer() {
		return m_pageContainer;
	}	
}
