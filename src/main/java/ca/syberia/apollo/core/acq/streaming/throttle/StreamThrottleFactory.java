/*
 * Creates throttles from throttle settings and returns a throttle for an interface address.
 */
package ca.syberia.apollo.core.acq.streaming.throttle;

import java.net.InetAddress;

public interface StreamThrottleFactory {

    StreamThrottle createStreamThrottle(ThrottleResourceHelper entry);

    StreamThrottle getInterfaceThrottle(InetAddress address);


}
