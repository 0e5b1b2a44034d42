/*
 * Base composite for side bar pages that reset their size to 100% width and height whenever the
 * window is resized. The nested SideBarPageInfo describes a page by name, description and optional
 * button image and style, and builds the page lazily through createInstance. It caches the result
 * so every later getInstance returns the same page.
 */
package ca.syberia.apollo.server.ui.project.client;

import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.WindowResizeListener;
import com.google.gwt.user.client.ui.Composite;

public class SideBarPage extends Composite implements WindowResizeListener
{
    public static abstract class SideBarPageInfo
    {
        /**
         * Page cached by getInstance after the first non-null createInstance result.
         */
        private SideBarPage m_instance;
        private String m_name;
        private String m_description;
        private String m_buttonImageEileName;
        private String m_buttonStyleName;
        
        public SideBarPageInfo(String name, String description)
        {
            m_name = name;
            m_description = description;
            // Empty strings rather than null, so SideBarMenu's blank check gives such pages no
            // button.
            m_buttonImageEileName = "";
            m_buttonStyleName = "";
        }
        
        public SideBarPageInfo(String name, String description,String mainImageFileName, String buttonStyleName )
        {
            m_name = name;
            m_description = description;
            m_buttonImageEileName = mainImageFileName;
            m_buttonStyleName = buttonStyleName;
        }
        
        abstract public SideBarPage createInstance();
        
        public String   getDescription()
        {
            return m_description;
        }
        
        /**
         * The first call creates the page and later calls return the cached one; if createInstance
         * returns null, the next call tries again.
         */
        public final SideBarPage getInstance()
        {
            if( m_instance != null )
                return m_instance;
            
            m_instance = createInstance();
            
            return m_instance;
        }
                
        public String getName()
        {
            return m_name;
        }   
        
        public String getButtonImageFileName()
        {
            return m_buttonImageEileName;
        }
        
        public String getButtonStyleName()
        {
            return m_buttonStyleName;
        }
        
        /**
         * Always true here; subclasses can override it.
         */
        public boolean showCloseButton()
        {
        	return true;
        }

    }    
    
    /**
     * The listener is registered at most once, on load or on show, and removed on hide.
     */
    public void onLoad()
    {
        Window.removeWindowResizeListener(this);
        Window.addWindowResizeListener(this);
    }
    
    public void onHide()
    {
        Window.removeWindowResizeListener(this);
    }
    
    public void onShow()
    {
        Window.removeWindowResizeListener(this);
        Window.addWindowResizeListener(this);
    }
    
    /**
     * Both dimensions are set back to 100% so the page keeps filling its container after the
     * window size changes.
     */
    public void onWindowResized(int width, int height)
    {
        setWidth("100%");
        setHeight("100%");
    }
}
