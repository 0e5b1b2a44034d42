/*
 * A TCP receiver run as a critical, templated service, exposing liveness, status text and counters
 * of raw packets and bytes received.
 */
package ca.syberia.apollo.core.acq.receiver.tcp;

import ca.syberia.apollo.core.util.templatedservices.TemplatedService;
import ca.syberia.util.criticalservice.CriticalService;

public interface TcpReceiverService extends CriticalService, TemplatedService {
    boolean isAlive();
    boolean isStatusGood();
    String getUserStatusMessage();
    boolean canCountRawPackets();
    int getNumberOfRawPacketsReceived();
    int getNumberOfBytesReceived();
}
