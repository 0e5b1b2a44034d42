/*
 * Supplies the HTTP destination for NP streaming from the configured IP address and port. The
 * resolved address is cached until resetAll clears it, so it is rebuilt after the configuration is
 * reset. Instances are made through create, which runs init after construction.
 */
package ca.syberia.apollo.core.acq.streaming.http.np;

import ca.syberia.apollo.core.acq.streaming.np.AbstractNpStreamingResourceHelper;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.util.IP4;
import ca.syberia.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class NpHttpStreamingResourceHelperImpl
    extends AbstractNpStreamingResourceHelper
    implements NpHttpStreamingResourceHelper
{

    private InetAddress m_destinationAddress;


    /**
     * The constructor is protected, so this is the normal way to get a fully initialised helper.
     */
    public static NpHttpStreamingResourceHelperImpl create(InstrumentId id, NmxField entry)
    {
        NpHttpStreamingResourceHelperImpl helper = new NpHttpStreamingResourceHelperImpl(id, entry);
        helper.init();
        return helper;
    }


    protected NpHttpStreamingResourceHelperImpl(InstrumentId owner, NmxField entry)
    {
        super(owner, entry);
    }

    @Override
    public String getDestinationDescription()
    {
        InetAddress address = getDestinationAddress();
        // If resolution failed, the raw configured IP value is used, so a description can still be
        // built.
        String host = (address != null) ? address.getHostAddress() : String.valueOf(getIpAddress());
        return "http://" + host + ":" + getDestinationPort();
    }


    @Override
    protected void resetAll()
    {
        super.resetAll();

        // Clearing the cache makes the next getDestinationAddress resolve the address again from
        // the current settings.
        m_destinationAddress = null;
    }


    @Override
    public InetAddress getDestinationAddress()
    {
        if (m_destinationAddress == null)
        {
            try
            {
                // On failure the cache stays null, so the method logs and returns null, and
                // resolution is tried again on the next call.
                m_destinationAddress = IP4.getInetAddressFromNumeric(getIpAddress().toString());
            }
            catch (UnknownHostException e)
            {
                Log.error(this, 1, "Could not determine destination address for " + getName(), e);
            }
        }
        return m_destinationAddress;
    }

    @Override
    public int getDestinationPort()
    {
        return getPortNumber().intValue();
    }
}
