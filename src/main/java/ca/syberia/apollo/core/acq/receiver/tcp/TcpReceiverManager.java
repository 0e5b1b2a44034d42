/*
 * Contract for starting TCP receivers, listing their services and managing control observers that
 * notifyObservers reports to.
 */
package ca.syberia.apollo.core.acq.receiver.tcp;

import java.util.List;

public interface TcpReceiverManager {
    void start();

    void notifyObservers(boolean b);

    List<TcpReceiverService> getTcpReceiverServices();

    void registerObserver(TcpReceiverControlObserver observer);

    void removeObserver(TcpReceiverControlObserver observer);
}
