/*
 * Contract for limiting output per destination address. Callers ask for the maximum output for an
 * address, report each sent size through throttle, and ask whether streaming should be kept,
 * stopped or time-monitored; reset clears the throttle's state.
 */
package ca.syberia.apollo.core.acq.streaming.throttle;

import java.net.InetAddress;
import java.net.UnknownHostException;

public interface StreamThrottle  {

    public static final int UNLIMITED_OUTPUT = -1;

    public static final int MINIMUM_THROTTLE_PERIOD_MILLIS = 60;

    /**
     * @param destination
     * @return -1 if no throttling
     */
    int getMaximumStreamingOutput(InetAddress destination);

    boolean shouldMonitorTimeStatus(InetAddress destination)
    throws UnknownHostException;

    boolean shouldContinueStreaming(InetAddress destination);

    boolean shouldDiscontinueStreaming(InetAddress destination);

    void throttle(InetAddress destination, int size);

    void reset();

    int getBitsPerByte(InetAddress destination);
}
