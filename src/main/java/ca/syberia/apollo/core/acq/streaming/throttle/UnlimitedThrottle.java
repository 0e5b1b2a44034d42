/*
 * Throttle that never limits. Maximum output is always -1, it never asks for time-status
 * monitoring, and it never signals continue or discontinue. Its output getter is the shared
 * unlimited one, and the public constructor uses a 1000 ms period.
 */
package ca.syberia.apollo.core.acq.streaming.throttle;

import java.net.InetAddress;

public class UnlimitedThrottle extends AbstractStreamThrottle {


    UnlimitedThrottle(int throttlingPeriodMillis) {
        super(throttlingPeriodMillis);
    }

    public UnlimitedThrottle() {
        super(1000);
    }


    @Override
    public int getMaximumStreamingOutput(InetAddress destination) {
        return -1;
    }

    @Override
    public boolean shouldMonitorTimeStatus(InetAddress destination) {
        return false;
    }

    @Override
    public boolean shouldContinueStreaming(InetAddress destination) {
        return false;
    }

    @Override
    public boolean shouldDiscontinueStreaming(InetAddress destination) {
        return false;
    }


    @Override
    protected MaximumStreamingOutputGetter getMaximumStreamingOutputGetter(InetAddress destination) {
        return UNLIMITED_OUTPUT_GETTER;
    }

}
