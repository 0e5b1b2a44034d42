/*
 * Popup that, when shown, first adds a full-window shadow panel at the top-left of the root panel
 * and removes it again on hide, so the page behind is covered while the popup is open. The shadow
 * panel keeps its full size on window resize and drops its resize listener when closed.
 */
package ca.syberia.apollo.server.ui.project.client;

import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.WindowResizeListener;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.SimplePanel;

public class ShadowPopupPanel extends PopupPanel
{

    private final ShadowPanel m_shadow = new ShadowPanel();

    ShadowPopupPanel()
    {
        // False turns off auto-hide, so the popup closes only through hide().
        super(false);
    }

    public void show()
    {
        DOM.setStyleAttribute(m_shadow.getElement(), "position", "absolute");
        DOM.setStyleAttribute(m_shadow.getElement(), "left", "0px");
        DOM.setStyleAttribute(m_shadow.getElement(), "top", "0px");
        RootPanel.get().add(m_shadow);
        super.show();
    }

    public void hide()
    {
        super.hide();
        RootPanel.get().remove(m_shadow);
        // Removes the resize listener added in onLoad, so the detached shadow stops receiving
        // resize events.
        m_shadow.close();
    }

    class ShadowPanel extends SimplePanel implements WindowResizeListener
    {
        protected void onLoad()
        {
            setStyleName("shadowPanel");
            setWidth("100%");
            setHeight("100%");
            Window.addWindowResizeListener(this);
        }

        public void close()
        {
            Window.removeWindowResizeListener(this);
        }

        public void onWindowResized(int width, int height)
        {
            setWidth("100%");
            setHeight("100%");
        }
    }
}
