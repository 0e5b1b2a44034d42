package ca.syberia.apollo.core.acq.http.mailbox;

import ca.syberia.apollo.core.acq.AddressableNpDataBlock;
import ca.syberia.apollo.core.acq.BandServer;
import ca.syberia.apollo.core.acq.DataBlockCounter;
import ca.syberia.apollo.core.acq.http.AbstractDataReceiverServlet;
import ca.syberia.packet.nc.NcPacket;
import ca.syberia.util.DataBuffer;
import ca.syberia.util.Log;
import ca.syberia.util.TimingBreakdown;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *             <p>
 *            This servlet accepts data from external systems and also accepts commands via the {@link NcMailbox}. 
 * 
 */
public class DataReceiverAndMailboxServlet extends AbstractDataReceiverServlet 
{
    /**
     * Default path.
     */
    public static final String PATH = "/acq/mailbox/";
    
    public static final String MEDIA_TYPE_NC = "application/dns.ca.nmx.nc";
    
    /**
     * At most this many queued commands go out per response. The rest stay queued for later polls.
     */
    private static final int MAXIMUM_PICKUP = 16;

    /**
     * Stores status about data acquired through the HTTP port. Can be used for monitoring. We just apply this to
     * every block received.
     */
    private static final DataBlockCounter STATUS = new DataBlockCounter();

    /** Return the status */
    public static DataBlockCounter getStatus()
    {
        return STATUS;
    }
    
    /** Treat getting data and getting commands the same. */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
    {
        InetAddress remoteAddr = getRemoteAddress(request, response);
        // A GET carries no data block. It only builds the band server from the caller's address
        // and path, then returns any queued commands for that mailbox.
        sendOkResponse(response, createBandServer(request, remoteAddr));
    }
    
    /** 
     * Overridden to set the observer/monitor. 
     */
    @Override
    protected AddressableNpDataBlock createBlock(DataBuffer buffer, BandServer bandServer)
    {
        AddressableNpDataBlock block = super.createBlock(buffer, bandServer);
        // Every block received through this servlet updates the shared STATUS counter.
        block.setObserver(STATUS);
        return block;
    }
    
    /** {@inheritDoc} */
    @Override
    protected MailboxHttpBandServer createBandServer(HttpServletRequest request, InetAddress remoteAddr)
    {
        // The mailbox is keyed by remote address and request path info, so one host can poll
        // separate mailboxes under different paths.
        return new MailboxHttpBandServer(new MailboxKey(remoteAddr, request.getPathInfo()));
    }
    
    /** Overridden to send back the messages in the mailbox */
    @Override
    protected void sendOkResponse(HttpServletResponse response, BandServer bandServer)
    {
        final TimingBreakdown breakdown = new TimingBreakdown("HTTP Receiver sending OK");
        
        // Pickup removes the messages from the mailbox, so messages lost by a failed write below
        // are not queued again.
        List<NcPacket> messages = NcMailbox.get().pickup(((MailboxHttpBandServer)bandServer).getMailboxKey(), MAXIMUM_PICKUP);
        
        breakdown.recordStepCompletion("pickup mail");
        
        int size = 0;
        // The length header is set before any body is written. It is the sum of packet sizes, so
        // three packets of 20 bytes give 60.
        for (NcPacket message : messages) size += message.getSize();

        response.setContentLength(size);
        // With no mail the response has length 0 and no content type.
        if (size > 0) response.setContentType(MEDIA_TYPE_NC);
        
        breakdown.recordStepCompletion("sending headers");
        
        try
        {
            DataOutputStream output = new DataOutputStream(response.getOutputStream());
        
            for (NcPacket message : messages) message.write(output);
            
            breakdown.recordStepCompletion("sent data");
        }
        catch (IOException e)
        {
            // Write failures are only logged, not rethrown.
            Log.warning(this, 1, "Error writing response messages (" + size + " bytes) to " + bandServer.getIpAddress(), e);
        }
        finally
        {
            // This runs even when writing fails, so slow responses are checked either way.
            breakdown.checkTotalTime(1000L);
        }
    }
}
