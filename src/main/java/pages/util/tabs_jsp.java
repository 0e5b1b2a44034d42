/*
 * Builds a one-row table of tabs from request parameters: tabName1, tabName2 and onward are the
 * labels, tabUrlN is each tab's link and activeTab is the number of the selected tab. Each tab is
 * an edge image cell followed by a text cell drawn over a background image, and the images are
 * picked by the tab's position and by which tab is active. After the tabs, the row gets a plain
 * end image when the last tab is inactive, then a full-width cell for the base line.
 */
package pages.util;

import ca.syberia.servlet.TaurusServletUtilities;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import org.apache.jasper.runtime.HttpJspBase;

public class tabs_jsp extends HttpJspBase {
	
	
	final static String IMAGE_EXT = ".png";

	final static String POSITION_LEFT = "left";
	final static String POSITION_MIDDLE = "middle";
	final static String POSITION_RIGHT = "right";
	final static String POSITION_END = "end";
	
	final static String ACTIVE_NAME = "active";
	final static String INACTIVE_NAME = "inactive";
	
	final static String ACTIVE_COLOR = "white";
	final static String INACTIVE_COLOR = "black";

	final static HashMap IMAGE_SIZES = new HashMap();
	
	static {
		IMAGE_SIZES.put(POSITION_LEFT, new String("height=\"24px\" width=\"9px\""));
		IMAGE_SIZES.put(POSITION_RIGHT, new String("height=\"24px\" width=\"36px\""));
		IMAGE_SIZES.put(POSITION_MIDDLE, new String("height=\"24px\" width=\"12px\""));
		IMAGE_SIZES.put(POSITION_END, new String("height=\"24px\" width=\"36px\""));
	}


  // Escapes text for use inside HTML content and attribute values.
  private static String escapeHtml(Object value) {
    String text = String.valueOf(value);
    StringBuffer escaped = new StringBuffer(text.length());
    for (int j = 0; j < text.length(); j++) {
      char c = text.charAt(j);
      switch (c) {
        case '&': escaped.append("&amp;"); break;
        case '<': escaped.append("&lt;"); break;
        case '>': escaped.append("&gt;"); break;
        case '"': escaped.append("&quot;"); break;
        case '\'': escaped.append("&#39;"); break;
        default: escaped.append(c);
      }
    }
    return escaped.toString();
  }

  private static Vector _jspx_includes;

  public List getIncludes() {
    return _jspx_includes;
  }

  public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException {

    JspFactory _jspxFactory = null;
    PageContext pageContext = null;
    HttpSession session = null;
    ServletContext application = null;
    ServletConfig config = null;
    JspWriter out = null;
    Object page = this;
    JspWriter _jspx_out = null;


    try {
      _jspxFactory = JspFactory.getDefaultFactory();
      response.setContentType("text/html;charset=ISO-8859-1");
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      out.write("\r\n\r\n");
      out.write("\r\n\r\n");

		// Images are under /images/tab_ by default and under /images/ie/tab_ for Internet
		// Explorer, so the first inactive tab's edge is /images/tab_left_inactive.png or
		// /images/ie/tab_left_inactive.png.
		String imagePrefix = "/images/tab_";
		if (TaurusServletUtilities.isInternetExplorer(request)) {
			imagePrefix = "/images/ie/tab_";
		}
		
		
      out.write("\r\n\r\n");
      out.write("<table width=\"100%\" cellspacing=\"0\" cellpadding=\"0\">");
      out.write("<tr>\r\n");

	// A missing or non-numeric activeTab makes parseInt throw; like the exception below for a
	// missing tabName1, it is caught at the end and handed to the page context.
	int activeTab = Integer.parseInt(request.getParameter("activeTab"));
	int i;
	// Tabs are numbered from 1 and at most nine are read; i is declared outside the loop because
	// the end check after it needs the value where the loop stopped.
	for (i = 1; i < 10; i++) {

		// Look for the next tab to determine if this is the last one.
		boolean hasNextTab = request.getParameter("tabName"+(i+1)) != null;
		
		if (request.getParameter("tabName"+i) == null) {
			if (i <= 1) { // no tabs
				throw new Exception("tabs.jsp called with no parameters.");
			}
			
			//exit the loop if there are no more tabs.
			break;
		}

		// An active last tab closes itself with its own end image. For tabs 1 to 3 with
		// activeTab=3, tab 3 gets tab_middle_active.png, its label on tab_active.png, then
		// tab_end_active.png.
		if (!hasNextTab && activeTab == i) {
			// The last tab is the active one: close it with an "end" image.
		
		
      out.write("    \t\r\n    ");
      out.write("<td>");
      out.write("<img src=\"");
      out.print(imagePrefix);
      out.print(POSITION_MIDDLE);
      out.write("_");
      out.print(ACTIVE_NAME);
      out.print(IMAGE_EXT);
      out.write("\"  align=\"left\">");
      out.write("</td>\r\n    ");
      out.write("<td nowrap style=\"background: url(");
      out.print(imagePrefix);
      out.print(ACTIVE_NAME);
      out.print(IMAGE_EXT);
      out.write("); color: ");
      out.print(ACTIVE_COLOR);
      out.write("\"\">");

			// In this branch the tab is the active one, so its name is written without a link.
			if (activeTab != i) {
			
      out.write("<a href=\"");
      out.print(escapeHtml(request.getParameter("tabUrl" + i)));
      out.write("\" onClick=\"return stopRefresh();\">");

			}
			
      out.print(escapeHtml(request.getParameter("tabName" + i)));

			if (activeTab != i) {
			
      out.write("</a>");

			}
			
      out.write("</td>\r\n    ");
      out.write("<td>");
      out.write("<img src=\"");
      out.print(imagePrefix);
      out.print(POSITION_END);
      out.write("_");
      out.print(ACTIVE_NAME);
      out.print(IMAGE_EXT);
      out.write("\" align=\"left\">");
      out.write("</td>\r\n");


		} else {
			
			// Pick the left, middle or right images depending on the tab's position
			// and on whether it or the tab before it is active.
			
			
			String activeName;
			String colorName;
			String positionName;
			
		  	activeName = activeTab == i? ACTIVE_NAME : INACTIVE_NAME;
			colorName  = activeTab == i? ACTIVE_COLOR : INACTIVE_COLOR;
			// Worked for tabs 1 to 3 with activeTab=2: tab 1 gets left_inactive, tab 2 gets
			// middle_active, and tab 3, which follows the active tab, gets right_inactive.
			positionName = i==1? POSITION_LEFT : activeTab == i-1? POSITION_RIGHT : POSITION_MIDDLE;
			
			
      out.write("\r\n    ");
      out.write("<td>");
      out.write("<img src=\"");
      out.print(imagePrefix);
      out.print(positionName);
      out.write("_");
      out.print(activeName);
      out.print(IMAGE_EXT);
      out.write("\"  align=\"left\">");
      out.write("</td>\r\n    ");
      out.write("<td nowrap style=\"background: url(");
      out.print(imagePrefix);
      out.print(activeName);
      out.print(IMAGE_EXT);
      out.write("); color: ");
      out.print(colorName);
      out.write("\"\">");

			// Only tabs other than the active one become links; the URL and the label are
			// HTML-escaped, and the click returns stopRefresh()'s result, so a false result stops
			// the navigation.
			if (activeTab != i) {
			
      out.write("<a href=\"");
      out.print(escapeHtml(request.getParameter("tabUrl" + i)));
      out.write("\" onClick=\"return stopRefresh();\">");

			}
			
      out.print(escapeHtml(request.getParameter("tabName" + i)));

			if (activeTab != i) {
			
      out.write("</a>");

			}
			
      out.write("</td>\r\n");


		}

  	}

	// After the loop, i is one past the last tab, so i - 1 is the tab count. The plain end image
	// is added only when the last tab is inactive: with three tabs and activeTab=2, i is 4, 3 !=
	// 2, so tab_end.png is written.
	if (i - 1 != activeTab) {
		
      out.write("\r\n    ");
      out.write("<td>");
      out.write("<img src=\"");
      out.print(imagePrefix);
      out.print(POSITION_END);
      out.print(IMAGE_EXT);
      out.write("\" height=\"24px\" width=\"3px\" align=\"left\">");
      out.write("</td> \r\n");

	}
	
      out.write("\r\n\t");
      // The last cell takes the remaining width and uses the line image as its background, so the
      // base line runs on to the right edge.
      out.write("<td height=\"1px\" width=\"100%\" style=\"background: url(");
      out.print(imagePrefix);
      out.write("line");
      out.print(IMAGE_EXT);
      out.write(");\">");
      out.write("</td> \r\n");
      out.write("</tr>");
      out.write("</table>\r\n");
    } catch (Throwable t) {
      out = _jspx_out;
      if (out != null && out.getBufferSize() != 0)
        out.clearBuffer();
      if (pageContext != null) pageContext.handlePageException(t);
    } finally {
      if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
    }
  }
}
