/*
 * Builds a UDP data receiver service from a network receiver resource helper, optionally linked to
 * a UdpReceiverManager.
 */
package ca.syberia.apollo.core.acq.udp;

import ca.syberia.apollo.core.acq.receiver.resourcehelper.NetworkReceiverResourceHelper;

public interface UdpReceiverServiceFactory
{
    UdpDataReceiverService create(NetworkReceiverResourceHelper resourceHelper);
    UdpDataReceiverService create(NetworkReceiverResourceHelper resourceHelper, UdpReceiverManager udpManager);
}
