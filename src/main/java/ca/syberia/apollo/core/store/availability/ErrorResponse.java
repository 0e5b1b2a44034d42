package ca.syberia.apollo.core.store.availability;

import ca.syberia.util.Log;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

public class ErrorResponse {

	/**
	 * Writes the message to the body, then sends the status with it. A null message sends the
	 * status only. An IOException or IllegalStateException is logged, never rethrown.
	 */
	public static void sendErrorMessage(HttpServletResponse response,
			int statusCode, String message) {

		try {
			if (message == null) {
				response.sendError(statusCode);
			} else {
				if (response.getWriter()!=null){
					response.getWriter().write(message);
				}
				
				response.sendError(statusCode, message);
				if (Log.isWarning()) {
					Log.warning("Error message:", 1, message
							+ " Status code: " + statusCode);
				}

			}

		} catch (IOException e2) {
			Log.error(" Error response ", 1,
					"Could not tell the user about the error! ");

		} catch (IllegalStateException e3) {
			// sendError throws this once the response is committed.
			Log.error(" Error response ", 2,
					"Could not tell the user about the error! ");
		}

	}
}
