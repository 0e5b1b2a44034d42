package ca.syberia.apollo.retrieval.store.retrieval.servlet;

import ca.syberia.apollo.core.finders.DefaultStoreFinder;
import ca.syberia.apollo.core.servlet.ErrorResponse;
import ca.syberia.apollo.core.servlet.RetrievalRequestHandler;
import ca.syberia.store.exception.ReindexingStoreException;
import ca.syberia.util.Log;

import java.text.ParseException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 
 * Abstract superclass for retrieval servlets.
 *
 * @param <H> the typed RequestHandler that deals with this servlet's input data
 */
public abstract class AbstractRetrievalServlet<H extends RetrievalRequestHandler> extends HttpServlet
{

	/**
	 * Create a Request Handler for this servlet.
	 * 
	 * @param request
	 * @param aResponse
	 * @return
	 * @throws ParseException
	 */
	protected abstract H createRequestHandler(HttpServletRequest request, HttpServletResponse aResponse) throws ParseException;




	/**
	 * Handle the request.
	 * 
	 * @param request
	 * @param requestHandler
	 * 
	 */
	protected abstract void handleRequest(final HttpServletRequest request, final H requestHandler)
		throws Exception;

	/**
	 * Whether this servlet requires a Store to be configured. 
	 * default is to return true.
	 * 
	 * @return
	 */
	protected boolean requiresStore()
	{
		// Subclasses that can answer without a configured store override this to return false.
		// Otherwise doGet answers 503 when no default store exists.
		return true;
	}
	
	
	//***************************************************** Final Methods
	

	@Override
	public final void doGet(final HttpServletRequest request, final HttpServletResponse response)
	{
		// Catches run from specific to general, as Java requires: store reindexing gives 503,
		// parse and argument errors give 400, and anything else gives 500.
		try
		{
			// The URI and query string are only assembled when debug logging is on, so ordinary
			// requests build no extra strings.
			if (Log.isDebug())
			{
				final String queryString = request.getQueryString();
				
				final String string = request.getRequestURI() + (queryString == null ? "" : "?" + queryString);
				Log.debug(this, 1, "Request from " + request.getRemoteAddr() + " for " + string);
			} // if
			// The store is checked before the handler is built, so no parameters are parsed when
			// the answer is going to be 503 anyway.
			if (requiresStore() && !DefaultStoreFinder.defaultStoreExists())
			{
				// return 503 Service Temporarily Unavailable
				
				ErrorResponse.sendErrorMessage(this, response, 503, "No Store");
			}
			else
			{
				final H requestHandler = createRequestHandler(request, response);
				// The handler was given the response, so an invalid request ends here and this
				// method writes nothing more.
				if (!requestHandler.areParametersValid())
					return;
				handleRequest(request, requestHandler);
			}
		} // try			
		catch (final ReindexingStoreException e)
		{
			// return 503 Service Temporarily Unavailable
			
			ErrorResponse.sendErrorMessage(this, response, 503, e.toString(), null);
		} // catch
		
		catch (final ParseException nfe)
		{
			// return 400 error
			ErrorResponse.sendErrorMessage(this, response, 400, nfe.getMessage(), nfe);
		} // catch
		catch (final IllegalArgumentException iae)
		{
			// return 400 error
			ErrorResponse.sendErrorMessage(this, response, 400, iae.getMessage());
		} // catch
		catch (final Exception e)
		{
			// return 500 error
			ErrorResponse.sendErrorMessage(this, response, 500, null, e);
		} // catch
	} // doGet


	
	
}
