package ca.syberia.util.exceptions;

import ca.syberia.util.Log;

/**
 * Helpers for handling exceptions.
 */
public class ExceptionsHelper
{
    private ExceptionsHelper()
    {
    }

    /**
     * For a catch block that catches Exception to deal with the checked
     * exceptions of its try block: an unchecked exception caught there is
     * not meant to be handled, so it is thrown on; a checked one returns to
     * the caller, which handles it.
     */
    public static void expectNoCheckedExceptions(Exception e)
    {
        if (e instanceof RuntimeException)
            throw (RuntimeException)e;
    }

    /**
     * Makes exceptions that no one catches be logged (as errors, with the
     * thread's name) instead of only printed to standard error.
     */
    public static void setLoggingUncaughtExceptionHandler()
    {
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
        {
            public void uncaughtException(Thread thread, Throwable t)
            {
                Log.error(thread.getName(), 0, "Uncaught exception in thread " + thread.getName(), t);
            }
        });
    }
}
