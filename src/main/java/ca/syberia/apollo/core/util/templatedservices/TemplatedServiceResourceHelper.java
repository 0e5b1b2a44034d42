package ca.syberia.apollo.core.util.templatedservices;

import ca.syberia.cfg.templates.TemplatedResourceHelper;
import ca.syberia.field.NmxField;

/**
 * The abstract helper's getName gives "Unknown" and isEnabled gives true when no value is set.
 */
public interface TemplatedServiceResourceHelper extends TemplatedResourceHelper {

	/**
	 * Name as specified by the entry
	 */
	NmxField getName();

	/**
	 * return true if enabled is selected
	 */
	boolean isEnabled();

}
