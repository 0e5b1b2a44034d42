/*
 * A throttle whose rate is read from ThrottleResourceHelper on every query. The rate is the
 * configured bit rate while throttling is enabled, and -1 otherwise. One getter serves every
 * address, and the throttle reports false for time monitoring, for discontinuing and for
 * continuing.
 */
package ca.syberia.apollo.core.acq.streaming.throttle;

import java.net.InetAddress;

public class ConfiguredThrottle extends AbstractStreamThrottle {

    private final ThrottleResourceHelper m_resourceHelper;
    private final MaximumStreamingOutputGetter m_getter;

    /**
     * The parent constructor throws IllegalArgumentException when the period is under 60 ms.
     */
    public ConfiguredThrottle(ThrottleResourceHelper resourceHelper, int throttlePeriodMillis) {
        super(throttlePeriodMillis);
        m_resourceHelper = resourceHelper;
        m_getter = new MaximumStreamingOutputGetterImpl(m_resourceHelper);
    }

    @Override
    public int getMaximumStreamingOutput(InetAddress address) {
        // Reads the rate directly, without the parent's lock or its per-address getter swap.
        return m_getter.get();
    }

    @Override
    public boolean shouldMonitorTimeStatus(InetAddress address) {
        return false;
    }

    @Override
    public boolean shouldDiscontinueStreaming(InetAddress address) {
        return false;
    }

    @Override
    public boolean shouldContinueStreaming(InetAddress address) {
        return false;
    }

    @Override
    protected MaximumStreamingOutputGetter getMaximumStreamingOutputGetter(InetAddress address) {
        // The same getter for every address, so an address change in the parent rebinds to this
        // same object.
        return m_getter;
    }

    private static class MaximumStreamingOutputGetterImpl implements MaximumStreamingOutputGetter {

        private final ThrottleResourceHelper m_resourceHelper;

        public MaximumStreamingOutputGetterImpl(ThrottleResourceHelper resourceHelper) {
            m_resourceHelper = resourceHelper;
        }

        @Override
        public int get() {
            if (m_resourceHelper.isThrottleEnabled())
                return m_resourceHelper.getThrottleBitRate();
            // -1 when disabled. The parent's throttle treats any rate of zero or less as no limit
            // and resets its bit counters.
            return -1;
        }
    }
}
