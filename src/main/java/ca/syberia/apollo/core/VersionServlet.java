package ca.syberia.apollo.core;

import ca.syberia.apollo.core.store.availability.ErrorResponse;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
* This servlet returns the version of the Apollo software
*/

public class VersionServlet extends HttpServlet
{
	/**
	 * POST is handled exactly like GET.
	 */
	public void doPost(HttpServletRequest request,
            HttpServletResponse response)
	throws IOException
	{
		doGet(request, response);
	}
	
	public void doGet(HttpServletRequest request,
      HttpServletResponse response)
	throws IOException
	{
		// The version comes from the "apollo-version" resource that ApolloVersion reads once.
		String version = ApolloVersion.getVersion();
		response.setContentType("text/plain");
		PrintWriter writer = response.getWriter();
		try
		{
			writer.write(version);
			writer.flush();
			writer.close();
		}
		catch (Exception e)
		{
			ErrorResponse.sendErrorMessage(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
	}
}
