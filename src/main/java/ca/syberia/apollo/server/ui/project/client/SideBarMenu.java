/*
 * Keeps a vertical menu with one item per side bar page, in step with two parallel lists: m_items
 * holds the item objects and m_pageInfos their page infos. addPage appends to both and removePage
 * removes from both, so index i in either matches menu widget i. setPageSelection moves a
 * highlight style to the item whose name matches and records its index, which removePage adjusts
 * so it keeps pointing at the same item. An item's optional button passes its page info to
 * buttonAction, which asks the owning SideBarPanel to close the page when the button style marks
 * it as a close button.
 */
package ca.syberia.apollo.server.ui.project.client;

import ca.syberia.apollo.server.ui.project.client.SideBarPage.SideBarPageInfo;

import com.google.gwt.user.client.ui.ClickListener;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Hyperlink;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;

/**
 * Contains the menu like hyperlinks that switche a page in pages contained in the side bar panel.  
 * 
 */
public class SideBarMenu extends Composite
{
	private final SideBarPanel      m_sideBarPanel;	
	private final VerticalPanel     m_menu;  
    private final ArrayList         /*SideBarPageInfo*/m_pageInfos = new ArrayList();
	/**
	 * Index in m_menu and m_pageInfos of the highlighted item, or -1 when none is highlighted.
	 */
	private int                     m_selectedPageIndex = -1;
	private ArrayList               m_items = new ArrayList(); 
    
    /**
     * Contains the necessary info to manage a menu item in the side bar contained list.
     */
    private class SideBarMenuItem
    {
    	// represents the menu item label  
        private final Hyperlink m_menuLink;
        // contains the label and the button (optional) as defined in item info 
        private final HorizontalPanel m_panel;
        // if defined represents the button image 
        private Image m_button;        
        // stores the info definition for the  page 
        private final SideBarPageInfo m_info;
        
        @SuppressWarnings("deprecation")
        SideBarMenuItem(SideBarPageInfo info)
        {
            m_info = info;
            
            m_panel = new HorizontalPanel();
            m_panel.setStyleName("SideBar-MenuItem");
            
            m_button = null;
            
            // A button is made only for a non-null, non-blank image name; infos built with the
            // two-argument SideBarPageInfo constructor get none.
            if( info.getButtonImageFileName() != null && info.getButtonImageFileName().trim().length() > 0 )
            {
            	m_button = new Image(info.getButtonImageFileName());
            	m_button.addStyleName(info.getButtonStyleName());
            	m_button.setTitle("Close this project");
            	m_button.addClickListener(new ClickListener()
    	        {
    	            public void onClick(Widget sender)
    	            {
    	                buttonAction(getInfo());                    
    	            }
    	        });
            	
            	// The button is added before the link, so it sits to the link's left.
            	m_panel.add(m_button);
            }
            // The page name serves as both the link text and its history token.
            m_menuLink = new Hyperlink(getInfo().getName(), getInfo().getName());
            m_menuLink.setStyleName("SideBar-MenuItemLink");
            
            m_panel.add(m_menuLink);            
        }
            
        String  getName()
        {
            return getInfo().getName();
        }
        
        Widget  getWidget()
        {
            return m_panel;
        }

		protected SideBarPageInfo getInfo()
		{
			return m_info;
		}        
    }
    
    public SideBarMenu(SideBarPanel sideBarPanel)
    {
        m_sideBarPanel = sideBarPanel;
        m_menu = new VerticalPanel();
        
        initWidget(m_menu);        
        setStyleName("SideBar-Menu");
    }
    
    public void addPage(SideBarPageInfo info)
    {
        // create a new menu item        
        SideBarMenuItem item = new SideBarMenuItem(info);
        // place new item into menu
        m_menu.add(item.getWidget());
        // push new menu item into items list
        m_items.add(item);
        // push page info object into its holder
        m_pageInfos.add(info);
    }
    
    public void removePage(SideBarPageInfo info)
    {
    	SideBarMenuItem item = findItemByName(info.getName());
    	
    	// Example: with 3 selected, removing the item at index 1 makes it 2, the same item after
    	// the shift; removing the selected item clears the selection.
    	int index = m_items.indexOf(item);
    	if( index == m_selectedPageIndex )
    		m_selectedPageIndex = -1;
    	else if( index != -1 && index < m_selectedPageIndex )
    		m_selectedPageIndex--;
    	
    	m_menu.remove(item.getWidget());
    	m_items.remove(item);
    	m_pageInfos.remove(info);
    }
    
    public void removePageWithName(String pageName)
    {
    	SideBarPageInfo pageInfo = findSideBarPageInfo(pageName);
    	
    	if( pageInfo != null )
    		removePage(pageInfo);
    }

    public SideBarPageInfo  getDefault()
    {
        // ArrayList.get throws IndexOutOfBoundsException when no page has been added; the same
        // holds for getLastPageInfo.
        return (SideBarPageInfo)m_pageInfos.get(0);
    }
    
    public SideBarPageInfo  getLastPageInfo()
    {
    	int lastIndex = m_pageInfos.size() - 1;
    	return (SideBarPageInfo)m_pageInfos.get(lastIndex);
    }
    
    public SideBarPageInfo  findSideBarPageInfo(String pageName)
    {
    	// Exact, case-sensitive match; the first info with that name wins, and null means none
    	// matched.
    	for( SideBarPageInfo info : (ArrayList<SideBarPageInfo>)m_pageInfos)
    	{    		
    		if( info.getName().equals(pageName) )
    		{
    			return info;
    		}
    	}
    	return null;
    }
    
    public void setPageSelection(String pageName)
    {
    	// The old highlight is removed even when pageName matches nothing, in which case
    	// m_selectedPageIndex keeps its previous value.
    	if( m_selectedPageIndex != -1)
    	{
    		m_menu.getWidget(m_selectedPageIndex).removeStyleName("SideBar-MenuItem-selected");
    	}
    	
    	for( int i = 0 ; i < m_pageInfos.size();i++)
    	{    		
    		if( ((SideBarPageInfo)m_pageInfos.get(i)).getName().equals(pageName) )
    		{    			
    			m_selectedPageIndex = i;    			
    			// Widget i of m_menu is item i's panel, because both lists grow and shrink
    			// together.
    			m_menu.getWidget(m_selectedPageIndex).addStyleName("SideBar-MenuItem-selected");
    			return;
    		}
		}
    }

	private SideBarMenuItem findItemByName(String name)
	{
		for( SideBarMenuItem item : (ArrayList<SideBarMenuItem>)m_items)
		{
			if( item.getName().equals(name))
				return item;
		}
		return null;
	}

	protected void buttonAction(SideBarPageInfo info)
	{
		// Only a button styled SideBar-MenuItemClose, ignoring case, closes the page; other
		// buttons do nothing.
		if( info.getButtonStyleName().equalsIgnoreCase("SideBar-MenuItemClose"))
		{
			m_sideBarPanel.closePage(info);
		}
	}
    
}
