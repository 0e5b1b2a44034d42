/*
 * Builds a JavaScript statement that sets parent.updates to an object of named HTML fragments with
 * optional background colors. The fragments are power, time, temperature, the timing, door,
 * sensor, power and ethernet status cells, the acquisition mode, and a store summary. It also
 * gives a waveform image query, a timestamp and a refresh interval. Three beans are kept per
 * session and created on first use: a WaveformBean sized once for status traces, a SensorManager,
 * and a DataRefreshBean. Status values come from the StatusManager for MissionControl's arm URI.
 * Store details come from NPStore, with the error from a failed lookup shown in place of the
 * summary. Unless initial=true is passed, the script ends by calling parent.processUpdates().
 */
package pages.taurus;

import ca.syberia.apollo.MissionControl;
import ca.syberia.apollo.SensorManager;
import ca.syberia.apollo.acq.AcquisitionManager;
import ca.syberia.apollo.configuration.ArmResourceOwner;
import ca.syberia.apollo.configuration.DSPResourceOwner;
import ca.syberia.apollo.configuration.StoreResourceOwner;
import ca.syberia.apollo.configuration.TaurusStoreResourceOwner;
import ca.syberia.apollo.status.SohData;
import ca.syberia.apollo.status.StatusManager;
import ca.syberia.apollo.ui.util.DataRefreshBean;
import ca.syberia.apollo.ui.util.DisplayFormatter;
import ca.syberia.np.tokens.PredefinedTokens;
import ca.syberia.servlet.TaurusServletUtilities;
import ca.syberia.servlet.waveform.WaveformBean;
import ca.syberia.store.NPStore;
import ca.syberia.store.exception.NoStoreException;
import ca.syberia.store.exception.StoreException;

import java.beans.Beans;
import java.io.IOException;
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
import org.apache.jasper.runtime.JspRuntimeLibrary;

public class statusupdate_jsp extends HttpJspBase {

  /**
   * Red, used for an unavailable store, a store that is not ready, and a store that is reindexing.
   */
  private static final String CRITICAL_COLOR = "#FF0000";

  /**
   * Green, used only when the store is ready and recording.
   */
  private static final String OK_COLOR = "#00FF00";

  /**
   * Yellow, used when MissionControl reports the store read-only.
   */
  private static final String WARNING_COLOR = "#FFFF00";

  /**
   * Label shown beside the estimated time remaining, and beside "Unknown" when the store is
   * unavailable.
   */
  private static final String STORE_TIME_LEFT = "Store Time Left:";

  /**
   * Label shown when the store is exactly 100% used, beside the average number of days data stays
   * stored.
   */
  private static final String STORE_FULL = "Avg Time in Store:";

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

      out.write('\r');
      out.write('\n');
      out.write("\r\n\r\n");




	WaveformBean statusWaveformBean = null;
	// Locking the session stops two concurrent requests from the same session from each creating
	// and storing a bean.
	synchronized (session) {
		statusWaveformBean = (WaveformBean) pageContext.getAttribute("statusWaveformBean", PageContext.SESSION_SCOPE);
		if (statusWaveformBean == null){
			try {
				statusWaveformBean = (WaveformBean) Beans.instantiate(getClass().getClassLoader(), "ca.syberia.servlet.waveform.WaveformBean");
			} catch (ClassNotFoundException exc) {
				throw new InstantiationException(exc.getMessage());
			} catch (Exception exc) {
				throw new ServletException("Cannot create bean of class ca.syberia.servlet.waveform.WaveformBean", exc);
			}
			pageContext.setAttribute("statusWaveformBean", statusWaveformBean, PageContext.SESSION_SCOPE);
			out.write("\r\n  ");
			// These properties are set by introspection only when the bean is first created, from
			// the string values 38, 236 and 3. Later requests in the session reuse the bean
			// unchanged.
			JspRuntimeLibrary.introspecthelper(pageContext.findAttribute("statusWaveformBean"), "traceHeight", "38", null, null, false);
			out.write("\r\n  ");
			JspRuntimeLibrary.introspecthelper(pageContext.findAttribute("statusWaveformBean"), "traceWidth", "236", null, null, false);
			out.write("\r\n  ");
			JspRuntimeLibrary.introspecthelper(pageContext.findAttribute("statusWaveformBean"), "numAutoSubscribe", "3", null, null, false);
			out.write("\r\n");
		}
	}
	out.write("\r\n\r\n");



    SensorManager  sensorManager = null;
    synchronized (session) {
        sensorManager = (SensorManager) pageContext.getAttribute("sensorManager", PageContext.SESSION_SCOPE);
        if (sensorManager == null){
            try {
                sensorManager = (SensorManager) Beans.instantiate(getClass().getClassLoader(), "ca.syberia.apollo.SensorManager");
            } catch (ClassNotFoundException exc) {
                    throw new InstantiationException(exc.getMessage());
            } catch (Exception exc) {
                    throw new ServletException("Cannot create bean of class ca.syberia.apollo.SensorManager", exc);
            }
            pageContext.setAttribute("sensorManager", sensorManager, PageContext.SESSION_SCOPE);
        }
    }
    out.write("\r\n\r\n");


	DataRefreshBean dataRefreshBean = null;
	synchronized (session) {
		dataRefreshBean = (DataRefreshBean) pageContext.getAttribute("dataRefreshBean", PageContext.SESSION_SCOPE);
		if (dataRefreshBean == null){
			try {
				dataRefreshBean = (DataRefreshBean) Beans.instantiate(getClass().getClassLoader(), "ca.syberia.apollo.ui.util.DataRefreshBean");
			} catch (ClassNotFoundException exc) {
				throw new InstantiationException(exc.getMessage());
			} catch (Exception exc) {
				throw new ServletException("Cannot create bean of class ca.syberia.apollo.ui.util.DataRefreshBean", exc);
			}
			pageContext.setAttribute("dataRefreshBean", dataRefreshBean, PageContext.SESSION_SCOPE);
			out.write("\r\n  ");
			// taurusBrowser is fixed from the first request of the session; later requests keep
			// that value even if they come from another browser.
			JspRuntimeLibrary.handleSetProperty(pageContext.findAttribute("dataRefreshBean"), "taurusBrowser", TaurusServletUtilities.isTaurusBrowser(request));
			out.write(" \r\n");
		}
	}
	out.write("\r\n\r\n");
	out.write("<!-- statusupdate.jsp -->\r\n");
	out.write("\r\n\r\n");

///////////////////////////////////////////////////
// If we can't move off the splash page yet, just return from this JSP.
////////////////////////////////////////////////
if(!MissionControl.instance().canMoveOffSplashPage()) {
  // Returning here still keeps any beans created above in the session, and the finally block
  // releases the page context.
  return;
}

  boolean isInitialLoad = "true".equalsIgnoreCase(request.getParameter("initial"));

  StatusManager sm = StatusManager.instance(MissionControl.instance().getArmUri());

//////////////////////////////////////////////////////
// figure out the overall store status
/////////////////////////////////////////////////////

  NPStore store = null;
  boolean storeAvailable = true;
  // This HTML text (with a non-breaking space) is the default store error; a non-empty short
  // message from NoStoreException replaces it.
  String storeErrorMessage = "No&nbsp;Store";

  // NOTE "store" could be null if there is no store instance
  try {
	store=NPStore.instance();
  } catch ( NoStoreException nse ) {
	  // store is not available
	  storeAvailable = false;
	  String shortMessage = nse.getShortMessage();
	  if ( shortMessage != null && shortMessage.length() > 0 ) {
		  storeErrorMessage = shortMessage;
	  }
  } catch ( StoreException se ) {
	  storeAvailable = false;
  }

  // Called on every request before the image query string is read near the end of the output.
  statusWaveformBean.autoSubscribe(null);

      out.write("\r\n\r\nparent.updates = \r\n{\r\n  \"changes\" : \r\n  [\r\n    {\"name\": \"batteryVoltage\", \"html\" : \"");
      out.print( DisplayFormatter.format(sm.getSupplyVoltage(), PredefinedTokens.NMX_UNIT_VOLTS, 1));
      out.write("\"},\r\n{\"name\": \"currentTime\", \"html\" : \"");
      out.print( sm.getTime());
      out.write("\"},\r\n    {\"name\": \"powerUsage\", \"html\" : \"");
      out.print( sm.getPower() );
      out.write("\"},\r\n    {\"name\": \"temperature\", \"html\" : \"");
      out.print( DisplayFormatter.format(sm.getDigitizerTemperature(), 1));
      out.write("\"},\r\n\r\n");

    String timingColor = sm.getHtmlColorForResource(PredefinedTokens.NMX_TYPE_TIME_STATUS, PredefinedTokens.NMX_TYPE_TIMING);
    String timingMessage = sm.getHtmlMessageForResource(PredefinedTokens.NMX_TYPE_TIME_STATUS, PredefinedTokens.NMX_TYPE_TIMING, "", "Timing?");
    // The timing status text falls back to "Timing?" and is wrapped in a link to the timing index
    // page. The door and power cells below are not linked.
    timingMessage = DisplayFormatter.makeBlackHyperlink(response, "/pages/taurus/timingIndex.page", timingMessage);

      out.write("\r\n  {\"name\": \"pllCell\", \"html\" : \"");
      out.print( timingMessage);
      out.write("\", \"style\" : [{\"name\":\"backgroundColor\", \"value\" : \"");
      out.print( timingColor );
      out.write("\"}]},\r\n");

    String doorColor = sm.getHtmlColorForResource(PredefinedTokens.NMX_TYPE_DOOR_STATE, PredefinedTokens.NMX_TYPE_DOOR);
    String doorMessage = sm.getHtmlMessageForResource(PredefinedTokens.NMX_TYPE_DOOR_STATE, PredefinedTokens.NMX_TYPE_DOOR, "", "Door?");

      out.write("\r\n  {\"name\": \"doorCell\", \"html\" : \"");
      out.print( doorMessage);
      out.write("\", \"style\" : [{\"name\":\"backgroundColor\", \"value\" : \"");
      out.print( doorColor );
      out.write("\"}]},\r\n");


// The sensor color and message come from the session SensorManager, which reads the StatusManager.
// The message is then linked to the sensor page.
String sensorColor = sensorManager.getSensorStatusColor(sm);
String sensorMessage = sensorManager.getSensorStatusMessage(sm);

sensorMessage = DisplayFormatter.makeBlackHyperlink(response, "/pages/taurus/sensor.page", sensorMessage);

      out.write("\r\n  {\"name\": \"sensorCell\", \"html\" : \"");
      out.print( sensorMessage);
      out.write("\", \"style\" : [{\"name\":\"backgroundColor\", \"value\" : \"");
      out.print( sensorColor );
      out.write("\"}]},\r\n");


    String powerColor = sm.getHtmlColorForResource(PredefinedTokens.NMX_TYPE_POWER_STATUS, PredefinedTokens.NMX_TYPE_POWER_MANAGER);
    String powerMessage = sm.getHtmlMessageForResource(PredefinedTokens.NMX_TYPE_POWER_STATUS, PredefinedTokens.NMX_TYPE_POWER_MANAGER, "", "Power?");

      out.write("\r\n  {\"name\": \"powerCell\", \"html\" : \"");
      out.print( powerMessage);
      out.write("\", \"style\" : [{\"name\":\"backgroundColor\", \"value\" : \"");
      out.print( powerColor );
      out.write("\"}]},\r\n");


    String ethernetColor = sm.getHtmlColorForEthernet();
    String ethernetMessage = sm.getHtmlMessageForEthernet();

      out.write("\r\n  {\"name\": \"ethernetCell\", \"html\" : \"");
      out.print( ethernetMessage);
      out.write("\", \"style\" : [{\"name\":\"backgroundColor\", \"value\" : \"");
      out.print( ethernetColor );
      out.write("\"}]},\r\n\r\n");


    String numChannels = null;
    String sampleRate = null;

    String runningModeHtml ="";
    String numChannelsHtml = "";

    numChannels = DSPResourceOwner.instance().getNumChannelsString();
    sampleRate = DSPResourceOwner.instance().getSampleRateString();

    // Running mode and the channel summary are filled only when both DSP strings exist, for
    // example "3" and "100" give "3 @ 100 sps". Otherwise both cells are sent as empty strings.
    if (numChannels != null && sampleRate != null) {
      runningModeHtml = ArmResourceOwner.instance().getRunningMode();
      StringBuffer sb = new StringBuffer();
      sb.append(numChannels).append(" @ ").append(sampleRate).append(" sps");
      numChannelsHtml = sb.toString();
    }

      out.write("\r\n  {\"name\": \"runningMode\", \"html\" : \"");
      out.print( runningModeHtml );
      out.write("\"},\r\n  {\"name\": \"numChannels\", \"html\" : \"");
      out.print( numChannelsHtml );
      out.write("\"},\r\n");



  // Make a Store Summary

  String storeStatus = "";
  String storeColor = "";
  String currentStoreMedia = "None";
  // The media name is "None" when there is no store object, and "N/A" when the store directory
  // maps to no media. An example label is "Store(None):".
  if (store!=null){
	  String currentStoreDir = store.getStoreDirectory();
	  currentStoreMedia = TaurusStoreResourceOwner.getMediaForStoreDirectory(currentStoreDir);
	  if (currentStoreMedia == null) {
		  currentStoreMedia = "N/A";
	  }
  }

  String storeUsedLabel = "Store(" + currentStoreMedia + "):";

  StringBuffer storeUsed = new StringBuffer();

  String storeTimeLabel = "";
  String storeTime = "";
  String storeTimeUnit = "";

  String totalPacketsStored = "";

  // When the store is unavailable, the status is the error text linked to the store tools page,
  // the time shows "Unknown" in red, and the used and packet cells stay empty.
  if ( ! storeAvailable ) {
	  storeStatus =	DisplayFormatter.makeBlackHyperlink(response, "wizards/storeTools.page", storeErrorMessage);
	  storeTime = "Unknown";
	  storeTimeLabel = STORE_TIME_LEFT;
	  storeColor = CRITICAL_COLOR;
  } else {

    // Precedence: a read-only store is yellow and links to its configuration display group.
    // Otherwise a store that is not ready is red, and any other store is "Recording" in green.
    boolean storeIsReadOnly = MissionControl.instance().isStoreReadOnly();

    if (storeIsReadOnly) {
      String targetUri = StoreResourceOwner.instance().getDisplayGroup().getUri();

      // if store is read only then link to the store configuration instead
      storeStatus = DisplayFormatter.makeBlackHyperlink(
        response,
        "/pages/taurus/configuration/configuration.page?target=" + targetUri + "&newbread=true",
                                                        "Read&nbsp;Only");
      storeColor = WARNING_COLOR;

    } else if ( ! store.isReady() ) {
      // A reindex percent-left of zero or more means reindexing is under way, so 30 left shows
      // "Reindexing 70% complete". A negative value shows "Not Ready".
      if (store.getReindexPercentLeft() >= 0) {
        storeStatus = "Reindexing "+(100-store.getReindexPercentLeft())+"% complete";
        storeColor = CRITICAL_COLOR;
      } else {
        storeStatus = "Not&nbsp;Ready";
        storeColor = CRITICAL_COLOR;
      }

    } else {
      storeStatus = "Recording";
      storeColor = OK_COLOR;
    }

    // Every status chosen above is wrapped again in a link to the store tools page before output.
    storeStatus =  DisplayFormatter.makeBlackHyperlink(response, "/pages/taurus/wizards/storeTools.page", storeStatus);

    float storePercentUsed = store.percentUsed();
    long sizeStore = store.getSize();

    // The used percentage is cut to one digit of precision by truncToPrecision, then joined with
    // "% of " and the store size formatted by SohData with precision 2.
    storeUsed.append(DisplayFormatter.truncToPrecision(String.valueOf(storePercentUsed), 1));
    storeUsed.append("%&nbsp;of&nbsp;");
    storeUsed.append( SohData.formatBytes(sizeStore, 2));

    if (storeAvailable) {
	    if (!store.isReady()){
		    storeTimeLabel = "Store";
		    if (store.isReindexInProgress()) {
			    storeTime = "Reindex in Progress";
		    }else{
			    storeTime = "Not&nbsp;Ready";
		    }
	    }else if (storePercentUsed == 100){
		    storeTimeLabel = STORE_FULL;
		    // Minutes are cast to double before dividing by 1440, so 2000 minutes gives about 1.39
		    // days rather than 1. DisplayFormatter is given "N/A" as its fallback text.
		    double avgDaysStored = (double)store.getAverageMinutesPerBand() / (60 * 24);
		    storeTime = DisplayFormatter.format(avgDaysStored, 1, "N/A") + " days";
	    }else{
		    storeTimeLabel = STORE_TIME_LEFT;
		    // Below 100% the estimate comes from StatusManager rather than from the store.
		    storeTime = sm.getEstimatedTimeRemainingInStore();
	    }
    } else {
	    storeTime = "Unknown";
	    storeTimeLabel = STORE_TIME_LEFT;
    }
    // The packet count is read only when the store is available, as a decimal string of
    // AcquisitionManager's processed data packets.
    totalPacketsStored = Long.toString(AcquisitionManager.instance().getDataPacketsProcessed());
}

      out.write("\r\n  {\"name\": \"storeCell\", \"html\" : \"");
      out.print( storeStatus);
      out.write("\", \"style\" : [{\"name\":\"backgroundColor\", \"value\" : \"");
      out.print( storeColor );
      out.write("\"}]},\r\n  {\"name\": \"storeUsedLabel\", \"html\" : \"");
      out.print( storeUsedLabel);
      out.write("\"},\r\n  {\"name\": \"storeUsed\", \"html\" : \"");
      out.print( storeUsed);
      out.write("\"},\r\n  {\"name\": \"storeTimeLabel\", \"html\" : \"");
      out.print( storeTimeLabel);
      out.write("\"},  \r\n  {\"name\": \"storeTime\", \"html\" : \"");
      out.print( storeTime + storeTimeUnit);
      out.write("\"},\r\n  {\"name\": \"totalPacketsStored\", \"html\" : \"");
      out.print( totalPacketsStored);
      // Putting the current millisecond count in the image path gives each update a different
      // waveform URL. The query string comes from the session WaveformBean's image settings.
      out.write("\"}\r\n\r\n  ],\r\n  \"images\" : \r\n  [\r\n    {\"name\" : \"waveforms\", \"query\" : \"/waveform/wave");
      out.print( System.currentTimeMillis() );
      out.write(".png?");
      out.print( statusWaveformBean.getImageSettings().getQueryString() );
      out.write("\"}\r\n  ],\r\n  \"time\" : \"");
      out.print( System.currentTimeMillis() );
      out.write("\",\r\n  \"interval\" : \"");
      // The refresh interval comes from the session DataRefreshBean rather than being fixed in the
      // output.
      out.print( dataRefreshBean.getRefreshInterval() );
      out.write("\",\r\n  \"jsp\" : \"/pages/taurus/statusupdate.jsp\"\r\n};\r\n\r\n");
      // On an initial request the script only assigns parent.updates and does not call
      // processUpdates.
      if (!isInitialLoad) {
      out.write("\r\n  parent.processUpdates();\r\n");
      }
      out.write("\r\n");
      out.write("<!-- end statusupdate.jsp -->\r\n\r\n");
    } catch (Throwable t) {
      // Any Throwable restores the original writer and clears its buffer before the page context
      // handles it.
      out = _jspx_out;
      if (out != null && out.getBufferSize() != 0)
        out.clearBuffer();
      if (pageContext != null) pageContext.handlePageException(t);
    } finally {
      // Releasing the page context here covers normal completion, both early exits and exceptions.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
    }
  }

  private static Vector _jspx_includes;

}
