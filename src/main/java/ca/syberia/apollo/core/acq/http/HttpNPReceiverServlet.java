/*
 * Accepts an HTTP request body as a block of NP packets and hands it to the current data
 * acquisition service, along with the sender's address. It then adds the packet total that the
 * service reports to a running count shared by the whole class. A request that succeeds gets an
 * empty 200 reply, an IOException gets a 500, and the response is flushed either way.
 */
package ca.syberia.apollo.core.acq.http;

import ca.syberia.apollo.core.acq.DataAcquisition;
import ca.syberia.apollo.core.acq.DataAcquisitionFinder;
import ca.syberia.packet.block.NpDataBlock;
import ca.syberia.util.DataBuffer;
import ca.syberia.util.Log;

import java.io.IOException;
import java.net.InetAddress;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A basic servlet for receiving NP Packets.
 */
public class HttpNPReceiverServlet extends HttpServlet
{
    /** Total number of packets received by this server. */
    public static int packetsReceived = 0;

    protected void doPost(final HttpServletRequest req, final HttpServletResponse resp)
    {
        int numPackets = 0;

        // Read from the request header, this value sets how many body bytes are read and also
        // appears in the verbose log.
        int contentLength = req.getContentLength();
        DataAcquisition acq = DataAcquisitionFinder.get();

        try
        {
            DataBuffer dataBuffer = new DataBuffer(req.getInputStream(), contentLength);
            NpDataBlock npDataBlock = new NpDataBlock(dataBuffer.getBuffer());

            numPackets =
                acq.processDataBlock(npDataBlock, new HttpBandServer(InetAddress.getByName(req.getRemoteAddr())), null)
                    .getNumPackets().getTotal();


            // The counter is a static field shared by every instance and request thread, so it is
            // updated under the class lock to avoid lost increments.
            synchronized (HttpNPReceiverServlet.class)
            {
                packetsReceived += numPackets;
            }

            resp.setStatus(200);
            resp.setContentLength(0);

            if (Log.isVerbose())
            {
                Log.verbose(this, 3, "Completed POST from " + req.getRemoteHost() + " for " +
                    numPackets + " packets (" + contentLength + "bytes)");
            }
        }
        catch (IOException e)
        {
            resp.setStatus(500);
            Log.debug(this, 3, "HTTP Datagram contained " + numPackets + " NP Packets");
            Log.error(this, 3, "Error processing POST request: " + e);
        }
        finally
        {
            // Runs on both success and failure so the status set above is sent; a failed flush is
            // only logged and never rethrown.
            try
            {
                resp.flushBuffer();
            }
            catch (IOException e)
            {
                Log.debug(this, 3, "Error flushing response buffer to " + req.getRemoteHost() + ": " +
                    e);
            }
        }
    }

    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp)
    {
        // GET requests are handled exactly like POST and read the packets from the request body.
        doPost(req, resp);
    }
}
