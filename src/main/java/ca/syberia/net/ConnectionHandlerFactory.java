package ca.syberia.net;

import java.io.IOException;
import java.net.Socket;

/**
 * Makes the handler of each connection a {@link MultiServer} accepts.
 **/
public interface ConnectionHandlerFactory
{
    /**
     * A handler for the connection on the socket; it is started by the server.
     */
    ConnectionHandler createHandler(Socket socket)
        throws IOException;
}
