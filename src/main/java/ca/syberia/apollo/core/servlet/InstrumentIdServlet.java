package ca.syberia.apollo.core.servlet;

import ca.syberia.field.InstrumentId;
import ca.syberia.field.MyInstrumentId;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves this instrument's id as the response body.
 */
public class InstrumentIdServlet extends HttpServlet {
    public static final String BASE_URI = "/instrumentId";
    /**
     * Supports doPost by simply forwarding to doGet
     *
     * @param request  incoming request
     * @param response outgoing response
     * @throws IOException if unable to write output
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {

        // POST behaves exactly like GET.
        doGet(request, response);
    }

    /**
     * Writes the id of this instrument to the response.
     *
     * @param request  - ServletRequest object
     * @param response - ServletResponse object
     * @throws java.io.IOException if unable to get the response writer
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        InstrumentId id = MyInstrumentId.get();
        String idString = id.toString();
        // getWriter is outside the try, so an IOException from it reaches the container instead of
        // producing an error response.
        PrintWriter writer = response.getWriter();
        try {
            writer.write(idString);
            writer.flush();
            writer.close();
        } catch (Exception e) {
            // A null message makes the exception's toString the text sent with status 500.
            ErrorResponse.sendErrorMessage(this, response, 500, null, e);

        }
    }
}
