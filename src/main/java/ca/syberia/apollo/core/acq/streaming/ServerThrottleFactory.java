/*
 * Hands out a new do-nothing ServerThrottle on every call and ignores the supplied resource
 * helper.
 */
package ca.syberia.apollo.core.acq.streaming;

/**
 * Create a do-nothing throttle.
 */
public class ServerThrottleFactory implements StreamThrottleFactory {

	public StreamThrottle createStreamThrottle(ThrottleResourceHelper helper) {
		return new ServerThrottle();
	}
}
