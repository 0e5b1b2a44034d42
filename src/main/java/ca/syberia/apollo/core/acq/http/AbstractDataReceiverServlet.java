/*
 * Receives data posted over HTTP and hands it to data acquisition. doPost accepts only the NP
 * media type, reads the body into a DataBuffer, then routes it by its leading version field either
 * to the asynchronous NC processor or, wrapped as an addressable NP block, to the block-processing
 * thread. Subclasses supply the BandServer that identifies the sender and what a successful
 * response carries. Each failure path clears the content length and sets an error status instead,
 * and session invalidation and the buffer flush run last whatever happened.
 */
package ca.syberia.apollo.core.acq.http;

import ca.syberia.apollo.core.acq.AddressableNpDataBlock;
import ca.syberia.apollo.core.acq.BandServer;
import ca.syberia.apollo.core.acq.DataAcquisitionFinder;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.block.NpDataBlock;
import ca.syberia.packet.nc.NcPacketImpl;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.util.DataBuffer;
import ca.syberia.util.IP4;
import ca.syberia.util.Log;
import ca.syberia.util.progress.ProgressMonitor;
import ca.syberia.web.client.PersistentInputStream;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public abstract class AbstractDataReceiverServlet
    extends HttpServlet
{

    /**
     * Called only after the status has already been set to 200, so implementations add to the
     * success response rather than choose its status.
     */
    protected abstract void sendOkResponse(HttpServletResponse resp, BandServer sender);

    /**
     * Builds the sender identity for one request from the already resolved remote address; called
     * once per POST, before the body is routed.
     */
    protected abstract BandServer createBandServer(HttpServletRequest req, InetAddress ipAddress);

    /**
     * Handles POST request from data sender.
     * <p>
     * Read the data from the POST and acquire the data packets.
     * <p>
     * An unknown content type results in a 415 HTTP response code, an invalid NC packet in a 400
     * and any other problem in a 500 response code. If successful, a 200 response is returned.
     * <p>
     * Any session for the client is invalidated before returning.
     * 
     * @param req The servlet request. Cannot be <b>null</b>.
     * @param resp The servlet response. Cannot be <b>null</b>.
     */
    @Override
    protected final void doPost(HttpServletRequest req,
                                HttpServletResponse resp)
    {
        String contentType = req.getContentType();
        // A missing Content-Type leaves type null, which does not equal the NP media type and so
        // falls through to the 415 branch.
        final NmxField type = contentType == null ? null : NmxFieldFactory.loadLiteral(contentType);
        
        try
        {
            if (PredefinedTokens.MEDIA_TYPE_NP.equals(type))
            {
                processNpOrNc(req, resp);
            }
            else
            {
                if (Log.isVerbose())
                    Log.verbose(this, 5, "Unknown Content Type: '"+type+'\'');
                setErrorStatus(resp, HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE);
            }
            
        }
        catch (Exception ex)
        {
            // Any other exception from processing, including unchecked ones, becomes a 500 instead
            // of reaching the container.
            Log.error(this, 3, "Error processing POST request", ex);
            setInteralServerError(resp);
        }
        finally
        {
            // we don't use sessions but if one is created (by other servlets for example) invalidate it
            HttpSession session = req.getSession(false);
            if (session != null)
                session.invalidate();

            // Flushing commits the status and headers set above; a failure here can no longer
            // change the response, so it is only logged at debug level.
            try { resp.flushBuffer(); }
            catch (IOException e)
            {
                if (Log.isDebug())
                    Log.debug(this, 6, "Error flushing response buffer to "+req.getRemoteAddr(), e);
            }
        }
    }

    private void processNpOrNc(HttpServletRequest request, HttpServletResponse response)
    {
        int contentLength = request.getContentLength();

        InetAddress remoteAddr = getRemoteAddress(request, response);
        // getRemoteAddress has already set a 500 in this case, so nothing more is written.
        if (remoteAddr == null)
            return;

        // Parent monitor for the whole request; the read monitor below is attached to it, and the
        // finally block marks it done on every exit path, early returns included.
        ProgressMonitor monitor = new ProgressMonitor("POST from "+request.getRemoteAddr(), Log.UNKNOWN);
        try
        {
            // The declared content length is passed on; getContentLength returns -1 when the
            // client sent none.
            DataBuffer buffer = new DataBuffer(new PersistentInputStream(request.getInputStream()), contentLength,
                    new ProgressMonitor("Read Data from "+request.getRemoteAddr(), monitor, 10.0F, false, Log.UNKNOWN),
                    Log.UNKNOWN);

            BandServer bandServer = createBandServer(request, remoteAddr);

            // NC packets are recognised by their version field
            if (NcPacketImpl.readVersion(buffer.getByteArray(), 0) == 20035)
            {
                try 
                {
                    // The raw bytes go to the NC processor; an NPException means the packet was
                    // rejected and the client gets 400 instead of 200.
                    DataAcquisitionFinder.get().getAsynchronousNcProcessor().put(bandServer, buffer.getByteArray());
                    response.setStatus(HttpServletResponse.SC_OK);
                } 
                catch (NPException ex) 
                {
                    Log.warning(this, 49, "Invalid NC packet received from "+bandServer, ex);
                    setErrorStatus(response, HttpServletResponse.SC_BAD_REQUEST);
                    // Returning skips sendOkResponse so the error status stands.
                    return;
                }
            }
            else
            {
                AddressableNpDataBlock block = createBlock(buffer, bandServer);
                // addBlockToProcess reports whether the block was accepted; a refusal is answered
                // with 500 and, like the NC error, returns before sendOkResponse.
                boolean success = DataAcquisitionFinder.get().getProcessingBlockThread().addBlockToProcess(block);
                if (success)
                {
                    response.setStatus(HttpServletResponse.SC_OK);
                }
                else
                {
                    Log.warning(this, 7, "Could not accept data block from "+remoteAddr);
                    setInteralServerError(response);
                    return;
                }
            }

            // Reached only on the two success paths, with the status already 200.
            sendOkResponse(response, bandServer);
        }
        catch (SocketTimeoutException e)
        {
            Log.error(this, 4, "Timeout reading POST request from "+remoteAddr);
            setInteralServerError(response);
        }
        catch (IOException e)
        {
            setInteralServerError(response);
            Log.error(this, 3, "Error processing POST request from "+remoteAddr, e);
        }
        finally
        {
            monitor.setDone(this);
        }

    }
    
    private void setInteralServerError(HttpServletResponse response)
    {
        setErrorStatus(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }

    /**
     * Zero content length keeps error responses without a body.
     */
    private void setErrorStatus(HttpServletResponse response, int errorStatus)
    {
        response.setContentLength(0);
        response.setStatus(errorStatus);
    }

    /**
     * Overridable hook: by default wraps the buffer's bytes in an NpDataBlock tagged with the
     * sending band server.
     */
    protected AddressableNpDataBlock createBlock(DataBuffer buffer, BandServer bandServer)
    {
        return new AddressableNpDataBlock(bandServer, 
                new NpDataBlock(buffer.getBuffer()));
    }

    /**
     * Resolves the numeric remote address; on failure it logs, sets 500 on the response and
     * returns null, so callers must stop when null comes back.
     */
    protected InetAddress getRemoteAddress(HttpServletRequest req, HttpServletResponse response)
    {
        // determine the IP address of sender
        InetAddress remoteAddr = null;
        try
        {
            remoteAddr = IP4.getInetAddressFromNumeric(req.getRemoteAddr());
        }
        catch (UnknownHostException e)
        {
            Log.error(this, 1, "Error determine IP address of sender", e);
            setInteralServerError(response);
        }
        return remoteAddr;
    }

}
