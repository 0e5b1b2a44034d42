/*
 * Checked exception for index update failures, carrying a message and, optionally, the underlying
 * cause.
 */
package ca.syberia.apollo.workstation.binder.channelindex;

/**
 * Exceptions thrown by the {@link BinderChannelIndexUpdater}
 */
public class BinderChannelIndexUpdaterException extends Exception {

	public BinderChannelIndexUpdaterException(String message) {
		super(message);
	}

	public BinderChannelIndexUpdaterException(String message, Throwable cause) {
		super(message, cause);
	}

}
