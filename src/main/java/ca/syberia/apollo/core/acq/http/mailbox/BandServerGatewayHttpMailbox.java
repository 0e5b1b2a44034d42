/*
 * Turns a packet request into a retransmission command queued in the band server's mailbox; the
 * server receives it later, when it next contacts the mailbox servlet and its mail is picked up.
 * The gateway's URL is built from the band server's address and port, and both equality and
 * hashing go by that URL.
 */
package ca.syberia.apollo.core.acq.http.mailbox;

import ca.syberia.apollo.core.HttpGateway;
import ca.syberia.apollo.core.acq.BandServerGateway;
import ca.syberia.apollo.core.acq.DataRequest;
import ca.syberia.apollo.core.acq.DataResponse;
import ca.syberia.net.NetUtils;
import ca.syberia.packet.nc.ReTxNCPacket;
import ca.syberia.util.progress.ProgressMonitor;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Gateway that delivers retransmission requests to the mailbox of a band server.
 */
public class BandServerGatewayHttpMailbox extends HttpGateway implements BandServerGateway
{
    private final MailboxHttpBandServer m_bandServer;

    public BandServerGatewayHttpMailbox(MailboxHttpBandServer bandServer)
    {
        // The address and port given here become the URL that getUrl returns to isOnNmxBus,
        // hashCode and equals.
        super(bandServer.getIpAddressWithPort());
        
        m_bandServer = bandServer;
    }

    @Override
    public boolean isInternal()
    {
        return false;
    }

    @Override
    public boolean isOnNmxBus()
    {
        return NetUtils.isOnNmxBus(getUrl());
    }

    @Override
    public DataResponse requestPackets(DataRequest request, ProgressMonitor monitor) throws IOException
    {
        // The band id, sequence range and time of the request are copied into one retransmission
        // command.
        ReTxNCPacket ncPacket = ReTxNCPacket.createReTxNCCommand(request.getBandId(), request.getSequenceRange(), request.getTime());
        // The key holds the remote address and request path that the servlet uses for pickup, so
        // the command reaches the server that polls with them.
        NcMailbox.get().deliver(m_bandServer.getMailboxKey(), ncPacket);
        
        // No way to monitor progress or determine when it finishes here.
        return new DataResponse(HttpURLConnection.HTTP_ACCEPTED, 0);
    }

    @Override
    public long getOldestPacketTime()
    {
        // Effectively, there is no definite oldest packet, so this is a ballpark
        return 1097539200000000000L;
    }
    
    @Override
    public int hashCode()
    {
        // Hashes the same URL that equals compares, so equal gateways hash alike.
        return getUrl().hashCode();
    }
    
    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof BandServerGatewayHttpMailbox)
        {
            BandServerGatewayHttpMailbox that = (BandServerGatewayHttpMailbox)obj;
            // Compares by URL only, not by mailbox key.
            return getUrl().equals(that.getUrl());
        }
        
        return false;
    }
    
    @Override
    public String toString()
    {
        return m_bandServer.toString();
    }
}
