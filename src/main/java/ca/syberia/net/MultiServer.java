package ca.syberia.net;

import ca.syberia.util.Log;
import ca.syberia.util.NmxDateFormat;
import ca.syberia.util.Runner;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Base class for implementing multi-threaded servers.
 * It maintains a cap on the number of simultaneous connections.
 * While the cap is reached, new connections are not accepted until
 * enough existing connections have terminated.
 * Handlers are created through a ConnectionHandlerFactory; derived classes
 * may override createHandler() to control handler creation.
 * Derived classes may also implement reportStatus(String) to handle arg-list
 * commands.
 **/
public class MultiServer
    extends Runner
{
    /**
     * The watchdog timeout is renewed on every pass of the run loop.
     */
    private static final int WDG_LOOP_TIMEOUT = 60;


    private ConnectionHandlerFactory factory;

    private int port;
    private int maxConn;
    private boolean callback = false;
    private int timeoutMillis = 10000;
    private ServerSocket server;
    private ConnectionMonitor monitor = new ConnectionMonitor();

    private String lastReport;
    private int connectionCount;
    private NmxDateFormat dateFormat = new NmxDateFormat("yyyy/MM/dd_HH:mm:ss");

    public MultiServer(int portNum, int connLimit, boolean useCallback, ConnectionHandlerFactory factory)
    {
        port = portNum;
        maxConn = connLimit;
        callback = useCallback;
        this.factory = factory;

        setWdgTimeout(WDG_LOOP_TIMEOUT);
        resetStatus();
    }

    public MultiServer(MultiServerConfig config, ConnectionHandlerFactory factory)
    {
        this(config.getPort(), config.getMaxConn(), config.isCallback(), factory);
    }



    protected void open()
    {
        setPriority(8);
        try {
            // if the callback property is set, create a ServerSocket that will call
            // the client back
            if (callback) {
                // A maxTries of 0 gives CallbackServer its default of five callbacks.
                server = new CallbackServer(port,5,0);
            } else {
                server = new ServerSocket(port,5);
            }
            // time out accept() so that stayAlive is checked regularly
            server.setSoTimeout(3000);
            Log.report(this,1,2,
                "starting with priority "+getPriority());
            Log.report(this,4,2,
                "listening on port "+server.getLocalPort());
        } catch (IOException ioe) {
            // Clearing stayAlive makes run skip the loop and go straight to close.
            stayAlive = false;
            Log.report(this,11,5,
                "Cannot start service: "+ioe.getMessage());
        }
    }



    /**
     * Any factory exception yields null, which handleConnection treats as a refused connection.
     */
    protected ConnectionHandler createHandler(Socket socket) {
        try {
            return factory.createHandler(socket);
        }
        catch(Exception any) {
            return null;
        }
    }


    protected void handleConnection(Socket socket)
    {
        ConnectionHandler handler = createHandler(socket);
        if (handler != null) {
            // The handler is started before it is added, so it counts toward maxConn from the next
            // pass on.
            handler.start();
            monitor.addThread(handler);
            synchronized (this) { connectionCount++; }
            Log.report(this,0,2,
                "Got connection ("+monitor.getThreadCount()+
                ") from "+handler.connectionName());
        } else {
            // A socket with no handler is closed here so that it is not leaked.
            try { socket.close(); } catch (IOException ioe) { }
        }
    }


    protected void acceptConnection()
    {
        try {
            // Returns within about 3 s because of the socket timeout; a timeout adds a further 1 s
            // sleep.
            Socket socket = server.accept();
            handleConnection(socket);
        } catch (InterruptedIOException iioe) {
            // time out on socket.accept
            sleep(1000);
        } catch (IOException ioe) {
            Log.report(this,26,4,
                "Server error: "+ioe.getMessage());
        }

    }


    protected void close()
    {
        try {
            if (server != null) server.close();
        } catch (IOException ioe) {
            Log.report(this,20,4,
                "Unable to close server socket.");
        }
        // Stops every handler as well as the server socket.
        monitor.removeAllThreads();
    }


    /**
     * listen for and accept new connections.
     * While the connection limit is reached, it only removes
     * terminated connections, about once a second.
     **/
    public void run()
    {
        setWdgTimeout(WDG_LOOP_TIMEOUT);
        open();
        while (stayAlive) {
            setWdgTimeout(WDG_LOOP_TIMEOUT);
            monitor.removeDeadThreads();
            // Dead handlers are pruned first so that finished connections free their slots. A
            // connLimit of zero or less means no connection is ever accepted.
            if (monitor.getThreadCount() < maxConn) {
                 acceptConnection();
            } else {
                // once we hit the max, only process termination, every
                // second or so
                sleep(1000);
            }
        }
        close();
        Log.report(this,18,2,"Stopped.");
    }


    protected synchronized void reportStatus()
    {
        Log.report(this,0,2,
            "New connections since "+lastReport+": "+connectionCount);
        Log.report(this,0,2,
            "Current number of connections: "+monitor.getThreadCount());
        monitor.listAllThreads();
     }


    protected void resetStatus()
    {
        // The formatter is given seconds since the epoch, not milliseconds.
        lastReport = dateFormat.format(System.currentTimeMillis()/1000);
        connectionCount = 0;
    }


    /**
     * Reports the counts since the last reset, then starts a new period from now.
     */
    public synchronized void reportSummary()
    {
        reportStatus();
        resetStatus();
    }


    /**
     * respond to command-line requests for status.
     * This implementation provides:
     * <ul>
     * <li>list number of connections since last listing</li>
     * <li>list current number of threads</li>
     * <li>list all threads</li>
     * </ul>
     * Derived classes should override and call this base method in 
     * addition to any that they handle specifically themselves.
     **/
    public void reportStatus(String hint)
    {
        // hint must not be null. Only ALL, SUMMARY and CONNECTIONS produce output, and they are
        // matched case-sensitively.
        if (hint.equals("ALL") ||
            hint.equals("SUMMARY") || hint.equals("CONNECTIONS")) {
            reportStatus();
        }
    }	

}
