/*
 * Serves the bands availability path given by BASE_URI and builds a new request handler for each
 * request, so no band map is shared between requests.
 */
package ca.syberia.apollo.core.store.availability;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DataAvailabilityForBandsServlet extends AbstractServlet {

  public static final String BASE_URI = "/retrieval/availability/bands";

  protected AbstractRequestHandler createRequestHandler(HttpServletRequest request,
      HttpServletResponse response) {
    return new DataAvailabilityForBandsRequestHandler(request, response);
  }

}
