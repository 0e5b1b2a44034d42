/*
 * Receives binary packet uploads and reports how many have arrived. doPost hands the request body,
 * sized by its content length and tagged with the sender's address, to the AcquisitionManager. It
 * adds the returned packet count to the shared static counter and answers 200 or 500. GETs, and
 * POSTs whose URL contains SUMMARY, get a small HTML page showing that counter instead.
 * createMetadata is a separate static helper that builds a metadata packet listing a packet's
 * payload names.
 */
package ca.syberia.servlet.acq;

import ca.syberia.apollo.acq.AcquisitionManager;
import ca.syberia.apollo.acq.AddressableDataBuffer;
import ca.syberia.geographic.EarthLocation;
import ca.syberia.np.NPPacket;
import ca.syberia.np.payload.BinaryRDFPayload;
import ca.syberia.np.payload.TokenDictionaryPayload;
import ca.syberia.np.tokens.BandId;
import ca.syberia.np.tokens.LookupToken;
import ca.syberia.util.DataBuffer;
import ca.syberia.util.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NMXPDataReceiver extends HttpServlet {
	/**
	 * Fixed location stamped on every packet that createMetadata builds.
	 */
	public static final EarthLocation YOW = new EarthLocation( 45.441653, -75.896961, 137.16 );

	/**
	 * Running total for the process, added to only under the class lock and read by doGet for the
	 * summary page.
	 */
	public static int m_packetsReceived = 0;

	protected void doPost( HttpServletRequest req, HttpServletResponse resp ) {

		if( req.getRequestURL().toString().toUpperCase().indexOf( "SUMMARY" ) > 0 ) {
			doGet( req, resp );
			return;
		}

		int contentLength = req.getContentLength();

		// Snapshot of the counter, so the error log can report how far the total moved while this
		// request ran.
		int packRxBefore = m_packetsReceived;

		try {
			Log.report( this, 5, 0,
				"Got Packet from ARM with " + contentLength + " bytes from " + req.getRemoteHost() );

			AcquisitionManager aqM = AcquisitionManager.instance();

			int packetsReceived =
				aqM.processPost( new AddressableDataBuffer( req.getRemoteAddr(),
					new DataBuffer( req.getInputStream(), contentLength ) ) );

			// Several requests can be served at once, so the read-add-write on the shared counter
			// runs under the class lock.
			synchronized ( NMXPDataReceiver.class ) {
				m_packetsReceived += packetsReceived;
			}

			resp.setStatus( HttpServletResponse.SC_OK );
			Log.verbose( this, 3,
				"Completed POST from " + req.getRemoteHost() + " for " +
				packetsReceived + " packets (" + contentLength + "bytes)" );

		} catch ( IOException e ) {

			// Only an IOException is caught here; the finally block flushes the response on every
			// path.
			resp.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
			Log.report( this, 3, 0, "HTTP Datagram contained " + ( m_packetsReceived - packRxBefore ) +
				" Nmx DataPackets" );
			Log.report( this, 3, 4, "Error processing POST request: " + e );

		} finally {

			try {
				resp.flushBuffer();
			} catch ( IOException e ) {
				Log.report( this, 3, 0, "Error flushing response buffer to " +
					req.getRemoteHost() + ":" + e );
			}
		}
	}

	protected void doGet( HttpServletRequest req, HttpServletResponse resp ) {
		try {
			String request = req.getRequestURI();
			Log.report( this, 5, 0, " GET Request from: " + req.getRemoteHost() + " for " + request +
				( ( req.getQueryString() == null ) ? "" : "?" + req.getQueryString() ) );

			PrintWriter pw = resp.getWriter();
			// The no-cache headers keep browsers and proxies from showing a stale count.
			resp.setHeader( "Cache-Control", "no-cache" );
			resp.setHeader( "Pragma", "no-cache" );
			resp.setContentType( "text/html; charset=ISO-8859-1" );
			pw.println( "<!DOCTYPE HTML PUBLIC '-//W3C//DTD HTML 4.01//EN' 'http://www.w3.org/TR/html4/strict.dtd'>" );
			pw.println( "<HTML>" );
			pw.println( "<HEAD>" );
			pw.println( "<meta http-equiv='Content-Type' content='text/html; charset=ISO-8859-1'>" );
			pw.println( "<TITLE>Data Cache Summary</TITLE>" );
			pw.println( "</HEAD>" );
			pw.println( "<BODY>" );
			pw.println( "<P>" + m_packetsReceived + " NMXP Packets received since startup." );
			pw.println( "</BODY>" );
			pw.println( "</HTML>" );

			resp.setStatus( HttpServletResponse.SC_OK );

		} catch ( IOException e ) {
			resp.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
		}
	}

	public static NPPacket createMetadata( NPPacket np, int configVersion, long time ) {
		// The metadata packet keeps the source's data source but appends "meta/" to its band name,
		// so a band name of "x/" gives "x/meta/". It takes the given config version and time,
		// passes 0 as the second argument, and uses YOW as its location.
		NPPacket metaNp = new NPPacket( configVersion, 0, time, YOW, new BandId( np.getBandId().getDataSource(),
			new LookupToken( np.getBandId().getBandName().toString() + "meta/" ) ) );

		BinaryRDFPayload metaPay = new BinaryRDFPayload( metaNp.getHeader(), "" );
		TokenDictionaryPayload tokenPay = new TokenDictionaryPayload( metaNp.getHeader(), "" );

		// Each payload name becomes both a dictionary token and an RDF triple stating that it is a
		// member of the source band; a packet with no payloads yields two empty payloads.
		Iterator it = np.getPayloadNames().iterator();
		while ( it.hasNext() ) {
			String channel = (String)it.next();
			tokenPay.addToken( channel );
			metaPay.addTriple( np.getBandId().toString(),
				"http://www.w3.org/2000/01/rdf-schema#member", channel );
		}

		// The dictionary payload is added before the RDF payload.
		metaNp.addPayload( tokenPay );
		metaNp.addPayload( metaPay );
		return metaNp;
	}
}
