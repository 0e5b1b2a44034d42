package ca.syberia.apollo.core;

import ca.syberia.web.JettyServletApp;

import org.mortbay.jetty.servlet.ServletHttpContext;

/**
 * Adds no fields or state of its own; its one method supplies the whole table of mappings for the
 * context it is handed.
 */
public class ApolloServletApp extends JettyServletApp
{
	/**
	 * Each class is passed as a string, so a misspelt class or package is not caught by the
	 * compiler and shows only at run time. Nothing here catches, so an exception from any
	 * addServlet call leaves the method at that point and skips every registration after it.
	 */
	protected void addServlets(ServletHttpContext servletContext) throws Exception
	{
	    // There is no wildcard, so this is an exact mapping: only "/discovery/subtending" itself
	    // reaches the servlet, not "/discovery/subtending/x".
	    servletContext.addServlet("DiscoveryServlet", "/discovery/subtending", "ca.syberia.apollo.core.discovery.DiscoveryServlet");
	    servletContext.addServlet("StorePercentUsed", "/retrieval/storePercentUsed/*", "ca.syberia.apollo.core.store.availability.StorePercentUsedServlet");
	    // This is the only mapping under "/status", so other "/status/..." paths get no servlet
	    // from this table.
	    servletContext.addServlet("PacketSourceProxyServlet", "/status/soh/*", "ca.syberia.apollo.core.channeldata.packetsource.PacketSourceProxyServlet");
	    servletContext.addServlet("DataReceiverServlet", "/acq/", "ca.syberia.apollo.core.acq.http.DataReceiverServlet");
	    // The longer prefix wins over "/acq/", so NP uploads land here whatever order these lines
	    // are in.
	    servletContext.addServlet("NpDataReceiverServlet", "/acq/np/*", "ca.syberia.apollo.core.acq.http.HttpNPReceiverServlet");
	    // Exact path "/key", served by a class from the shared "ca.syberia.web.security" package
	    // rather than from the apollo packages.
	    servletContext.addServlet("KeyServlet", "/key", "ca.syberia.web.security.SharedKeyServlet");
	    // Exact mapping, so a trailing slash or an extra segment such as "/instrumentId/x" gets no
	    // match here.
	    servletContext.addServlet("InstrumentIdServlet", "/instrumentId", "ca.syberia.apollo.core.InstrumentIdServlet");
	    // Prefix mapping; whatever follows "/retrieval/channelInfo" reaches the servlet as path
	    // info.
	    servletContext.addServlet("ChannelInfoServlet", "/retrieval/channelInfo/*", "ca.syberia.apollo.core.store.availability.ChannelInfoServlet");
	    // JSP pages are served by classes named after them, each bound to its page's exact path.
	    // The servlet name repeats the class name, which keeps names unique. A new page needs its
	    // own entry to reach its class.
	    servletContext.addServlet("ca.syberia.pages.common.genericConfig_jsp", "/pages/common/genericConfig.jsp", "ca.syberia.pages.common.genericConfig_jsp");
	    // An extension mapping ranks below every prefix mapping. A ".page" URL under a mapped
	    // prefix such as "/retrieval/x.page" goes to that prefix's servlet, not here.
	    servletContext.addServlet("ActionServlet", "*.page", "ca.syberia.web.ActionServlet");
	    servletContext.addServlet("DataAvailabllityForBandsServlet", "/retrieval/availability/bands/*", "ca.syberia.apollo.core.store.availability.DataAvailabilityForBandsServlet");
	    // Catches every "/retrieval/availability/..." path that the "bands" or "allBands" prefixes
	    // do not claim.
	    servletContext.addServlet("DataAvailabllityServlet", "/retrieval/availability/*", "ca.syberia.apollo.core.store.availability.DataAvailabilityServlet");
	    // "/retrieval/HistoricalNPPacket/" and "/retrieval/NPPacket/" differ in the segment after
	    // "/retrieval", so neither prefix shadows the other. Matching is case sensitive, so
	    // "/retrieval/npPacket" reaches neither.
	    servletContext.addServlet("HistoricalNPPacketServlet", "/retrieval/HistoricalNPPacket/*", "ca.syberia.apollo.core.store.availability.HistoricalNPPacketServlet");
	    servletContext.addServlet("MetadataRetrievalServlet", "/meta/*", "ca.syberia.apollo.core.meta.MetadataRetrievalServlet");
	    servletContext.addServlet("VersionServlet", "/apolloVersion", "ca.syberia.apollo.core.VersionServlet");
	    servletContext.addServlet("AvailableMapRegion", "/retrieval/availableMapRegion/*", "ca.syberia.apollo.core.store.availability.AvailableMapRegionServlet");
	    servletContext.addServlet("StoreSpaceUsed", "/retrieval/storeSpaceUsed/*", "ca.syberia.apollo.core.store.availability.StoreSpaceUsedServlet");
	    servletContext.addServlet("ResourceNameServlet", "/retrieval/resource/*", "ca.syberia.apollo.core.store.availability.ResourceNameServlet");
	    servletContext.addServlet("ConfigServlet", "/config/*", "ca.syberia.cfg.ConfigServlet");
	    // This is added after the general availability prefix, yet
	    // "/retrieval/availability/allBands/x" still lands here, because the longest matching
	    // prefix is chosen, not the first one added.
	    servletContext.addServlet("AvailableBands", "/retrieval/availability/allBands/*", "ca.syberia.apollo.core.store.availability.AvailableBandsServlet");
	    servletContext.addServlet("NPPacketServlet", "/retrieval/NPPacket/*", "ca.syberia.apollo.core.store.availability.NPPacketServlet");
	    // Gives the download servlet its prefix; the next call binds the same name and class to
	    // one more URL.
	    servletContext.addServlet("DataDownloadServlet", "/retrieval/download/*", "ca.syberia.apollo.core.store.retrieval.DataDownloadServlet");
	    // As an exact path, "/pages/common/retrieval/download.jsp" is answered by the download
	    // servlet class instead of by a page class. Exact mappings rank above every prefix and
	    // extension mapping.
	    servletContext.addServlet("DataDownloadServlet", "/pages/common/retrieval/download.jsp", "ca.syberia.apollo.core.store.retrieval.DataDownloadServlet");
	    // The path is matched literally as spelled here. Editing it changes the URL every client
	    // must request.
	    servletContext.addServlet("UseSequenceAndTimeServlet", "/retrieval/packetForTimeAndSeqenceRange/*", "ca.syberia.apollo.core.store.availability.UseSequenceAndTimeServlet");
	    // A request for "/retrieval/latestPacket" itself, with nothing after the prefix, reaches
	    // the servlet with a null path info, while "/retrieval/latestPacket/a" gives "/a".
	    servletContext.addServlet("LatestPacketServlet", "/retrieval/latestPacket/*", "ca.syberia.apollo.core.store.availability.LatestPacketServlet");
	    // Same scheme as above, one exact-path entry per page; a page missing from this list is
	    // not routed to its class by this method.
	    servletContext.addServlet("ca.syberia.pages.common.availability.availabilityHeader_jsp", "/pages/common/availability/availabilityHeader.jsp", "ca.syberia.pages.common.availability.availabilityHeader_jsp");
	    servletContext.addServlet("ca.syberia.pages.common.availability.instrumentsMenu_jsp", "/pages/common/availability/instrumentsMenu.jsp", "ca.syberia.pages.common.availability.instrumentsMenu_jsp");
	    servletContext.addServlet("ca.syberia.pages.common.availability.monthBody_jsp", "/pages/common/availability/monthBody.jsp", "ca.syberia.pages.common.availability.monthBody_jsp");
	    servletContext.addServlet("ca.syberia.pages.common.availability.textBody_jsp", "/pages/common/availability/textBody.jsp", "ca.syberia.pages.common.availability.textBody_jsp");
	    servletContext.addServlet("ca.syberia.pages.common.availability.textDetailsBody_jsp", "/pages/common/availability/textDetailsBody.jsp", "ca.syberia.pages.common.availability.textDetailsBody_jsp");
	    servletContext.addServlet("ca.syberia.pages.common.availability.timelineBody_jsp", "/pages/common/availability/timelineBody.jsp", "ca.syberia.pages.common.availability.timelineBody_jsp");
	    // A retrieval wizard step, named as RetrievalBean names it (ActionServlet forwards to
	    // <name>.jsp), is served by the servlet of the body page that shows it; download by the
	    // download servlet, which reads the confirm page's fields.
	    servletContext.addServlet("ca.syberia.pages.common.retrieval.chooseByEventBody_jsp", "/pages/common/retrieval/chooseByEventBody.jsp", "ca.syberia.pages.common.retrieval.chooseByEventBody_jsp");
	    // The step path "chooseByEvent.jsp" and the body path "chooseByEventBody.jsp" are two
	    // exact mappings with the same servlet name and class. The pairs that follow repeat this
	    // for each wizard step.
	    servletContext.addServlet("ca.syberia.pages.common.retrieval.chooseByEventBody_jsp", "/pages/common/retrieval/chooseByEvent.jsp", "ca.syberia.pages.common.retrieval.chooseByEventBody_jsp");
	    servletContext.addServlet("ca.syberia.pages.common.retrieval.chooseChannelsBody_jsp", "/pages/common/retrieval/chooseChannelsBody.jsp", "ca.syberia.pages.common.retrieval.chooseChannelsBody_jsp");
	    servletContext.addServlet("ca.syberia.pages.common.retrieval.chooseChannelsBody_jsp", "/pages/common/retrieval/chooseChannels.jsp", "ca.syberia.pages.common.retrieval.chooseChannelsBody_jsp");
	    servletContext.addServlet("ca.syberia.pages.common.retrieval.chooseCsvColumnsBody_jsp", "/pages/common/retrieval/chooseCsvColumnsBody.jsp", "ca.syberia.pages.common.retrieval.chooseCsvColumnsBody_jsp");
	    servletContext.addServlet("ca.syberia.pages.common.retrieval.chooseCsvColumnsBody_jsp", "/pages/common/retrieval/chooseCsvColumns.jsp", "ca.syberia.pages.common.retrieval.chooseCsvColumnsBody_jsp");
	    servletContext.addServlet("ca.syberia.pages.common.retrieval.chooseDataTypeBody_jsp", "/pages/common/retrieval/chooseDataTypeBody.jsp", "ca.syberia.pages.common.retrieval.chooseDataTypeBody_jsp");
	    servletContext.addServlet("ca.syberia.pages.common.retrieval.chooseDataTypeBody_jsp", "/pages/common/retrieval/chooseDataType.jsp", "ca.syberia.pages.common.retrieval.chooseDataTypeBody_jsp");
	    servletContext.addServlet("ca.syberia.pages.common.retrieval.chooseEventTimeBody_jsp", "/pages/common/retrieval/chooseEventTimeBody.jsp", "ca.syberia.pages.common.retrieval.chooseEventTimeBody_jsp");
	    servletContext.addServlet("ca.syberia.pages.common.retrieval.chooseEventTimeBody_jsp", "/pages/common/retrieval/chooseEventTime.jsp", "ca.syberia.pages.common.retrieval.chooseEventTimeBody_jsp");
	    servletContext.addServlet("ca.syberia.pages.common.retrieval.chooseExtraInfoBody_jsp", "/pages/common/retrieval/chooseExtraInfoBody.jsp", "ca.syberia.pages.common.retrieval.chooseExtraInfoBody_jsp");
	    servletContext.addServlet("ca.syberia.pages.common.retrieval.chooseExtraInfoBody_jsp", "/pages/common/retrieval/chooseExtraInfo.jsp", "ca.syberia.pages.common.retrieval.chooseExtraInfoBody_jsp");
	    servletContext.addServlet("ca.syberia.pages.common.retrieval.chooseFormatBody_jsp", "/pages/common/retrieval/chooseFormatBody.jsp", "ca.syberia.pages.common.retrieval.chooseFormatBody_jsp");
	    servletContext.addServlet("ca.syberia.pages.common.retrieval.chooseFormatBody_jsp", "/pages/common/retrieval/chooseFormat.jsp", "ca.syberia.pages.common.retrieval.chooseFormatBody_jsp");
	    servletContext.addServlet("ca.syberia.pages.common.retrieval.chooseStationBody_jsp", "/pages/common/retrieval/chooseStationBody.jsp", "ca.syberia.pages.common.retrieval.chooseStationBody_jsp");
	    servletContext.addServlet("ca.syberia.pages.common.retrieval.chooseStationBody_jsp", "/pages/common/retrieval/chooseStation.jsp", "ca.syberia.pages.common.retrieval.chooseStationBody_jsp");
	    servletContext.addServlet("ca.syberia.pages.common.retrieval.chooseTimeBody_jsp", "/pages/common/retrieval/chooseTimeBody.jsp", "ca.syberia.pages.common.retrieval.chooseTimeBody_jsp");
	    servletContext.addServlet("ca.syberia.pages.common.retrieval.chooseTimeBody_jsp", "/pages/common/retrieval/chooseTime.jsp", "ca.syberia.pages.common.retrieval.chooseTimeBody_jsp");
	    servletContext.addServlet("ca.syberia.pages.common.retrieval.clearBody_jsp", "/pages/common/retrieval/clearBody.jsp", "ca.syberia.pages.common.retrieval.clearBody_jsp");
	    servletContext.addServlet("ca.syberia.pages.common.retrieval.clearBody_jsp", "/pages/common/retrieval/clear.jsp", "ca.syberia.pages.common.retrieval.clearBody_jsp");
	    servletContext.addServlet("ca.syberia.pages.common.retrieval.confirmBody_jsp", "/pages/common/retrieval/confirmBody.jsp", "ca.syberia.pages.common.retrieval.confirmBody_jsp");
	    servletContext.addServlet("ca.syberia.pages.common.retrieval.confirmBody_jsp", "/pages/common/retrieval/confirm.jsp", "ca.syberia.pages.common.retrieval.confirmBody_jsp");
	    // From here on, panels, headers, footers and error pages get only their own exact path,
	    // with no step alias. An include or forward from another page to one of these paths is
	    // resolved through this same mapping, so removing an entry breaks those calls too.
	    servletContext.addServlet("ca.syberia.pages.common.retrieval.currentChoicesPanel_jsp", "/pages/common/retrieval/currentChoicesPanel.jsp", "ca.syberia.pages.common.retrieval.currentChoicesPanel_jsp");
	    servletContext.addServlet("ca.syberia.pages.common.retrieval.dateSelectorPanel_jsp", "/pages/common/retrieval/dateSelectorPanel.jsp", "ca.syberia.pages.common.retrieval.dateSelectorPanel_jsp");
	    servletContext.addServlet("ca.syberia.pages.common.retrieval.downloadError_jsp", "/pages/common/retrieval/downloadError.jsp", "ca.syberia.pages.common.retrieval.downloadError_jsp");
	    servletContext.addServlet("ca.syberia.pages.common.retrieval.retrievalFooter_jsp", "/pages/common/retrieval/retrievalFooter.jsp", "ca.syberia.pages.common.retrieval.retrievalFooter_jsp");
	    servletContext.addServlet("ca.syberia.pages.common.retrieval.retrievalHeader_jsp", "/pages/common/retrieval/retrievalHeader.jsp", "ca.syberia.pages.common.retrieval.retrievalHeader_jsp");
	    // "/pages/common/splash.jsp" sits directly under "/pages/common", outside the sub-folders
	    // above, and its class package mirrors that folder.
	    servletContext.addServlet("ca.syberia.pages.common.splash_jsp", "/pages/common/splash.jsp", "ca.syberia.pages.common.splash_jsp");
	    // The progress body and the progress check are two separate classes on two exact paths;
	    // neither path covers the other.
	    servletContext.addServlet("ca.syberia.pages.common.util.progressBody_jsp", "/pages/common/util/progressBody.jsp", "ca.syberia.pages.common.util.progressBody_jsp");
	    servletContext.addServlet("ca.syberia.pages.common.util.progressCheck_jsp", "/pages/common/util/progressCheck.jsp", "ca.syberia.pages.common.util.progressCheck_jsp");
	    servletContext.addServlet("ca.syberia.pages.common.wizards.storeReindexBody_jsp", "/pages/common/wizards/storeReindexBody.jsp", "ca.syberia.pages.common.wizards.storeReindexBody_jsp");
	    // Pages under "/pages/util" follow the same one-path scheme. Their classes live in
	    // "ca.syberia.pages.util", without the "common" segment, matching the URL folder.
	    servletContext.addServlet("ca.syberia.pages.util.changePassword_jsp", "/pages/util/changePassword.jsp", "ca.syberia.pages.util.changePassword_jsp");
	    servletContext.addServlet("ca.syberia.pages.util.comboBox_jsp", "/pages/util/comboBox.jsp", "ca.syberia.pages.util.comboBox_jsp");
	    servletContext.addServlet("ca.syberia.pages.util.debugPanel_jsp", "/pages/util/debugPanel.jsp", "ca.syberia.pages.util.debugPanel_jsp");
	    servletContext.addServlet("ca.syberia.pages.util.login_jsp", "/pages/util/login.jsp", "ca.syberia.pages.util.login_jsp");
	    servletContext.addServlet("ca.syberia.pages.util.logoff_jsp", "/pages/util/logoff.jsp", "ca.syberia.pages.util.logoff_jsp");
	    servletContext.addServlet("ca.syberia.pages.util.tabAnchor_jsp", "/pages/util/tabAnchor.jsp", "ca.syberia.pages.util.tabAnchor_jsp");
	    servletContext.addServlet("ca.syberia.pages.util.tabs_jsp", "/pages/util/tabs.jsp", "ca.syberia.pages.util.tabs_jsp");
	    // None of the ".jsp" paths in this table ends in ".page", so the action servlet's
	    // extension mapping never competes with them.
	    servletContext.addServlet("ca.syberia.pages.util.updateFrame_jsp", "/pages/util/updateFrame.jsp", "ca.syberia.pages.util.updateFrame_jsp");
	}
}
