/*
 * Answers a GET for the latest packet of one band: it builds a handler bound to the response,
 * stops early when the store registry is empty or the bandId parameter is missing, then uses the
 * active store if there is one or else every store. Any exception is logged as a warning and
 * answered with a 500 error.
 */
package ca.syberia.apollo.core.store.availability;

import ca.syberia.util.Log;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LatestPacketServlet extends HttpServlet
{
	public static final String BASE_URI = "/retrieval/latestPacket";

	public void doGet (HttpServletRequest request, HttpServletResponse response)
	{


		try {
			LatestPacketRequestHandler requestHandler = new LatestPacketRequestHandler (response);
			String ipAddress = requestHandler.getIpAddress ();

			if (Log.isDebug()) {
				Log.debug(this, 1, "Start getting latest packet. Connected to: " + ipAddress + " servlet: " + this.getClass ().getName());
			}
			if (requestHandler.isStoreRegistryEmpty()) {
				return;
			}

			// isBandValid has already written the 400 error, so nothing more is sent here.
			if (!requestHandler.isBandValid(request))
				return;

			// now it will retrieve the packet from active store if there is active store allowed,
			// otherwise it will retrieve it from all the stores!

			if (requestHandler.isThereAnActiveStore ()) {
				requestHandler.sendLatestPacketWhenActiveStore (request, ipAddress);
			} else {
				requestHandler.sendLatestPacketWhenMultipleStores (request, ipAddress);
			}

		} catch (Exception e) {

			if (Log.isWarning()) {
				Log.warning(this, 500, "Caught exception while serving request!", e);
			}

			ErrorResponse.sendErrorMessage(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, null);
		}
	}
}
