package ca.syberia.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A specialized ServerSocket that "calls back" the client.
 * To accomplish this, after the connection to the client is
 * established, it is immediately closed on this end.  Then
 * within a short period of time the server end "calls back"
 * the client.
 **/
public class CallbackServer
    extends ServerSocket
{
    /**
     * Callback delays start at MIN_SLEEP and double on each failure, capped at MAX_SLEEP.
     */
    protected static int MIN_SLEEP = 100;
    protected static int MAX_SLEEP = 2000;

    int maxCallbacks = 5;


    /**
     * A maxTries of zero or less keeps the default of five callbacks.
     */
    public CallbackServer(int port, int backlog, int maxTries)
        throws IOException
    {
        super(port,backlog);

        if (maxTries > 0) maxCallbacks = maxTries;
    }


    /**
     * wait the specified number of milliseconds.
     * This is basically just Thread.sleep but with the exceptions trapped.
     **/
    private static void sleep(int millis)
    {
        try { Thread.sleep(millis); } catch (InterruptedException ie) { }
    }


    /**
     * wait for a client socket to arrive.
     * When a connect is received, it is closed immediately.
     * Then this calls the client back by opening a new Socket
     * with a small delay and repeated retries.
     **/
    public Socket accept()
        throws IOException
    {
        // accept the connection since that is what
        // ServerSocket.accept does
        Socket s = super.accept();
        // Address and port are read before closing, because the callback goes to the same client
        // port.
        InetAddress clientAddr = s.getInetAddress();
        int clientPort = s.getPort();
        // close the connection; we'll "call back" in a second or so
        s.close();

        // now the client is listening, call back to establish connection
        // give the client a little time
        int sleepTime = MIN_SLEEP;
        int tries = 0;
        // With five tries the delays are 100, 200, 400, 800 and 1600 ms, about 3.1 s in all before
        // the IOException. The cap only matters past 1600 ms.
        while (tries < maxCallbacks) {
            sleep(sleepTime);
            // try and return a callback socket
            // if it fails, loop on IOException
            try {
                s = new Socket(clientAddr,clientPort);
                return s;
            } catch (IOException ioe) { }
            // if no connection, lengthen the delay before trying again
            sleepTime *= 2;
            if (sleepTime > MAX_SLEEP) sleepTime = MAX_SLEEP;
            // increment the trys so that we don't loop forever
            tries++;
        }
        // if we got this far, we failed to connect
        throw new IOException("Callback connection refused after "+
            maxCallbacks+" tries");
    }



    /**
     * Connect to a callback server.
     **/
    public static Socket connect(InetAddress addr, int port, int maxWait)
        throws IOException
    {

        // open a connection to the callback server
        Socket s = new Socket(addr,port);
        // get the local port number and close the socket
        int localPort = s.getLocalPort();
        // Closing frees the local port so that a ServerSocket can bind it for the callback.
        s.close();

        // open a server on the local port and wait for the server
        // to call back
        ServerSocket ss = new ServerSocket(localPort,5);
        // A maxWait of zero waits with no limit; otherwise accept throws SocketTimeoutException
        // when the time runs out.
        try {
            ss.setSoTimeout(maxWait);
            s = ss.accept();
        } finally {
            ss.close();
        }

        // we have a connection
        return s;

    }



}
