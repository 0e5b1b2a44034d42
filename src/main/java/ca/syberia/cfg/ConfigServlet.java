/*
 * Every request first fetches this instrument's configuration service and gets 503 unless it is
 * ready. A GET rebuilds the service's RDF and writes only its data or metadata triples. A POST to
 * propose only parses and stores the body. A later accept takes that stored proposal and submits
 * it, and commit saves whatever was accepted. The field m_proposal is shared by every client of
 * this servlet instance, so a client's propose and accept only go together if no other client
 * proposes in between. Every answer body, whether triples or a single message statement, goes
 * through write, which picks the format from the Accept header.
 */
package ca.syberia.cfg;

import ca.syberia.field.NmxField;
import ca.syberia.field.NmxSchema;
import ca.syberia.field.NmxString;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.rdf.BinaryRdfReader;
import ca.syberia.rdf.BinaryRdfWriter;
import ca.syberia.rdf.MetaBundle;
import ca.syberia.rdf.RdfReader;
import ca.syberia.rdf.RdfWriter;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.rdf.TurtleReader;
import ca.syberia.rdf.TurtleWriter;
import ca.syberia.util.Log;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves this instrument's configuration to other configuration services (see HttpConfigGateway)
 * and takes changes from them, as RDF: binary RDF unless the request asks for (Accept) or sends
 * (Content-Type) Turtle.
 * <ul>
 * <li>GET config/data: the data (values) of the configuration;</li>
 * <li>GET config/metadata: everything else (types, labels, validators, views);</li>
 * <li>POST config/propose: the body holds the proposed changes, kept until accept;</li>
 * <li>POST config/accept: applies the changes proposed last;</li>
 * <li>POST config/commit: commits (saves) the configuration.</li>
 * </ul>
 * The answer to a POST is empty when all went well; otherwise it holds error, warning and info
 * statements about the instrument, and a failed request gets an error status.
 */
public class ConfigServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    /**
     * Media types are compared by substring in wantsTurtle, but by exact equality in getWriter.
     */
    private static final String TYPE_BRDF = PredefinedTokens.MEDIA_TYPE_BRDF.getString();
    private static final String TYPE_TURTLE = PredefinedTokens.MEDIA_TYPE_TURTLE.getString();

    private static final String DATA = "/data";
    private static final String METADATA = "/metadata";
    private static final String PROPOSE = "/propose";
    private static final String ACCEPT = "/accept";
    private static final String COMMIT = "/commit";

    /**
     * The changes proposed last and not accepted yet, or null.
     */
    private TriplesBundle m_proposal;

    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // The path after the servlet mapping, for example "/data" for config/data. Any path not
        // listed, including none at all, is answered with 404.
        String path = request.getPathInfo();
        InstrumentConfigService service = ConfigServiceFinder.get();
        if (service == null || !service.isReady()) {
            response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Configuration not ready");
            return;
        }
        // The full RDF is built on every GET, even though only one part of it is written.
        ResourceInfo rdf = service.getRdf();
        if (DATA.equals(path)) {
            write(request, response, rdf.getDataTriples());
        } else if (METADATA.equals(path)) {
            write(request, response, rdf.getMetadataTriples());
        } else {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, path);
        }
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        String path = request.getPathInfo();
        InstrumentConfigService service = ConfigServiceFinder.get();
        if (service == null || !service.isReady()) {
            response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Configuration not ready");
            return;
        }
        if (PROPOSE.equals(path)) {
            propose(request, response);
        } else if (ACCEPT.equals(path)) {
            accept(service, request, response);
        } else if (COMMIT.equals(path)) {
            commit(service, request, response);
        } else {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, path);
        }
    }

    private void propose(HttpServletRequest request, HttpServletResponse response) throws IOException {
        TriplesBundle proposal;
        try {
            // The parser follows the request's Content-Type, and the answer's format follows its
            // Accept header. Any read or parse failure gives 400 with an error statement, and the
            // stored proposal is left as it was.
            proposal = TriplesBundle.load(getReader(request.getContentType()), request.getInputStream());
        } catch (Exception e) {
            Log.warning(this, 1, "Could not read proposed configuration", e);
            respond(request, response, HttpServletResponse.SC_BAD_REQUEST, NmxSchema.TERMS_ERROR,
                    "Could not read the proposed configuration: " + e.getMessage());
            return;
        }
        // Requests run concurrently on one servlet instance. A new proposal replaces any earlier
        // one that was never accepted, whichever client sent it.
        synchronized (this) {
            m_proposal = proposal;
        }
        response.setStatus(HttpServletResponse.SC_OK);
    }

    private void accept(InstrumentConfigService service, HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        TriplesBundle proposal;
        // Taking and clearing the proposal under one lock means two concurrent accepts cannot
        // submit the same proposal. The proposal is gone even if the submit then fails, so a
        // rejected change must be proposed again.
        synchronized (this) {
            proposal = m_proposal;
            m_proposal = null;
        }
        // An accept with nothing pending counts as success and gets an empty body.
        if (proposal == null) {
            response.setStatus(HttpServletResponse.SC_OK);
            return;
        }
        try {
            // Trimming makes whitespace-only messages count as none. Only ValidationException is
            // caught here, so any other failure goes to the container.
            String messages = service.submitChanges(proposal).trim();
            if (messages.length() == 0) {
                response.setStatus(HttpServletResponse.SC_OK);
            } else {
                respond(request, response, HttpServletResponse.SC_OK, NmxSchema.TERMS_INFO, messages);
            }
        } catch (ValidationException e) {
            respond(request, response, HttpServletResponse.SC_BAD_REQUEST, NmxSchema.TERMS_ERROR, e.getMessage());
        }
    }

    private void commit(InstrumentConfigService service, HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        try {
            // A successful commit that returns messages gets 200 with an info statement. A
            // CommitException is logged and answered with 500.
            String messages = service.commitChanges().trim();
            if (messages.length() == 0) {
                response.setStatus(HttpServletResponse.SC_OK);
            } else {
                respond(request, response, HttpServletResponse.SC_OK, NmxSchema.TERMS_INFO, messages);
            }
        } catch (CommitException e) {
            Log.error(this, 2, "Commit failed", e);
            respond(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, NmxSchema.TERMS_ERROR,
                    e.getMessage());
        }
    }

    /**
     * Answers with one statement (error, warning or info) about this instrument.
     */
    private void respond(HttpServletRequest request, HttpServletResponse response, int status,
            NmxField messagePredicate, String message) throws IOException {
        // Each answer holds exactly one statement whose subject is the instrument id, and a null
        // message is sent as an empty string.
        MetaBundle answer = new MetaBundle();
        answer.addTriple(ConfigServiceFinder.get().getInstrumentId(), messagePredicate,
                new NmxString(message == null ? "" : message), true);
        response.setStatus(status);
        write(request, response, answer);
    }

    private void write(HttpServletRequest request, HttpServletResponse response, TriplesBundle triples)
            throws IOException {
        // Binary RDF is the default, also when there is no Accept header at all.
        String type = wantsTurtle(request.getHeader("Accept")) ? TYPE_TURTLE : TYPE_BRDF;
        // The body is fully serialized first so that Content-Length can be set before anything is
        // written.
        byte[] body = triples.write(getWriter(type));
        response.setContentType(type);
        response.setContentLength(body.length);
        OutputStream out = response.getOutputStream();
        out.write(body);
        out.flush();
    }

    private static boolean wantsTurtle(String type) {
        // A substring test, so an Accept list of several types, or a Content-Type with parameters,
        // still matches when it contains the Turtle type.
        return type != null && type.indexOf(TYPE_TURTLE) >= 0;
    }

    private static RdfReader getReader(String contentType) {
        return wantsTurtle(contentType) ? (RdfReader) new TurtleReader() : new BinaryRdfReader();
    }

    private static RdfWriter getWriter(String type) {
        // An exact match is enough here because type is always one of the two constants picked in
        // write.
        return TYPE_TURTLE.equals(type) ? (RdfWriter) new TurtleWriter() : new BinaryRdfWriter();
    }
}
