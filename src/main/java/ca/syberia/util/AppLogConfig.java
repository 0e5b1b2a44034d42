package ca.syberia.util;

/**
 * Log settings read from a configuration file, where the verbosity is
 * given by name ("Debug", "Info", ...) or by number.
 */
public class AppLogConfig implements LogConfig
{
    private final String m_fileName;
    private final String m_directoryName;
    private final int m_verbosity;

    /**
     * @param fileName       name of the log file
     * @param directoryName  directory of the log file
     * @param verbosityName  verbosity as parsed by {@link Log#parseVerbosity(String)}
     */
    public AppLogConfig(String fileName, String directoryName, String verbosityName)
    {
        m_fileName = fileName;
        m_directoryName = directoryName;
        m_verbosity = Log.parseVerbosity(verbosityName);
    }

    public String getLogDirectory()
    {
        return m_directoryName;
    }

    public String getLogFilename()
    {
        return m_fileName;
    }

    public int getVerbosity()
    {
        return m_verbosity;
    }
}
