/*
 * Answers GET and POST alike by writing the current instrument id, as plain text, as the whole
 * response body. If writing fails, a 500 error carrying the exception message is sent instead.
 */
package ca.syberia.apollo.core;

import ca.syberia.apollo.core.store.availability.ErrorResponse;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.MyInstrumentId;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
* This servlet returns the Id of the instrument
*/

public class InstrumentIdServlet extends HttpServlet
{
	public void doPost(HttpServletRequest request,
            HttpServletResponse response)
	throws IOException
	{
		// Delegating makes POST return exactly what GET returns.
		doGet(request, response);
	}
	
	public void doGet(HttpServletRequest request,
      HttpServletResponse response)
	throws IOException
	{
		// The id comes from MyInstrumentId, not from the request, so request parameters have no
		// effect.
		InstrumentId id = MyInstrumentId.get();
		String idString = id.toString();
		PrintWriter writer = response.getWriter();
		try
		{
			writer.write(idString);
			writer.flush();
			writer.close();
		}
		catch (Exception e)
		{
			ErrorResponse.sendErrorMessage(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
	}
}
