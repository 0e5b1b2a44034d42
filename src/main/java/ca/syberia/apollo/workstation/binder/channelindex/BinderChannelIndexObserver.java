package ca.syberia.apollo.workstation.binder.channelindex;

/**
 * Passed with an updater to the background updater factories, which notify it.
 */
public interface BinderChannelIndexObserver {

	/**
	 * Informs the listener that the index has been updated
	 */
	void binderIndexUpdated();
}
