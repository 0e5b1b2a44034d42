/*
 * Serves a session-scoped configuration editor over HTTP. Each GET or POST first touches the UI
 * timeout timer and checks the CONFIGURE_SYSTEM permission. A POST then writes the posted values
 * into the session copy of the configuration model through processParameters, and dispatches on
 * the ACTION value to add, delete, apply, commit, reset, go back, upload or redirect. Most of
 * these paths end in sendPageForTarget, which renders the chosen display group with the session
 * HtmlRenderer, prints any result message above it, and records the step in the shared BreadCrumbs
 * session lists. The edited model lives under the session attribute "rdfModel"; apply, reset and a
 * successful upload remove it, so the next request rebuilds it from ConfigData.
 */
package ca.syberia.cfg.ui;

import ca.syberia.apollo.security.AuthorizationModel;
import ca.syberia.apollo.security.Permission;
import ca.syberia.apollo.ui.util.MenuFactory;
import ca.syberia.cfg.CommitException;
import ca.syberia.cfg.ConfigData;
import ca.syberia.rdf.HtmlTableHelper;
import ca.syberia.rdf.ResourceInfo;
import ca.syberia.rdf.TurtleTriplesBundle;
import ca.syberia.servlet.TaurusServletUtilities;
import ca.syberia.util.Log;
import ca.syberia.web.MultipartForm;
import ca.syberia.web.UITimeoutTimer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.mortbay.http.HttpContext;
import org.mortbay.http.HttpServer;
import org.mortbay.http.SocketListener;
import org.mortbay.jetty.servlet.ServletHandler;

public class GenericConfigPage extends HttpServlet {

	/**
	 * Holds no per-user data itself; every breadcrumb list it reads or writes is stored in the
	 * request's session.
	 */
	private static BreadCrumbs m_breadCrumbs = BreadCrumbs.instance();

	/**
	 * Callers must stop when this returns false, because a 403 has already been sent. If sendError
	 * throws, for example on a committed response, only the status is set.
	 */
	protected boolean checkAuthorization(HttpServletRequest req, HttpServletResponse resp) {
		boolean authorized = AuthorizationModel.userHasPermission(req, Permission.CONFIGURE_SYSTEM);
		if (!authorized) {
			try {
				resp.sendError(HttpServletResponse.SC_FORBIDDEN);
			} catch (Exception e) {
				resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
			}
		}
		return authorized;
	}

	/**
	 * A GET renders the "target" group, or the root group when it is absent, and shows
	 * "post_action_result" as a message if present.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
		if (Log.isDebug()) {
			Log.debug(this, 1, "Got get: " + req.getQueryString());
		}
		UITimeoutTimer.instance().touch();

		if (!this.checkAuthorization(req, resp)) {
			return;
		}

		String target = req.getParameter("target");
		String actionResult = req.getParameter("post_action_result");
		sendPageForTarget(req, resp, target, actionResult);
		return;
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) {

		if (Log.isDebug()) {
			Log.debug(this, 1, "Got post: " + req.getQueryString());
		}
		UITimeoutTimer.instance().touch();

		if (!this.checkAuthorization(req, resp)) {
			return;
		}

		// The decoded URL only matters when the session has no renderer yet, since getRenderer
		// keeps the first one it builds.
		String requestURL = decode(req.getRequestURL().toString());

		// processParameters must run before the dispatch below: it both picks the action and
		// writes every other posted value into the session model, so even a plain navigation post
		// keeps the edits made in the form.
		ResourceInfo model = getModel(req.getSession());
		String action = processParameters(req, model); // change in the instance
														// of model
		String currentDisplayGroup = req.getParameter("resource"); // resource
																	// param is
																	// the
																	// display
																	// group
																	// URI for
																	// the
																	// 'current
																	// choice' of
																	// that
																	// display
																	// group
																	// (tab) list
		String targetDisplayGroup = req.getParameter("target");

		// forward to keys.jsp if request for keys; pass target group and
		// the calling page along to keys page
		if ("true".equals(req.getParameter("keysRequest"))) {
			// The keys page receives the target group and this page's URI as query parameters. If
			// the forward fails, the error is logged and the normal action dispatch continues.
			RequestDispatcher dispatcher = req.getRequestDispatcher("/pages/taurus/keys.jsp?target=" + targetDisplayGroup + "&callingPage=" + req.getRequestURI());
			try {
				dispatcher.forward(req, resp);
				return;
			} catch (Exception e) {
				Log.error(this, 873, "Could not forward to keys page ", e);
			}
		}

		// use this to hold where 'we came from' until the next
		// sendPageForTarget call. This is used in the updateBreadCrumbs method
		req.getSession().setAttribute("resource", req.getParameter("resource"));

		// if action is null or a select parm, it means someone is just
		// flipping through the different choices for some tab
		// set target to targetDisplayGroup - just redisplay the target
		if (action == null || action.equalsIgnoreCase("changechoice")) {
			sendPageForTarget(req, resp, targetDisplayGroup, null);
			return;
		}

		// Add button was hit
		if (action.equals("Add")) {
			try {
				// Add changes only the session model; nothing reaches ConfigData until Apply or
				// Commit.
				duplicateCurrentChoice(currentDisplayGroup, model);
				sendPageForTarget(req, resp, targetDisplayGroup, "Added new Resource. Press Apply to test changes, or reset to undo.");
			} catch (Exception e) {
				Log.error(this, 909, "Could not create new resource", e);
				sendPageForTarget(req, resp, targetDisplayGroup, "Unknown Error.\n Could not create new resource " + e.getMessage());
			}
			return;
		}

		// Del button was hit
		if (action.equals("Del")) {
			try {
				// If the deleted choice was the last valid value, the lookup of the next value
				// throws, and the catch below reports it as an error message.
				deleteCurrentChoice(currentDisplayGroup, model);
				sendPageForTarget(req, resp, targetDisplayGroup, "Deleted Resource.  Press Apply to test changes or reset to undo.");
			} catch (Exception e) {
				Log.error(this, 909, "Could not create new resource", e);
				sendPageForTarget(req, resp, targetDisplayGroup, "Error.\n Changes not  applied: " + e.getMessage());
			}
			return;
		}

		// apply button was hit
		if (action.equals("Apply")) {
			try {
				// doApply submits the changes and drops the session model, so the page is rendered
				// from a fresh copy of the live configuration.
				String result = doApply(req, requestURL, model);
				sendPageForTarget(req, resp, targetDisplayGroup, result);
			} catch (Exception e) {
				Log.error(this, 2, "Error.\n Changes not applied: \n", e);
				sendPageForTarget(req, resp, targetDisplayGroup, "Error.\n Changes not applied: \n" + e.getMessage());
			}
			return;
		}

		// previous button was hit
		if (action.equals("Previous")) {
			// doPrevious renders the page itself when it finds an earlier crumb; otherwise the
			// root group is shown.
			boolean didPrevious = doPrevious(req, resp);
			if (!didPrevious) {
				sendPageForTarget(req, resp, null, null);
			}
			return;
		}

		// Reset button was hit
		if (action.equals("Reset")) {
			// Dropping the model discards every unapplied edit; sendPageForTarget then rebuilds it
			// through getModel.
			doReset(req, resp, targetDisplayGroup);
			return;
		}

		// commit was hit
		if (action.equals("Commit")) {
			doCommit(req, resp, requestURL, model, targetDisplayGroup);
			return;
		}

		// upload was hit
		if (action.equals("Upload") && canUploadConfig(req)) {
			doUpload(req, resp, targetDisplayGroup, true);
			return;
		}

		// uploadNoGui was hit
		if (action.equals("UploadNoGui") && canUploadConfig(req)) {
			doUpload(req, resp, targetDisplayGroup, false);
			return;
		}

		// otherwise redirect to the URL given in the post
		try {
			// Any other action value is taken as a URL to redirect to; encodeRedirectURL may add
			// the session id.
			resp.sendRedirect(resp.encodeRedirectURL(action));
		} catch (Exception e1) {
			Log.error(this, 22, "GenericPage.doPost exception: ", e1);
		}
	}

	/**
	 * Renders one display group: chooses the resource, prints any result message table, updates
	 * the breadcrumbs, then prints the renderer's HTML. The message table is written before the
	 * group HTML in the same response.
	 */
	private void sendPageForTarget(HttpServletRequest req, HttpServletResponse resp, String target, String actionResult) {

		boolean isTaurusBrowser = TaurusServletUtilities.isTaurusBrowser(req);
		String reqURL = decode(req.getRequestURL().toString());
		HtmlRenderer renderer = getRenderer(reqURL, req.getSession());
		renderer.setonTaurusBrowser(isTaurusBrowser);
		renderer.setUserId(req.getRemoteUser());
		renderer.setPageTitle(req.getParameter(MenuFactory.PAGE_TITLE_TAG));
		String resourceURI = null;
		ResourceInfo model = getModel(req.getSession());

		// A null target means the root display group, not the top of the current breadcrumb trail.
		if (target == null) {
			// means we want the root, not the top of the current tree (e.g.
			// current breadcrumb)
			resourceURI = ConfigData.getRootDisplayGroup();
		} else {
			resourceURI = target;
		}

		// determine whether to put the previous button or not
		boolean showPreviousButton = true;
		if (resourceURI.equals(ConfigData.getRootDisplayGroup())) {
			showPreviousButton = false;
		}
		// Any value of "noPrevButton", even an empty one, hides the Previous button.
		if (req.getParameter("noPrevButton") != null) {
			showPreviousButton = false;
		}

		try {
			resp.setContentType("text/html");
			PrintWriter writer = resp.getWriter();

			if (resourceURI != null) {

				if (actionResult != null) {

					// create new message table
					StringBuffer tableHtml = createMessageTable(actionResult);
					// The message table is stored on the request as well as printed.
					req.setAttribute("post_action_result", tableHtml.toString());
					writer.print(tableHtml.toString());

				}

				// add next level breadcrumb
				// first record where you go to next, then proceed...
				String nextCrumb = model.getLabelForResource(resourceURI);
				// "newbread" starts a new trail: with both lists emptied, updateBreadCrumbs finds
				// neither target, chops to size 0 and leaves this page as the only crumb.
				if ( req.getParameter("newbread") != null ) {
					m_breadCrumbs.resetBreadCrumbs(req);
				}
				// doPost sets this attribute from the posted "resource"; on a GET it still holds
				// the value from the last POST, or null, in which case the crumb is simply
				// appended.
				String comingFromTarget = (String)req.getSession().getAttribute("resource");
				
				// With targets [A,B,C], going to B truncates to [A] and appends B. Going to new D
				// from B truncates after B and gives [A,B,D]. If the origin is absent too, indexOf
				// gives -1, plus 1 gives 0, and D is left alone.
				m_breadCrumbs.updateBreadCrumbs(req,nextCrumb,resourceURI,comingFromTarget );

				writer.println(renderer.htmlForGroup(resourceURI, model, m_breadCrumbs.getBreadCrumbsNames(req), showPreviousButton));
			} else {
				Log.error(this, 4, "Could not find resource: " + target);
			
			}
			// Exceptions after this point are only logged; no error status is sent, and part of
			// the page may already be written.
			writer.flush(); 	
		} catch (Exception e1) {
			Log.error(this, 1, "Critical error processing target: " + target, e1);
		}

	}

	/**
	 * Each newline-separated part becomes its own red bold cell, escaped for HTML. For "Error.\n
	 * Changes not applied: x" there are two cells, "Error." and " Changes not applied: x".
	 * StringTokenizer skips empty tokens, so blank lines produce no cells.
	 */
	private StringBuffer createMessageTable(String messageString) {

		HtmlTableHelper errorTable = new HtmlTableHelper(1);
		StringBuffer tableHtml = new StringBuffer();
		errorTable.openTable(tableHtml);

		StringTokenizer newlineTokens = new StringTokenizer(messageString + "\n", "\n");

		errorTable.openTableCell(tableHtml);
		tableHtml.append("<font color='#FF0000'><b>");
		tableHtml.append(escapeHtml(newlineTokens.nextToken().toString()));
		tableHtml.append("</b></font>");
		errorTable.closeTableCell(tableHtml);

		while (newlineTokens.hasMoreTokens()) {

			errorTable.openTableCell(tableHtml);
			tableHtml.append("<font color='#FF0000'><b>");
			tableHtml.append(escapeHtml(newlineTokens.nextToken()));
			tableHtml.append("</b></font>");
			errorTable.closeTableCell(tableHtml);

		}

		errorTable.closeTable(tableHtml);

		return tableHtml;

	}

	/**
	 * Replaces the five HTML-special characters with entities; "a<b" becomes "a&lt;b", and all
	 * other characters pass through unchanged.
	 */
	private static String escapeHtml(String text) {
		StringBuffer out = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '&': out.append("&amp;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&#39;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * Removes the current choice from the choice resource's valid values and from the model, then
	 * selects the first remaining valid value. A null group URI does nothing.
	 */
	private void deleteCurrentChoice(String currentDisplayGroupUri, ResourceInfo model) {

		if (currentDisplayGroupUri != null) {
			String currentChoiceResource = model.getChoiceResource(currentDisplayGroupUri);
			String resourceToDelete = model.getValueForResource(currentChoiceResource);

			model.deleteValidValueFromResource(currentChoiceResource, resourceToDelete);
			model.deleteResource(resourceToDelete);
			// in order to close the gap equivalent to deleted resource, we need
			// to select the first remaining one
			model.setValue(currentChoiceResource, (String) model.getValidValuesForResource(currentChoiceResource).iterator().next());
		}
	}

	/*
	 * Duplicates the current choice of the display group; the copy is
	 * labelled New->label
	 */
	private void duplicateCurrentChoice(String currentDisplayGroupUri, ResourceInfo model) throws Exception {

		// A null group URI does nothing, as when no "resource" parameter was posted.
		if (currentDisplayGroupUri != null) {
			String currentChoiceResource = model.getChoiceResource(currentDisplayGroupUri);

			// get the resource corresponding to the choice that is current
			String resourceToDuplicate = model.getValueForResource(currentChoiceResource);

			// create another resource that is the same as this but with a new
			// URI that is unique
			String newResource = model.duplicateResource(resourceToDuplicate);

			// add the resource to the valid values for the choice
			model.addValidValueToResource(currentChoiceResource, newResource);

			// make this the current value
			model.setValue(currentChoiceResource, newResource);

			// label the tag i.e. 'New->label' so we know that this tab is a new
			// item and add as choice value
			String displayTag = model.getDisplayTagUri(newResource, currentDisplayGroupUri);
			String displayValue = model.getValueForResource(displayTag);
			// A display value of "Eth0" becomes "New->Eth0" on the copy only.
			model.setValue(displayTag, "New->" + displayValue);
		}
	}

	/**
	 * Finds the posted "resource" in the breadcrumb targets and renders the entry before it. With
	 * [A,B,C] and resource C, index 2 minus 1 gives B. It returns false with fewer than two
	 * crumbs, with no resource, or when the resource is first or absent (indexOf -1 gives -2).
	 */
	private boolean doPrevious(HttpServletRequest req, HttpServletResponse resp) {

		ArrayList breadCrumbsTargets = m_breadCrumbs.getBreadCrumbsTargets(req);
		int size = breadCrumbsTargets.size();
		if (size > 1) {

			String currentResourceParam = req.getParameter("resource");
			if (currentResourceParam != null) {

				int previousTargetIndex = breadCrumbsTargets.indexOf(currentResourceParam) - 1;
				if (previousTargetIndex >= 0) {
					// for the target, take it from the bread crumbs
					String previousTarget = (String) breadCrumbsTargets.get(previousTargetIndex);
					sendPageForTarget(req, resp, previousTarget, null);
					return true;
				}

			}
		}

		return false;
	}

	private void doReset(HttpServletRequest req, HttpServletResponse resp, String currentResourceName) {
		clearModel(req.getSession());
		sendPageForTarget(req, resp, currentResourceName, null);
	}

	/**
	 * Commit first applies the pending changes, then commits, and joins both results into one
	 * message.
	 */
	private void doCommit(HttpServletRequest req, HttpServletResponse resp, String requestURL, ResourceInfo model, String currentResourceName) {
		try {
			String applyResult = doApply(req, requestURL, model);
			String responseMesage = applyResult + " " + sendCommit();
			sendPageForTarget(req, resp, currentResourceName, responseMesage);
		} catch (Exception e) {
			Log.error(this, 102, "Error during commit: ", e);
			sendPageForTarget(req, resp, currentResourceName, "Error during commit: \n" + e.getMessage());
		}
	}

	/**
	 * If sendChanges throws, clearModel is not reached, so the edits stay in the session.
	 */
	private String doApply(HttpServletRequest req, String requestURL, ResourceInfo model) throws Exception {
		getRenderer(requestURL, req.getSession());
		String result = sendChanges(model);
		clearModel(req.getSession());
		return result;
	}

	/**
	 * Checks the same permission as checkAuthorization.
	 */
	private boolean canUploadConfig(HttpServletRequest req) {
		return AuthorizationModel.userHasPermission(req, Permission.CONFIGURE_SYSTEM);
	}

	/**
	 * The GUI upload reads a multipart form and re-renders the page with the result. The other
	 * path accepts only a raw body whose content type, ignoring parameters after ';', is
	 * application/turtle, and replies with the bare message. Both drop the session model on
	 * success.
	 */
	private void doUpload(HttpServletRequest req, HttpServletResponse resp, String currentResourceName, boolean isGuiUpload) {
		String message = "";

		if (isGuiUpload) {
			try {
				MultipartForm form = new MultipartForm(req);
				String fileContent = form.getStringContent();
				ConfigData.uploadTurtleConfig(new ByteArrayInputStream(fileContent.getBytes()));
				message = "Upload Successful";
				clearModel(req.getSession());
				Log.report(this, 1, 2, message);
			} catch (Exception e) {
				Log.warning(this, 2, "Config Upload Failed ", e);
				message = "Upload Failed ... \n" + e.getMessage();
			}
			// send back gui configuration
			sendPageForTarget(req, resp, currentResourceName, message);
		} else {
			try {

				String contentType = req.getContentType();
				if (contentType.split(";")[0].trim().equals("application/turtle")) {

					InputStream inStream = req.getInputStream();
					int contentLength = req.getContentLength();
					byte[] dataBytes = new byte[contentLength];
					int totalBytesRead = 0;
					int bytesRead = 0;
					// Reads until contentLength bytes have arrived or read returns -1 at end of
					// stream.
					while (totalBytesRead < contentLength && bytesRead >= 0) {
						bytesRead = inStream.read(dataBytes, totalBytesRead, contentLength - totalBytesRead);
						if (bytesRead > 0) {
							totalBytesRead += bytesRead;
						}
					}

					// The bytes are decoded and re-encoded with the platform default charset
					// before parsing.
					String fileContent = new String(dataBytes);
					ConfigData.uploadTurtleConfig(new ByteArrayInputStream(fileContent.getBytes()));
					message = "Upload Successful";
					clearModel(req.getSession());
					Log.report(this, 1, 2, message);
				} else {
					message = "Upload can only accept Application/Turtle content type";
				}

			} catch (Exception e) {
				Log.warning(this, 2, "Config Upload Failed ", e);
				message = "Upload Failed ... \n" + e.getMessage();
			}
			// send back simple text
			resp.setContentType("text/html");
			try { // send message back
				resp.getWriter().print(message);
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Without "rdfModel", the next getModel call rebuilds the model from the live configuration.
	 */
	private void clearModel(HttpSession session) {
		if (session == null) {
			return;
		}
		session.removeAttribute("rdfModel");
	}

	/**
	 * Builds the editable model lazily: copies the live data, attaches the live metadata, wraps it
	 * with two empty bundles and sets the root group's label. The result is cached in the session
	 * until clearModel. It returns null when there is no session.
	 */
	private ResourceInfo getModel(HttpSession session) {
		if (session == null) {
			return null;
		}

		ResourceInfo answer = (ResourceInfo) session.getAttribute("rdfModel");
		if (answer == null) {
			ResourceInfo currentConfig = ConfigData.getRDF();
			TurtleTriplesBundle data = currentConfig.getData().copy();
			TurtleTriplesBundle metadata = currentConfig.getMetaData();
			data.setMetaData(metadata);

			ResourceInfo configCopy = new ResourceInfo(data, new TurtleTriplesBundle(), new TurtleTriplesBundle());

			// the label for the main display resource should be done on the
			// fly, for now hardcode setting it!!!
			String rootDisplayGroupUri = ConfigData.getRootDisplayGroup();
			configCopy.setLabelForResource(rootDisplayGroupUri, "Advanced Configuration");
			session.setAttribute("rdfModel", configCopy);
			answer = configCopy;
		}
		return answer;
	}

	/**
	 * Keeps one renderer per session, built with the URL of the first request that needs it; later
	 * URLs are ignored. It returns null when there is no session.
	 */
	private HtmlRenderer getRenderer(String pageUrl, HttpSession session) {
		HtmlRenderer renderer = null;
		if (session != null) {
			renderer = (HtmlRenderer) session.getAttribute("renderer");
			if (renderer == null) {
				renderer = new HtmlRenderer(pageUrl);
				session.setAttribute("renderer", renderer);
			}
		}
		return renderer;
	}

	/**
	 * The first non-empty parameter whose name starts with "ACTION" gives the action. Every other
	 * parameter except "target" is treated as a resource URI and written to the model, including
	 * later ACTION parameters. With ACTION_x=Apply and urn:y=5, it returns "Apply" and sets urn:y
	 * to "5". Parameter order is up to the container.
	 */
	private String processParameters(HttpServletRequest req, ResourceInfo model) {
		String action = null;
		for (Enumeration names = req.getParameterNames(); names.hasMoreElements();) {
			String name = (String) names.nextElement();

			if (action == null && name.startsWith("ACTION")) {
				action = req.getParameter(name);
				if (action.equals("")) {
					action = null;
				}
			} else {
				if (!name.equals("target")){
					String resourceUri = name;
					model.updateValue(resourceUri, req.getParameter(name));	
				}
			}
		}
		return action;
	}

	/**
	 * Returns ConfigData's reply followed by a fixed confirmation line. Tracked changes are reset
	 * only after submitChanges succeeds.
	 */
	private String sendChanges(ResourceInfo model) throws Exception {
		StringBuffer answer = new StringBuffer();
		TurtleTriplesBundle changes = model.getDataChanges();
		answer.append(ConfigData.submitChanges(changes));
		answer.append("\nChanges Applied.\n");
		model.resetChanges();
		return answer.toString();
	}

	/**
	 * ConfigData's commit reply comes first, followed by the success line.
	 */
	private String sendCommit() throws CommitException {
		StringBuffer response = new StringBuffer(ConfigData.commitChanges());
		response.append("Successful Commit.\n");
		return response.toString();
	}

	/**
	 * Returns the URL unchanged if UTF-8 decoding is unsupported.
	 */
	private String decode(String url) {
		try {
			return URLDecoder.decode(url, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// should never happen given it should be utf-8
			Log.error(this, 20, "URL Decoding failed: " + url);
			return url;
		}
	}

	/**
	 * Runs the page standalone on Jetty: port 8088, context "/config", with this servlet mapped to
	 * "/".
	 */
	public static void main(String[] args) {
		ServletHandler handler = new ServletHandler();
		SocketListener listener = new SocketListener();
		HttpServer server = new HttpServer();
		HttpContext context = server.getContext("/config");
		handler.addServlet("Default", "/", "ca.syberia.cfg.ui.GenericConfigPage");
		context.addHandler(handler);
		listener.setPort(8088);
		server.addListener(listener);
		server.addContext(context);
		try {
			server.start();
			System.out.println("Waiting for requests...");
		} catch (Exception e1) {
			System.out.println("Configuration: Problem starting Server: " + e1);
		}

	}
}
