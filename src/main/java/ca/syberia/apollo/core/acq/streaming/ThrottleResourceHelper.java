package ca.syberia.apollo.core.acq.streaming;

/**
 * A resource helper that can supply a throttle resource template on demand.
 * Contains information about whether the throttle is enabled and what the
 * maximum throttle bit rate is.
 */
public interface ThrottleResourceHelper {

	public boolean isThrottleEnabled();

	public int getThrottleBitRate();

	/**
	 * Supplies the throttle template; an owner may simply return itself.
	 */
	public ThrottleResourceHelper getThrottleResourceTemplate();
}
