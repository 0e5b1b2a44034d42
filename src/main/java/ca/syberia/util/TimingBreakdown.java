package ca.syberia.util;

/**
 * Times the steps of a task: each recordStepCompletion() notes the time
 * since the previous step, and checkTotalTime() logs the steps with their
 * times when the whole task took too long, e.g.
 * "Process packet took 1200ms: check already processed 2ms, Store 1190ms".
 */
public class TimingBreakdown implements StepsTimer
{
    private final String m_name;
    private final int m_logLevel;
    private final long m_startMark = MonotonicTime.mark();
    private long m_lastStepMark = m_startMark;
    private final StringBuffer m_steps = new StringBuffer();

    /**
     * A breakdown logged as a warning.
     */
    public TimingBreakdown(String name)
    {
        this(name, Log.WARNING);
    }

    /**
     * @param logLevel the level the breakdown is logged at
     */
    public TimingBreakdown(String name, int logLevel)
    {
        m_name = name;
        m_logLevel = logLevel;
    }

    public void recordStepCompletion(Object step)
    {
        long now = MonotonicTime.mark();
        String stepName = (step instanceof String) ? (String)step : Log.getSimpleName(step.getClass());
        if (m_steps.length() > 0)
            m_steps.append(", ");
        m_steps.append(stepName).append(' ').append(MonotonicTime.elapsedMillis(m_lastStepMark, now)).append("ms");
        m_lastStepMark = now;
    }

    public void checkTotalTime(long maxMillis)
    {
        long total = MonotonicTime.elapsedMillis(m_startMark);
        if (total > maxMillis && Log.isOn(m_logLevel))
        {
            Log.report(m_name, 0, m_logLevel, m_name + " took " + total + "ms (more than " + maxMillis +
                "ms): " + m_steps);
        }
    }
}
