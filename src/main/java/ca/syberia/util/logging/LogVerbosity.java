package ca.syberia.util.logging;

import ca.syberia.util.Log;

/**
 * The levels of {@link Log}, as a type.
 */
public enum LogVerbosity
{
    DEBUG(Log.DEBUG),
    VERBOSE(Log.VERBOSE),
    INFO(Log.INFO),
    WARNING(Log.WARNING),
    ERROR(Log.ERROR),
    FATAL(Log.FATAL);

    private final int m_severity;

    private LogVerbosity(int severity)
    {
        m_severity = severity;
    }

    /**
     * The level as an int of Log, e.g. 0 for DEBUG.
     */
    public int getSeverity()
    {
        return m_severity;
    }

    /**
     * The verbosity of a level of Log.
     * @throws IllegalArgumentException for a level other than 0 to 5
     */
    public static LogVerbosity get(int severity)
    {
        for (LogVerbosity verbosity : values())
        {
            if (verbosity.m_severity == severity)
                return verbosity;
        }
        throw new IllegalArgumentException("Unknown log verbosity: " + severity);
    }
}
