/*
 * Runs state-of-health packet generators on one shared Timer, grouped by period so that a single
 * timer task serves every generator with the same period. Sources are held in a map keyed by
 * description. Adding a source schedules a task for its period if none exists yet, and removing
 * the last source of a period cancels that period's task. init creates the timer and schedules
 * tasks for sources added before it; cancel stops the timer and drops the tasks but keeps the
 * sources, so a later init restarts them. All map and timer access is guarded by the m_generators
 * monitor.
 */
package ca.syberia.apollo.core;

import ca.syberia.apollo.core.acq.internal.InternalPacketGenerator;
import ca.syberia.util.Log;
import ca.syberia.util.Time;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class SohGenerator {

    private static final long DEFAULT_GENERATION_PERIOD = 60000L; // one minute

    /**
     * Keyed by generator description, so adding a generator whose description is already present
     * replaces the earlier definition.
     */
    private final Map<String, PacketGeneratorDefinition> m_generators = new HashMap<String, PacketGeneratorDefinition>();
    /**
     * Holds one task per distinct period in milliseconds; it stays empty while there is no timer.
     */
    private final Map<Long, SohGeneratorTask> m_tasks = new HashMap<Long, SohGeneratorTask>();
    private Timer m_timer;

    public void init() {
        synchronized (m_generators) {
            if (m_timer == null) {
                m_timer = new Timer(Log.getSimpleName(SohGenerator.class));
            }
            for (PacketGeneratorDefinition definition : m_generators.values()) {
                addTaskIfNecessary(definition.getPeriod());
            }
        }
    }

    public synchronized void cancel() {
        synchronized (m_generators) {
            if (m_timer != null) {
                m_timer.cancel();
                m_timer = null;
                m_tasks.clear();
            }
        }
    }

    /**
     * Runs every registered generator once, whatever its period; -1 is the marker for all periods.
     */
    public void generatePackets() {
        generatePackets(-1l);
    }

    /**
     * The timer tasks call this with their own period. Each generator's exception is logged and
     * skipped, so one failure does not stop the rest. Because the lock is held for the whole pass,
     * add and remove calls wait until it finishes.
     */
    final void generatePackets(long period) {
        synchronized (m_generators) {
            Collection<PacketGeneratorDefinition> values = m_generators.values();
            for (PacketGeneratorDefinition definition : values) {
                if (period == -1l || definition.getPeriod() == period) {
                    InternalPacketGenerator generator = definition.getGenerator();
                    try {
                        if (Log.isDebug()) {
                            Log.debug(this, 4, "Generating SOH for " + generator.getDescription());
                        }
                        generator.generateAndProcessPacket();
                    }
                    catch (Exception e) {
                        Log.warning(this, 1, "Could not generate packet for " + generator.getDescription(), e);
                    }
                }
            }
        }
    }

    /**
     * @deprecated Specify a packet generation period using {@link #addPacketSource(InternalPacketGenerator, long)}
     */
    @Deprecated
    public void addPacketSource(InternalPacketGenerator packetGenerator) {
        addPacketSource(packetGenerator, DEFAULT_GENERATION_PERIOD);
    }

    public void addPacketSource(InternalPacketGenerator packetGenerator, long periodMillis) {
        synchronized (m_generators) {
            m_generators.put(packetGenerator.getDescription(), new PacketGeneratorDefinition(packetGenerator, periodMillis));
            addTaskIfNecessary(periodMillis);
        }
    }

    public void removePacketSource(String description) {
        synchronized (m_generators) {
            PacketGeneratorDefinition definition = m_generators.remove(description);
            if (definition != null) {
                removeTaskIfNecessary(definition.getPeriod());
            }
            else {
                Log.verbose(this, 113, "Could not find packet source for " + description + " to remove");
            }
        }
    }

    /**
     * Does nothing before init, when there is no timer; init later schedules the tasks that were
     * skipped here.
     */
    private void addTaskIfNecessary(long period) {
        if (m_timer != null) {
            Long key = getTaskKey(period);
            if (m_tasks.containsKey(key)) {
                // If there is already a task running at the same interval, don't do anything
                return;
            }
            SohGeneratorTask task = scheduleSohGeneratorTask(period);
            m_tasks.put(key, task);
        }
    }

    private Long getTaskKey(long period) {
        return period;
    }

    /**
     * Called after the definition has been removed from the map, so the scan sees only the
     * generators that remain.
     */
    private void removeTaskIfNecessary(long period) {
        if (m_timer != null) {
            // See if there are any remaining generators for the given period
            Collection<PacketGeneratorDefinition> values = m_generators.values();
            for (PacketGeneratorDefinition definition : values) {
                if (period == definition.getPeriod()) {
                    // If we have other generators, don't do anything
                    return;
                }
            }
            // All generators removed for the given period, kill task
            SohGeneratorTask task = m_tasks.remove(getTaskKey(period));
            if (task != null) {
                task.cancel();
            }
        }
    }

    private SohGeneratorTask scheduleSohGeneratorTask(long period) {
        SohGeneratorTask task = new SohGeneratorTask(period);
        if (Log.isVerbose()) {
            Log.verbose(this, 3, "Starting SOH Generator for period " + Time.millisToSeconds(period) + "sec");
        }
        // An initial delay of 0 makes the first run immediate, then it repeats every period; e.g.
        // 60000 gives one pass per minute.
        m_timer.schedule(task, 0, period);
        return task;
    }

    /**
     * Timer callback for one period. It catches exceptions because one escaping TimerTask.run
     * would end the Timer thread and, with it, every scheduled period.
     */
    private class SohGeneratorTask extends TimerTask {
        private final long m_period;

        SohGeneratorTask(long period) {
            m_period = period;
        }

        @Override
        public void run() {
            try {
                generatePackets(m_period);
            }
            catch (Exception e) {
                Log.warning(this, 2, "Could not generate packets", e);
            }
        }
    }

    /**
     * Immutable pairing of a generator with the period it runs at.
     */
    private static final class PacketGeneratorDefinition {
        private final InternalPacketGenerator m_generator;
        private final long m_period;

        PacketGeneratorDefinition(InternalPacketGenerator generator, long period) {
            m_generator = generator;
            m_period = period;
        }

        InternalPacketGenerator getGenerator() {
            return m_generator;
        }

        long getPeriod() {
            return m_period;
        }
    }

}
