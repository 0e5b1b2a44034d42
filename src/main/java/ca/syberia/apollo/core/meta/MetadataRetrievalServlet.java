/*
 * Answers HTTP GET requests with RDF metadata: the model of one instrument when an instrumentId
 * parameter is given, otherwise the whole global model. The model is serialized in memory as
 * Turtle, or as binary RDF when a brdf parameter is present, then written to the response stream
 * in one piece. POST requests are refused by throwing.
 */
package ca.syberia.apollo.core.meta;

import ca.syberia.field.InstrumentId;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxInstrumentId;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.TokenFormatException;
import ca.syberia.meta.MetadataFinder;
import ca.syberia.rdf.NmxRdfModelReadOnly;
import ca.syberia.rdf.RdfWriter;
import ca.syberia.rdf.BinaryRdfWriter;
import ca.syberia.rdf.turtle.TurtleWriter;
import ca.syberia.util.Log;

import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MetadataRetrievalServlet extends HttpServlet {
	private static final String CONTENT_DISPOSITION = "content-disposition";
	private static final String TURTLE_OUTPUT_FORMAT = PredefinedTokens.MEDIA_TYPE_TURTLE.toString();
	private static final String BRDF_OUTPUT_FORMAT = PredefinedTokens.MEDIA_TYPE_BRDF.toString();
	private static final String INSTRUMENT_ID_PARAMETER = "instrumentId";
	private static final String BRDF_PARAMETER = "brdf";

	protected void doGet(final HttpServletRequest req, final HttpServletResponse response) throws IOException 
	{
		String instrumentIdString = req.getParameter(INSTRUMENT_ID_PARAMETER);
		InstrumentId instrumentId = null;
		if (instrumentIdString != null) {
			try {
				instrumentId = NmxInstrumentId.parseId(instrumentIdString);
			} catch (TokenFormatException e) {
				// an unparseable id is reported to the client below
			} 
			// Reached both when parsing throws and when it yields null; a bad id is rejected with
			// 400 rather than falling back to the global model.
			if (instrumentId == null) {
				try {
					response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unrecognized InstrumentId " + instrumentIdString);
				} catch (IOException e) {
					Log.warning(this, 50, "Exception when trying to print out an HTTP error code: " + e);
				}
				return;
			}
		}
		ServletOutputStream out = null;
		try {
			out = response.getOutputStream();
		} catch (IOException e) {
			// Without an output stream nothing more can be sent, so the request ends after
			// logging.
			Log.warning(this, 50, "Exception when trying to get the HTTP response writer" + e);
			return;
		}

		NmxRdfModelReadOnly rdfModel = null;
		if (instrumentId != null) {
			rdfModel = MetadataFinder.getGlobal().getInstrumentMetadata(instrumentId).getRdfModel();
		} else {
			rdfModel = MetadataFinder.getGlobal().getRdfModel();
		}

		// Only the parameter's presence counts: ?brdf=false or an empty ?brdf= still selects
		// binary output.
		final RdfWriter rdfWriter = getRdfWriter(req.getParameter(BRDF_PARAMETER) != null, response);
		byte[] answer = rdfWriter.write(rdfModel);

		// The whole answer is serialized before writing, so the content type and
		// content-disposition set by getRdfWriter are in place before any body byte is sent.
		out.write(answer);
		out.flush();
		out.close();
	}

	private RdfWriter getRdfWriter(boolean isBrdf, HttpServletResponse response) {
		if (isBrdf) {
			response.setContentType(BRDF_OUTPUT_FORMAT);
			// The file name comes from MyInstrumentId.get(), not from the requested instrument id.
			response.setHeader(CONTENT_DISPOSITION, MyInstrumentId.get() + "_meta.brdf");
			return new BinaryRdfWriter();
		}
		else {// turtle
			response.setHeader(CONTENT_DISPOSITION, MyInstrumentId.get() + "_meta.ttl");
			response.setContentType(TURTLE_OUTPUT_FORMAT);
			return new TurtleWriter(false);
		}
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) {
		throw new UnsupportedOperationException("Not allowed to post metadata.");
	}
}
