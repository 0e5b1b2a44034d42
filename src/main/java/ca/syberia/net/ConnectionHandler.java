package ca.syberia.net;

import ca.syberia.util.Log;
import ca.syberia.util.Runner;

import java.io.IOException;
import java.net.Socket;

/**
 * Serves one connection accepted by a {@link MultiServer}, on its own thread. Subclasses put the
 * conversation in run() and keep going while stayAlive is true; stopping the handler also closes
 * its socket, which ends a blocked read.
 **/
public abstract class ConnectionHandler
    extends Runner
{
    private final Socket socket;

    protected ConnectionHandler(Socket socket)
    {
        super("ConnectionHandler " + describe(socket));
        this.socket = socket;
    }

    private static String describe(Socket socket)
    {
        return socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
    }

    public Socket getSocket()
    {
        return socket;
    }

    /**
     * The address and port of the peer.
     */
    public String connectionName()
    {
        return describe(socket);
    }

    public void stop()
    {
        super.stop();
        try {
            socket.close();
        } catch (IOException ioe) {
            Log.report(this,1,3,
                "Unable to close connection to "+connectionName()+": "+ioe.getMessage());
        }
    }

    public String toString()
    {
        return connectionName()+(isAlive() ? " (running)" : " (stopped)");
    }
}
