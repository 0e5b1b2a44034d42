package ca.syberia.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * A timer to limit connection times.
 * Its use is straight-forward.  Wherever you would call:
 * <pre>
 * Socket socket = new Socket(hostAddress,hostPort);
 * </pre>
 * ...you can replace with:
 * <pre>
 * Socket socket = ConnectTimer.connect(hostAddress,hostPort,timeoutMillis);
 * </pre>
 * ...where the timeoutMillis parameter is the maximum time spent waiting for
 * a connection.
 * If the connection times out, ConnectTimer throws an IOException.
 **/
public class ConnectTimer
    implements Runnable
{
    private InetAddress address;
    private int port;
    private int timeout;
    private Socket socket = null;
    private IOException ioe = null;
    private Exception exc = null;
    private boolean timedOut = false;


    private ConnectTimer(InetAddress hostAddress, int hostPort, int timeoutMillis)
    {
        address = hostAddress;
        port = hostPort;
        // Timeouts below 100 ms are raised to 100 ms.
        timeout = Math.max(timeoutMillis,100);
    }


    /**
     * open holds the monitor while it starts the thread, so run cannot notify before wait is
     * entered and the notify is never lost. wait releases the monitor so that run can take it.
     */
    private synchronized Socket open()
        throws IOException
    {
        // the timer task must be run as a separate thread.
        Thread t = new Thread(this);
        // Daemon, so a connect still blocked after the timeout does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
        // note the wait here
        // the run task will notify this thread when complete
        try { wait(timeout); } catch (InterruptedException iexc) { }
        t.interrupt();
        // The outcome is checked in order: socket, IOException, other exception, then timeout.
        if (socket != null) return socket;
        // if opening the socket threw an error, forward it
        if (ioe != null) throw ioe;
        if (exc != null) throw new IOException(exc.toString());
        // if we got this far, we probably timed out
        timedOut = true;
        throw new IOException("time out on connect");
    }


    public void run()
    {
        // open a connection on this thread
        try {
            socket = new Socket(address,port);
        } catch (IOException ioexc) {
            ioe = ioexc;
        } catch (Exception any) {
            exc = any;
        }
        // notify the waiting thread
        synchronized (this) {
            // if open() has already given up, nobody will use this socket
            if (timedOut && socket != null) {
                try { socket.close(); } catch (IOException ignored) { }
                socket = null;
            }
            notifyAll();
        }
    }


    /**
     * Opens a connection, with a timeout limit.
     * See comments at top of class.
     **/
    public static Socket connect(InetAddress hostAddress, int hostPort, int timeoutMillis)
        throws IOException
    {
        ConnectTimer timer = new ConnectTimer(hostAddress,hostPort,timeoutMillis);
        return timer.open();

    }

    public static Socket connect(String hostName, int hostPort, int timeoutMillis)
        throws IOException
    {
        return connect(InetAddress.getByName(hostName),hostPort,timeoutMillis);
    }


}
