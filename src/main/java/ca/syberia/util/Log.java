package ca.syberia.util;

/**
 * The application log.  Messages go to the installed {@link ErrorLog}
 * (a file log, the store log, ...), or to standard error while no log
 * is installed.
 * <p>
 * Severities, lowest first: DEBUG 0, VERBOSE 1, INFO 2, WARNING 3,
 * ERROR 4, FATAL 5.  A message is written when its severity is at least
 * the verbosity, so verbosity 0 writes everything and verbosity 3 writes
 * warnings, errors and fatal messages only.  The isXxx() checks let callers
 * skip building messages that would not be written.
 */
public class Log
{
    public static final int DEBUG   = 0;
    public static final int VERBOSE = 1;
    public static final int INFO    = 2;
    public static final int WARNING = 3;
    public static final int ERROR   = 4;
    public static final int FATAL   = 5;
    /**
     * A level that is not known.  isOn(UNKNOWN) is false, so passing it as
     * the level of messages turns them off; a log destination given an entry
     * of unknown severity (such as a log packet without a recognised
     * severity) still writes it, labelled "?".
     */
    public static final int UNKNOWN = -1;

    public static final int SEVERITY_DEBUG   = DEBUG;
    public static final int SEVERITY_VERBOSE = VERBOSE;
    public static final int SEVERITY_INFO    = INFO;
    public static final int SEVERITY_WARNING = WARNING;
    public static final int SEVERITY_ERROR   = ERROR;
    public static final int SEVERITY_FATAL   = FATAL;

    /**
     * Names of the verbosity levels, indexed by level.
     */
    public static final String[] verbosityName =
        { "Debug", "Verbose", "Info", "Warning", "Error", "Fatal" };

    /**
     * One-letter labels that start each log line, indexed by severity.
     */
    public static final String[] severityLabel =
        { "D", "V", "I", "W", "E", "F" };

    /**
     * Marks the start of a stack trace inside a message; see appendStackTrace.
     */
    private static final String EXCEPTION_MARKER = " EXCEPTION> ";
    private static final String FRAME_SEPARATOR = " | ";

    /**
     * DateFormatter is not thread-safe, so each thread formats log times
     * with its own.
     */
    private static final ThreadLocal s_timeFormatter = new ThreadLocal()
    {
        protected Object initialValue()
        {
            return DateFormats.getISO8601WithMillis();
        }
    };

    private static volatile ErrorLog s_log;
    /**
     * Verbosity used while no log is installed, and given to each log
     * installed afterwards by setVerbosity.
     */
    private static volatile int s_verbosity = INFO;

    private Log()
    {
    }

    /**
     * Sends all further messages to the given log.  Null sends them to
     * standard error.  The previous log is not closed.
     */
    public static void installLog(ErrorLog log)
    {
        s_log = log;
    }

    /**
     * Sets the verbosity of Log and of the installed log.
     * @throws IndexOutOfBoundsException if the level is not 0 to 5
     */
    public static void setVerbosity(int verbosity)
    {
        if (verbosity < DEBUG || verbosity > FATAL)
            throw new IndexOutOfBoundsException("Invalid log verbosity setting: " + verbosity);
        s_verbosity = verbosity;
        ErrorLog log = s_log;
        if (log != null)
            log.setVerbosity(verbosity);
    }

    /**
     * The verbosity of the installed log, or Log's own while none is installed.
     */
    public static int getVerbosity()
    {
        ErrorLog log = s_log;
        return (log != null) ? log.getVerbosity() : s_verbosity;
    }

    /**
     * Parses a verbosity given by name ("Debug", "info", ...) or by number
     * ("0" to "5").  Anything else gives INFO.
     */
    public static int parseVerbosity(String verbosity)
    {
        if (verbosity == null)
            return INFO;
        String text = verbosity.trim();
        for (int i = 0; i < verbosityName.length; i++)
        {
            if (verbosityName[i].equalsIgnoreCase(text))
                return i;
        }
        try
        {
            int level = Integer.parseInt(text);
            if (level >= DEBUG && level <= FATAL)
                return level;
        }
        catch (NumberFormatException e)
        {
            // not a number: fall through to the default
        }
        return INFO;
    }

    /**
     * True if a message of the given severity would be written.
     */
    public static boolean isOn(int severity)
    {
        return severity >= getVerbosity();
    }

    public static boolean isDebug()
    {
        return isOn(DEBUG);
    }

    public static boolean isVerbose()
    {
        return isOn(VERBOSE);
    }

    public static boolean isInfo()
    {
        return isOn(INFO);
    }

    public static boolean isWarning()
    {
        return isOn(WARNING);
    }

    public static boolean isError()
    {
        return isOn(ERROR);
    }

    /**
     * Writes a message.  The source is the reporting object, whose class
     * name is written; a String is written as it is and a Class by its
     * name without the package.
     */
    public static void report(Object source, int errNum, int severity, String message)
    {
        ErrorLog log = s_log;
        if (log != null)
        {
            if (source instanceof String)
                log.report((String)source, errNum, severity, message);
            else if (source instanceof Class)
                log.report(getSimpleName((Class)source), errNum, severity, message);
            else
                log.report(source, errNum, severity, message);
        }
        else if (severity >= s_verbosity)
        {
            System.err.println(formatLine(severity, errNum, System.currentTimeMillis(),
                Thread.currentThread().getName(), getSourceName(source), message));
        }
    }

    public static void debug(Object source, int errNum, String message)
    {
        report(source, errNum, DEBUG, message);
    }

    public static void debug(Object source, int errNum, String message, Throwable t)
    {
        report(source, errNum, DEBUG, appendStackTrace(message, t));
    }

    public static void verbose(Object source, int errNum, String message)
    {
        report(source, errNum, VERBOSE, message);
    }

    public static void verbose(Object source, int errNum, String message, Throwable t)
    {
        report(source, errNum, VERBOSE, appendStackTrace(message, t));
    }

    public static void info(Object source, int errNum, String message)
    {
        report(source, errNum, INFO, message);
    }

    public static void info(Object source, int errNum, String message, Throwable t)
    {
        report(source, errNum, INFO, appendStackTrace(message, t));
    }

    public static void warning(Object source, int errNum, String message)
    {
        report(source, errNum, WARNING, message);
    }

    public static void warning(Object source, int errNum, String message, Throwable t)
    {
        report(source, errNum, WARNING, appendStackTrace(message, t));
    }

    public static void error(Object source, int errNum, String message)
    {
        report(source, errNum, ERROR, message);
    }

    public static void error(Object source, int errNum, String message, Throwable t)
    {
        report(source, errNum, ERROR, appendStackTrace(message, t));
    }

    public static void fatal(Object source, int errNum, String message)
    {
        report(source, errNum, FATAL, message);
    }

    public static void fatal(Object source, int errNum, String message, Throwable t)
    {
        report(source, errNum, FATAL, appendStackTrace(message, t));
    }

    /**
     * Returns the message followed by the exception and its stack trace on
     * one line: "message EXCEPTION> java.io.IOException: text | at ... | at ...".
     * Causes follow in the same way after "Caused by:".
     */
    public static String appendStackTrace(String message, Throwable t)
    {
        StringBuffer buffer = new StringBuffer();
        if (message != null)
            buffer.append(message);
        if (t == null)
            return buffer.toString();
        buffer.append(EXCEPTION_MARKER);
        Throwable current = t;
        // a cause chain that loops back is cut off
        for (int depth = 0; current != null && depth < 10; depth++)
        {
            if (depth > 0)
                buffer.append(FRAME_SEPARATOR).append("Caused by: ");
            buffer.append(current.toString());
            StackTraceElement[] frames = current.getStackTrace();
            for (int i = 0; i < frames.length; i++)
            {
                buffer.append(FRAME_SEPARATOR).append("at ").append(frames[i]);
            }
            if (current.getCause() == current)
                break;
            current = current.getCause();
        }
        return buffer.toString();
    }

    /**
     * The class name without its package: "a.b.Outer$Inner" gives "Outer$Inner".
     */
    public static String getSimpleName(Class c)
    {
        String name = c.getName();
        int p = name.lastIndexOf('.');
        return (p >= 0) ? name.substring(p + 1) : name;
    }

    /**
     * Bytes of disk used by the files of the installed log, which could be
     * freed by deleting old log files.  Zero when the log uses no files.
     */
    public static long getUsedDiskSpace()
    {
        ErrorLog log = s_log;
        if (log instanceof FileLog)
            return ((FileLog)log).getUsedDiskSpace();
        return 0;
    }

    /**
     * Name written for a message source: a String as it is, a Class or any
     * other object by its class name without the package.
     */
    static String getSourceName(Object source)
    {
        if (source == null)
            return "null";
        if (source instanceof String)
            return (String)source;
        if (source instanceof Class)
            return getSimpleName((Class)source);
        return getSimpleName(source.getClass());
    }

    /**
     * The label of a severity, "?" for one outside DEBUG to FATAL.
     */
    static String getSeverityLabel(int severity)
    {
        return (severity >= 0 && severity < severityLabel.length) ? severityLabel[severity] : "?";
    }

    /**
     * Builds a log line: label, time (ISO 8601 with milliseconds, UTC),
     * thread, source, number and message, e.g.
     * "W 2011-03-04 12:00:00.123 main Store 12: Disk is full".
     */
    static String formatLine(int severity, int errNum, long time, String threadName,
        String source, String message)
    {
        StringBuffer line = new StringBuffer(80);
        line.append(getSeverityLabel(severity)).append(' ');
        line.append(((DateFormatter)s_timeFormatter.get()).format(time)).append(' ');
        if (threadName != null)
            line.append(threadName).append(' ');
        line.append(source).append(' ').append(errNum).append(": ");
        line.append(message);
        return line.toString();
    }
}
