/*
 * Fills a Jetty servlet context with every endpoint the Apollo web server answers: receivers for
 * incoming data, retrieval and availability queries over the store, configuration, key and
 * discovery services, a page-action dispatcher, and precompiled JSP page classes. The single
 * method is a protected override that is handed the context and makes only addServlet calls, each
 * binding a servlet name, a URL path spec and a class named as a string. Because classes are named
 * as strings, a misspelled class name still compiles and only shows up when Jetty tries to load
 * it. Which servlet handles a request depends on the path specs, not on the order of these calls.
 */
package ca.syberia.apollo.core;

import ca.syberia.web.JettyServletApp;

import org.mortbay.jetty.servlet.ServletHttpContext;

/**
 * ApolloServletApp
 * <p>
 * An HTTP server derived from Jetty HTTP server.
 * 
 * @see ca.syberia.web.JettyServletApp
 */
public class ApolloServletApp extends JettyServletApp {

    /**
     * Registers the Apollo servlets and precompiled JSP pages
     */
    protected void addServlets(ServletHttpContext context) throws Exception {
        // Precompiled JSP classes are registered like servlets, reusing the class name as the
        // servlet name and the .jsp path as an exact mapping, so a request for that path runs the
        // compiled class.
        context.addServlet("ca.syberia.pages.common.genericConfig_jsp", "/pages/common/genericConfig.jsp",
                "ca.syberia.pages.common.genericConfig_jsp");
        context.addServlet("StorePercentUsed", "/retrieval/storePercentUsed/*",
                "ca.syberia.apollo.core.store.availability.StorePercentUsedServlet");
        // HistoricalNPPacket and NPPacket are separate prefixes under /retrieval, so neither
        // mapping captures the other's requests.
        context.addServlet("HistoricalNPPacketServlet", "/retrieval/HistoricalNPPacket/*",
                "ca.syberia.apollo.core.store.availability.HistoricalNPPacketServlet");
        context.addServlet("AvailableBands", "/retrieval/availability/allBands/*",
                "ca.syberia.apollo.core.store.availability.AvailableBandsServlet");
        context.addServlet("NPPacketServlet", "/retrieval/NPPacket/*",
                "ca.syberia.apollo.core.store.availability.NPPacketServlet");
        context.addServlet("AvailableMapRegion", "/retrieval/availableMapRegion/*",
                "ca.syberia.apollo.core.store.availability.AvailableMapRegionServlet");
        context.addServlet("NpDataReceiverServlet", "/acq/np/*",
                "ca.syberia.apollo.core.acq.http.HttpNPReceiverServlet");
        context.addServlet("ResourceNameServlet", "/retrieval/resource/*",
                "ca.syberia.apollo.core.store.availability.ResourceNameServlet");
        context.addServlet("StoreSpaceUsed", "/retrieval/storeSpaceUsed/*",
                "ca.syberia.apollo.core.store.availability.StoreSpaceUsedServlet");
        // No wildcard, so only the exact path /discovery/subtending matches;
        // /discovery/subtending/x does not reach this servlet through this mapping.
        context.addServlet("DiscoveryServlet", "/discovery/subtending", "ca.syberia.apollo.core.discovery.DiscoveryServlet");
        context.addServlet("DataReceiverServlet", "/acq/", "ca.syberia.apollo.core.acq.http.DataReceiverServlet");
        // The shared-key servlet is the generic one from ca.syberia.web.security, mapped at the
        // exact path /key.
        context.addServlet("KeyServlet", "/key", "ca.syberia.web.security.SharedKeyServlet");
        context.addServlet("InstrumentIdServlet", "/instrumentId", "ca.syberia.apollo.core.InstrumentIdServlet");
        context.addServlet("UseSequenceAndTimeServlet", "/retrieval/packetForTimeAndSeqenceRange/*",
                "ca.syberia.apollo.core.store.availability.UseSequenceAndTimeServlet");
        // Everything under /config goes to the shared ConfigServlet from ca.syberia.cfg, with
        // deeper segments passed as path info.
        context.addServlet("ConfigServlet", "/config/*", "ca.syberia.cfg.ConfigServlet");
        context.addServlet("DataDownloadServlet", "/retrieval/download/*",
                "ca.syberia.apollo.core.store.retrieval.DataDownloadServlet");
        context.addServlet("DataAvailabllityForBandsServlet", "/retrieval/availability/bands/*",
                "ca.syberia.apollo.core.store.availability.DataAvailabilityForBandsServlet");
        context.addServlet("LatestPacketServlet", "/retrieval/latestPacket/*",
                "ca.syberia.apollo.core.store.availability.LatestPacketServlet");

        // *.page is an extension mapping, tried only after exact and prefix mappings fail:
        // /x/y.page reaches ActionServlet, but /retrieval/availability/y.page goes to the
        // availability servlet.
        context.addServlet("ActionServlet", "*.page", "ca.syberia.web.ActionServlet");
        context.addServlet("VersionServlet", "/apolloVersion", "ca.syberia.apollo.core.VersionServlet");
        context.addServlet("ChannelInfoServlet", "/retrieval/channelInfo/*",
                "ca.syberia.apollo.core.store.availability.ChannelInfoServlet");
        // The broadest availability mapping; it only receives /retrieval/availability requests not
        // claimed by the allBands or bands prefixes.
        context.addServlet("DataAvailabllityServlet", "/retrieval/availability/*",
                "ca.syberia.apollo.core.store.availability.DataAvailabilityServlet");
        // The availability page fragments from here through timelineBody are precompiled JSP
        // classes, each reachable only at its own exact .jsp path.
        context.addServlet("ca.syberia.pages.common.availability.availabilityHeader_jsp",
                "/pages/common/availability/availabilityHeader.jsp",
                "ca.syberia.pages.common.availability.availabilityHeader_jsp");
        context.addServlet("ca.syberia.pages.common.availability.instrumentsMenu_jsp",
                "/pages/common/availability/instrumentsMenu.jsp",
                "ca.syberia.pages.common.availability.instrumentsMenu_jsp");
        context.addServlet("ca.syberia.pages.common.availability.monthBody_jsp",
                "/pages/common/availability/monthBody.jsp", "ca.syberia.pages.common.availability.monthBody_jsp");
        context.addServlet("ca.syberia.pages.common.availability.textBody_jsp",
                "/pages/common/availability/textBody.jsp", "ca.syberia.pages.common.availability.textBody_jsp");
        context.addServlet("ca.syberia.pages.common.availability.textDetailsBody_jsp",
                "/pages/common/availability/textDetailsBody.jsp",
                "ca.syberia.pages.common.availability.textDetailsBody_jsp");
        context.addServlet("ca.syberia.pages.common.availability.timelineBody_jsp",
                "/pages/common/availability/timelineBody.jsp",
                "ca.syberia.pages.common.availability.timelineBody_jsp");
        // The retrieval wizard pages follow the same pattern; adding one needs its compiled class
        // on the classpath plus a matching name, path and class string.
        context.addServlet("ca.syberia.pages.common.retrieval.chooseByEventBody_jsp",
                "/pages/common/retrieval/chooseByEventBody.jsp",
                "ca.syberia.pages.common.retrieval.chooseByEventBody_jsp");
        context.addServlet("ca.syberia.pages.common.retrieval.chooseChannelsBody_jsp",
                "/pages/common/retrieval/chooseChannelsBody.jsp",
                "ca.syberia.pages.common.retrieval.chooseChannelsBody_jsp");
        context.addServlet("ca.syberia.pages.common.retrieval.chooseCsvColumnsBody_jsp",
                "/pages/common/retrieval/chooseCsvColumnsBody.jsp",
                "ca.syberia.pages.common.retrieval.chooseCsvColumnsBody_jsp");
        context.addServlet("ca.syberia.pages.common.retrieval.chooseDataTypeBody_jsp",
                "/pages/common/retrieval/chooseDataTypeBody.jsp",
                "ca.syberia.pages.common.retrieval.chooseDataTypeBody_jsp");
        context.addServlet("ca.syberia.pages.common.retrieval.chooseEventTimeBody_jsp",
                "/pages/common/retrieval/chooseEventTimeBody.jsp",
                "ca.syberia.pages.common.retrieval.chooseEventTimeBody_jsp");
        context.addServlet("ca.syberia.pages.common.retrieval.chooseExtraInfoBody_jsp",
                "/pages/common/retrieval/chooseExtraInfoBody.jsp",
                "ca.syberia.pages.common.retrieval.chooseExtraInfoBody_jsp");
        context.addServlet("ca.syberia.pages.common.retrieval.chooseFormatBody_jsp",
                "/pages/common/retrieval/chooseFormatBody.jsp",
                "ca.syberia.pages.common.retrieval.chooseFormatBody_jsp");
        context.addServlet("ca.syberia.pages.common.retrieval.chooseStationBody_jsp",
                "/pages/common/retrieval/chooseStationBody.jsp",
                "ca.syberia.pages.common.retrieval.chooseStationBody_jsp");
        context.addServlet("ca.syberia.pages.common.retrieval.chooseTimeBody_jsp",
                "/pages/common/retrieval/chooseTimeBody.jsp",
                "ca.syberia.pages.common.retrieval.chooseTimeBody_jsp");
        context.addServlet("ca.syberia.pages.common.retrieval.clearBody_jsp", "/pages/common/retrieval/clearBody.jsp",
                "ca.syberia.pages.common.retrieval.clearBody_jsp");
        context.addServlet("ca.syberia.pages.common.retrieval.confirmBody_jsp",
                "/pages/common/retrieval/confirmBody.jsp", "ca.syberia.pages.common.retrieval.confirmBody_jsp");
        context.addServlet("ca.syberia.pages.common.retrieval.currentChoicesPanel_jsp",
                "/pages/common/retrieval/currentChoicesPanel.jsp",
                "ca.syberia.pages.common.retrieval.currentChoicesPanel_jsp");
        context.addServlet("ca.syberia.pages.common.retrieval.dateSelectorPanel_jsp",
                "/pages/common/retrieval/dateSelectorPanel.jsp",
                "ca.syberia.pages.common.retrieval.dateSelectorPanel_jsp");
        context.addServlet("ca.syberia.pages.common.retrieval.downloadError_jsp",
                "/pages/common/retrieval/downloadError.jsp", "ca.syberia.pages.common.retrieval.downloadError_jsp");
        context.addServlet("ca.syberia.pages.common.retrieval.retrievalFooter_jsp",
                "/pages/common/retrieval/retrievalFooter.jsp", "ca.syberia.pages.common.retrieval.retrievalFooter_jsp");
        context.addServlet("ca.syberia.pages.common.retrieval.retrievalHeader_jsp",
                "/pages/common/retrieval/retrievalHeader.jsp", "ca.syberia.pages.common.retrieval.retrievalHeader_jsp");
        // Exact .jsp mappings do not end in .page, so these pages are served directly rather than
        // through ActionServlet.
        context.addServlet("ca.syberia.pages.common.splash_jsp", "/pages/common/splash.jsp",
                "ca.syberia.pages.common.splash_jsp");
        context.addServlet("ca.syberia.pages.common.util.progressBody_jsp", "/pages/common/util/progressBody.jsp",
                "ca.syberia.pages.common.util.progressBody_jsp");
        context.addServlet("ca.syberia.pages.common.util.progressCheck_jsp", "/pages/common/util/progressCheck.jsp",
                "ca.syberia.pages.common.util.progressCheck_jsp");
        context.addServlet("ca.syberia.pages.common.wizards.storeReindexBody_jsp",
                "/pages/common/wizards/storeReindexBody.jsp", "ca.syberia.pages.common.wizards.storeReindexBody_jsp");
        // Utility pages such as password change, login and logoff sit under /pages/util rather
        // than /pages/common, and each path mirrors its class's package name.
        context.addServlet("ca.syberia.pages.util.changePassword_jsp", "/pages/util/changePassword.jsp",
                "ca.syberia.pages.util.changePassword_jsp");
        context.addServlet("ca.syberia.pages.util.comboBox_jsp", "/pages/util/comboBox.jsp",
                "ca.syberia.pages.util.comboBox_jsp");
        context.addServlet("ca.syberia.pages.util.debugPanel_jsp", "/pages/util/debugPanel.jsp",
                "ca.syberia.pages.util.debugPanel_jsp");
        context.addServlet("ca.syberia.pages.util.login_jsp", "/pages/util/login.jsp",
                "ca.syberia.pages.util.login_jsp");
        context.addServlet("ca.syberia.pages.util.logoff_jsp", "/pages/util/logoff.jsp",
                "ca.syberia.pages.util.logoff_jsp");
        context.addServlet("ca.syberia.pages.util.tabAnchor_jsp", "/pages/util/tabAnchor.jsp",
                "ca.syberia.pages.util.tabAnchor_jsp");
        context.addServlet("ca.syberia.pages.util.tabs_jsp", "/pages/util/tabs.jsp", "ca.syberia.pages.util.tabs_jsp");
        // Last registration; since addServlets declares throws Exception, a failure in any call
        // ends the method and leaves the later mappings unregistered.
        context.addServlet("ca.syberia.pages.util.updateFrame_jsp", "/pages/util/updateFrame.jsp",
                "ca.syberia.pages.util.updateFrame_jsp");

    }
}
