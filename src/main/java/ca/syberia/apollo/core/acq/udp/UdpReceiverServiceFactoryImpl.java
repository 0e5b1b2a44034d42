/*
 * Turns UDP receiver resource helpers into NcAndNpNtUdpDataReceiverService instances. Each service
 * gets its own new AsynchronousBlockToDataAcquisition wrapping the shared DataAcquisition, plus
 * the shared monitor and NtFactory. The one-argument create delegates with a null manager. Whether
 * a receive buffer size was given at construction decides which service constructor is called.
 */
package ca.syberia.apollo.core.acq.udp;

import ca.syberia.apollo.core.acq.DataAcquisition;
import ca.syberia.apollo.core.acq.monitor.DataMonitor;
import ca.syberia.apollo.core.acq.receiver.resourcehelper.NetworkReceiverResourceHelper;
import ca.syberia.apollo.core.nt.NtFactory;
import ca.syberia.field.PredefinedTokens;

public class UdpReceiverServiceFactoryImpl implements UdpReceiverServiceFactory {
    private final DataAcquisition m_dataAcq;
    private final DataMonitor m_monitor;
    private final NtFactory m_ntFactory;
    
    /**
     * Null when the three-argument constructor was used; the services are then built without an
     * explicit buffer size.
     */
    private final Integer m_udpReceiveBuffereSize;
    
    
    public UdpReceiverServiceFactoryImpl(DataAcquisition dataAcq, DataMonitor monitor, NtFactory ntFactory) {
        this(dataAcq, monitor, ntFactory, null);
    }
    
    public UdpReceiverServiceFactoryImpl(DataAcquisition dataAcq, DataMonitor monitor, NtFactory ntFactory, Integer udpReceiveBufferSize) {
        m_dataAcq = dataAcq;
        m_ntFactory = ntFactory;
        m_monitor = monitor;
        m_udpReceiveBuffereSize = udpReceiveBufferSize;
    }

    @Override
    public UdpDataReceiverService create(NetworkReceiverResourceHelper resourceHelper) {
        return create(resourceHelper, null);
    }

    @Override
    public UdpDataReceiverService create(NetworkReceiverResourceHelper resourceHelper, UdpReceiverManager udpReceiverManager) {
        // Compares by reference, so only the identical predefined token instance passes, not an
        // equal but distinct one.
        if (resourceHelper.getType() == PredefinedTokens.NMX_TYPE_UDP_RECEIVER) {
            if (m_udpReceiveBuffereSize == null) {
                return new NcAndNpNtUdpDataReceiverService(resourceHelper,
                        new AsynchronousBlockToDataAcquisition(m_dataAcq), m_monitor,
                        m_ntFactory, udpReceiverManager);

            } else {
                return new NcAndNpNtUdpDataReceiverService(resourceHelper, new AsynchronousBlockToDataAcquisition(
                        m_dataAcq), m_monitor, m_ntFactory, udpReceiverManager, m_udpReceiveBuffereSize);
            }
        } else {
            // Any other helper type is rejected, and the message includes the helper's string
            // form.
            throw new IllegalArgumentException("Unknown receiver type: " + resourceHelper);
        }
    }
}
