/*
 * Runs another BinderChannelIndexUpdater on a single background thread at a fixed period and
 * serves callers the latest result through an UpdatingMemoizer keyed by one constant argument.
 * Each scheduled run restarts a shared progress monitor and calls the wrapped updater. A caller of
 * updateIndex has that monitor's progress forwarded to its own while it waits on the cache. After
 * updates an observer, held only weakly, is notified, and once the observer has been collected the
 * updates stop. Clearing or changing parameters stops updates, clears both the wrapped updater and
 * the cache, then starts updates again; stop also shuts the pool down.
 */
package ca.syberia.apollo.workstation.binder.channelindex;

import ca.syberia.binder.api.Binder;
import ca.syberia.util.Log;
import ca.syberia.util.Time;
import ca.syberia.util.exceptions.ExceptionsHelper;
import ca.syberia.util.progress.ProgressMonitor;
import ca.syberia.util.progress.ProgressMonitorEventObserver;
import ca.syberia.util.progress.RestartableProgressMonitor;
import ca.syberia.util.thread.ThreadFactoryImpl;
import ca.syberia.workstation.functor.FunctionT1TResult;
import ca.syberia.workstation.util.cache.UpdatingMemoizer;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class BackgroundBinderChannelIndexUpdater implements BinderChannelIndexUpdater {
	private static final String POOL_THREAD_PREFIX = "BinderIndexUpdates";
	protected static final ThreadFactoryImpl THREAD_FACTORY = new ThreadFactoryImpl(POOL_THREAD_PREFIX);
	/**
	 * The constant cache key; every evaluation uses it, so all callers share one cached entry.
	 */
	protected static final Object DEFAULT_EMPTY_ARG = new Object();
	final RestartableProgressSupplier m_supplier;
	final UpdatingMemoizer<Object, BinderChannelIndex> m_cache;
	final BinderChannelIndexUpdater m_updater;
	final WeakReference<BinderChannelIndexObserver> m_observer;
	/**
	 * A single thread, so scheduled runs never overlap one another.
	 */
	final UpdatingMemoizer.CompatibleScheduledThreadPoolExecutor m_scheduledThreadPool = UpdatingMemoizer.createCompatibleScheduledThreadPoolExecutor(1, THREAD_FACTORY);
	RunnableScheduledFuture<?> m_updateTask = null;
	/**
	 * Shared by all instances, with a default of 90 seconds. It is read when updates start, so a
	 * new value takes effect only at the next start.
	 */
	private static AtomicLong s_updatePeriodMillis = new AtomicLong(Time.secondsToMillis(90L));

	public static void setUpdatePeriodMillis(long updatePeriodMillis){
		s_updatePeriodMillis.set(updatePeriodMillis);
	}

	protected BackgroundBinderChannelIndexUpdater(
			BinderChannelIndexUpdater updater,
			BinderChannelIndexObserver observer,
			RestartableProgressMonitor backgroundProgress) {
		m_updater = updater;
		m_supplier = new RestartableProgressSupplier(backgroundProgress);
		m_cache = new UpdatingMemoizer<Object, BinderChannelIndex>(m_supplier);
		m_observer = new WeakReference<BinderChannelIndexObserver>(observer);
	}

	static BackgroundBinderChannelIndexUpdater create(BinderChannelIndexUpdater updater, BinderChannelIndexObserver observer){
		return create(updater, observer, new RestartableProgressMonitor("Updating Binder Channel Index"));
	}

	/**
	 * Returned instances are already updating, so calling startUpdates on them again throws.
	 */
	static BackgroundBinderChannelIndexUpdater create(BinderChannelIndexUpdater updater, BinderChannelIndexObserver observer, RestartableProgressMonitor backgroundProgress) {
		final BackgroundBinderChannelIndexUpdater backgroundUpdater = new BackgroundBinderChannelIndexUpdater(updater, observer, backgroundProgress);
		backgroundUpdater.startUpdates();
		return backgroundUpdater;
	}
	@Override
	public BinderChannelIndex updateIndex() throws BinderChannelIndexUpdaterException,
			IOException {
		return updateIndex(new ProgressMonitor(AbstractBinderChannelIndexUpdater.DEFAULT_PROGRESSMONITOR_NAME));
	}

	@Override
	public BinderChannelIndex updateIndex(ProgressMonitor progress) throws BinderChannelIndexUpdaterException,
			IOException {
		final BinderChannelIndex binderIndex = get(progress);

		return emptyIndexInsteadOfNull(binderIndex);
	}

	/**
	 * get returns null when the computation was interrupted or failed with an unchecked exception.
	 * Callers then receive an index built from the current parameters.
	 */
	private BinderChannelIndex emptyIndexInsteadOfNull(final BinderChannelIndex binderIndex) {
		if(binderIndex == null){
			return new BinderChannelIndexImpl(m_updater.getParameters());
		}
		return binderIndex;
	}

	@Override
	public final Binder getBinder() {
		return m_updater.getBinder();
	}

	@Override
	public final void clearIndex() {
		// The order matters: startUpdates throws unless stopUpdates has first reset the task to
		// null.
		innerStop();
		startUpdates();
	}

	private void innerClear() {
		m_updater.clearIndex();
		clear();
	}

	@Override
	public final void setParameters(BinderChannelIndexUpdaterParameters parameters) {
		innerStop();
		// The parameters change while no task is scheduled.
		m_updater.setParameters(parameters);
		startUpdates();
	}

	public void stop() {
		innerStop();
		shutdown();
	}

	/**
	 * Stops updates before clearing the wrapped updater's index and the cache.
	 */
	private void innerStop() {
		stopUpdates();
		innerClear();
	}

	@Override
	public final BinderChannelIndexUpdaterParameters getParameters() {
		return m_updater.getParameters();
	}

	final BinderChannelIndexUpdater getUpdater() {
		return m_updater;
	}

	public final synchronized void startUpdates() {
		// The guard checks the task, so a stop followed by a start is allowed, but two starts in a
		// row are not.
		if(m_updateTask != null){
			throw new IllegalStateException("cannot start updates two or more times");
		}else{
			m_updateTask = startUpdatesImmediately();
		}
	}

	protected synchronized RunnableScheduledFuture<?> startUpdatesImmediately() {
		// The observer is taken from the weak reference now. If it has already been collected,
		// OnUpdate holds null and stops updates the first time it runs.
		return (RunnableScheduledFuture<?>) m_cache.startUpdatesImmediately(m_scheduledThreadPool, s_updatePeriodMillis.get(), new OnUpdate(m_observer.get()), DEFAULT_EMPTY_ARG);
	}

	/**
	 * Does nothing to the task if updates were already stopped. The
	 * cache stops updating before the task is cancelled and removed from the pool.
	 */
	public final synchronized void stopUpdates() {
		m_cache.stopUpdates();
		if(m_updateTask != null){
			// cancel(true) may interrupt the pool thread while an update is running.
			m_updateTask.cancel(true);
			m_scheduledThreadPool.remove(m_updateTask);
			m_updateTask = null;
		}
	}

	public final synchronized void shutdown() {
		m_scheduledThreadPool.shutdown();
	}

	public final synchronized void awaitTermination(long timeOutMillis) throws InterruptedException{
		// Waits up to the timeout for the pool thread to finish after shutdown.
		m_scheduledThreadPool.awaitTermination(timeOutMillis, TimeUnit.MILLISECONDS);
	}

	public void clear() {
		m_cache.clear();
	}

	/**
	 * A forwarder is subscribed to the background monitor for the duration of the wait and is
	 * always removed in finally. Checked updater and I/O failures propagate. An interrupt or any
	 * other exception is logged and turned into null, which updateIndex replaces with an index.
	 */
	protected final BinderChannelIndex get(final ProgressMonitor progress) throws BinderChannelIndexUpdaterException, IOException{
		final ProgressMonitorEventObserver progressForwarder = new ProgressMonitorEventObserver() {
			@Override
			public void complete() {
				progress.setDone(this);
			}
			@Override
			public void progressMade() {
				// Mirrors the background run's message and percent onto the caller's monitor each
				// time the run advances.
				progress.clearMessage();
				progress.setMessage(m_supplier.getProgressMonitor().getMessage());
				progress.setPercentDone(this, m_supplier.getProgressMonitor().getPercentDone());
			}
		};
		try{
			m_supplier.getProgressMonitor().addObserver(progressForwarder);
			final BinderChannelIndex computation = m_cache.evaluate(DEFAULT_EMPTY_ARG);
			if(computation == null){
				Log.debug(this, 3, "got null from cache: computation probably interrupted");
			}
			return  computation;
		} catch (BinderChannelIndexUpdaterException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		}catch (InterruptedException e) {
			Log.debug(this, 2, "interrupted while getting record index, returning empty index");
			return null;
		}
		catch (Exception e) {
			Log.error(this, 1, "could not get record index, returning empty index", e);
			ExceptionsHelper.expectNoCheckedExceptions(e);
			return null;
		}
		finally{
			m_supplier.getProgressMonitor().removeObserver(progressForwarder);
		}
	}

	class RestartableProgressSupplier implements FunctionT1TResult<Object, BinderChannelIndex>{
		private final RestartableProgressMonitor m_progress;

		RestartableProgressSupplier(RestartableProgressMonitor progress){
			m_progress = progress;
		}

		public ProgressMonitor getProgressMonitor(){
			return m_progress;
		}

		@Override
		public BinderChannelIndex evaluate(Object arg) throws InterruptedException, IOException, BinderChannelIndexUpdaterException {
			// Restarting makes each scheduled run report progress from the start, not from the
			// finished state of the previous run.
			m_progress.restart();
			return getUpdater().updateIndex(m_progress);
		}
	}

	class OnUpdate implements Runnable{
		private final WeakReference<BinderChannelIndexObserver> m_observerRef;

		public OnUpdate(BinderChannelIndexObserver observer){
			m_observerRef = new WeakReference<BinderChannelIndexObserver>(observer);
		}

		@Override
		public void run() {
			final BinderChannelIndexObserver observer = m_observerRef.get();
			if(observer == null){
				//the observer has been garbage collected, prevent further updates
				stopUpdates();
			}else{
				observer.binderIndexUpdated();
			}
		}
	}
}
