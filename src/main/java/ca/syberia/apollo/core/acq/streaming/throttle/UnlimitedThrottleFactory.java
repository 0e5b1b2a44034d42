/*
 * Factory whose every call returns a new UnlimitedThrottle, ignoring the settings.
 */
package ca.syberia.apollo.core.acq.streaming.throttle;

public class UnlimitedThrottleFactory extends AbstractStreamThrottleFactory {
    @Override
    public StreamThrottle createStreamThrottle(ThrottleResourceHelper entry) {
        return new UnlimitedThrottle();
    }
}
