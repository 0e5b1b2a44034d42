/*
 * Builds a background binder channel index updater that runs its update once instead of
 * periodically. Both static factories construct the instance and call startUpdates at once. That
 * call reaches the overridden startUpdatesImmediately, which schedules a single cache update on
 * the inherited one-thread pool with an OnUpdate callback.
 */
package ca.syberia.apollo.workstation.binder.channelindex;

import ca.syberia.util.progress.RestartableProgressMonitor;

import java.util.concurrent.RunnableScheduledFuture;

public  class BackgroundBinderChannelIndexSingleRunUpdater extends BackgroundBinderChannelIndexUpdater {

	private BackgroundBinderChannelIndexSingleRunUpdater(
			BinderChannelIndexUpdater updater,
			BinderChannelIndexObserver observer,
			RestartableProgressMonitor backgroundProgress) {
		super(updater, observer, backgroundProgress);
	}

	/**
	 * Same as the three-argument factory, but with a progress monitor named for single runs.
	 */
	static BackgroundBinderChannelIndexUpdater create(BinderChannelIndexUpdater updater, BinderChannelIndexObserver observer){
		return create(updater, observer, new RestartableProgressMonitor("Single Updating Binder Channel Index"));
	}

	/**
	 * Updates start as soon as the object is created.
	 */
	static BackgroundBinderChannelIndexUpdater create(BinderChannelIndexUpdater updater, BinderChannelIndexObserver observer, RestartableProgressMonitor backgroundProgress) {
		final BackgroundBinderChannelIndexUpdater backgroundUpdater = new BackgroundBinderChannelIndexSingleRunUpdater(updater, observer, backgroundProgress);
		// The instance is new, so m_updateTask is still null and startUpdates does not throw
		// IllegalStateException.
		backgroundUpdater.startUpdates();
		return backgroundUpdater;
	}

	/**
	 * The returned task is stored in m_updateTask, which stopUpdates later cancels and removes
	 * from the pool.
	 */
	@Override
	protected synchronized RunnableScheduledFuture<?> startUpdatesImmediately() {
		// Schedules a single update instead of a periodic one, so the update period is not used
		// here.
		return (RunnableScheduledFuture<?>) m_cache.startSingleUpdateImmediately(m_scheduledThreadPool, new OnUpdate(m_observer.get()), DEFAULT_EMPTY_ARG);
	}
}
