package ca.syberia.apollo.retrieval.store.retrieval.servlet;

import java.text.ParseException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Abstract superclass for retrieval servlets where responses contain just triples.
 */
public abstract class AbstractTriplesRetrievalServlet
	extends
		AbstractRetrievalServlet<AbstractTriplesRequestHandler>
{

	/**
	 * Create the right kind of handler for the servlet. 
	 * @see ca.syberia.apollo.retrieval.store.retrieval.servlet.AbstractRetrievalServlet#createRequestHandler(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	abstract protected AbstractTriplesRequestHandler createRequestHandler(
			HttpServletRequest request, HttpServletResponse aResponse)
			throws ParseException;


	//********************************* final methods

	
	/**
	 * Handle request, adding results to model.
	 * @see ca.syberia.apollo.retrieval.store.retrieval.servlet.AbstractRetrievalServlet#handleRequest(javax.servlet.http.HttpServletRequest, ca.syberia.apollo.core.servlet.RetrievalRequestHandler)
	 */
	@Override
	final protected void handleRequest(final HttpServletRequest request, 
		final AbstractTriplesRequestHandler requestHandler)
		throws Exception
	{
		// The handler does all the work, including writing the response. Being final, this leaves
		// subclasses to customise only through createRequestHandler and their handler.
		requestHandler.handleRequest(request);				
	}



}
