package ca.syberia.apollo.core.acq.http;

import ca.syberia.apollo.core.acq.AbstractBandServer;
import ca.syberia.apollo.core.acq.BandServerGateway;
import ca.syberia.apollo.core.acq.DataAcquisition;

import java.net.InetAddress;

/**
 * IP address and port of a HTTP server that supplied packets
 */
public class HttpBandServer extends AbstractBandServer
{

    public HttpBandServer(InetAddress ipAddress)
    {
        // Port 0 is used when only the address is known.
        this(ipAddress, 0);
    }

    public HttpBandServer(InetAddress ipAddress, int port)
    {
        super("http://", ipAddress, port);
    }


    @Override
    public final boolean isInternal()
    {
        return false;
    }

    public BandServerGateway createGateway(DataAcquisition acqManager)
    {
        return new BandServerGatewayHttp(acqManager, this);
    }

}
