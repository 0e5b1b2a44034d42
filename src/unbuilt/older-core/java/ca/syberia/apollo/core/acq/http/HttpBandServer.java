package ca.syberia.apollo.core.acq.http;

import ca.syberia.apollo.core.acq.AbstractBandServer;

public class HttpBandServer extends AbstractBandServer
{

    public static final String HTTP = "http";

    /**
     * Create an HttpBandServer using the default http port. This implements a BandServer
     * using HTTP.
     *
     * @param ipAddress the IP address of the band server
     */
    public HttpBandServer(String ipAddress)
    {
        super(ipAddress);
    }

    /**
     * Create an HttpBandServer specifying a particular HTTP port.
     *
     * @param ipAddress the IP address of the band server
     * @param port the port to use when making HTTP requests to the band server
     */
    public HttpBandServer(String ipAddress, int port)
    {
        super(ipAddress, port);
    }

    public final String getProtocol()
    {
        return HTTP;
    }

    public final boolean isInternal()
    {
        return false;
    }
}
