package ca.syberia.apollo.core.channeldata.packetsource;

import ca.syberia.apollo.core.AbstractHttpGateway;
import ca.syberia.apollo.core.acq.BandServer;
import ca.syberia.apollo.core.acq.http.HttpBandServer;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpPacketFactory;
import ca.syberia.util.DataBuffer;
import ca.syberia.util.Log;
import ca.syberia.web.GenericHttpClient;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * Talks HTTP to a band server. A GET fetches a payload's current packet, and a POST switches
 * reporting between streaming and buffered.
 */
public class PacketSourceGatewayImpl extends AbstractHttpGateway implements PacketSourceGateway
{

    private final BandServer m_dataBandServer;

    private final String m_dataUrl;

    protected static final String REQUEST_SOH_URI = "status/soh?payload=";

    /**
     * Reporting on means the server streams. Off means it buffers.
     */
    public static final String TURN_ON_REPORTING = "status/data/send?streaming";

    public static final String TURN_OFF_REPORTING = "status/data/send?buffered";

    private final String m_reportingOffUrl;

    private final String m_reportingOnUrl;

    /**
     * Creates a new packet source gateway for the indicated band server.
     * 
     * @param bandServer the band server at the other end.
     */
    public PacketSourceGatewayImpl(BandServer bandServer)
    {
        if (bandServer == null)
        {
            throw new IllegalArgumentException("Band Server must not be null");
        }

        // A non-HTTP band server is replaced by an HTTP one on port 80 at the same address. The
        // stored band server, and so equals and hashCode, reflects the replacement, not the
        // argument.
        if (!bandServer.getProtocol().equals("http://"))
        {
            bandServer = new HttpBandServer(bandServer.getInetAddress(), 80);
        }

        m_dataBandServer = bandServer;
        String url = getCorrectUrl(bandServer.getIpAddressWithPort());
        // The URL ends in "payload=", so getPacket appends the number and then the instrument. For
        // payload 12 and instrument 3 the tail is "status/soh?payload=12&instrumentId=3".
        m_dataUrl = url + REQUEST_SOH_URI;
        m_reportingOnUrl = url + TURN_ON_REPORTING;
        m_reportingOffUrl = url + TURN_OFF_REPORTING;
    }

    public String getBaseUrl()
    {
        return getCorrectUrl(m_dataBandServer.getIpAddressWithPort());
    }

    /**
     * calls the servlet on the corresponding band server to get the current packet for the payload
     * 
     */
    public NPPacket getPacket(InstrumentId instrumentId, NmxField payload)
    {
        // Null is returned on any failure: HTTP, read or parse. Callers must check for it.
        NPPacket answer = null;
        GenericHttpClient client = null;

        try
        {
            // get the response
            client = getHttpClient(m_dataUrl + payload.getNumber() + "&instrumentId="
                            + instrumentId.getInstrumentId());
            client.get();

            // Only a successful response is parsed as a packet.
            if (client.isResultOK())
            {
                // The whole body is read into memory, sized by the response content length, before
                // parsing.
                DataBuffer dataBuffer = new DataBuffer(client.getResponseBodyAsStream(), client.getContentLength());

                DataInputStream stream =
                        new DataInputStream(new ByteArrayInputStream(dataBuffer.getBuffer()));

                answer = NpPacketFactory.instance().create(stream);
            }
        }
        catch (Exception e)
        {
            Log.error(this,
                      2,
                      "Could not get data from  " + m_dataUrl + " for payload " + payload + " and instrumentId " + instrumentId, e);
        }
        finally
        {
            endClient(client);
        }

        return answer;
    }

    private void endClient(GenericHttpClient client)
    {
        if (client == null)
        {
            return;
        }
        try
        {
            client.end();
        }
        catch (Exception e)
        {
            Log.error(this, 2, "Could not release connection to " + m_dataBandServer, e);
        }
    }

    /**
     * Returns the BandServer instance for which this PacketSourceGateway implementation communicates with.
     */
    public BandServer getBandServer()
    {
        return m_dataBandServer;
    }

    /**
     * Puts a request in to turn off the band servers reporting.
     * 
     * @return true if the band server accepted the request.
     */
    public boolean turnOffReporting()
    {
        boolean success = false;
        GenericHttpClient client = null;

        try
        {
            // get the response
            client = getHttpClient(m_reportingOffUrl);
            client.post();

            // True only when the server answers OK. Exceptions are logged and give false.
            success = client.isResultOK();
        }
        catch (Exception e)
        {
            Log.error(this,
                      1,
                      "Could not turn OFF reporting for " + m_dataBandServer,
                      e);
        }
        finally
        {
            endClient(client);
        }

        return success;
    }

    /**
     * Puts a request in to turn on the band servers reporting.
     * 
     * @return true if the band server accepted the request.
     */
    public boolean turnOnReporting()
    {
        boolean success = false;
        GenericHttpClient client = null;

        try
        {
            // get the response
            client = getHttpClient(m_reportingOnUrl);
            client.post();

            success = client.isResultOK();
        }
        catch (Exception e)
        {
            Log.error(this,
                      3,
                      "Could not turn on reporting for  " + m_dataBandServer,
                      e);
        }
        finally
        {
            endClient(client);
        }

        return success;
    }

    /**
     * Equal to any PacketSourceGateway, not only this class, with an equal band server. hashCode
     * is based on the band server too, so the two stay consistent.
     */
    public boolean equals(Object otherGuy)
    {
        boolean answer = false;

        if (otherGuy instanceof PacketSourceGateway)
        {
            answer = ((PacketSourceGateway) otherGuy).getBandServer().equals(getBandServer());

        }
        return answer;
    }

    public int hashCode()
    {
        return getBandServer().hashCode();
    }

}
