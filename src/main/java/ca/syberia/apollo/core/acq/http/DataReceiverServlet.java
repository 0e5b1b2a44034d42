/*
 * Concrete receiver servlet that identifies each sender by IP address alone and answers accepted
 * posts with an empty 200 response.
 */
package ca.syberia.apollo.core.acq.http;

import ca.syberia.apollo.core.acq.BandServer;

import java.net.InetAddress;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DataReceiverServlet
    extends AbstractDataReceiverServlet
{
    public static final String PATH = "/acq";

    @Override
    protected void sendOkResponse(HttpServletResponse resp, BandServer sender)
    {
        resp.setContentLength(0);
    }

    @Override
    protected HttpBandServer createBandServer(HttpServletRequest req, InetAddress remoteAddr)
    {
        // The request itself is not consulted, so the port defaults to 0.
        return new HttpBandServer(remoteAddr);
    }

}
