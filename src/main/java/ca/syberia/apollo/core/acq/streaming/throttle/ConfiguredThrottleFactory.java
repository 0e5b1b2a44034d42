/*
 * Builds ConfiguredThrottle instances from throttle settings. Every throttle it creates gets the
 * same period, fixed at construction; the no-argument constructor uses 1000 ms.
 */
package ca.syberia.apollo.core.acq.streaming.throttle;

public class ConfiguredThrottleFactory extends AbstractStreamThrottleFactory {

    private final int m_throttlePeriodMillis;

    public ConfiguredThrottleFactory() {
        this(1000);
    }

    /**
     * The period is not range-checked here and passes unchanged to each throttle created.
     */
    public ConfiguredThrottleFactory(int throttlePeriodMillis) {
        m_throttlePeriodMillis = throttlePeriodMillis;
    }
    /**
     * @see StreamThrottleFactory#createStreamThrottle(ThrottleResourceHelper)
     */
    @Override
    public StreamThrottle createStreamThrottle(ThrottleResourceHelper entry) {
        return new ConfiguredThrottle(entry, getThrottlePeriodMillis());
    }

    public int getThrottlePeriodMillis() {
        return m_throttlePeriodMillis;
    }
}
