package ca.syberia.apollo.core.acq.streaming;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * A basic strategy to throttle the streaming of packets to a destination.
 */
public interface StreamThrottle {

	/**
	 * Return the maximum bit rate at which output to the given destination
	 * is allowed. -1 indicates no limit.
	 */
	public int getMaximumStreamingOutput(InetAddress streamDestination);

	/**
	 * Return true if the given destination needs time status monitoring.
	 */
	public boolean shouldMonitorTimeStatus(InetAddress streamDestination)
			throws UnknownHostException;

	/**
	 * Return true if streaming can be reinstated.
	 */
	public boolean shouldContinueStreaming();

	/**
	 * Return true if streaming should be discontinued.
	 */
	public boolean shouldDiscontinueStreaming();
}
