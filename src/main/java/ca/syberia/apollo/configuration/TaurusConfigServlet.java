package ca.syberia.apollo.configuration;

import ca.syberia.apollo.MissionControl;
import ca.syberia.apollo.security.AuthorizationModel;
import ca.syberia.apollo.security.Permission;
import ca.syberia.cfg.CommitException;
import ca.syberia.cfg.ConfigData;
import ca.syberia.cfg.ApolloConfig.Resource;
import ca.syberia.rdf.ResourceInfo;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TurtleTriplesBundle;
import ca.syberia.util.DateFormats;
import ca.syberia.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves the configuration of this station, as gathered by ConfigData from all of its resource
 * owners, in the protocol that ResourceOwnerProxy speaks to a configuration owner (the ARM's
 * config/ for instance), relative to the path this servlet is mapped to:
 * <ul>
 * <li>GET (no path): the configuration data as Turtle; with the "Download" parameter (the
 * Download button of the configuration page) as a file to save;</li>
 * <li>GET schema/: the metadata (labels, types, valid values, display groups);</li>
 * <li>POST verify: the body holds proposed values; they are checked against the configuration
 * and kept until accept;</li>
 * <li>POST accept: submits the changes kept by verify to the owners;</li>
 * <li>POST commit: makes the accepted changes permanent.</li>
 * </ul>
 * The answer to a POST is empty when all went well; otherwise it holds error or info statements
 * about this station, and a failed request gets an error status.
 */
public class TaurusConfigServlet extends HttpServlet {

	private static final String TURTLE_CONTENT_TYPE = "application/turtle";
	private static final String DOWNLOAD_PARAMETER = "Download";

	private static final String SCHEMA = "/schema";
	private static final String VERIFY = "/verify";
	private static final String ACCEPT = "/accept";
	private static final String COMMIT = "/commit";

	private static final String RDF_VALUE = "http://www.w3.org/1999/02/22-rdf-syntax-ns#value";
	private static final String TERMS_ERROR = "http://nmx.ca/05/terms/error";
	private static final String TERMS_INFO = "http://nmx.ca/05/terms/info";

	/**
	 * The changes that passed verify and have not been accepted yet, or null; shared by both
	 * mappings of the servlet.
	 */
	private static TurtleTriplesBundle m_verifiedChanges = null;

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		if (!checkAuthorization(req, resp)) {
			return;
		}
		String path = getPath(req);
		ResourceInfo configuration = ConfigData.getRDF();

		if (path.length() == 0) {
			// the data together with the equivalents, so another system or an upload can map it
			TurtleTriplesBundle data = configuration.getSharableData();
			if (req.getParameter(DOWNLOAD_PARAMETER) != null) {
				resp.setHeader("content-disposition", "attachment; filename=" + getDownloadFileName());
			}
			writeTurtle(resp, HttpServletResponse.SC_OK, data);
		} else if (path.equals(SCHEMA)) {
			writeTurtle(resp, HttpServletResponse.SC_OK, configuration.getMetaData());
		} else {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND, req.getRequestURI());
		}
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		if (!checkAuthorization(req, resp)) {
			return;
		}
		String path = getPath(req);
		if (path.equals(VERIFY)) {
			verify(req, resp);
		} else if (path.equals(ACCEPT)) {
			accept(resp);
		} else if (path.equals(COMMIT)) {
			commit(resp);
		} else {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND, req.getRequestURI());
		}
	}

	/**
	 * The same permission that the configuration pages ask for.
	 */
	private boolean checkAuthorization(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		boolean authorized = AuthorizationModel.userHasPermission(req, Permission.CONFIGURE_SYSTEM);
		if (!authorized) {
			resp.sendError(HttpServletResponse.SC_FORBIDDEN, AuthorizationModel.UNAUTHORIZED_MESSAGE);
		}
		return authorized;
	}

	/**
	 * The path below the mapping, without a trailing slash; "" for the mapping itself.
	 */
	private String getPath(HttpServletRequest req) {
		String path = req.getPathInfo();
		if (path == null) {
			return "";
		}
		while (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		return path;
	}

	/**
	 * Each proposed value must belong to a resource of the configuration, be among its valid
	 * values if it has any, and may only change a fixed resource to its current value.
	 */
	private void verify(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		TurtleTriplesBundle changes;
		try {
			changes = new TurtleTriplesBundle(readBody(req));
		} catch (Exception e) {
			Log.warning(this, 1, "Could not read proposed configuration", e);
			respond(resp, HttpServletResponse.SC_BAD_REQUEST, TERMS_ERROR,
					"Could not read the proposed configuration: " + e.getMessage());
			return;
		}

		ResourceInfo configuration = ConfigData.getRDF();
		List errors = new ArrayList();
		Iterator triples = changes.getAllTriples().iterator();
		while (triples.hasNext()) {
			Triple triple = (Triple) triples.next();
			if (!RDF_VALUE.equals(triple.getPredicate())) {
				continue;
			}
			String resourceUri = triple.getSubject();
			String value = triple.getObject();
			String current = configuration.getValueForResource(resourceUri);
			if (current == null) {
				errors.add("Unknown resource " + resourceUri);
			} else if (!configuration.getValueModifiable(resourceUri) && !current.equals(value)) {
				errors.add("Unable to change " + getLabel(configuration, resourceUri) + ". Cannot change fixed value.");
			} else {
				Collection validValues = configuration.getValidValuesForResource(resourceUri);
				if (validValues != null && !validValues.contains(value)) {
					errors.add("Unable to change " + getLabel(configuration, resourceUri) + ". Invalid value " + value);
				}
			}
		}

		if (errors.size() > 0) {
			synchronized (TaurusConfigServlet.class) {
				m_verifiedChanges = null;
			}
			respond(resp, HttpServletResponse.SC_BAD_REQUEST, TERMS_ERROR, errors);
			return;
		}
		synchronized (TaurusConfigServlet.class) {
			m_verifiedChanges = changes;
		}
		resp.setStatus(HttpServletResponse.SC_OK);
		resp.setContentLength(0);
	}

	private void accept(HttpServletResponse resp) throws IOException {
		TurtleTriplesBundle changes;
		synchronized (TaurusConfigServlet.class) {
			changes = m_verifiedChanges;
			m_verifiedChanges = null;
		}
		if (changes == null) {
			// nothing was verified, so there is nothing to accept
			resp.setStatus(HttpServletResponse.SC_OK);
			resp.setContentLength(0);
			return;
		}
		try {
			String messages = ConfigData.submitChanges(changes).trim();
			respondWithMessages(resp, messages);
		} catch (Exception e) {
			Log.warning(this, 2, "Configuration changes not accepted", e);
			respond(resp, HttpServletResponse.SC_BAD_REQUEST, TERMS_ERROR, String.valueOf(e.getMessage()));
		}
	}

	private void commit(HttpServletResponse resp) throws IOException {
		try {
			String messages = ConfigData.commitChanges().trim();
			respondWithMessages(resp, messages);
		} catch (CommitException e) {
			Log.error(this, 3, "Configuration commit failed", e);
			respond(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, TERMS_ERROR, String.valueOf(e.getMessage()));
		}
	}

	private void respondWithMessages(HttpServletResponse resp, String messages) throws IOException {
		if (messages.length() == 0) {
			resp.setStatus(HttpServletResponse.SC_OK);
			resp.setContentLength(0);
		} else {
			respond(resp, HttpServletResponse.SC_OK, TERMS_INFO, messages);
		}
	}

	private void respond(HttpServletResponse resp, int status, String predicate, String message) throws IOException {
		List messages = new ArrayList();
		messages.add(message);
		respond(resp, status, predicate, messages);
	}

	/**
	 * One statement per message, all about this station.
	 */
	private void respond(HttpServletResponse resp, int status, String predicate, List messages) throws IOException {
		String subject = new Resource("").getUri();
		TurtleTriplesBundle answer = new TurtleTriplesBundle();
		Iterator i = messages.iterator();
		while (i.hasNext()) {
			answer.addTriple(new Triple(subject, predicate, (String) i.next(), true));
		}
		writeTurtle(resp, status, answer);
	}

	private void writeTurtle(HttpServletResponse resp, int status, TurtleTriplesBundle triples) throws IOException {
		byte[] body = triples.writeTriples().getBytes("UTF-8");
		resp.setStatus(status);
		resp.setContentType(TURTLE_CONTENT_TYPE);
		resp.setContentLength(body.length);
		OutputStream out = resp.getOutputStream();
		out.write(body);
		out.flush();
	}

	private static String getLabel(ResourceInfo configuration, String resourceUri) {
		String label = configuration.getLabelForResource(resourceUri);
		return label == null ? resourceUri : label;
	}

	/**
	 * For example taurus_1234_20240101_120000.ttl: the instrument and the time of the download.
	 */
	private static String getDownloadFileName() {
		return MissionControl.instance().getInstrumentId().getString() + "_"
				+ DateFormats.getFileName().format(new Date(System.currentTimeMillis())) + ".ttl";
	}

	private static String readBody(HttpServletRequest req) throws IOException {
		InputStream in = req.getInputStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = in.read(buffer)) > 0) {
			bytes.write(buffer, 0, read);
		}
		return new String(bytes.toByteArray(), "UTF-8");
	}
}
