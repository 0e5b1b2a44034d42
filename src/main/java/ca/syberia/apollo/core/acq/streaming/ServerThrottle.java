/*
 * Implements a throttle that never limits: it reports no bit-rate cap (-1), no time-status
 * monitoring, and false for both continuing and discontinuing streaming.
 */
package ca.syberia.apollo.core.acq.streaming;

import java.net.InetAddress;

/**
 * A do-nothing server throttle.
 */
public class ServerThrottle implements StreamThrottle {

	public int getMaximumStreamingOutput(InetAddress streamDestination) {
		return -1;
	}

	public boolean shouldMonitorTimeStatus(InetAddress streamDestination) {
		return false;
	}

	public boolean shouldContinueStreaming() {
		return false;
	}

	public boolean shouldDiscontinueStreaming() {
		return false;
	}

}
