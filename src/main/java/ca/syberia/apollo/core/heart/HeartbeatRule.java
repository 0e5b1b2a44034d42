/*
 * Builds a heartbeat check from conditions on system startup progress, on whether data is stored
 * as expected with critical services running, and on store reindexing progress. One observer of
 * the startup monitor feeds both the startup-progress condition and the startup-not-complete
 * condition, so both read a single shared view of startup. The reindexing condition subscribes to
 * the store's reindex monitor while the store reindexes, and reports true only when progress has
 * arrived since its previous check.
 */
package ca.syberia.apollo.core.heart;

import ca.syberia.apollo.core.conditions.AllCriticalServicesRunningOk;
import ca.syberia.apollo.core.finders.DefaultStoreFinder;
import ca.syberia.apollo.core.store.conditions.StoreExists;
import ca.syberia.apollo.core.store.conditions.StoreReindexing;
import ca.syberia.util.progress.ProgressMonitor;
import ca.syberia.util.progress.ProgressMonitorEventObserver;
import ca.syberia.util.progress.ProgressMonitorNotComplete;
import ca.syberia.util.progress.ProgressMonitorProgressingObserver;
import ca.syberia.util.progress.ProgressMonitorsProgressingOrComplete;
import ca.syberia.util.rules.AbstractDescriptiveCondition;
import ca.syberia.util.rules.DescriptiveCondition;
import ca.syberia.util.rules.ShortCircuitRule;

public class HeartbeatRule extends ShortCircuitRule
{
	final static String SYSTEM_STARTUP = "System startup";

	private final ProgressMonitorsProgressingOrComplete m_startupCondition =
            new ProgressMonitorsProgressingOrComplete();

    public HeartbeatRule(ProgressMonitor startupMonitor)
    {
        // Passes a new, empty ShortCircuitRule as the storing-data condition, for callers that
        // have no such check.
        this(startupMonitor, new ShortCircuitRule());
    }

	public HeartbeatRule(ProgressMonitor startupMonitor,
			DescriptiveCondition storingDataAsExpected)
	{
		super();
		
        ProgressMonitorProgressingObserver observer =
            new ProgressMonitorProgressingObserver(startupMonitor,
                SYSTEM_STARTUP);

        m_startupCondition.add(observer);

        // Wraps the same observer added to m_startupCondition, so the not-complete test tracks
        // that very monitor.
        ProgressMonitorNotComplete startupNotComplete =
            new ProgressMonitorNotComplete(observer);

		addConditional(m_startupCondition);
		addConditional(new SystemStartupNotCompleteOrStoringAsExpected(
            startupNotComplete, storingDataAsExpected));
        addUnconditional(new StoreReindexingAndProgressing());
	}

    private static class SystemStartupNotCompleteOrStoringAsExpected
        extends ShortCircuitRule
    {
        SystemStartupNotCompleteOrStoringAsExpected(
            ProgressMonitorNotComplete startupNotComplete,
			DescriptiveCondition storingDataAsExpected)
        {
            // The storing-data and critical-services checks are grouped into one nested rule,
            // which is added after the startup-not-complete condition.
            ShortCircuitRule postStartupCondition = new ShortCircuitRule();
            postStartupCondition.addConditional(storingDataAsExpected);
            postStartupCondition.addConditional(AllCriticalServicesRunningOk.get());

            addUnconditional(startupNotComplete);
            addUnconditional(postStartupCondition);
        }
    }

    private static class StoreReindexingAndProgressing
        extends AbstractDescriptiveCondition
        implements ProgressMonitorEventObserver
    {
        /**
         * Read and written only inside checkCondition; it remembers the last seen reindexing
         * state, so the observer is added or removed only when that state changes.
         */
        private boolean m_wasReindexing = false;
        /**
         * Volatile because complete and progressMade set it through the reindex monitor, possibly
         * from another thread, while checkCondition reads and clears it.
         */
        private volatile boolean m_reindexingProgressed = false;
        private static final int MAX_REINDEX_COUNT = 10;

        StoreReindexingAndProgressing()
        {
        }

        protected boolean checkCondition()
        {
            // Once the count reaches MAX_REINDEX_COUNT, for example a count of 10, the result
            // stays false whatever the reindex state.
            if (isStoreReindexedTooManyTimes())
            {
                // Always return false if store has reindexed the max number of times.
                return false;
            }

            boolean isReindexing = StoreReindexing.is();
            if (isReindexing && !m_wasReindexing)
            {
                DefaultStoreFinder.get().getReindexMonitor().addObserver(this);
                m_wasReindexing = true;
            }
            else if (!isReindexing && m_wasReindexing)
            {
                m_wasReindexing = false;
                ProgressMonitor reindexMonitor = DefaultStoreFinder.get().getReindexMonitor();
                if (reindexMonitor != null)
                    reindexMonitor.removeObserver(this);
            }
            // Clearing the flag after reading means each true result needs fresh progress: one
            // progress event followed by two checks gives true, then false.
            boolean isReindexingAndProgressing = isReindexing && m_reindexingProgressed;
            m_reindexingProgressed = false;
            return isReindexingAndProgressing;
        }

        public String why()
        {
            return "Store is reindexing and has progressed";
        }

        public String whyNot()
        {
            // Tests the same cases in the same order as checkCondition, so the reason matches the
            // branch that returned false.
            if (isStoreReindexedTooManyTimes())
                return "Store has reindexed " + DefaultStoreFinder.get().getReindexCount() + " times";
            boolean isReindexing = StoreReindexing.is();
            if (!isReindexing)
                return "Store is not reindexing";
            return "Store is reindexing, but has not progressed";
        }

        private boolean isStoreReindexedTooManyTimes()
        {
            // With no store there is no count to compare, so the limit does not apply.
            if (StoreExists.not())
                return false;

            return (DefaultStoreFinder.get().getReindexCount() >= MAX_REINDEX_COUNT);
        }

        public void complete()
        {
            m_reindexingProgressed = true;
        }

        public void progressMade()
        {
            m_reindexingProgressed = true;
        }
    }
}
