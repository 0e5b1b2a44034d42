/*
 * Reads the NP UDP streamer's configuration and turns its address, port and optional multicast TTL
 * into a UdpDestination. getDestination builds that object on the first successful call and caches
 * it in a volatile field. resetAll clears the cache so the next call rebuilds it from current
 * values. getDestinationDescription gives a text form that never throws.
 */
package ca.syberia.apollo.core.acq.streaming.udp.np;

import ca.syberia.apollo.core.acq.streaming.np.AbstractNpStreamingResourceHelper;
import ca.syberia.apollo.core.nt.UdpDestination;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.util.IP4;
import ca.syberia.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Helper class to gather resource configuration data for the NP UDP streamer.
 * 
 */
public class NpUdpStreamingResourceHelperImpl extends AbstractNpStreamingResourceHelper
    implements NpUdpStreamingResourceHelper
{

    /**
     * Null until the first successful build, and again after resetAll.
     */
    private volatile UdpDestination m_destination;
    
    /**
     * init runs straight after construction, so callers always get an initialised helper.
     */
    public static NpUdpStreamingResourceHelperImpl create( final InstrumentId instrumentId, 
                                                           final NmxField resourceName)
    {
        NpUdpStreamingResourceHelperImpl helper = new NpUdpStreamingResourceHelperImpl( instrumentId, resourceName );
        helper.init();
        return helper;
    }
    
    protected NpUdpStreamingResourceHelperImpl( final InstrumentId instrumentId, 
                                                final NmxField resourceName)
    {
        super( instrumentId, resourceName );
    }

    protected void resetAll()
    {
        super.resetAll();
        m_destination = null;
    }


    
    /**
     * A null destination and an unresolvable host both produce the same fallback text.
     */
    public String getDestinationDescription()
    {
        try
        {
            final UdpDestination destination = getDestination();
            if (destination == null)
            {
                return "Unknown destination";
            }
            return "udp:" + destination.toString();
        }
        catch (UnknownHostException e)
        {
            return "Unknown destination";
        }
    }
    
    public UdpDestination getDestination()
        throws UnknownHostException
    {
        // The volatile field is read once into a local, so the null check and the return see the
        // same value.
        UdpDestination destination = m_destination;
        if( destination == null )
        {
            try
            {
                // With no TTL configured, multicastTtl is null and the two-argument constructor
                // below is chosen.
                final NmxNumber multicastTtl = getNumber(
                    getResourceValueWithType(PredefinedTokens.NMX_TYPE_NETWORK_TTL));
                
                // If getPortNumber returns null, the resulting NullPointerException lands in the
                // general catch and the method returns null.
                final int port = this.getPortNumber().intValue();

                final InetAddress ipAddress = 
                        IP4.getInetAddressFromNumeric(getIpAddress().toString());

                if (multicastTtl != null)
                {
                	m_destination = destination =
                	        new UdpDestination(ipAddress, port, multicastTtl.intValue());
                }
                else
                {
                	m_destination = destination = new UdpDestination(ipAddress, port);
                }
            }
            catch (UnknownHostException e)
            {
                // Rethrown so callers can tell an unresolvable address from other configuration
                // errors, which are logged and give null; a null result is not cached, so the next
                // call tries again.
                throw e;
            }
            catch (Exception e)
            {
                Log.warning(this, 5, "Could not load UDP destination information", e );
                return null;
            }
        }
        
        return destination;
    }
}
