/*
 * Read-only view of throttle settings: enabled flag and maximum bit rate.
 */
package ca.syberia.apollo.core.acq.streaming.throttle;

public interface ThrottleResourceHelper {


    boolean isThrottleEnabled();

    int getThrottleBitRate();
}
