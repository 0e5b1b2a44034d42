package ca.syberia.apollo.workstation.util;

import ca.syberia.apollo.discovery.NetworkInstrument;
import ca.syberia.util.IP4;

import java.text.ParseException;

/**
 * Specifies an IP address and a port.
 */
public final class IpAddressAndPort
{
    private final String m_ipAddress;
    private final int m_port;

    /**
     * Gets an instance from a string representation in the format "ipAddress:port", or just "ipAddress", which is
     * interpreted as port 80.
     *
     * @param ipAddressAndOptionalPort
     *     the string representation
     *
     * @return the instance
     */
    public static IpAddressAndPort get( String ipAddressAndOptionalPort )
        {
            String trimmedIpAddressAndOptionalPort = ipAddressAndOptionalPort.trim();
            if ( trimmedIpAddressAndOptionalPort.indexOf( ':' ) > 0 ) {
                String[] split = trimmedIpAddressAndOptionalPort.split( ":", -1 );
                return get( split[0], Integer.parseInt( split[1] ) );
            } else {
                return get( trimmedIpAddressAndOptionalPort, 80 );
            }
        }

    /**
     * Gets an instance from an IP address string and a port.
     *
     * @param ipAddress
     *     the IP address
     * @param port
     *     the port
     *
     * @return the instance
     */
    public static IpAddressAndPort get( String ipAddress, int port )
        {
            return new IpAddressAndPort( ipAddress, port );
        }

    /**
     * Gets an instance from an {@code NetworkInstrument}.
     *
     * @param instrument
     *     the instrument
     *
     * @return the instance
     */
    public static IpAddressAndPort get( NetworkInstrument instrument )
        {
            return new IpAddressAndPort( instrument.getAddress().getHostAddress(), instrument.getHttpPort() );	// to eliminate "localhost" instances etc.
        }

    /**
     * Creates an instance from an IP address string and a port.
     *
     * @param ipAddress
     *     the IP address
     * @param port
     *     the port
     */
    public IpAddressAndPort( String ipAddress, int port )
        {
            try {
                // Stores the address as IP4 renders it from its int form. equals and hashCode
                // therefore compare that rendering rather than the caller's text.
                m_ipAddress = IP4.getHostAddress( IP4.getHostAddressAsInt( ipAddress ) );
                m_port = port;
            } catch ( Exception e ) {
                // Callers such as NetworkStoreSpecification.createEndpoint rely on this exception
                // to fall back to a host name lookup. The port is not range-checked.
                throw new IllegalArgumentException( "Invalid ip: " + ipAddress );
            }
        }

    /**
     * Gets the IP address of this instance.
     *
     * @return the IP address
     */
    public String getIpAddress()
        {
            return m_ipAddress;
        }

    @Override
    public boolean equals( Object obj )
        {
            // Exact class match. A null argument or any other type is never equal.
            if ( obj == null || IpAddressAndPort.class != obj.getClass() ) {
                return false;
            }

            IpAddressAndPort ipAddressAndPort = (IpAddressAndPort)obj;

            return this.m_ipAddress.equals( ipAddressAndPort.m_ipAddress ) && ( this.m_port == ipAddressAndPort.m_port );
        }

    @Override
    public int hashCode()
        {
            int result = 17;
            result = 31 * result + m_ipAddress.hashCode();
            result = 31 * result + m_port;
            return result;
        }

    /**
     * Gets the port of this instance.
     *
     * @return the port
     */
    public int getPort()
        {
            return m_port;
        }

    @Override
    public String toString()
        {
            return m_ipAddress + ':' + m_port;
        }
}
