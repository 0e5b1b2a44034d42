package ca.syberia.util;

/**
 * A destination for log entries: a file, the store, the screen, ...
 * Each report method returns the line it wrote, or null when the entry
 * was below the verbosity and dropped.
 * <p>
 * Severities are those of {@link Log}: DEBUG 0 to FATAL 5.
 */
public interface ErrorLog
{
    /**
     * Reports an entry now, naming the class of obj as its source.
     */
    String report(Object obj, int errNum, int severity, String message);

    /**
     * Reports an entry now, with the given name as its source.
     */
    String report(String name, int errNum, int severity, String message);

    /**
     * Reports an entry without an error number that happened at the given
     * time (milliseconds since 1970).
     */
    String report(int severity, long time, String source, String message);

    /**
     * Reports an entry that happened at the given time (milliseconds since 1970).
     */
    String report(int severity, int errNum, long time, String source, String message);

    /**
     * Entries with a severity below this are dropped.
     */
    void setVerbosity(int verbosity);

    int getVerbosity();

    /**
     * Releases the destination; entries reported afterwards may be lost.
     */
    void close();
}
