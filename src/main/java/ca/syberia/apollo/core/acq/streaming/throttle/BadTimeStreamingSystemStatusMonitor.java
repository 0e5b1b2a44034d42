/*
 * Runs a periodic time-status task on a daemon Timer for a UDP destination and leaves continue or
 * discontinue decisions to the StreamThrottle. startMonitoring starts the timer only when
 * streaming is enabled and the throttle wants time status monitored for that address. It then
 * returns false if the throttle already says to discontinue, and true otherwise. At most one timer
 * is kept: a start cancels the previous timer, and stopMonitoring cancels the current one.
 */
package ca.syberia.apollo.core.acq.streaming.throttle;

import ca.syberia.apollo.core.acq.streaming.StreamingResourceHelper;
import ca.syberia.apollo.core.acq.streaming.udp.StreamingSystemStatusMonitor;
import ca.syberia.apollo.core.nt.UdpDestination;
import ca.syberia.util.Time;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

public class BadTimeStreamingSystemStatusMonitor implements StreamingSystemStatusMonitor {

    /**
     * Written only inside the synchronized start and cancel methods. It is volatile so that other
     * threads see the latest timer.
     */
    private volatile Timer m_timeMonitor;
    private final StreamThrottle m_throttle;
    private final StreamingResourceHelper m_helper;

    public BadTimeStreamingSystemStatusMonitor(StreamingResourceHelper helper, StreamThrottle throttle) {
        m_helper = helper;
        m_throttle = throttle;
    }

    @Override
    public void stopMonitoring() {
        cancelTimeMonitor();
    }

    @Override
    public boolean startMonitoring(UdpDestination destination, TimerTask task) throws UnknownHostException {
        if (isOkayToStartTimeMonitor(destination.getIpAddress())) {
            startTimeMonitor(destination, task);
            // On false, the timer that was just started keeps running until stopMonitoring cancels
            // it.
            if (shouldDiscontinueStreaming(destination.getIpAddress()))
                return false;
        }
        // Also returns true when no monitoring was started.
        return true;
    }

    protected synchronized void startTimeMonitor(UdpDestination destination, TimerTask task) throws UnknownHostException {
        cancelTimeMonitor();
        // The previous timer is cancelled even when this check fails, which leaves no timer
        // running.
        if (shouldMonitorTimeStatus(destination.getIpAddress()))
            m_timeMonitor = startTimeMonitor(Time.secondsToMillis(60), task);
    }

    public Timer startTimeMonitor(long period, TimerTask task) {
            Timer newTimer = new Timer(m_helper.getName().toString(), true);
            // Runs the task at once, then repeats it with a fixed delay of period milliseconds.
            // Timer rejects a TimerTask that has already been scheduled or cancelled, so each
            // start needs a new task.
            newTimer.schedule(task, 0, period);
            return newTimer;
    }

    protected synchronized void cancelTimeMonitor() {
        if (m_timeMonitor != null) {
            m_timeMonitor.cancel();
            m_timeMonitor = null;
        }
    }

    @Override
    public boolean shouldContinueStreaming(InetAddress destination) {
        return getThrottle().shouldContinueStreaming(destination);
    }

    @Override
    public boolean shouldDiscontinueStreaming(InetAddress destination) {
        return getThrottle().shouldDiscontinueStreaming(destination);
    }

    public boolean isOkayToStartTimeMonitor(InetAddress address) throws UnknownHostException {
        return isStreamingEnabled() && shouldMonitorTimeStatus(address);
    }

    private boolean isStreamingEnabled() {
        return m_helper.isEnabled();
    }

    public StreamThrottle getThrottle() {
        return m_throttle;
    }

    private boolean shouldMonitorTimeStatus(InetAddress address) throws UnknownHostException {
        StreamThrottle throttle = getThrottle();
        // With no throttle, time status is never monitored.
        if (throttle == null)
            return false;

        return throttle.shouldMonitorTimeStatus(address);
    }
}
