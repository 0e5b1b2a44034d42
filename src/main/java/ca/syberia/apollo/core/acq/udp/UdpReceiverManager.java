/*
 * Contract for a stoppable receiver manager, observed via UdpReceiverControlObserver, that exposes
 * its UDP receiver services.
 */
package ca.syberia.apollo.core.acq.udp;

import ca.syberia.apollo.core.acq.receiver.ReceiverManager;
import ca.syberia.util.Stoppable;

import java.util.List;

public interface UdpReceiverManager extends Stoppable, ReceiverManager<UdpReceiverControlObserver> {

    public List<UdpDataReceiverService> getUdpReceiverServices();
}
