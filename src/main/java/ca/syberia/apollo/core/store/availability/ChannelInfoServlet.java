/*
 * Creates a ChannelInfoRequestHandler for each request, answering 500 and returning null if
 * construction throws.
 */
package ca.syberia.apollo.core.store.availability;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ChannelInfoServlet extends AbstractServlet {

	public static final String BASE_URI = "/retrieval/channelInfo";
	
	protected AbstractRequestHandler createRequestHandler(
			HttpServletRequest request, HttpServletResponse response) {
		// The constructor parses the time parameters, so a malformed time or number ends here as a
		// 500 response.
		try {
			return new ChannelInfoRequestHandler(request, response);
		} catch (Exception e) {
			ErrorResponse
					.sendErrorMessage(response,
							HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
							"Was not able to create ChannelInfoRequestHandler!");
			return null;
		}
	}

}
