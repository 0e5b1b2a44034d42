package ca.syberia.apollo.core.acq.internal;

import ca.syberia.apollo.core.acq.AbstractBandServer;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Band server for packets generated locally.
 */
public class InternalBandServer extends AbstractBandServer
{
    public static final InetAddress INTERNAL_ADDRESS;
    public static final String PROTOCOL = "local:";
    
    static
    {
        InetAddress address = null;

        try
        {
            // Building the address from raw bytes needs no name lookup. The call fails only for a
            // byte array of illegal length, so a failure here becomes an AssertionError that keeps
            // the cause.
            address = InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 });
        }
        catch (UnknownHostException e)
        {
            throw new AssertionError("Could not determine localhost address") { { initCause(e); } };
        }

        INTERNAL_ADDRESS = address;
    }
    
    private static InternalBandServer s_instance;

    public static InternalBandServer get()
    {
        // The instance is created on the first call and reused after that.
        if (s_instance == null) s_instance = new InternalBandServer();
        return s_instance;
    }

    /**
     * Private constructor. To access the internal band server you just use {@link InternalBandServer#get()}.
     */
    private InternalBandServer()
    {
        super(PROTOCOL, INTERNAL_ADDRESS, 0);
    }

    /*
     * (non-Javadoc)
     * 
     * @see ca.syberia.apollo.core.acq.BandServer#isInternal()
     */
    public final boolean isInternal()
    {
        return true;
    }
}
