package ca.syberia.licence;

import ca.syberia.util.ServiceLocator;

/**
 * The global service locator must implement this for LicenceFinder.get to work.
 */
public interface LicenceLocator extends ServiceLocator {

	public Licence getLicence();
}
