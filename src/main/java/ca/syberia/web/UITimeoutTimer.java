package ca.syberia.web;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs a task once the user interface has been idle for a set time. Each touch, made whenever a
 * user request arrives, restarts the count; when the time passes without a touch the task runs
 * once, and the next touch arms the timer again.
 */
public class UITimeoutTimer {

	private static final UITimeoutTimer s_instance = new UITimeoutTimer();

	/**
	 * A daemon thread, so a pending timeout never keeps the application alive.
	 */
	private final Timer m_timer = new Timer("UITimeoutTimer", true);

	private Runnable m_timeoutTask;
	private int m_millisecondsToWait;
	private TimerTask m_pending;

	private UITimeoutTimer() {
	}

	public static UITimeoutTimer instance() {
		return s_instance;
	}

	/**
	 * Sets the task to run on a timeout and the idle time before it runs, and starts counting
	 * from now. The task is not scheduled itself, so the same task can run after every timeout.
	 *
	 * @param timeoutTask run on the timer's thread when the idle time has passed
	 * @param millisecondsToWait the idle time; zero or less never times out
	 */
	public static void update(TimerTask timeoutTask, int millisecondsToWait) {
		UITimeoutTimer timer = instance();
		synchronized (timer) {
			timer.m_timeoutTask = timeoutTask;
			timer.m_millisecondsToWait = millisecondsToWait;
			timer.touch();
		}
	}

	public synchronized int getMillsecondsToWait() {
		return m_millisecondsToWait;
	}

	/**
	 * Takes effect at the next touch.
	 */
	public synchronized void setMillsecondsToWait(int millisecondsToWait) {
		m_millisecondsToWait = millisecondsToWait;
	}

	/**
	 * Records user activity: the idle time starts again from now. Does nothing more until a task
	 * has been set with update.
	 */
	public synchronized void touch() {
		if (m_pending != null) {
			m_pending.cancel();
			m_pending = null;
		}
		if (m_timeoutTask == null || m_millisecondsToWait <= 0) {
			return;
		}
		final Runnable task = m_timeoutTask;
		m_pending = new TimerTask() {
			public void run() {
				synchronized (UITimeoutTimer.this) {
					// A touch that cancelled this task after it started leaves m_pending on the
					// new task, which keeps running.
					if (m_pending == this) {
						m_pending = null;
					}
				}
				try {
					task.run();
				} catch (RuntimeException e) {
					// Reported without ending the timer's thread, so later timeouts still run.
					Thread current = Thread.currentThread();
					current.getUncaughtExceptionHandler().uncaughtException(current, e);
				}
			}
		};
		m_timer.schedule(m_pending, m_millisecondsToWait);
	}
}
