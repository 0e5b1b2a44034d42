/*
 * Sends an HTTP error status to the client and, when there is message text, first logs it as a
 * warning and writes it into the response body before calling sendError. A null message falls back
 * to the exception's toString, and with neither only the bare status code is sent. Any IOException
 * or IllegalStateException raised while reporting is logged as an error and not rethrown.
 */
package ca.syberia.apollo.core.servlet;

import ca.syberia.util.Log;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

/**
 * Optionally logs an error for developers and sends an error message to the user.
 *
 */

public class ErrorResponse {
    private ErrorResponse() { /* cannot instantiate */ }

    public static void sendErrorMessage(Object source, HttpServletResponse response, int httpStatusCode,
                                        String aMessage) {
        sendErrorMessage(source, response, httpStatusCode, aMessage, null);
    }

    public static void sendErrorMessage(Object source, HttpServletResponse response, int httpStatusCode,
                                        String aMessage, Exception exception) {
        String message = aMessage;
        try {
            // For example, a null message with an IOException makes the message that exception's
            // toString, so the body and log still carry text.
            if ((aMessage == null) && (exception != null)) {
                message = exception.toString();
            }
            if (message == null) {
                response.sendError(httpStatusCode);
                return;
            }

            Log.warning(source, 1, (message + " (" + httpStatusCode + ')'), exception);
            PrintWriter out;
            try {
                // getWriter throws IllegalStateException once getOutputStream has been used on the
                // response, so that case wraps the output stream in a PrintWriter instead.
                out = response.getWriter();
            }
            catch (IllegalStateException ise1) {
                // Try another way that shouldn't fail during an ongoing exception.
                out = new PrintWriter(response.getOutputStream());
            }
            out.write(message);
            if (exception != null) {
                // The exception's class is appended only to the body text; sendError below gets
                // the message without it.
                out.write(" (" + exception.getClass().toString() + ')');
            }


            response.sendError(httpStatusCode, message);


        }
        catch (IOException ioe) {
            Log.error(source, 2,
                    "Could not tell the user about the error: " + message + " (" + httpStatusCode + ')',
                    ioe);
        }
        catch (IllegalStateException ise2) {
            Log.error(source, 3,
                    "Could not tell the user about the error: " + message + " (" + httpStatusCode + ')',
                    ise2);
        }
    }
}
