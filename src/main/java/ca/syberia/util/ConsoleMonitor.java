package ca.syberia.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads the lines typed on the console (standard input) on a background
 * thread and queues them, so a program can look for commands without
 * waiting for input.
 */
public class ConsoleMonitor implements Runnable
{
    private static ConsoleMonitor s_instance;

    private final StringQueue m_inputQueue = new StringQueue();

    private ConsoleMonitor()
    {
    }

    /**
     * The queue of lines read from the console, trimmed.  The reading thread
     * is started on the first call.
     */
    public static synchronized StringQueue getInputQueue()
    {
        if (s_instance == null)
        {
            s_instance = new ConsoleMonitor();
            Thread thread = new Thread(s_instance, "ConsoleMonitor");
            // waiting for input must not keep the program running
            thread.setDaemon(true);
            thread.start();
        }
        return s_instance.m_inputQueue;
    }

    public void run()
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        try
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                line = line.trim();
                if (line.length() > 0)
                    m_inputQueue.put(line);
            }
        }
        catch (IOException e)
        {
            Log.warning(this, 1, "Stopped reading the console", e);
        }
    }
}
