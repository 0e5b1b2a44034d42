/*
 * Sends request bytes to a UDP band server and paces each send through a throttle. The short
 * constructor builds a UdpDataSender from the server's socket source, address and port, and passes
 * no endpoint updater; the full constructor accepts any ByteConsumer and an optional updater.
 * putRequestBytes throttles using the previous packet's size, sets the packet priority when an
 * updater exists, sends the bytes, and records the result as the next previous size. It returns
 * null when the send fails and a DataResponse otherwise. Address, port and string form are
 * delegated to the band server.
 */
package ca.syberia.apollo.core.acq.udp;

import ca.syberia.apollo.core.acq.DataResponse;
import ca.syberia.apollo.core.acq.streaming.throttle.StreamThrottle;
import ca.syberia.apollo.core.acq.streaming.throttle.UnlimitedThrottle;
import ca.syberia.apollo.core.nt.ByteConsumer;
import ca.syberia.apollo.core.nt.DatagramEndpointsUpdater;
import ca.syberia.apollo.core.nt.UdpDataSender;
import ca.syberia.apollo.core.nt.UdpDestination;
import ca.syberia.util.ByteArray;

import java.net.InetAddress;

/**
 * Base class for UDP-based band server gateway implementations.
 */
public class AbstractBandServerGatewayUdp {

    private static final StreamThrottle DO_NOTHING_THROTTLE = new UnlimitedThrottle();
    private final UdpBandServer m_bandServer;
    private final ByteConsumer m_dataSender;
    private final DatagramEndpointsUpdater m_updater;
    private final StreamThrottle m_throttle;
    /**
     * Holds the result of the last put and is passed to the throttle before the next send. It is
     * -1 before any send and after a failed send. It is volatile so that a send on one thread sees
     * the size written by another.
     */
    private volatile int m_previousPacketSize = -1;

    /**
     * Constructor.
     * @param bandServer An object representing the endpoint that the band server will receive connection requests on
     * @param throttle the throttle to apply to output, or null for none
     */
    public AbstractBandServerGatewayUdp(UdpBandServer bandServer, StreamThrottle throttle) {
        this(bandServer,
             UdpDataSender.create(bandServer.getSocketSource(),
                                  new UdpDestination(bandServer.getInetAddress(),
                                                     bandServer.getPort())), null, throttle);
    }

    public AbstractBandServerGatewayUdp(UdpBandServer bandServer, ByteConsumer byteConsumer,
									DatagramEndpointsUpdater updater, StreamThrottle throttle) {
        m_bandServer = bandServer;
        m_dataSender = byteConsumer;
        m_updater = updater;
        InetAddress inetAddress = bandServer.getInetAddress();
        // Falls back to the unlimited throttle when no throttle is given or the server has no
        // address, because every throttle call passes the server's address.
        m_throttle = (throttle == null || inetAddress == null) ? DO_NOTHING_THROTTLE : throttle;
    }

    public boolean isInternal() {
        return false;
    }

    protected final DataResponse putRequestBytes(ByteArray requestBytes) {
        // Throttle output before sending each data packet
    	m_throttle.throttle(m_bandServer.getInetAddress(), m_previousPacketSize);

    	if (m_updater != null) {
    		m_updater.setPacketPriority(56);
    	}
        int putResult = m_dataSender.put(requestBytes);
        // A failed put also stores -1 here, so the next throttle call receives -1, the same value
        // it gets before the first send.
        m_previousPacketSize = putResult;
        if (putResult == -1) {
            // the data could not be sent
            return null;
        }

        return new DataResponse(202, 0);
    }

    public String getIpAddressWithPort() {
        return getIpAddress() + ':' + getPort();
    }

    public String getIpAddress() {
        return m_bandServer.getIpAddress();
    }

    public InetAddress getInetAddress() {
        return m_bandServer.getInetAddress();
    }

    public int getPort() {
        return m_bandServer.getPort();
    }

    public String toString() {
        return m_bandServer.toString();
    }

}
