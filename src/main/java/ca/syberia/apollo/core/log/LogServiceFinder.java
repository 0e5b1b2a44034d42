package ca.syberia.apollo.core.log;

/**
 * I hold the single instance of the {@link LogService}.
 */
public class LogServiceFinder
{
    /**
     * Not synchronized. get returns null until set is called.
     */
    private static LogService s_logService;
    
    private LogServiceFinder()
    {
        // Do nothing.
    }

    public static LogService get()
    {
        return s_logService;
    }
    
    public static void set(LogService service)
    {
        s_logService = service;
    }
}
