package ca.syberia.util;

/**
 * Log that prints its lines to standard output instead of a file, for
 * command line tools.
 */
public class PrintLog extends FileLog
{
    public PrintLog()
    {
    }

    protected void write(String line)
    {
        System.out.println(line);
    }
}
