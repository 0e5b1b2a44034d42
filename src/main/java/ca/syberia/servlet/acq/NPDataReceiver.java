/*
 * Accepts packet uploads over HTTP, treating POST and GET alike. The request body, tagged with the
 * sender's address, goes to the AcquisitionManager, and the returned count is added to a static
 * total. Success answers an empty 200. Any I/O failure answers 500, and a read timeout also
 * reports the sender's address to MissionControl.
 */
package ca.syberia.servlet.acq;

import ca.syberia.apollo.MissionControl;
import ca.syberia.apollo.acq.AcquisitionManager;
import ca.syberia.apollo.acq.AddressableDataBuffer;
import ca.syberia.util.DataBuffer;
import ca.syberia.util.Log;

import java.io.IOException;
import java.net.SocketTimeoutException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NPDataReceiver extends HttpServlet {

    public static int packetsReceived = 0;

    protected void doPost(HttpServletRequest req, HttpServletResponse resp) {

        // getContentLength gives -1 when the length is unknown, and the value is passed to
        // DataBuffer as it is.
        int contentLength = req.getContentLength();

        AcquisitionManager aqM = AcquisitionManager.instance();

        int numObjects = 0;

        try {

            numObjects = aqM.processPost( new AddressableDataBuffer( req.getRemoteAddr(), new DataBuffer( req.getInputStream(),
            contentLength ) ) );
            // Concurrent requests share the counter, so the add runs under the class lock.
            synchronized ( NPDataReceiver.class ) {
                packetsReceived += numObjects;
            }
            resp.setStatus( HttpServletResponse.SC_OK );
            resp.setContentLength(0);

            if (Log.isVerbose())
                Log.verbose( this, 3, "Completed POST from " +
                        req.getRemoteHost() + " for " +
                numObjects + " packets (" +
                contentLength + "bytes)" );

        } catch ( SocketTimeoutException s ) {

            // This catch must stay above the IOException one: SocketTimeoutException is a subclass
            // of it, so with the order swapped this catch could never be reached and the code
            // would not compile.
            MissionControl.instance().handleSocketException( req.getRemoteAddr() );
            resp.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
            Log.debug(this, 4,"HTTP Datagram contained " + numObjects + " NP Packets");
			Log.error( this, 4, "Error processing POST request: " + s );
			s.printStackTrace();

		} catch ( IOException e ) {

			resp.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
			Log.debug(this, 3,"HTTP Datagram contained " + numObjects + " NP Packets");
			Log.error( this, 3, "Error processing POST request: " + e );
			e.printStackTrace();

		} finally {

			try {
				// Flushing in finally commits the status whichever branch ran.
				resp.flushBuffer();
			} catch ( IOException e ) {
				Log.debug( this, 3, "Error flushing response buffer to " + req.getRemoteHost() + ": " + e );
			}
		}
	}

	protected void doGet( HttpServletRequest req, HttpServletResponse resp ) {

		// GET requests are handled the same way as POSTs
		doPost(req,resp);
	}

}
