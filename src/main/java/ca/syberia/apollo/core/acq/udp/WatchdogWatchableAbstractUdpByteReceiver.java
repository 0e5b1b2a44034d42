/*
 * Base for UDP byte receivers that a watchdog can observe; each instance passes its name and
 * socket source up together with a new WatchdogTimer of its own.
 */
package ca.syberia.apollo.core.acq.udp;

import ca.syberia.net.udp.AbstractUdpByteReceiver;
import ca.syberia.net.udp.SocketSource;
import ca.syberia.util.criticalservice.WatchdogTimer;
import ca.syberia.util.criticalservice.WatchdogWatchable;

public abstract class WatchdogWatchableAbstractUdpByteReceiver extends AbstractUdpByteReceiver implements WatchdogWatchable {

    public WatchdogWatchableAbstractUdpByteReceiver(String name, SocketSource socket) {
        super(name, socket, new WatchdogTimer());
    }
}
