/*
 * Gives every interface address the same shared UnlimitedThrottle, built once with the default
 * 1000 ms period.
 */
package ca.syberia.apollo.core.acq.streaming.throttle;

import java.net.InetAddress;

public abstract class AbstractStreamThrottleFactory implements StreamThrottleFactory {

    public static final int DEFAULT_THROTTLE_PERIOD_MILLIS = 1000;

    private static final StreamThrottle UNLIMITED_THROTTLE = new UnlimitedThrottle(DEFAULT_THROTTLE_PERIOD_MILLIS);

    @Override
    public StreamThrottle getInterfaceThrottle(InetAddress address) {
        return UNLIMITED_THROTTLE;
    }
}
