/*
 * Exposes a buffered consumer of sizable blocks as a critical queue service. put hands blocks to
 * the consumer and tracks runs of consecutive successes and failures, sending failure warnings
 * through a throttle. put and setDoNotAcceptMoreBlocks both lock the consumer, so once intake is
 * closed no further block reaches it. Lifecycle, health checks and queue statistics are taken
 * directly from the consumer.
 */
package ca.syberia.apollo.core.acq;

import ca.syberia.util.Log;
import ca.syberia.util.Sizable;
import ca.syberia.util.Time;
import ca.syberia.util.criticalservice.AbstractCriticalService;
import ca.syberia.util.criticalservice.QueueService;
import ca.syberia.util.logging.LogMessageThrottle;

public abstract class AbstractPacketProcessorService<T extends Sizable, B extends ProgressableWatchdogWatchableMemoryBufferedConsumer<T>>
	extends AbstractCriticalService
	implements QueueService
{
	/**
	 * Period given to the throttle that reports failed adds.
	 */
	private final static long REPORT_FAILURE_FREQUENCY_MS = Time.minutesToMillis(1);
	private final B m_consumer;
	/**
	 * Each counter is reset to zero whenever the other is incremented, so they describe only the
	 * current run of successes or failures.
	 */
	private volatile int m_addSuccesses = 0;
	private volatile int m_addFailures = 0;
	private volatile LogMessageThrottle m_logAddFail;
	private volatile boolean m_acceptBlocks = true;

	public AbstractPacketProcessorService(B consumer)
	{
		m_consumer = consumer;
	}

	public final B getConsumer()
	{
		return m_consumer;
	}

	public boolean put(T block)
	{
		// Locks on the consumer so that closing intake and adding a block cannot interleave.
		synchronized (getConsumer())
		{
			if (!m_acceptBlocks)
			{
				return false;
			}
			boolean put = getConsumer().put(block);
			if (put)
			{
				// After three failed adds, the next success logs "after 3 failed".
				if (m_addFailures > 0 && Log.isVerbose())
				{
					Log.verbose(this, 2, "Succeeded to add block after " + m_addFailures + " failed: " + getCurrentDescription());
				}

				m_addSuccesses++;
				m_addFailures = 0;
			}
			else
			{
				if (m_logAddFail == null)
				{
					// created lazily on the first failure
					m_logAddFail = new LogMessageThrottle(REPORT_FAILURE_FREQUENCY_MS);
				}

				// The message counts the failure being reported, so the first failure after five
				// successes reads "Failed to add 1 blocks after 5 adds".
				m_logAddFail.report(this, 1, Log.WARNING, "Failed to add " + (m_addFailures + 1) + " blocks after " + m_addSuccesses
					+ " adds: " + getCurrentDescription());
				m_addFailures++;
				m_addSuccesses = 0;
			}
			return put;
		}
	}

	public void setDoNotAcceptMoreBlocks()
	{
		synchronized (getConsumer())
		{
			// From now on put returns false without touching the consumer.
			m_acceptBlocks = false;
		}
	}
	
    public boolean waitForDone(long timeoutMillis)
    {
        try
        {
            // Returns the consumer's result; an interrupt is logged and reported as false.
            return getConsumer().waitForDone (timeoutMillis);
        }
        catch (InterruptedException e)
        {
            Log.warning(this, 5, "Could not wait for processing completion", e);
            return false;

        }
    }

	public void init()
	{
        // nothing to do
	};

	public int getNumPacketsProcessed()
	{
		return getConsumer().getNumPackets();
	}

	@Override
	public int getNumPacketsWaitingToBeProcessed()
	{
		return getConsumer().getNumObjects();
	}

	@Override
	public int getPercentQueueFull()
	{
		return getConsumer().getPercentUsed();
	}

	@Override
	public int getTotalDiscardCount()
	{
		return getConsumer().getTotalDiscardCount();
	}

	public boolean isAlive()
	{
		return getConsumer().isAlive();
	}

	protected void doStart()
	{
		getConsumer().start();
	}

	protected void doStop()
	{
		getConsumer().stop();
	}

	public boolean isRunningOk()
	{
		return getConsumer().isRunningOk();
	}

	@Override
	protected String whyNotRunningOk()
	{
		return getConsumer().whyNotIsRunningOk();
	}

	public String getServiceName()
	{
		return getConsumer().getName();
	}

	public String getName()
	{
		return getConsumer().getName();
	}
	
	public String getCurrentDescription()
	{
		return getConsumer().toString();
	}

	/**
	 * @return whether the underlying consumer is empty and done
	 */
	public boolean isEmptyAndDone()
	{
		return getConsumer().isEmptyAndDone();
	}


}
