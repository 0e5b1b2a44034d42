package ca.syberia.apollo.core.channeldata.packetsource;

import ca.syberia.apollo.core.ApolloServiceLocator;
import ca.syberia.apollo.core.channeldata.ChannelDataGuru;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.LookupToken;
import ca.syberia.field.NmxField;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Returns the current packet for an instrumentId/payload pair as the packet's binary form. Bad
 * parameters and missing packets both get 400 Bad Request.
 */
public class PacketSourceProxyServlet extends HttpServlet
{

    private static final long serialVersionUID = 1L;

    /**
     * a Request parameter for passing the instrumentId of the current ChannelServer to the PacketSourceProxy
     */
    public static final String PARAMETER_NAME_INSTRUMENTID = "instrumentId";

    /**
     * a Request parameter for passing the payload to the PacketSourceProxy
     */
    public static final String PARAMETER_NAME_PAYLOAD = "payload";

    /**
     * invoked by the PacketSourceGateway to retrieve the last obtained packet for a specified payload id/instrument id
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) 
    {
        NPPacket resultPacket = null;

        // ask for instrumentId
        InstrumentId instrumentId = getInstrumentId(req.getParameter(PARAMETER_NAME_INSTRUMENTID));
        // The instrument id is checked first. When both parameters are invalid, only it is
        // reported.
        if (instrumentId == null)
        {
            parameterError(resp,
                           PARAMETER_NAME_INSTRUMENTID);
            return;
        }
        // get payload
        NmxField payload = getPayload(req.getParameter(PARAMETER_NAME_PAYLOAD));
        if (payload == null)
        {
            parameterError(resp,
                           PARAMETER_NAME_PAYLOAD);
            return;

        }
        // get packet for the instrument Id/payload combo
        resultPacket = getPacket(instrumentId,
                                 payload);

        // send result
        try
        {
            // A missing packet is reported with the same 400 status as bad parameters. Only the
            // message tells the two apart.
            if (resultPacket == null)
            {
                // packet could not be found - send HTTP error response
                sendErrorCode(resp,
                              "No packet exists for payloadId=" + payload + " and instrumentId=" + instrumentId);
            }
            else
            {
                // packet could been found - write to output stream
                resp.setContentType("application/octet-stream");
                // The body is exactly what NPPacket.write produces, which NpPacketFactory can read
                // back.
                resultPacket.write(new DataOutputStream(resp.getOutputStream()));
            }
        }
        catch (IOException e)
        {
            Log.verbose(this,
                        20,
                        "Error getting output stream for servlet response");
        }
    }

    /**
     * this method sends an error code to the requestor to indicate that the specified parameter could not be parsed correctly
     * 
     * @param resp the servlet responsible for the request
     * @param parameter the parameter that could not be parsed
     */
    private void parameterError(HttpServletResponse resp, String parameter)
    {
        String errorMessage = "Must specify a valid integer for parameter: " + parameter;
        sendErrorCode(resp,
                      errorMessage);
    }

    /**
     * this method is responsible for sending an error code to the requestor
     * 
     * @param resp the servlet responsible for the request
     * @param errorMesssage the error message to be sent to the requestor
     */
    private void sendErrorCode(HttpServletResponse resp, String errorMesssage)
    {
        Log.verbose(this,
                    20,
                    errorMesssage);
        // IOExceptions from sendError are logged and swallowed, so this does not throw them.
        try
        {
            // now use a string in the response not a code.
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST,
                           errorMesssage);
            
        }
        catch (IOException ex)
        {
            Log.verbose(this,
                        20,
                        "Error getting output stream for servlet response");
        }
    }

    /**
     * this method attempts to parse the given instrumentIdString into an InstrumentId
     * 
     * @param instrumentIdString a String containing an integer formatted representation of the instrument id
     * @return an InstrumentId object corresponding to the instrumentIdString, or null if it can not be parsed
     */
    private InstrumentId getInstrumentId(String instrumentIdString)
    {
        if (instrumentIdString == null)
        {
            return null;
        }
        Integer instrumentIdInteger = null;
        try
        {
            // A leading sign is accepted, so negative ids reach InstrumentId.get. Values outside
            // int range fail parsing and give null.
            instrumentIdInteger = Integer.valueOf(instrumentIdString);
        }
        catch (NumberFormatException e)
        {
            return null;
        }

        if (instrumentIdInteger == null)
        {
            return null;
        }

        return InstrumentId.get(instrumentIdInteger.intValue());
    }

    /**
     * this method attempts to parse the given payloadString into a Payload
     * 
     * @param payloadString a String containing a Long formatted representation of a payload
     * @return an NmxField object corresponding to the payloadString, or null if it can not be parsed
     */
    private NmxField getPayload(String payloadString)
    {
        if (payloadString == null)
        {
            return null;
        }
        Long payloadLong = null;
        try
        {
            // Any signed 64-bit value is accepted. For example, "12" becomes a LookupToken of 12.
            payloadLong = Long.valueOf(payloadString);
        }
        catch (NumberFormatException e)
        {
            return null;
        }

        if (payloadLong == null)
        {
            return null;
        }
        return new LookupToken(payloadLong);
    }

    /**
     * this method gets the current NPPacket for the given instrument id and payload id
     * 
     * @param instrumentId the id of the instrument for which the packet is being retrieved
     * @param payload the payload for which the packet is being retrieved
     * @return the current NPPacket for the given instrument id and payload id
     */
    private NPPacket getPacket(InstrumentId instrumentId, NmxField payload)
    {
        // Lookup is delegated to the ChannelDataGuru from the service locator. Null means there is
        // no current packet.
        ChannelDataGuru dataGuru = ApolloServiceLocator.getServiceLocator().getDataGuru();
        return dataGuru.getCurrentPacketForPayload(instrumentId,
                                                           payload);
    }

}
