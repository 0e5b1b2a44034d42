/*
 * Serves the store percent-used URI by building a fresh PercentUsedRequestHandler for each
 * request, which the base servlet then uses.
 */
package ca.syberia.apollo.core.store.availability;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * servlet to report the percent used of stores
 */

public class StorePercentUsedServlet extends AbstractServlet {

    //---------- constants ----------
    public static final String BASE_URI = "/retrieval/storePercentUsed";

	@Override
	protected AbstractRequestHandler createRequestHandler(HttpServletRequest request, HttpServletResponse response) {
		return new PercentUsedRequestHandler(request, response); 
	}


    
}
