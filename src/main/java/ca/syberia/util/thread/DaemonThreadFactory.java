package ca.syberia.util.thread;

/**
 * Makes daemon threads, which do not keep the program running, named
 * "prefix-1", "prefix-2", ...
 */
public class DaemonThreadFactory extends ThreadFactoryImpl
{
    public DaemonThreadFactory(String prefix)
    {
        super(prefix, true);
    }
}
