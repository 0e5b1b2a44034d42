/*
 * Contract for creating a StreamThrottle from a ThrottleResourceHelper.
 */
package ca.syberia.apollo.core.acq.streaming;

public interface StreamThrottleFactory {

	public StreamThrottle createStreamThrottle(
			ThrottleResourceHelper resourceHelper);

}
