package ca.syberia.web.controller;

/**
 * A request that a controller servlet could not carry out: a bad path, a missing action, bean or
 * page, or an action that failed. The servlet shows it on its error page.
 */
public class ControllerException extends Exception {

	public ControllerException(String message) {
		super(message);
	}

	public ControllerException(String message, Throwable cause) {
		super(message, cause);
	}
}
