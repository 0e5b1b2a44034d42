package ca.syberia.licence;

import ca.syberia.util.GlobalServiceLocator;

public class LicenceFinder {

	private LicenceFinder() {
		// Non-instantiable
	}

	/**
	 * The licence of the global service locator, which may be null before one is set there.
	 * Assumes the global locator implements LicenceLocator; otherwise this throws
	 * ClassCastException.
	 */
	public static Licence get() {
		LicenceLocator serviceLocator = (LicenceLocator) GlobalServiceLocator.getServiceLocator();
		return serviceLocator.getLicence();
	}
}
