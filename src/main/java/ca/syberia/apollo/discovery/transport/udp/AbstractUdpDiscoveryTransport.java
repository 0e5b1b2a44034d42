/*
 * Holds the destination address, port and optional local interface that the UDP discovery
 * transports share, all fixed in the constructor. The raw destination bytes become an InetAddress
 * once. If that conversion fails, a warning is logged and the destination stays null. Subclasses
 * call isMulticast to choose socket behaviour from the destination's address type.
 */
package ca.syberia.apollo.discovery.transport.udp;

import ca.syberia.apollo.discovery.transport.DiscoveryTransport;
import ca.syberia.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;

public abstract class AbstractUdpDiscoveryTransport
      implements DiscoveryTransport
{
   private final InetAddress m_destination;
   private final int m_port;
   private final InetAddress m_networkInterface;
   
   /**
    * The interface may be null; getNetworkInterfaceName then reports null instead of an address.
    */
   public AbstractUdpDiscoveryTransport(byte[] destination, int port, InetAddress networkInterface)
   {
      m_port = port;
      m_destination = getInetAddress(destination);
      m_networkInterface = networkInterface;
   }
   
   @Override
   public int getPort() 
   {
      return m_port; 
   }

   @Override
   public InetAddress getDestination() 
   {
      return m_destination; 
   }
   
   @Override
   public InetAddress getNetworkInterface()
   {
      return m_networkInterface;
   }
   
   @Override
   public String getNetworkInterfaceName() 
   {
      InetAddress networkInterface = getNetworkInterface();
      if(networkInterface == null)
         return null;

      return networkInterface.getHostAddress();
   }
   
   protected boolean isMulticast()
   {
      return getDestination().isMulticastAddress();
   }

   private InetAddress getInetAddress(byte[] address)
   {
      try 
      {
         // A 4-byte array gives an IPv4 address and a 16-byte array an IPv6 one; any other length
         // throws UnknownHostException, caught below.
         return InetAddress.getByAddress(address);
      }
      catch (UnknownHostException e) 
      {
         if(Log.isWarning()) Log.warning(this, 3, "Could not create discovery address: " + address, e);
         return null;
      }
   }
   
   @Override
   public String toString()
   {
      return "Udp Discovery for " + getDestination() + ":" + getPort();
   }
   

}
