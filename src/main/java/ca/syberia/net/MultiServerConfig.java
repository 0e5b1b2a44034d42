package ca.syberia.net;

/**
 * The settings of a {@link MultiServer}: the port it listens on, how many connections it serves
 * at once, and whether it calls its clients back.
 **/
public class MultiServerConfig
{
    private final int port;
    private final int maxConn;
    private final boolean callback;

    public MultiServerConfig(int port, int maxConn, boolean callback)
    {
        this.port = port;
        this.maxConn = maxConn;
        this.callback = callback;
    }

    public int getPort()
    {
        return port;
    }

    public int getMaxConn()
    {
        return maxConn;
    }

    public boolean isCallback()
    {
        return callback;
    }
}
