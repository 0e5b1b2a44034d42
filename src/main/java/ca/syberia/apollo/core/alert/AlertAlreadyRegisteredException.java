/*
 * Thrown by AlertFactory.registerLoader when a loader is already mapped to the given alert type.
 */
package ca.syberia.apollo.core.alert;

import ca.syberia.packet.np.exception.NPException;

public class AlertAlreadyRegisteredException
	extends NPException {
	public AlertAlreadyRegisteredException(String type) {
		super("Alert type '" + type + "' already registered with factory!");
	}
}
