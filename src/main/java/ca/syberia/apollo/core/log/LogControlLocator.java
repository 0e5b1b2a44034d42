package ca.syberia.apollo.core.log;

/**
 *  A locator that holds the singleton for the log control.
 */
public interface LogControlLocator
{
    /**
     * Returns the log control.
     */
    public LogControl getLogControl();
}
