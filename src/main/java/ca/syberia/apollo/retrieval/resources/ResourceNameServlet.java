/*
 * Serves resource-name requests by creating a ResourceNameRequestHandler for each request and
 * letting its findAndSendResources look up and write the response.
 */
package ca.syberia.apollo.retrieval.resources;

import ca.syberia.apollo.retrieval.store.retrieval.servlet.AbstractRetrievalServlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ResourceNameServlet extends AbstractRetrievalServlet<ResourceNameRequestHandler> {

    @Override
    protected ResourceNameRequestHandler createRequestHandler(HttpServletRequest request, HttpServletResponse response){
        return new ResourceNameRequestHandler(request, response);
    }

    @Override
    protected void handleRequest(HttpServletRequest request, ResourceNameRequestHandler requestHandler) throws Exception {
        requestHandler.findAndSendResources();
    }

    /**
     * No store is needed, because the handler reads only metadata.
     */
    @Override
    protected boolean requiresStore() {
        return false;
    }
}
