/*
 * Draws a row of up to nine tabs from request parameters: tabName1, tabName2 and so on give the
 * labels, tabUrlN gives each target relative to the requested page's folder, and activeTab gives
 * the number of the selected tab. Each tab is an edge-image cell followed by a label cell whose
 * background image and text color depend on whether it is active, and inactive labels link through
 * a javascript:gotoPage call. The edge image chosen depends on the tab's place and on whether the
 * tab before it is active. An end cap and a line cell then finish the row.
 */
package ca.syberia.pages.util;

import ca.syberia.web.BrowserUtilities;
import ca.syberia.web.HtmlUtilities;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.SkipPageException;

import org.apache.jasper.runtime.HttpJspBase;
import org.apache.jasper.runtime.JspSourceDependent;

public final class tabs_jsp extends HttpJspBase
    implements JspSourceDependent {
	
	 static final String IMAGE_EXT = ".png";
	 
	 static final String POSITION_LEFT="left";
	 static final String POSITION_MIDDLE="middle";
	 static final String POSITION_RIGHT="right";
	 static final String POSITION_END="end";
	 
	 static final String ACTIVE_NAME="active";
	 static final String INACTIVE_NAME="inactive";
	 
	 static final String ACTIVE_COLOR = "white";
	 static final String INACTIVE_COLOR = "black";

	 /**
	  * Holds the height and width attributes for each position's image, keyed by the position
	  * names above.
	  */
	 static final HashMap IMAGE_SIZES = new HashMap();
	    static {
	    	/*
	    	   POSITION_LEFT 	-> 9px x 24px
	    	   POSITION_RIGHT 	-> 36px x 24px
	    	   POSITION_MIDDLE 	-> 12px x 24px
	    	   POSITION_END 	-> 36px x 24px
	    	 */
	    	IMAGE_SIZES.put(POSITION_LEFT, new String("height=\"24px\" width=\"9px\""));
	    	IMAGE_SIZES.put(POSITION_RIGHT, new String("height=\"24px\" width=\"36px\""));
	    	IMAGE_SIZES.put(POSITION_MIDDLE, new String("height=\"24px\" width=\"12px\""));
	    	IMAGE_SIZES.put(POSITION_END, new String("height=\"24px\" width=\"36px\""));
	    }

    private static List _jspx_dependants;

    public Object getDependants() {
        return _jspx_dependants;
    }

	public void _jspService(HttpServletRequest request, HttpServletResponse response)
		throws IOException, ServletException {

		JspFactory _jspxFactory = null;
		javax.servlet.jsp.PageContext pageContext = null;
		HttpSession session = null;
		ServletContext application = null;
		ServletConfig config = null;
		JspWriter out = null;
		Object page = this;
		JspWriter _jspx_out = null;
		PageContext _jspx_page_context = null;


		try {
			_jspxFactory = JspFactory.getDefaultFactory();
			response.setContentType("text/html");
			pageContext = _jspxFactory.getPageContext(this, request, response,
			 null, true, 8192, true);
			_jspx_page_context = pageContext;
			application = pageContext.getServletContext();
			config = pageContext.getServletConfig();
			session = pageContext.getSession();
			out = pageContext.getOut();
			_jspx_out = out;


      out.write("\r\n\r\n");
      out.write("\r\n\r\n");

	  // IE clients get a different set of tab images
	String tab = "/images/tab_";
	if (BrowserUtilities.isInternetExplorer(request))
	{
		tab = "/images/ie/tab_";
	}

	// get the application root
	String folder = request.getRequestURI().substring(0,request.getRequestURI().lastIndexOf("/")+1);

      out.write("\r\n\r\n<table width=\"100%\" cellspacing=\"0\" cellpadding=\"0\"><tr>\r\n");

	// get active tab
	int activeTab = Integer.parseInt(request.getParameter("activeTab"));

	// check for the next tab and the current tab.
	int i = 1;
	// The loop stops at the first missing tabName, so i then holds that number, or 10 if tabs 1 to
	// 9 all exist, and the code after the loop reads i - 1 as the last tab's number. A missing or
	// non-numeric activeTab has already thrown NumberFormatException in parseInt, which the catch
	// block handles.
	for (i=1;i<10;i++)
	{
		// check for the next tab
		boolean nextTabAvailable = request.getParameter("tabName"+(i+1)) != null;
		
		if (request.getParameter("tabName"+i) != null)
		{
			// This branch handles the last tab when it is the active one: it gets the middle image
			// plus its own active end cap, so no separate cap is added after the loop.
			if ( !nextTabAvailable && (activeTab == i) )
			{
	
      out.write("\r\n    <td><img src=\"");
      out.print(tab);
      out.print(POSITION_MIDDLE);
      out.write(95);
      out.print(ACTIVE_NAME);
      out.print(IMAGE_EXT);
      out.write("\"  align=\"left\"></td>\r\n    <td nowrap style=\"background: url(");
      out.print(tab);
      out.print(ACTIVE_NAME);
      out.print(IMAGE_EXT);
      out.write("); color:");
      out.print(ACTIVE_COLOR);
      out.write("\">\r\n      ");
if (activeTab != i) { 
      out.write("\r\n        <a href=\"javascript:gotoPage('");
      out.print( folder + request.getParameter("tabUrl"+i));
      out.write("')\">\r\n      ");
} 
      out.write("\r\n      ");
      // The label is HTML-escaped, so any markup in tabName shows as plain text.
      out.print(HtmlUtilities.escapeHtml(request.getParameter("tabName"+i)));
      out.write("\r\n      ");
if (activeTab != i) { 
      out.write("\r\n        </a>\r\n      ");
} 
      out.write("\r\n    </td>\r\n    <td><img src=\"");
      out.print(tab);
      out.print(POSITION_END);
      out.write(95);
      out.print(ACTIVE_NAME);
      out.print(IMAGE_EXT);
      out.write("\" align=\"left\"></td>\r\n");
			}
			else
			{
				// define active/inactive 
				String activeStatus = (activeTab == i) ? ACTIVE_NAME : INACTIVE_NAME;
				String textColor = (activeTab == i) ? ACTIVE_COLOR : INACTIVE_COLOR;
	
				
				// define left / right / middle
				String position = (i == 1) ? POSITION_LEFT : (activeTab == i-1) ? POSITION_RIGHT : POSITION_MIDDLE;
	
      // Tab 1 always gets the left edge, a tab right after the active one gets the right edge, and
      // every other tab gets the middle edge. For example, three tabs with activeTab 2 give
      // left/inactive, middle/active and right/inactive.
      out.write("\r\n    <td><img src=\"");
      out.print(tab);
      out.print(position);
      out.write(95);
      out.print(activeStatus);
      out.print(IMAGE_EXT);
      out.write("\"  align=\"left\"></td>\r\n    <td nowrap style=\"background: url(");
      out.print(tab);
      out.print(activeStatus);
      out.print(IMAGE_EXT);
      out.write("); color: ");
      out.print(textColor);
      out.write("\">\r\n      ");
if (activeTab != i) { 
      out.write("\r\n        <a href=\"javascript:gotoPage('");
      // folder is the request URI up to and including its last slash, so for /app/pages/main.jsp a
      // tabUrl of edit.jsp targets /app/pages/edit.jsp.
      out.print(HtmlUtilities.jsStringInHref( folder + request.getParameter("tabUrl"+i)));
      out.write("')\">\r\n      ");
} 
      out.write("\r\n      ");
      out.print(HtmlUtilities.escapeHtml(request.getParameter("tabName"+i)));
      out.write("\r\n      ");
if (activeTab != i) { 
      out.write("\r\n        </a>\r\n      ");
} 
      out.write("\r\n    </td>\r\n");
			} // end if
		}
		else { 
			if (i <= 1) { 
				// This is thrown inside the try when tabName1 is absent, so it reaches
				// handlePageException like any other error.
				throw new Exception("tabs.jsp called with no parameters."); 
			}
            // Tabs after a gap are never drawn, even if higher-numbered parameters exist.
            break;
		} // end if
	} // end for

	// When the last tab is not the active one, a plain 3px end cap closes the row. For example,
	// three tabs with activeTab 2 leave i at 4, and 3 != 2 draws the cap; with activeTab 3 the cap
	// came from the branch above.
	if ( ((i-1) != activeTab) )
	{
      out.write("\r\n    <td><img src=\"");
      out.print(tab);
      out.print(POSITION_END);
      out.print(IMAGE_EXT);
      out.write("\" height=\"24px\" width=\"3px\" align=\"left\"></td>\r\n");
	}

      // A 1px-high cell stretched across the remaining width draws the baseline beside the tabs
      // from the line image.
      out.write("\r\n\t<td height=\"1px\" width=\"100%\" style=\"background: url(");
      out.print(tab);
      out.write("line");
      out.print(IMAGE_EXT);
      out.write(");\"></td>\r\n</tr></table>\r\n");
		} catch (Throwable t) {
			if (!(t instanceof SkipPageException)){
				out = _jspx_out;
				// On any error except SkipPageException, the partly built table is cleared from
				// the buffer before the error is handed on.
				if (out != null && out.getBufferSize() != 0)
					out.clearBuffer();
				if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
			}
		}
		finally {
			// The page context is released on both the normal and the error path.
			if (_jspxFactory != null) _jspxFactory.releasePageContext(_jspx_page_context);
		}
	}
}
