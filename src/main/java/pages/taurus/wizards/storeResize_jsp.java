/*
 * Serves the Store resize page: it checks the licence, then either shows a form, starts a resize
 * or reports how one ended. A request with no parameters shows the form, which submits back to
 * this page by GET with the minSize radio and the storeSize choice. A start request begins the
 * resize, saves its ProgressMonitor in the session under MONITOR_NAME and forwards to the progress
 * page, passing this page's URI as the place to return to. A request carrying the complete
 * parameter reads that monitor, removes it and reports success or the failure's message. While the
 * monitor stays in the session, a new start request gets only an 'already in progress' link.
 */
package pages.taurus.wizards;

import ca.syberia.apollo.MissionControl;
import ca.syberia.apollo.configuration.StoreResourceOwner;
import ca.syberia.apollo.status.SohData;
import ca.syberia.store.NPStore;
import ca.syberia.util.ProgressMonitor;

import java.net.URLEncoder;
import java.util.Collection;
import java.util.Iterator;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;

import org.apache.jasper.runtime.HttpJspBase;

/*
 * Wizard page to resize the store.
 */

public class storeResize_jsp extends HttpJspBase
{
        
        static final String MONITOR_NAME = "resizeMonitor";
        static final String PARAM_NEW_SIZE = "storeSize";
        static final String PARAM_MIN_SIZE = "minSize";
        static final String PARAM_COMPLETE = "complete";
        
        /**
         * Takes the target size in bytes, not MB, and hands it to the store together with the
         * configured volume size. The ProgressMonitor it returns is the object the session keeps
         * and the progress page polls.
         */
        ProgressMonitor resizeStore(long newSize)
        {
                NPStore store = NPStore.instance();
                return store.startResize(newSize, StoreResourceOwner.instance().getVolumeSize());                
        }
        
          private static java.util.Vector _jspx_includes;
          
          public java.util.List getIncludes() {
            return _jspx_includes;
          }
        
          public void _jspService(HttpServletRequest request, HttpServletResponse response)
                throws java.io.IOException, ServletException {
        
            JspFactory _jspxFactory = null;
            javax.servlet.jsp.PageContext pageContext = null;
            HttpSession session = null;
            ServletContext application = null;
            ServletConfig config = null;
            JspWriter out = null;
            Object page = this;
            JspWriter _jspx_out = null;
        
        
            try {
              _jspxFactory = JspFactory.getDefaultFactory();
              response.setContentType("text/html;charset=ISO-8859-1");
              // The page uses a session, an 8192-byte buffer with autoflush and the util error
              // page. Any Throwable, including the IllegalArgumentException thrown below for an
              // unlisted size, reaches handlePageException in the catch block and goes to that
              // page.
              pageContext = _jspxFactory.getPageContext(this, request, response,
                        "/pages/taurus/util/errorPage.jsp", true, 8192, true);
              application = pageContext.getServletContext();
              config = pageContext.getServletConfig();
              session = pageContext.getSession();
              out = pageContext.getOut();
              _jspx_out = out;
        
          out.write("\r\n");
          out.write("\r\n\r\n");
          out.write("\r\n\r\n");


  // check if licensed
  if (!MissionControl.instance().getLicence().isFeatureEnabled("http://nmx.ca/05/features/store/resize"))
  {

                
                  out.write("\r\n\t\tYour licence does not allow you to resize an existing Store.\r\n");
                
                // Returning inside the try still runs the finally block, so the page context is
                // released. This exit happens before the header include, so the licence message is
                // sent without the header and footer panels.
                return;  // <<<<<<<<<< exit
  }

  NPStore store = NPStore.instance(); 
  String message = null;
  boolean showForm = false;
  
                
                  out.write("\r\n\r\n");
                String _jspx_page0 = "/pages/taurus/util/headerPanel.jsp?pageTitle=Resize&sectionTitle=Store+Tools";
              org.apache.jasper.runtime.JspRuntimeLibrary.include(request, response, _jspx_page0, out, false);
                
                  out.write("\r\n\r\n");

    // Only the parameter's presence counts, so any value, even an empty one, marks the request as
    // a completion check.
    boolean isComplete = (request.getParameter(PARAM_COMPLETE) != null);
    
    String useMinSizeParam = request.getParameter(PARAM_MIN_SIZE);
    // Only the exact lowercase string "true" selects the minimum-size option; "TRUE" or a missing
    // parameter count as false.
    boolean useMinSize = (useMinSizeParam != null) && useMinSizeParam.equals("true");

    String sizeParam = request.getParameter(PARAM_NEW_SIZE);
    long newSizeInMB = 0;
    // The size is checked against the configured valid values before parsing, so an unlisted value
    // never reaches parseLong or the configuration. "Full" is the data the store holds now plus the
    // space still free for it.
    if (!useMinSize && sizeParam != null)
    {
      if (!StoreResourceOwner.instance().getStoreSizeValidValues().contains(sizeParam))
      {
        throw new IllegalArgumentException("Store size is not one of the valid values");
      }
      // Worked example for Full: 300 MB used plus 700 MB free is 1,048,576,000 bytes, which
      // divided by 1,048,576 gives 1000 MB. Integer division drops any partial megabyte.
      newSizeInMB = sizeParam.equals(StoreResourceOwner.FULL_STORE)
        ? (store.getUsedSpace() + StoreResourceOwner.instance().getMaxSpaceAvailableToUse()) / (1024 * 1024)
        : Long.parseLong(sizeParam);
    }

if (isComplete)
{
  // check if monitor has finished
  ProgressMonitor monitor = (ProgressMonitor) session.getAttribute(MONITOR_NAME);
  // The monitor can be missing when the session is new, or when a completion request comes again
  // after the monitor was already removed. In that case the current store size is reported as if
  // the resize had succeeded.
  if (monitor == null)
  {
    // no monitor in session scope, report the current size
    message = "Resize Complete<BR>Size: " + SohData.formatBytes(store.getSize(), 2); 
  }
  else 
  {
    // the resize has finished, remove the monitor from the session
    session.removeAttribute(MONITOR_NAME);

    if (monitor.isSuccessful())
    {
      message = "Resize Complete<BR>Size: " + SohData.formatBytes(store.getSize(), 2); 
    }
    else
    {
      Exception e = monitor.getException();
      // A failed monitor with no exception still yields 'Resize Failed' with nothing after the
      // line break.
      message = "Resize Failed<BR>" + ((e == null) ? "" : e.getMessage());
    }
  }
}
else if (useMinSize || sizeParam != null)
{
  // Resizes are limited to one at a time per session, keyed on the MONITOR_NAME attribute, not
  // across sessions.
  if (session.getAttribute(MONITOR_NAME) == null)
  {
    // Converts MB to bytes, for example 500 MB becomes 524,288,000. In the minimum-size path
    // newSizeInMB is still 0 here, because parsing was skipped, and this value is replaced below.
    long newSize = newSizeInMB * 1024 * 1024;

    if (!useMinSize)
    {
      try
      {
        // save new size in the configuration
        StoreResourceOwner.instance().setStoreSizeInMBAsString(sizeParam);
      }
      catch (Exception e)
      {
        // A failure to save the configuration does not stop the resize. However, the forward below
        // replaces this page's output, so this message is not shown to the user.
        message = "Could not set new size in Configuration Settings<BR>Continuing with resize..."
          + (e.getMessage() == null ? e.toString() : e.getMessage());
      }
    }
    else
    {
      // get the minimum size
      newSize = store.getUsedSpace();
    }

    // start resize process
    ProgressMonitor monitor = resizeStore(newSize);
    // The monitor must be in the session before the forward, because the progress page and the
    // later completion request find it under this name.
    session.setAttribute(MONITOR_NAME, monitor);

    // forward to progress page

                  out.write("\r\n                    \t");
pageContext.forward("/pages/taurus/util/progress.page?progress=" + URLEncoder.encode(MONITOR_NAME) + "&processName=Resize+Store&goto=" + URLEncoder.encode(request.getRequestURI()));

                  // Returning after the forward keeps this page from writing anything more into
                  // the forwarded response.
                  return;  // <<<<<<<<<< exit
  }
  else
  {
    // The link reuses the monitor already in the session, so the user can go back to watching the
    // running resize instead of starting another.
    message = "Store Resize already in progress.<BR><BR><A href=\"/pages/taurus/util/progress.page?progress=" + MONITOR_NAME + "&processName=Resize Store&goto=" + URLEncoder.encode(request.getRequestURI()) + "\">Click to Monitor Progress</A>";
  }
}
else
{
  showForm = true;
}

  // show any messages
  if (message != null)
  {
                
                  out.write("\r\n");
                  out.write("<BR>\r\n");
                  out.write("<CENTER>");
                  out.write("<B>");
                  out.write("<FONT COLOR=\"red\">");
                  out.write("<SPAN id=\"message\">");
                  // The message is printed as HTML without escaping, because it contains <BR> and
                  // anchor markup.
                  out.print(message);
                  out.write("</SPAN>");
                  out.write("</FONT>");
                  out.write("</B>");
                  out.write("</CENTER>\r\n");
                
  }
  
  if (showForm)
  {
        // Filtering removes entries through this collection's iterator, so it changes whatever
        // collection getStoreSizeValidValues returns.
        Collection validSizes = StoreResourceOwner.instance().getStoreSizeValidValues();
  
        // remove possible values < 100 MB
        Iterator it = validSizes.iterator();
        while (it.hasNext())
        {
                String possibleValue = it.next().toString();
                // Every value other than the literal "Full" must parse as an int; a non-numeric
                // value throws NumberFormatException and the page goes to the error page.
                if (!possibleValue.equals("Full") && (Integer.parseInt(possibleValue) < 100))
                {
                        it.remove();
                }
        }
  
        // The current configured size is compared as a string with each option, so the option is
        // preselected only on an exact text match.
        String currentStoreSize  = StoreResourceOwner.instance().getStoreSizeInMBAsString();
        
  
                
                  out.write("\r\n");
                  out.write("<BR>\r\n");
                  out.write("<CENTER>\r\n\t");
                  out.write("<B>Resize Store");
                  out.write("</B>");
                  out.write("<BR>\r\n\tCurrent Size: ");
                  out.print(SohData.formatBytes(store.getSize(), 2));
                  out.write("\r\n");
                  out.write("</CENTER>\r\n");
                  out.write("<BR>\r\nThere are two options:\r\n");
                  out.write("<FORM name=\"taskParams\" method=\"GET\" action=\"storeResize.page\">\r\n\t");
                  out.write("<TABLE>\r\n\t\t");
                  out.write("<TR>\r\n\t\t\t");
                  out.write("<TD valign=\"middle\">\r\n\t\t\t\t");
                  out.write("<INPUT name=\"");
                  out.print(PARAM_MIN_SIZE);
                  // The minimum-size radio is checked by default. The storeSize select is
                  // submitted either way, but its value is ignored when minSize is "true".
                  out.write("\" type=\"radio\" value=\"true\" checked>&nbsp;\t\t\t\r\n\t\t\t");
                  out.write("</TD>\r\n\t\t\t");
                  out.write("<TD>\r\n\t\t\t\tShrink the Store down to its minimum size to hold the data currently stored.");
                  out.write("<BR>\r\n\t\t\t\tIf more data is put into the Store, it will delete the oldest data first");
                  out.write("<BR>\r\n\t\t\t\tThe configuration will be not be changed with this option\r\n\t\t\t");
                  out.write("</TD>\r\n\t\t");
                  out.write("</TR>\r\n\t\t");
                  out.write("<TR>\r\n\t\t\t");
                  out.write("<TD colspan=\"2\">\r\n\t\t\t\t");
                  out.write("<HR>\r\n\t\t\t");
                  out.write("</TD>\r\n\t\t");
                  out.write("</TR>\r\n\t\t");
                  out.write("<TR>\r\n\t\t\t");
                  out.write("<TD valign=\"middle\">\r\n\t\t\t\t");
                  out.write("<INPUT name=\"");
                  out.print(PARAM_MIN_SIZE);
                  out.write("\" type=\"radio\" value=\"false\">&nbsp;\t\t\t\r\n\t\t\t");
                  out.write("</TD>\t\t\r\n\t\t\t");
                  out.write("<TD>\r\n\t\t\t\tSelect a predefined new Store size.  ");
                  out.write("<BR>\r\n\t\t\t\tThe configuration settings will be changed.");
                  out.write("<BR>\r\n\t\t\t\tNew Store Size [MB]:&nbsp;\r\n\t\t\t\t");
                  out.write("<SELECT name=\"");
                  out.print(PARAM_NEW_SIZE);
                  out.write("\"> \r\n");
            
                        for(Iterator it1 = validSizes.iterator (); it1.hasNext ();)
                        {
                                String sizeChoice = (String)it1.next ();
                                // currentStoreSize is dereferenced, so a null configured size
                                // would throw here and send the page to the error page.
                                boolean isSelected = currentStoreSize.equals (sizeChoice);
                              
                  out.write("\r\n\t\t\t\t\t");
                  out.write("<OPTION value=\"");
                  out.print(sizeChoice);
                  out.write("\"");
                  out.print(isSelected ? " selected" : "");
                  out.write(">");
                  out.print(sizeChoice);
                  out.write("</OPTION>\r\n");
            
                        }
                        
                  out.write("\t\r\n\t\t\t\t");
                  out.write("</SELECT>");
                  out.write("<BR>");
                  out.write("<BR>\r\n\t\t\t");
                  out.write("</TD>\r\n\t\t");
                  out.write("</TR>\r\n\t\t");
                  out.write("<TR>\r\n\t\t\t");
                  out.write("<TD colspan=\"2\">\r\n\t\t\t\t");
                  out.write("<INPUT type=\"submit\" class=\"NMXBUTTON\" name=\"Task\" value=\"Proceed\">\t\t\t\t\t\t\r\n\t\t\t");
                  out.write("</TD>\r\n\t\t");
                  out.write("</TR>\r\n\t");
                  out.write("</TABLE>\r\n");
                  out.write("</FORM>\r\n");
                
  }
  
                
                  out.write("\r\n\r\n");
                  out.write("<BR>\r\n");
                  // The navigation form and footer are written on every path that reaches here,
                  // which means every path except the licence exit and the forward.
                  out.write("<FORM name=\"naviForm\" action=\"/pages/taurus/wizards/storeTools.page\">\r\n  ");
                  out.write("<INPUT type=\"submit\" class=\"NMXBUTTON\" value=\"Store Tools Menu\">");
                  out.write("<BR>\r\n");
                  out.write("</FORM>\r\n\r\n");
                String _jspx_page1 = "/pages/taurus/util/footerPanel.jsp";
              org.apache.jasper.runtime.JspRuntimeLibrary.include(request, response, _jspx_page1, out, false);
                
            } catch (Throwable t) {
              // Buffered output is discarded so the error page does not follow partial page
              // content. Output that has already been flushed cannot be cleared.
              out = _jspx_out;
              if (out != null && out.getBufferSize() != 0)
                out.clearBuffer();
              if (pageContext != null) pageContext.handlePageException(t);
            } finally {
              // Runs on every exit, including the early returns, so the page context taken from
              // the factory is always given back.
              if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
            }
          }
}
