package ca.syberia.util;

/**
 * Where a log file goes and how much it records.
 */
public interface LogConfig
{
    String getLogDirectory();

    String getLogFilename();

    /**
     * The verbosity, one of the levels of {@link Log}.
     */
    int getVerbosity();
}
