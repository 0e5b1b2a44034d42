/*
 * Answers a GET for NP packets on the channels named in the query, using a fresh
 * NPPacketsRequestHandler for each request. getNPPackets resets the handler and copies the
 * channels, numberOfPackets and timeOut parameters into it. It then checks the channels, reads
 * channels from the URI and lets the handler find and send the packets.
 */
package ca.syberia.apollo.retrieval.store.retrieval.servlet;

import ca.syberia.apollo.core.servlet.ErrorResponse;

import java.util.HashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NPPacketServlet extends HttpServlet
{
    private static final String CHANNELS_PARAM = "channels";
    private static final String NUMBER_OF_PACKETS_PARAM = "numberOfPackets";
    private static final String TIME_OUT_PARAMETER = "timeOut";


    public void doGet(HttpServletRequest request, HttpServletResponse response)
    {
      NPPacketsRequestHandler servletParameters = new NPPacketsRequestHandler();
      getNPPackets(request, response, servletParameters);
    }


    protected void getNPPackets(HttpServletRequest request, HttpServletResponse aResponse,
            NPPacketsRequestHandler a_handler)
    {
        try
        {
            // All per-request state is reset first, so a handler passed in again starts clean.
            a_handler.getReceivedChannels().clear();
            a_handler.setChannelsWithExpectedPacketNum(new HashMap<>());
            a_handler.setAddRemainingPackets(false);
            a_handler.setLatestPacket(null);
            a_handler.setChannel(null);
            a_handler.setSentPacketsNumber(0);
            
            setRequestParameters(request, aResponse, a_handler);
            // Invalid channels end the request here, and this method writes no response for that
            // case.
            if (!a_handler.areChannelsValid(true))
            {
                return;
            }
            a_handler.getChannelsFromURI();
            // False from the search is answered with 410 Gone.
            if (!a_handler.findAndSendPackets())
            {
                ErrorResponse.sendErrorMessage(this, a_handler.getResponse(), HttpServletResponse.SC_GONE,
                        "No packets found!");
            }
        }
        catch (Exception theException)
        {
            // Any exception along the way is reported as 204 with the exception attached.
            ErrorResponse.sendErrorMessage(this, a_handler.getResponse(),
                    HttpServletResponse.SC_NO_CONTENT, null, theException);
        }
    }


    private void setRequestParameters(HttpServletRequest request, HttpServletResponse response,
            NPPacketsRequestHandler a_handler)
    {
        // The response is attached first so the handler can write packets and errors to it;
        // numberOfPackets and timeOut are passed as raw strings, null when absent.
        a_handler.setResponse(response);
        a_handler.setChannels(request.getParameterValues(CHANNELS_PARAM));
        a_handler.setNumberOfPackets(request.getParameter(NUMBER_OF_PACKETS_PARAM));
        a_handler.setTimeOut(request.getParameter(TIME_OUT_PARAMETER));
    }

}
