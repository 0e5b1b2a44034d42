/*
 * Starts an embedded Jetty server and finds, stops and changes the security of running servers.
 * startServer builds one server with a socket listener, a realm and a context at the root path.
 * That context only registers servlets and precompiled page classes that can be loaded, then
 * serves anything left from the ./web directory, sets form login and starts. getServer, stopServer
 * and the two authentication switches find servers again through Jetty's static list of servers
 * and match them by context path. The authentication switches therefore only work after
 * startServer has started a server with the root context, and getServer throws otherwise.
 */
package ca.syberia.servlet;

import ca.syberia.apollo.MissionControl;
import ca.syberia.apollo.configuration.SecurityResourceOwner;
import ca.syberia.apollo.security.NmxRealm;
import ca.syberia.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

import org.mortbay.http.HttpContext;
import org.mortbay.http.HttpServer;
import org.mortbay.http.SecurityConstraint;
import org.mortbay.http.SocketListener;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.servlet.FormAuthenticator;
import org.mortbay.jetty.servlet.ServletHolder;
import org.mortbay.jetty.servlet.ServletHttpContext;
import org.mortbay.jetty.servlet.WebApplicationHandler;

/**
 * The startup class for the Apollo web server, an embedded Jetty HTTP server.
 * It registers the servlets and pre-compiled jsp pages, serves static files
 * from the local "./web" directory and uses form based authentication against
 * the nmx realm.
 */
public class ServletApp
{
	/** The log file application name. */
	private static final String LOG_APP_NAME = "ServletApp";
	
	/** The base web context for the servlets. */
	private static final String BASE_CONTEXT = "/";
	
	
	/**
	 * Starts the servlet web server.
	 * 
	 * @param port the port for the server.
	 * @param contextName the name of the base web context.
	 */
	public static void startServer(final int port, final String contextName)
	{
		// Logged only when info logging is on.
		if (Log.isInfo())
		{
			Log.info(LOG_APP_NAME, 0,
			  "ServletApp Port: " + port + ", context: " + contextName);
		}
		
		// Read before the server is built; it may be null, which is checked before any security
		// constraints are added.
		final SecurityResourceOwner securityResourceOwner = SecurityResourceOwner.instance();
		
		// ----------------------------------------------------------------------
		// [Socket] server configuration
		// ----------------------------------------------------------------------
		final SocketListener socketListener = new SocketListener();
		// One listener on the given port serves every context of this server.
		socketListener.setPort(port);
		// At most 20 request threads, and a connection idle for 10000 ms is closed.
		socketListener.setMaxThreads(20);
		socketListener.setMaxIdleTimeMs(10000);
		
		final Server server = new Server();
		server.addListener(socketListener);
		// The realm is held by the server; the context picks it up by the realm name set near the
		// end of startServer.
		server.addRealm(new NmxRealm());
		
		// ----------------------------------------------------------------------
		// [Servlet] server configuration
		// ----------------------------------------------------------------------
		final FormAuthenticator formAuthenticator = new FormAuthenticator();
		// The login page is itself one of the precompiled page classes registered below, so it is
		// served by a servlet and not from the web directory.
		formAuthenticator.setLoginPage("/pages/util/login.jsp");
		// The failure page is the initial page with a message query added, so an initial page of
		// /index.jsp gives /index.jsp?message=Login%20Failed, where %20 is an encoded space.
		formAuthenticator.setErrorPage(
		  MissionControl.instance().getInitialPage() + "?message=Login%20Failed");
		
		try
		{		
			// Jetty's getContext creates the context at this path if the server has none yet, and
			// for a Jetty Server that context is a ServletHttpContext, which the cast relies on.
			ServletHttpContext context = (ServletHttpContext)server.getContext(BASE_CONTEXT);
			
			// A servlet or page whose class this build does not hold is left out (and logged),
			// so that one absent class does not keep the whole context from starting.
			context.addHandler(new WebApplicationHandler() {
				// Every addServlet call on the context below is routed through this handler,
				// because it is added to the context before any servlet is registered.
				public ServletHolder addServlet(String name, String pathSpec, String className, String forcedPath) {
					try {
						// The class is loaded through the context's own class loader, the same one
						// used later to create the servlet.
						getHttpContext().loadClass(className);
					} catch (ClassNotFoundException e) {
						Log.warning(LOG_APP_NAME, 0, "Not registering " + pathSpec + ": no class " + className);
						// Returning null registers nothing for this path; no caller below uses the
						// return value, so startup continues with the next servlet.
						return null;
					}
					// A loadable class is registered as usual, with forcedPath passed on
					// unchanged.
					return super.addServlet(name, pathSpec, className, forcedPath);
				}
			});
			// An extension mapping, so every request ending in .page goes to this servlet unless a
			// longer exact or path mapping matches first.
			context.addServlet("Action", "*.page",
			  "ca.syberia.web.ActionServlet");
			context.addServlet("Command", "/command/*", 
			  "ca.syberia.servlet.CommandServlet");
			context.addServlet("Configuration", "/config/*",
			  "ca.syberia.apollo.configuration.TaurusConfigServlet");
			// The same class is registered a second time under another name and path, giving two
			// separate servlet instances.
			context.addServlet("ConfigurationAlso", "/systemInfo/processorList/*",
			  "ca.syberia.apollo.configuration.TaurusConfigServlet");
			context.addServlet("Configuration UI", "/configui/*",
			  "ca.syberia.cfg.ui.GenericConfigPage");
			context.addServlet("Data Receiver", "/acq/",
			  "ca.syberia.servlet.acq.DataReceiver");
			context.addServlet("LoginRedirector", "/login/*",
			  "ca.syberia.servlet.LoginRedirector");
			context.addServlet("NMXP Data Receiver", "/acq/nmxp/*",
			  "ca.syberia.servlet.acq.NMXPDataReceiver");
			context.addServlet("NP Data Receiver", "/acq/np/*",
			  "ca.syberia.servlet.acq.NPDataReceiver");
			context.addServlet("Playback Download", "/playback/download/*",
			  "ca.syberia.servlet.playback.DataDownloadServlet");
			context.addServlet("Status", "/status/*",
			  "ca.syberia.servlet.StatusServlet");
			context.addServlet("Waveform Image", "/waveform/*",
			  "ca.syberia.servlet.waveform.WaveformImageServlet");
			context.addServlet("Identification", "/id/*",
			  "ca.syberia.servlet.IdentificationServlet");
			context.addServlet("Gps Image", "/gps/*",
			  "ca.syberia.servlet.image.GpsImageServlet");
			context.addServlet("Image", "/image/*",
			  "ca.syberia.servlet.image.GeneralImageServlet"); 
			// The data servlet reached under /data, whose path info then picks stats, query or
			// metadata output.
			context.addServlet("Data", "/data/*",
			  "ca.syberia.servlet.DataServlet");
			  
			// Precompiled page classes, each mapped to the exact path of its page and registered
			// under the class name. An exact path mapping takes precedence over the *.page mapping
			// and the default servlet. A class missing from the build is only logged by the
			// handler above, so that page path then falls through to the default servlet.
			context.addServlet("pages.util.debugPanel_jsp", "/pages/util/debugPanel.jsp", "pages.util.debugPanel_jsp");
			context.addServlet("pages.util.comboBox_jsp", "/pages/util/comboBox.jsp", "pages.util.comboBox_jsp");
			context.addServlet("pages.util.changePassword_jsp", "/pages/util/changePassword.jsp", "pages.util.changePassword_jsp");
			context.addServlet("pages.util.tabAnchor_jsp", "/pages/util/tabAnchor.jsp", "pages.util.tabAnchor_jsp");
			context.addServlet("pages.util.tabs_jsp", "/pages/util/tabs.jsp", "pages.util.tabs_jsp");
			context.addServlet("pages.util.updateFrame_jsp", "/pages/util/updateFrame.jsp", "pages.util.updateFrame_jsp");
			context.addServlet("pages.util.login_jsp", "/pages/util/login.jsp", "pages.util.login_jsp");
			context.addServlet("pages.util.logoff_jsp", "/pages/util/logoff.jsp", "pages.util.logoff_jsp");
			context.addServlet("pages.taurus.alerts_jsp", "/pages/taurus/alerts.jsp", "pages.taurus.alerts_jsp");
			context.addServlet("pages.taurus.gpsgraphicupdate_jsp", "/pages/taurus/gpsgraphicupdate.jsp", "pages.taurus.gpsgraphicupdate_jsp");
			context.addServlet("pages.taurus.connection_jsp", "/pages/taurus/connection.jsp", "pages.taurus.connection_jsp");
			context.addServlet("pages.taurus.data_jsp", "/pages/taurus/data.jsp", "pages.taurus.data_jsp");
			context.addServlet("pages.taurus.diag_jsp", "/pages/taurus/diag.jsp", "pages.taurus.diag_jsp");
			context.addServlet("pages.taurus.exit_jsp", "/pages/taurus/exit.jsp", "pages.taurus.exit_jsp");
			context.addServlet("pages.taurus.firmware_jsp", "/pages/taurus/firmware.jsp", "pages.taurus.firmware_jsp");
			context.addServlet("pages.taurus.gps_jsp", "/pages/taurus/gps.jsp", "pages.taurus.gps_jsp");
			context.addServlet("pages.taurus.gpsgraphic_jsp", "/pages/taurus/gpsgraphic.jsp", "pages.taurus.gpsgraphic_jsp");
			context.addServlet("pages.taurus.keys_jsp", "/pages/taurus/keys.jsp", "pages.taurus.keys_jsp");
			context.addServlet("pages.taurus.gpsupdate_jsp", "/pages/taurus/gpsupdate.jsp", "pages.taurus.gpsupdate_jsp");
			context.addServlet("pages.taurus.hardware_jsp", "/pages/taurus/hardware.jsp", "pages.taurus.hardware_jsp");
			context.addServlet("pages.taurus.sensorupdate_jsp", "/pages/taurus/sensorupdate.jsp", "pages.taurus.sensorupdate_jsp");
			context.addServlet("pages.taurus.sensor_jsp", "/pages/taurus/sensor.jsp", "pages.taurus.sensor_jsp");
			context.addServlet("pages.taurus.sohupdate_jsp", "/pages/taurus/sohupdate.jsp", "pages.taurus.sohupdate_jsp");
			context.addServlet("pages.taurus.soh_jsp", "/pages/taurus/soh.jsp", "pages.taurus.soh_jsp");
			context.addServlet("pages.taurus.statusupdate_jsp", "/pages/taurus/statusupdate.jsp", "pages.taurus.statusupdate_jsp");
			context.addServlet("pages.taurus.status_jsp", "/pages/taurus/status.jsp", "pages.taurus.status_jsp");
			context.addServlet("pages.taurus.timingupdate_jsp", "/pages/taurus/timingupdate.jsp", "pages.taurus.timingupdate_jsp");
			context.addServlet("pages.taurus.store_jsp", "/pages/taurus/store.jsp", "pages.taurus.store_jsp");
			context.addServlet("pages.taurus.timing_jsp", "/pages/taurus/timing.jsp", "pages.taurus.timing_jsp");
			context.addServlet("pages.taurus.waveform_jsp", "/pages/taurus/waveform.jsp", "pages.taurus.waveform_jsp");
			context.addServlet("pages.taurus.upgrade_jsp", "/pages/taurus/upgrade.jsp", "pages.taurus.upgrade_jsp");
			context.addServlet("pages.taurus.timingIndexBody_jsp", "/pages/taurus/timingIndexBody.jsp", "pages.taurus.timingIndexBody_jsp");
			context.addServlet("pages.taurus.timingIndex_jsp", "/pages/taurus/timingIndex.jsp", "pages.taurus.timingIndex_jsp");
			context.addServlet("pages.taurus.upgradeConfirm_jsp", "/pages/taurus/upgradeConfirm.jsp", "pages.taurus.upgradeConfirm_jsp");
			// Pages in subdirectories follow the same pattern, with the directory path turned into
			// the package name.
			context.addServlet("pages.taurus.availability.availabilityTextDetails_jsp", "/pages/taurus/availability/availabilityTextDetails.jsp", "pages.taurus.availability.availabilityTextDetails_jsp");
			context.addServlet("pages.taurus.availability.availabilityMonth_jsp", "/pages/taurus/availability/availabilityMonth.jsp", "pages.taurus.availability.availabilityMonth_jsp");
			context.addServlet("pages.taurus.availability.availabilityText_jsp", "/pages/taurus/availability/availabilityText.jsp", "pages.taurus.availability.availabilityText_jsp");
			context.addServlet("pages.taurus.availability.availabilityTimeline_jsp", "/pages/taurus/availability/availabilityTimeline.jsp", "pages.taurus.availability.availabilityTimeline_jsp");
			context.addServlet("pages.taurus.wizards.storeRecreate_jsp", "/pages/taurus/wizards/storeRecreate.jsp", "pages.taurus.wizards.storeRecreate_jsp");
			context.addServlet("pages.taurus.wizards.storeReindex_jsp", "/pages/taurus/wizards/storeReindex.jsp", "pages.taurus.wizards.storeReindex_jsp");
			context.addServlet("pages.taurus.wizards.storeResize_jsp", "/pages/taurus/wizards/storeResize.jsp", "pages.taurus.wizards.storeResize_jsp");
			context.addServlet("pages.taurus.wizards.storeTask_jsp", "/pages/taurus/wizards/storeTask.jsp", "pages.taurus.wizards.storeTask_jsp");
			context.addServlet("pages.taurus.wizards.mediaFormat_jsp", "/pages/taurus/wizards/mediaFormat.jsp", "pages.taurus.wizards.mediaFormat_jsp");		
			context.addServlet("pages.taurus.wizards.storeTools_jsp", "/pages/taurus/wizards/storeTools.jsp", "pages.taurus.wizards.storeTools_jsp");
			context.addServlet("pages.taurus.wizards.storeToolsHelp_jsp", "/pages/taurus/wizards/storeToolsHelp.jsp", "pages.taurus.wizards.storeToolsHelp_jsp");
			context.addServlet("pages.taurus.wizards.switchMedia_jsp", "/pages/taurus/wizards/switchMedia.jsp", "pages.taurus.wizards.switchMedia_jsp");
			context.addServlet("pages.taurus.util.footerPanel_jsp", "/pages/taurus/util/footerPanel.jsp", "pages.taurus.util.footerPanel_jsp");
			context.addServlet("pages.taurus.util.headerPanel_jsp", "/pages/taurus/util/headerPanel.jsp", "pages.taurus.util.headerPanel_jsp");
			context.addServlet("pages.taurus.util.menuPanel_jsp", "/pages/taurus/util/menuPanel.jsp", "pages.taurus.util.menuPanel_jsp");
			context.addServlet("pages.taurus.util.textEditPage_jsp", "/pages/taurus/util/textEditPage.jsp", "pages.taurus.util.textEditPage_jsp");
			context.addServlet("pages.taurus.util.layout_jsp", "/pages/taurus/util/layout.jsp", "pages.taurus.util.layout_jsp");
			context.addServlet("pages.taurus.util.errorPage_jsp", "/pages/taurus/util/errorPage.jsp", "pages.taurus.util.errorPage_jsp");
			context.addServlet("pages.taurus.util.progress_jsp", "/pages/taurus/util/progress.jsp", "pages.taurus.util.progress_jsp");
			context.addServlet("pages.taurus.playback.chooseByEvent_jsp", "/pages/taurus/playback/chooseByEvent.jsp", "pages.taurus.playback.chooseByEvent_jsp");
			context.addServlet("pages.taurus.playback.confirm_jsp", "/pages/taurus/playback/confirm.jsp", "pages.taurus.playback.confirm_jsp");
			context.addServlet("pages.taurus.playback.download_jsp", "/pages/taurus/playback/download.jsp", "pages.taurus.playback.download_jsp");
			context.addServlet("pages.taurus.playback.chooseChannels_jsp", "/pages/taurus/playback/chooseChannels.jsp", "pages.taurus.playback.chooseChannels_jsp");
			context.addServlet("pages.taurus.playback.chooseDataType_jsp", "/pages/taurus/playback/chooseDataType.jsp", "pages.taurus.playback.chooseDataType_jsp");
			context.addServlet("pages.taurus.playback.chooseEventTime_jsp", "/pages/taurus/playback/chooseEventTime.jsp", "pages.taurus.playback.chooseEventTime_jsp");
			context.addServlet("pages.taurus.playback.chooseFormat_jsp", "/pages/taurus/playback/chooseFormat.jsp", "pages.taurus.playback.chooseFormat_jsp");
			context.addServlet("pages.taurus.playback.chooseStation_jsp", "/pages/taurus/playback/chooseStation.jsp", "pages.taurus.playback.chooseStation_jsp");
			context.addServlet("pages.taurus.playback.chooseTime_jsp", "/pages/taurus/playback/chooseTime.jsp", "pages.taurus.playback.chooseTime_jsp");
			context.addServlet("pages.taurus.playback.chooseCsvColumns_jsp", "/pages/taurus/playback/chooseCsvColumns.jsp", "pages.taurus.playback.chooseCsvColumns_jsp");
			context.addServlet("pages.taurus.playback.clear_jsp", "/pages/taurus/playback/clear.jsp", "pages.taurus.playback.clear_jsp");
			context.addServlet("pages.taurus.help.index_jsp", "/pages/taurus/help/index.jsp", "pages.taurus.help.index_jsp");
			context.addServlet("pages.taurus.configuration.configuration_jsp", "/pages/taurus/configuration/configuration.jsp", "pages.taurus.configuration.configuration_jsp");
			context.addServlet("pages.taurus.configuration.calibration_jsp", "/pages/taurus/configuration/calibration.jsp", "pages.taurus.configuration.calibration_jsp");
			context.addServlet("pages.taurus.configuration.sampling_jsp", "/pages/taurus/configuration/sampling.jsp", "pages.taurus.configuration.sampling_jsp");
			context.addServlet("pages.taurus.configuration.waveForm_jsp", "/pages/taurus/configuration/waveForm.jsp", "pages.taurus.configuration.waveForm_jsp");
			// Common page classes are registered the same way as the other page families, at their
			// own paths.
			context.addServlet("pages.common.splash_jsp", "/pages/common/splash.jsp", "pages.common.splash_jsp");
			context.addServlet("pages.common.storeBody_jsp", "/pages/common/storeBody.jsp", "pages.common.storeBody_jsp");
			context.addServlet("pages.common.wizards.storeReindexBody_jsp", "/pages/common/wizards/storeReindexBody.jsp", "pages.common.wizards.storeReindexBody_jsp");
			context.addServlet("pages.common.util.progressCheck_jsp", "/pages/common/util/progressCheck.jsp", "pages.common.util.progressCheck_jsp");
			context.addServlet("pages.common.util.progressBody_jsp", "/pages/common/util/progressBody.jsp", "pages.common.util.progressBody_jsp");
			context.addServlet("pages.common.playback.chooseByEventBody_jsp", "/pages/common/playback/chooseByEventBody.jsp", "pages.common.playback.chooseByEventBody_jsp");
			context.addServlet("pages.common.playback.downloadError_jsp", "/pages/common/playback/downloadError.jsp", "pages.common.playback.downloadError_jsp");
			context.addServlet("pages.common.playback.playbackFooter_jsp", "/pages/common/playback/playbackFooter.jsp", "pages.common.playback.playbackFooter_jsp");
			context.addServlet("pages.common.playback.playbackHeader_jsp", "/pages/common/playback/playbackHeader.jsp", "pages.common.playback.playbackHeader_jsp");
			context.addServlet("pages.common.playback.chooseChannelsBody_jsp", "/pages/common/playback/chooseChannelsBody.jsp", "pages.common.playback.chooseChannelsBody_jsp");
			context.addServlet("pages.common.playback.chooseCsvColumnsBody_jsp", "/pages/common/playback/chooseCsvColumnsBody.jsp", "pages.common.playback.chooseCsvColumnsBody_jsp");
			context.addServlet("pages.common.playback.chooseDataTypeBody_jsp", "/pages/common/playback/chooseDataTypeBody.jsp", "pages.common.playback.chooseDataTypeBody_jsp");
			context.addServlet("pages.common.playback.chooseEventTimeBody_jsp", "/pages/common/playback/chooseEventTimeBody.jsp", "pages.common.playback.chooseEventTimeBody_jsp");
			context.addServlet("pages.common.playback.chooseFormatBody_jsp", "/pages/common/playback/chooseFormatBody.jsp", "pages.common.playback.chooseFormatBody_jsp");
			context.addServlet("pages.common.playback.chooseStationBody_jsp", "/pages/common/playback/chooseStationBody.jsp", "pages.common.playback.chooseStationBody_jsp");
			context.addServlet("pages.common.playback.chooseTimeBody_jsp", "/pages/common/playback/chooseTimeBody.jsp", "pages.common.playback.chooseTimeBody_jsp");
			context.addServlet("pages.common.playback.confirmBody_jsp", "/pages/common/playback/confirmBody.jsp", "pages.common.playback.confirmBody_jsp");
			context.addServlet("pages.common.playback.currentChoicesPanel_jsp", "/pages/common/playback/currentChoicesPanel.jsp", "pages.common.playback.currentChoicesPanel_jsp");			
			context.addServlet("pages.common.playback.dateSelectorPanel_jsp", "/pages/common/playback/dateSelectorPanel.jsp", "pages.common.playback.dateSelectorPanel_jsp");			
			context.addServlet("pages.common.playback.clearBody_jsp", "/pages/common/playback/clearBody.jsp", "pages.common.playback.clearBody_jsp");
			context.addServlet("pages.common.availability.availabilityHeader_jsp", "/pages/common/availability/availabilityHeader.jsp", "pages.common.availability.availabilityHeader_jsp");
			context.addServlet("pages.common.availability.monthBody_jsp", "/pages/common/availability/monthBody.jsp", "pages.common.availability.monthBody_jsp");
			context.addServlet("pages.common.availability.textBody_jsp", "/pages/common/availability/textBody.jsp", "pages.common.availability.textBody_jsp");
			context.addServlet("pages.common.availability.textDetailsBody_jsp", "/pages/common/availability/textDetailsBody.jsp", "pages.common.availability.textDetailsBody_jsp");
			context.addServlet("pages.common.availability.timelineBody_jsp", "/pages/common/availability/timelineBody.jsp", "pages.common.availability.timelineBody_jsp");
			// Central page classes complete the list; their paths mirror the same layout of
			// subdirectories.
			context.addServlet("pages.central.exit_jsp", "/pages/central/exit.jsp", "pages.central.exit_jsp");
			context.addServlet("pages.central.status_jsp", "/pages/central/status.jsp", "pages.central.status_jsp");
			context.addServlet("pages.central.discoveryBody_jsp", "/pages/central/discoveryBody.jsp", "pages.central.discoveryBody_jsp");
			context.addServlet("pages.central.discovery_jsp", "/pages/central/discovery.jsp", "pages.central.discovery_jsp");
			context.addServlet("pages.central.notlicencedBody_jsp", "/pages/central/notlicencedBody.jsp", "pages.central.notlicencedBody_jsp");
			context.addServlet("pages.central.statusBody_jsp", "/pages/central/statusBody.jsp", "pages.central.statusBody_jsp");
			context.addServlet("pages.central.storeSelectorBody_jsp", "/pages/central/storeSelectorBody.jsp", "pages.central.storeSelectorBody_jsp");
			context.addServlet("pages.central.storeSelector_jsp", "/pages/central/storeSelector.jsp", "pages.central.storeSelector_jsp");
			context.addServlet("pages.central.store_jsp", "/pages/central/store.jsp", "pages.central.store_jsp");
			context.addServlet("pages.central.configuration.configuration_jsp", "/pages/central/configuration/configuration.jsp", "pages.central.configuration.configuration_jsp");
			context.addServlet("pages.central.wizards.storeReindex_jsp", "/pages/central/wizards/storeReindex.jsp", "pages.central.wizards.storeReindex_jsp");
			context.addServlet("pages.central.playback.chooseByEvent_jsp", "/pages/central/playback/chooseByEvent.jsp", "pages.central.playback.chooseByEvent_jsp");
			context.addServlet("pages.central.playback.chooseChannels_jsp", "/pages/central/playback/chooseChannels.jsp", "pages.central.playback.chooseChannels_jsp");
			context.addServlet("pages.central.playback.chooseDataType_jsp", "/pages/central/playback/chooseDataType.jsp", "pages.central.playback.chooseDataType_jsp");
			context.addServlet("pages.central.playback.chooseFormat_jsp", "/pages/central/playback/chooseFormat.jsp", "pages.central.playback.chooseFormat_jsp");
			context.addServlet("pages.central.playback.chooseStation_jsp", "/pages/central/playback/chooseStation.jsp", "pages.central.playback.chooseStation_jsp");
			context.addServlet("pages.central.playback.chooseTime_jsp", "/pages/central/playback/chooseTime.jsp", "pages.central.playback.chooseTime_jsp");
			context.addServlet("pages.central.playback.confirm_jsp", "/pages/central/playback/confirm.jsp", "pages.central.playback.confirm_jsp");
			context.addServlet("pages.central.playback.download_jsp", "/pages/central/playback/download.jsp", "pages.central.playback.download_jsp");
			context.addServlet("pages.central.playback.chooseCsvColumns_jsp", "/pages/central/playback/chooseCsvColumns.jsp", "pages.central.playback.chooseCsvColumns_jsp");			
			context.addServlet("pages.central.playback.chooseEventTime_jsp", "/pages/central/playback/chooseEventTime.jsp", "pages.central.playback.chooseEventTime_jsp");
			context.addServlet("pages.central.playback.clear_jsp", "/pages/central/playback/clear.jsp", "pages.central.playback.clear_jsp");
			context.addServlet("pages.central.availability.availabilityTextDetails_jsp", "/pages/central/availability/availabilityTextDetails.jsp", "pages.central.availability.availabilityTextDetails_jsp");
			context.addServlet("pages.central.availability.availabilityMonth_jsp", "/pages/central/availability/availabilityMonth.jsp", "pages.central.availability.availabilityMonth_jsp");
			context.addServlet("pages.central.availability.availabilityText_jsp", "/pages/central/availability/availabilityText.jsp", "pages.central.availability.availabilityText_jsp");
			context.addServlet("pages.central.availability.availabilityTimeline_jsp", "/pages/central/availability/availabilityTimeline.jsp", "pages.central.availability.availabilityTimeline_jsp");
			context.addServlet("pages.central.util.footerPanel_jsp", "/pages/central/util/footerPanel.jsp", "pages.central.util.footerPanel_jsp");
			context.addServlet("pages.central.util.headerPanel_jsp", "/pages/central/util/headerPanel.jsp", "pages.central.util.headerPanel_jsp");
			context.addServlet("pages.central.util.layout_jsp", "/pages/central/util/layout.jsp", "pages.central.util.layout_jsp");
			context.addServlet("pages.central.util.menuContent_jsp", "/pages/central/util/menuContent.jsp", "pages.central.util.menuContent_jsp");
			context.addServlet("pages.central.util.errorPage_jsp", "/pages/central/util/errorPage.jsp", "pages.central.util.errorPage_jsp");
			context.addServlet("pages.central.util.progress_jsp", "/pages/central/util/progress.jsp", "pages.central.util.progress_jsp");			
			  
			// Registered last at /, the default mapping, so it only gets requests that no mapping
			// above matches. It serves them as files from the resource base set next.
			context.addServlet("Default", "/", "org.mortbay.jetty.servlet.Default");
			
			// A relative path, so the web directory is resolved against the process's working
			// directory.
			context.setResourceBase("./web");
			
			// Constraints are added only when a security owner exists and reports security in
			// effect; otherwise no path requires login, even though the authenticator below is
			// still set.
			if (securityResourceOwner != null)
			{
				if (securityResourceOwner.isSecurityInEffect())
				{
					addSecurityConstraints(context);
				}
			}
			
			// The authenticator is set whether or not any constraint was added, so
			// turnOnAuthentication can add constraints later and have logins work without
			// restarting.
			context.setAuthenticator(formAuthenticator);
			context.setRealmName("nmx");
			
			// Any exception from setup or start lands in the catch below and is only logged, so
			// the caller is not told that startServer failed.
			server.start();
			// The address and port that a browser reaches this server at (the firmware page's link).
			context.setAttribute("ipAddress", getHostAddress() + ":" + port);
		}
		catch (Exception e)
		{
			if (Log.isError())
			{
				// The error and the stack trace are printed only when error logging is on.
				Log.error(LOG_APP_NAME, 0,
				  "ServletApp server error: " + e);
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Stops the Servlet web server.
	 * 
	 * @param contextName the name of the base web context for the server.
	 */
	public static void stopServer(final String contextName) throws InterruptedException
	{
		// Walks every server in Jetty's static list, not only the ones startServer made.
		final Iterator httpServers = HttpServer.getHttpServers().iterator();
		Server httpServer;
		HttpContext[] httpContexts;
		String httpContextPath;
		
		while (httpServers.hasNext())
		{
			// The cast assumes each registered server is a Jetty Server.
			httpServer = (Server)httpServers.next();
			httpContexts = httpServer.getContexts();			
			for (int i = 0; i < httpContexts.length; i++)
			{
				httpContextPath = httpContexts[i].getContextPath();
				// Compared with equals, so the name must match the context path exactly. A null
				// name matches nothing; unlike in getServer it is not mapped to /.
				if (httpContextPath.equals(contextName))
				{
					// Stops the whole server, every context on it, not just the matching context.
					// The true argument asks for a graceful stop.
					httpServer.stop(true);
					// Leaves only the loop over this server's contexts; the outer loop then checks
					// the next server, so each server with a matching context is stopped.
					break;
				}
			}
		}
	}
		
	
	/**
	 * Gets the running HttpServer for the given servlet context.
	 * 
	 * @param contextName a valid servlet context name.
	 * @return the HttpServer.
	 * @exception Exception if the HttpServer could not be found.
	 */
	public static HttpServer getServer(String contextName) throws Exception
	{
		// Jetty's static list of servers, which includes servers started by startServer.
		final Collection httpServers = HttpServer.getHttpServers();
		HttpServer httpServer;
		HttpContext[] httpContexts;
		String httpContextPath;
		
		if (contextName == null || contextName.length() == 0)
		{
			// A null or empty name means the root context, so getServer(null) finds the same
			// server as getServer("/").
			contextName = "/";
		}
		
		Iterator i = httpServers.iterator();
		while (i.hasNext())
		{
			httpServer = (HttpServer)i.next();
			httpContexts = httpServer.getContexts();			
			for (int j = 0; j < httpContexts.length; j++)
			{
				httpContextPath = httpContexts[j].getContextPath();
				if (httpContextPath.equals(contextName))
				{
					// The first matching server, in the list's order, is returned even if more
					// than one has this context.
					return httpServer;
				}
			}
		}
		// Reached when no registered server has the context, including when no server has been
		// started.
		throw new Exception("HttpServer not found.");
	}
	
		
	/**
	 * Turn on the java servlet container security and require user id authentication.
	 * 
	 * @exception Exception if something goes wrong.
	 */
	public static void turnOnAuthentication() throws Exception
	{
		// Throws if no running server has the root context, so startServer must have run first.
		final HttpServer httpServer = getServer(BASE_CONTEXT);
		final ServletHttpContext context = (ServletHttpContext)httpServer.getContext(BASE_CONTEXT);
		// Adds the same constraints that startServer adds when security is in effect; there is no
		// check for constraints already present.
		addSecurityConstraints(context);
	}
	
		
	/**
	 * Turn off the java servlet container security and turn off any user id authentication.
	 * 
	 * @exception Exception if something goes wrong.
	 */
	public static void turnOffAuthentication() throws Exception
	{
		final HttpServer httpServer = getServer(BASE_CONTEXT);
		final ServletHttpContext context = (ServletHttpContext)httpServer.getContext(BASE_CONTEXT);
		// Removes every security constraint on the context, including those added by startServer
		// or turnOnAuthentication, so every path becomes open.
		context.clearSecurityConstraints();
	}
	
	
	/**
	 * Adds the security constraints.
	 * 
	 * @param servletHttpContext the servlet http context.
	 */
	private static void addSecurityConstraints(final ServletHttpContext servletHttpContext)
	{
		// One policy object is shared by all four paths below.
		final SecurityConstraint policy = new SecurityConstraint();
		policy.setAuthenticate(true);
		// The role * is accepted for any user who has logged in, whatever their roles.
		policy.addRole("*");
		// Only these four paths require login; every other mapped path stays open. The upgrade
		// page is listed both as its .jsp path and as the .page path that the action servlet
		// serves.
		servletHttpContext.addSecurityConstraint("/login/*", policy);
		servletHttpContext.addSecurityConstraint("/pages/taurus/configuration/*", policy);
		servletHttpContext.addSecurityConstraint("/pages/taurus/upgrade.jsp", policy);
		servletHttpContext.addSecurityConstraint("/pages/taurus/upgrade.page", policy);
	}
	
	
	/**
	 * Gets an address of this host that a remote browser can reach, preferring
	 * a non loopback IPv4 address of a network interface.
	 * 
	 * @return the host address.
	 * @exception Exception if the addresses could not be read.
	 */
	private static String getHostAddress() throws Exception
	{
		// The local host name's address is preferred when it is not a loopback address.
		final InetAddress localHost = InetAddress.getLocalHost();
		if (!localHost.isLoopbackAddress())
		{
			return localHost.getHostAddress();
		}
		// A host name that resolves to loopback gives an address no remote browser can use, so the
		// interfaces are searched instead. Java may return null when the machine has no
		// interfaces, hence the null check.
		final Enumeration interfaces = NetworkInterface.getNetworkInterfaces();
		while (interfaces != null && interfaces.hasMoreElements())
		{
			final Enumeration addresses = ((NetworkInterface)interfaces.nextElement()).getInetAddresses();
			while (addresses.hasMoreElements())
			{
				final InetAddress address = (InetAddress)addresses.nextElement();
				// Takes the first IPv4 address that is not loopback, in the order the interfaces
				// and their addresses are listed; IPv6 addresses are skipped.
				if (!address.isLoopbackAddress() && address instanceof Inet4Address)
				{
					return address.getHostAddress();
				}
			}
		}
		// No suitable interface address was found, so the loopback address of the local host is
		// returned.
		return localHost.getHostAddress();
	}
}
