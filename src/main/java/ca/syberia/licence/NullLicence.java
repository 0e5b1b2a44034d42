package ca.syberia.licence;

/**
 * The licence used when no licence file could be read or validated: no product name, serial
 * number 0, no expiration, and no feature enabled, whatever is set on it.
 */
public class NullLicence extends ActualLicence {

	/**
	 * Always false: a null licence enables nothing.
	 */
	public boolean isFeatureEnabled(String name) {
		return false;
	}
}
