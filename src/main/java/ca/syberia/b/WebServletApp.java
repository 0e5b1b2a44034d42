/*
 * Starts an embedded Jetty server and maps URL paths to servlet classes. main turns name=value
 * arguments into a port and a resource base on a new WebServletApp, then calls startServer with
 * the root path and an empty NmxRealm. addServlets overrides a method declared by the
 * JettyServletApp base class and fills the context it is given with name, path spec and class name
 * triples. Many of these triples are page classes, and the rest are data, retrieval, configuration
 * and project-UI servlets. No path spec is registered twice, so each URL pattern leads to one
 * class even where a servlet name or class is shared.
 */
package ca.syberia.b;

import ca.syberia.web.JettyServletApp;
import ca.syberia.web.security.NmxRealm;

import org.mortbay.jetty.servlet.ServletHttpContext;

/**
 * Registers every servlet and page with the Jetty root context. Each call gives a servlet name, a
 * path spec and a class name.
 */
public class WebServletApp extends JettyServletApp {
    /**
     * Argument names are compared with equalsIgnoreCase, so PORT=8080 and Port=8080 both set the
     * port.
     */
    private static final String ARG_PORT = "port";
    /**
     * A value such as resourceBase=/srv/web is handed unchanged to setResourceBase, and this
     * method does not check that the directory exists.
     */
    private static final String ARG_RESOURCE_BASE = "resourceBase";
    /**
     * This port is used when no port argument is given. On most Unix-like systems, binding to a
     * port below 1024 needs elevated privileges.
     */
    private static final int DEFAULT_WEB_PORT = 80;

    /**
     * Starts the data server: Jetty serves these servlets and pages on the port of the port=
     * argument (default 80), static files from resourceBase= (default ./web), and BootstrapServlet,
     * loaded on start-up, starts the project server from the directory that APOLLO_LOCATION names.
     */
    public static void main(String[] args) throws Exception {
        // The app is created before the arguments are read because the resource base is stored on
        // it directly, while the port is held in a local until startServer.
        WebServletApp app = new WebServletApp();
        int port = DEFAULT_WEB_PORT;
        // Arguments are applied in order, so when a name repeats, the last value wins. Names other
        // than the two constants are ignored without error.
        for (String arg : args) {
            // Only the first '=' splits the argument, so a value may itself contain '='. For
            // resourceBase=/srv/web the index is 12, which gives the name 'resourceBase' and the
            // value '/srv/web'.
            int indexOfEqualSign = arg.indexOf('=');
            String name = indexOfEqualSign < 0 ? arg : arg.substring(0, indexOfEqualSign);
            // With no '=' the index is -1, so the substring starts at 0 and the value is the whole
            // argument, the same as the name.
            String value = arg.substring(indexOfEqualSign + 1);
            if (name.equalsIgnoreCase(ARG_PORT)) {
                // A non-numeric or out-of-range value throws NumberFormatException out of main
                // before startServer runs, so no server starts. A bare 'port' fails the same way,
                // because its value is the text 'port'.
                port = Integer.parseInt(value);
            } else if (name.equalsIgnoreCase(ARG_RESOURCE_BASE)) {
                app.setResourceBase(value);
            }
        }
        // security is off in the project server, so the realm has no users
        app.startServer(port, "/", NmxRealm.getEmptyRealm());
    }

    /**
     * Every mapping goes into the single context passed in. Jetty picks among them by servlet path
     * rules (exact match, then longest prefix, then extension), so the order of these calls does
     * not decide which servlet a request reaches.
     */
    @Override
    protected void addServlets(ServletHttpContext root) throws Exception {
        // Page entries map one exact .jsp path to the class of the same name with the _jsp suffix,
        // and use that class name as the servlet name.
        // A retrieval wizard step, named as RetrievalBean names it (ActionServlet forwards to
        // <name>.jsp), is served by the servlet of the body page that shows it; download by the
        // download servlet, which reads the confirm page's fields.
        root.addServlet("ca.syberia.pages.util.tabAnchor_jsp", "/pages/util/tabAnchor.jsp", "ca.syberia.pages.util.tabAnchor_jsp");
        // Class names are plain strings that the compiler does not check. A moved or renamed class
        // is only noticed when Jetty tries to load that servlet.
        root.addServlet("ca.syberia.pages.common.availability.availabilityHeader_jsp", "/pages/common/availability/availabilityHeader.jsp", "ca.syberia.pages.common.availability.availabilityHeader_jsp");
        // A prefix mapping also matches the bare path /retrieval/resource. Whatever follows the
        // prefix reaches the servlet as path info.
        root.addServlet("ResourceNameServlet", "/retrieval/resource/*", "ca.syberia.apollo.core.store.availability.ResourceNameServlet");
        root.addServlet("ca.syberia.pages.common.retrieval.chooseStationBody_jsp", "/pages/common/retrieval/chooseStationBody.jsp", "ca.syberia.pages.common.retrieval.chooseStationBody_jsp");
        root.addServlet("ca.syberia.pages.common.retrieval.chooseStationBody_jsp", "/pages/common/retrieval/chooseStation.jsp", "ca.syberia.pages.common.retrieval.chooseStationBody_jsp");
        root.addServlet("ca.syberia.pages.util.tabs_jsp", "/pages/util/tabs.jsp", "ca.syberia.pages.util.tabs_jsp");
        root.addServlet("ca.syberia.pages.common.util.progressCheck_jsp", "/pages/common/util/progressCheck.jsp", "ca.syberia.pages.common.util.progressCheck_jsp");
        // This is an exact mapping, so /discovery/subtending/ with a trailing slash, or any deeper
        // path, does not reach DiscoveryServlet.
        root.addServlet("DiscoveryServlet", "/discovery/subtending", "ca.syberia.apollo.core.discovery.DiscoveryServlet");
        root.addServlet("ca.syberia.pages.common.util.progressBody_jsp", "/pages/common/util/progressBody.jsp", "ca.syberia.pages.common.util.progressBody_jsp");
        // Exact path only. Requests under /acq/np/ reach HttpNPReceiverServlet through its own
        // prefix mapping instead.
        root.addServlet("DataReceiverServlet", "/acq/", "ca.syberia.apollo.core.acq.http.DataReceiverServlet");
        root.addServlet("ca.syberia.pages.common.retrieval.chooseCsvColumnsBody_jsp", "/pages/common/retrieval/chooseCsvColumnsBody.jsp", "ca.syberia.pages.common.retrieval.chooseCsvColumnsBody_jsp");
        root.addServlet("ca.syberia.pages.common.retrieval.chooseCsvColumnsBody_jsp", "/pages/common/retrieval/chooseCsvColumns.jsp", "ca.syberia.pages.common.retrieval.chooseCsvColumnsBody_jsp");
        root.addServlet("ca.syberia.pages.common.retrieval.downloadError_jsp", "/pages/common/retrieval/downloadError.jsp", "ca.syberia.pages.common.retrieval.downloadError_jsp");
        // Paths are matched literally, so changing this string changes the URL every client must
        // request.
        root.addServlet("UseSequenceAndTimeServlet", "/retrieval/packetForTimeAndSeqenceRange/*", "ca.syberia.apollo.core.store.availability.UseSequenceAndTimeServlet");
        root.addServlet("ConfigServlet", "/config/*", "ca.syberia.cfg.ConfigServlet");
        root.addServlet("ca.syberia.pages.common.retrieval.confirmBody_jsp", "/pages/common/retrieval/confirmBody.jsp", "ca.syberia.pages.common.retrieval.confirmBody_jsp");
        root.addServlet("ca.syberia.pages.common.retrieval.confirmBody_jsp", "/pages/common/retrieval/confirm.jsp", "ca.syberia.pages.common.retrieval.confirmBody_jsp");
        // This is an exact path like /key and /instrumentId below, so a request to /apolloVersion/
        // is not served here.
        root.addServlet("VersionServlet", "/apolloVersion", "ca.syberia.apollo.core.VersionServlet");
        root.addServlet("ca.syberia.pages.common.retrieval.chooseFormatBody_jsp", "/pages/common/retrieval/chooseFormatBody.jsp", "ca.syberia.pages.common.retrieval.chooseFormatBody_jsp");
        root.addServlet("ca.syberia.pages.common.retrieval.chooseFormatBody_jsp", "/pages/common/retrieval/chooseFormat.jsp", "ca.syberia.pages.common.retrieval.chooseFormatBody_jsp");
        root.addServlet("ca.syberia.pages.common.availability.monthBody_jsp", "/pages/common/availability/monthBody.jsp", "ca.syberia.pages.common.availability.monthBody_jsp");
        root.addServlet("ChannelInfoServlet", "/retrieval/channelInfo/*", "ca.syberia.apollo.core.store.availability.ChannelInfoServlet");
        root.addServlet("ca.syberia.pages.common.splash_jsp", "/pages/common/splash.jsp", "ca.syberia.pages.common.splash_jsp");
        root.addServlet("ca.syberia.pages.common.availability.timelineBody_jsp", "/pages/common/availability/timelineBody.jsp", "ca.syberia.pages.common.availability.timelineBody_jsp");
        root.addServlet("ca.syberia.pages.util.logoff_jsp", "/pages/util/logoff.jsp", "ca.syberia.pages.util.logoff_jsp");
        root.addServlet("ca.syberia.pages.common.genericConfig_jsp", "/pages/common/genericConfig.jsp", "ca.syberia.pages.common.genericConfig_jsp");
        root.addServlet("StorePercentUsed", "/retrieval/storePercentUsed/*", "ca.syberia.apollo.core.store.availability.StorePercentUsedServlet");
        root.addServlet("AvailableMapRegion", "/retrieval/availableMapRegion/*", "ca.syberia.apollo.core.store.availability.AvailableMapRegionServlet");
        root.addServlet("ca.syberia.pages.util.changePassword_jsp", "/pages/util/changePassword.jsp", "ca.syberia.pages.util.changePassword_jsp");
        // The servlet name and the class differ here. The first argument is only a label, and the
        // third decides which class handles /acq/np and everything beneath it.
        root.addServlet("NpDataReceiverServlet", "/acq/np/*", "ca.syberia.apollo.core.acq.http.HttpNPReceiverServlet");
        root.addServlet("KeyServlet", "/key", "ca.syberia.web.security.SharedKeyServlet");
        root.addServlet("InstrumentIdServlet", "/instrumentId", "ca.syberia.apollo.core.InstrumentIdServlet");
        // For /retrieval/latestPacket/A/B, the servlet path is /retrieval/latestPacket and the
        // path info is /A/B. The path info is how these retrieval servlets receive the part after
        // their prefix.
        root.addServlet("LatestPacketServlet", "/retrieval/latestPacket/*", "ca.syberia.apollo.core.store.availability.LatestPacketServlet");
        root.addServlet("DataAvailabllityForBandsServlet", "/retrieval/availability/bands/*", "ca.syberia.apollo.core.store.availability.DataAvailabilityForBandsServlet");
        // The returned holder gets init order 5, the only init order set in this method. Among
        // servlets that have one, lower numbers are initialised first, so that ranking matters if
        // other servlets get an order later.
        root.addServlet("BootstrapServlet", "/bootstrap/*", "ca.syberia.apollo.server.BootstrapServlet").setInitOrder(5);
        root.addServlet("ca.syberia.pages.common.availability.textBody_jsp", "/pages/common/availability/textBody.jsp", "ca.syberia.pages.common.availability.textBody_jsp");
        root.addServlet("ca.syberia.pages.common.retrieval.retrievalHeader_jsp", "/pages/common/retrieval/retrievalHeader.jsp", "ca.syberia.pages.common.retrieval.retrievalHeader_jsp");
        root.addServlet("ca.syberia.pages.common.retrieval.chooseDataTypeBody_jsp", "/pages/common/retrieval/chooseDataTypeBody.jsp", "ca.syberia.pages.common.retrieval.chooseDataTypeBody_jsp");
        root.addServlet("ca.syberia.pages.common.retrieval.chooseDataTypeBody_jsp", "/pages/common/retrieval/chooseDataType.jsp", "ca.syberia.pages.common.retrieval.chooseDataTypeBody_jsp");
        root.addServlet("ca.syberia.pages.common.retrieval.chooseChannelsBody_jsp", "/pages/common/retrieval/chooseChannelsBody.jsp", "ca.syberia.pages.common.retrieval.chooseChannelsBody_jsp");
        root.addServlet("ca.syberia.pages.common.retrieval.chooseChannelsBody_jsp", "/pages/common/retrieval/chooseChannels.jsp", "ca.syberia.pages.common.retrieval.chooseChannelsBody_jsp");
        root.addServlet("ca.syberia.pages.util.debugPanel_jsp", "/pages/util/debugPanel.jsp", "ca.syberia.pages.util.debugPanel_jsp");
        // Metadata requests use a prefix mapping, so /meta and every path under it reach
        // MetadataRetrievalServlet unless a longer prefix is added.
        root.addServlet("MetadataRetrievalServlet", "/meta/*", "ca.syberia.apollo.core.meta.MetadataRetrievalServlet");
        // Path matching is case-sensitive, so /retrieval/NPPacket/ must be requested with this
        // capitalisation, and /retrieval/npPacket/ matches nothing here.
        root.addServlet("NPPacketServlet", "/retrieval/NPPacket/*", "ca.syberia.apollo.core.store.availability.NPPacketServlet");
        root.addServlet("StoreSpaceUsed", "/retrieval/storeSpaceUsed/*", "ca.syberia.apollo.core.store.availability.StoreSpaceUsedServlet");
        root.addServlet("ca.syberia.pages.common.availability.instrumentsMenu_jsp", "/pages/common/availability/instrumentsMenu.jsp", "ca.syberia.pages.common.availability.instrumentsMenu_jsp");
        root.addServlet("ca.syberia.pages.common.retrieval.retrievalFooter_jsp", "/pages/common/retrieval/retrievalFooter.jsp", "ca.syberia.pages.common.retrieval.retrievalFooter_jsp");
        root.addServlet("ca.syberia.pages.util.updateFrame_jsp", "/pages/util/updateFrame.jsp", "ca.syberia.pages.util.updateFrame_jsp");
        root.addServlet("ca.syberia.pages.common.retrieval.chooseByEventBody_jsp", "/pages/common/retrieval/chooseByEventBody.jsp", "ca.syberia.pages.common.retrieval.chooseByEventBody_jsp");
        root.addServlet("ca.syberia.pages.common.retrieval.chooseByEventBody_jsp", "/pages/common/retrieval/chooseByEvent.jsp", "ca.syberia.pages.common.retrieval.chooseByEventBody_jsp");
        // Extension mapping is used only when no exact or prefix mapping matched. For example,
        // /config/x.page still goes to ConfigServlet.
        root.addServlet("ActionServlet", "*.page", "ca.syberia.web.ActionServlet");
        root.addServlet("ca.syberia.pages.common.retrieval.chooseTimeBody_jsp", "/pages/common/retrieval/chooseTimeBody.jsp", "ca.syberia.pages.common.retrieval.chooseTimeBody_jsp");
        root.addServlet("ca.syberia.pages.common.retrieval.chooseTimeBody_jsp", "/pages/common/retrieval/chooseTime.jsp", "ca.syberia.pages.common.retrieval.chooseTimeBody_jsp");
        // Catches /retrieval/availability requests not claimed by the longer bands and allBands
        // prefixes.
        root.addServlet("DataAvailabllityServlet", "/retrieval/availability/*", "ca.syberia.apollo.core.store.availability.DataAvailabilityServlet");
        root.addServlet("ca.syberia.pages.util.login_jsp", "/pages/util/login.jsp", "ca.syberia.pages.util.login_jsp");
        root.addServlet("ca.syberia.pages.common.retrieval.dateSelectorPanel_jsp", "/pages/common/retrieval/dateSelectorPanel.jsp", "ca.syberia.pages.common.retrieval.dateSelectorPanel_jsp");
        root.addServlet("ca.syberia.pages.common.retrieval.chooseEventTimeBody_jsp", "/pages/common/retrieval/chooseEventTimeBody.jsp", "ca.syberia.pages.common.retrieval.chooseEventTimeBody_jsp");
        root.addServlet("ca.syberia.pages.common.retrieval.chooseEventTimeBody_jsp", "/pages/common/retrieval/chooseEventTime.jsp", "ca.syberia.pages.common.retrieval.chooseEventTimeBody_jsp");
        root.addServlet("ca.syberia.pages.common.availability.textDetailsBody_jsp", "/pages/common/availability/textDetailsBody.jsp", "ca.syberia.pages.common.availability.textDetailsBody_jsp");
        root.addServlet("HistoricalNPPacketServlet", "/retrieval/HistoricalNPPacket/*", "ca.syberia.apollo.core.store.availability.HistoricalNPPacketServlet");
        root.addServlet("AvailableBands", "/retrieval/availability/allBands/*", "ca.syberia.apollo.core.store.availability.AvailableBandsServlet");
        root.addServlet("ca.syberia.pages.util.comboBox_jsp", "/pages/util/comboBox.jsp", "ca.syberia.pages.util.comboBox_jsp");
        root.addServlet("ca.syberia.pages.common.retrieval.clearBody_jsp", "/pages/common/retrieval/clearBody.jsp", "ca.syberia.pages.common.retrieval.clearBody_jsp");
        root.addServlet("ca.syberia.pages.common.retrieval.clearBody_jsp", "/pages/common/retrieval/clear.jsp", "ca.syberia.pages.common.retrieval.clearBody_jsp");
        // Only the body path is mapped for this wizard. No storeReindex.jsp entry is registered
        // beside it, unlike the paired retrieval steps.
        root.addServlet("ca.syberia.pages.common.wizards.storeReindexBody_jsp", "/pages/common/wizards/storeReindexBody.jsp", "ca.syberia.pages.common.wizards.storeReindexBody_jsp");
        root.addServlet("PacketSourceProxyServlet", "/status/soh/*", "ca.syberia.apollo.core.channeldata.packetsource.PacketSourceProxyServlet");
        // The same servlet name and class are registered on this prefix and on the exact
        // download.jsp path below. Both URLs are handled by DataDownloadServlet, and no page class
        // is registered for download.jsp.
        root.addServlet("DataDownloadServlet", "/retrieval/download/*", "ca.syberia.apollo.core.store.retrieval.DataDownloadServlet");
        root.addServlet("DataDownloadServlet", "/pages/common/retrieval/download.jsp", "ca.syberia.apollo.core.store.retrieval.DataDownloadServlet");
        root.addServlet("ca.syberia.pages.common.retrieval.chooseExtraInfoBody_jsp", "/pages/common/retrieval/chooseExtraInfoBody.jsp", "ca.syberia.pages.common.retrieval.chooseExtraInfoBody_jsp");
        root.addServlet("ca.syberia.pages.common.retrieval.chooseExtraInfoBody_jsp", "/pages/common/retrieval/chooseExtraInfo.jsp", "ca.syberia.pages.common.retrieval.chooseExtraInfoBody_jsp");
        root.addServlet("ca.syberia.pages.common.retrieval.currentChoicesPanel_jsp", "/pages/common/retrieval/currentChoicesPanel.jsp", "ca.syberia.pages.common.retrieval.currentChoicesPanel_jsp");
        // The project UI's RPC services and trigger-file upload, at the module base URL (/apollo/) plus
        // the name each client page gives; the compiled module is served from /apollo/ too.
        root.addServlet("ProjectGeneralServiceImpl", "/apollo/projectGeneralService", "ca.syberia.apollo.server.ui.project.server.ProjectGeneralServiceImpl");
        // Each project RPC service has one exact path, so a trailing slash or an extra segment
        // after the service name does not reach it.
        root.addServlet("ProjectStatusServiceImpl", "/apollo/projectStatusService", "ca.syberia.apollo.server.ui.project.server.ProjectStatusServiceImpl");
        root.addServlet("ProjectTypeArchiveServiceImpl", "/apollo/projectTypeArchiveService", "ca.syberia.apollo.server.ui.project.server.ProjectTypeArchiveServiceImpl");
        root.addServlet("ProjectTypeOneTimeServiceImpl", "/apollo/projectTypeOneTimeService", "ca.syberia.apollo.server.ui.project.server.ProjectTypeOneTimeServiceImpl");
        root.addServlet("ProjectTypeShotsServiceImpl", "/apollo/projectTypeShotsService", "ca.syberia.apollo.server.ui.project.server.ProjectTypeShotsServiceImpl");
        // Trigger uploads do not pass through this service. The uploader finds the session's
        // project with ProjectGeneralServiceImpl.getProject and the HTTP session id, then replaces
        // its lines with setTriggerData.
        root.addServlet("ProjectTypeTriggersServiceImpl", "/apollo/projectTypeTriggersService", "ca.syberia.apollo.server.ui.project.server.ProjectTypeTriggersServiceImpl");
        root.addServlet("ScnlTableServiceImpl", "/apollo/scnlTableService", "ca.syberia.apollo.server.ui.project.server.ScnlTableServiceImpl");
        root.addServlet("ChannelSelectServiceImpl", "/apollo/channelSelectService", "ca.syberia.apollo.server.ui.project.server.ChannelSelectServiceImpl");
        root.addServlet("StoreSelectionServiceImpl", "/apollo/storeSelectionService", "ca.syberia.apollo.server.ui.project.server.StoreSelectionServiceImpl");
        root.addServlet("OutputFormatServiceImpl", "/apollo/outputFormatService", "ca.syberia.apollo.server.ui.project.server.OutputFormatServiceImpl");
        root.addServlet("OutputLocationServiceImpl", "/apollo/outputLocationService", "ca.syberia.apollo.server.ui.project.server.OutputLocationServiceImpl");
        // This is the last RPC service before the upload servlet. Each service name here must
        // match, character for character, the name the client page appends to /apollo/.
        root.addServlet("OverallConfigServiceImpl", "/apollo/overallConfigService", "ca.syberia.apollo.server.ui.project.server.OverallConfigServiceImpl");
        // The triggers page posts to the module base URL + "/uploadTriggerData", so the path has two
        // slashes; Jetty matches it literally.
        root.addServlet("TriggerFileUploader", "/apollo//uploadTriggerData", "ca.syberia.apollo.server.ui.project.server.TriggerFileUploader");
    }
}
