package ca.syberia.apollo.core.acq.internal;

import ca.syberia.apollo.core.acq.BandServerGateway;
import ca.syberia.apollo.core.acq.DataRequest;
import ca.syberia.apollo.core.acq.DataResponse;
import ca.syberia.apollo.core.acq.InternalServerException;
import ca.syberia.util.Log;
import ca.syberia.util.ProgressMonitor;

/**
*
* This gateway acts on behalf of the Band Server when the Band Server
* receives a data request for its own host. It's job is to swallow
* the request and never return any data.
*/

public class BandServerGatewayInternal implements BandServerGateway {

    /**
     * Shared singleton; the private constructor keeps it the only instance.
     */
    public static final BandServerGatewayInternal INSTANCE = new BandServerGatewayInternal ();

	private BandServerGatewayInternal () {
        // DO NOTHING
    }
				
    public DataResponse requestPackets ( DataRequest request, ProgressMonitor monitor ) throws InternalServerException {
        if (Log.isInfo())
            Log.info(this, 1, "Ignoring request for localhost: " + request.toString());
        // Always throws, so no data is ever returned for a request to this host.
        throw new InternalServerException();
    }

    public long getOldestPacketTime () {
        // This gateway holds no packets, so it reports a time no real packet can be later than.
        return Long.MAX_VALUE;
    }

    public void refreshOldestPacketTime () throws Exception {
        // nothing to do.
    }
}
