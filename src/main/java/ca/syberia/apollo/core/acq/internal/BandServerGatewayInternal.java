/*
 * Serves as the gateway for the locally generated band server. It reports itself internal and off
 * the bus, and it refuses every packet request by throwing InternalServerException.
 */
package ca.syberia.apollo.core.acq.internal;

import ca.syberia.apollo.core.acq.BandServerGateway;
import ca.syberia.apollo.core.acq.DataRequest;
import ca.syberia.apollo.core.acq.DataResponse;
import ca.syberia.apollo.core.acq.InternalServerException;
import ca.syberia.util.Log;
import ca.syberia.util.progress.ProgressMonitor;

/**
 * Gateway for the internal band server; it does not serve packet requests.
 */
public class BandServerGatewayInternal implements BandServerGateway
{
    /**
     * The constructor is private, so this is the only instance.
     */
    public final static BandServerGatewayInternal INSTANCE = new BandServerGatewayInternal();

    private BandServerGatewayInternal()
    {
    }

    public boolean isInternal()
    {
        return true;
    }

    public boolean isOnNmxBus()
    {
        return false;
    }

    public DataResponse requestPackets(DataRequest request, ProgressMonitor monitor) throws InternalServerException
    {
        if (Log.isInfo()) Log.info(this, 1, "Ignoring request for localhost: " + request.toString());
        // The exception is thrown whether or not info logging is on.
        throw new InternalServerException();
    }

    public long getOldestPacketTime()
    {
        // Effectively, there is no oldest, internal packet.
        return Long.MAX_VALUE;
    }
}
