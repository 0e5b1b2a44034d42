/*
 * Listens for discovery datagrams on the configured UDP port and answers them from that same
 * socket. The static factories build the list of local addresses to listen on: the wildcard
 * address, explicit addresses, the addresses of named interfaces, or those of all interfaces. The
 * private constructor then tries to open the socket at once. For a multicast destination the
 * socket joins the group on each IPv4 address in the list; otherwise a plain socket is bound to
 * the port. A failed open is counted and logged, and getListenSocket retries it on each later
 * receive or reply.
 */
package ca.syberia.apollo.discovery.transport.udp;

import ca.syberia.apollo.discovery.DiscoveryPacket;
import ca.syberia.apollo.discovery.message.BinaryDiscoveryMessage;
import ca.syberia.apollo.discovery.message.DiscoveryMessage;
import ca.syberia.apollo.discovery.transport.AbstractNetworkDiscoveryTransportFactory;
import ca.syberia.apollo.discovery.transport.DiscoveryListenTransport;
import ca.syberia.apollo.discovery.transport.DiscoveryReplyTransport;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.IpAddressField;
import ca.syberia.field.NmxTime;
import ca.syberia.util.Log;
import ca.syberia.util.NetworkHelper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class UdpDiscoveryListenReplyTransport
   extends AbstractUdpDiscoveryTransport
   implements DiscoveryListenTransport, DiscoveryReplyTransport
{
   /**
    * The IPv4 wildcard address. As the only listen address it makes joinMulticastGroup join
    * without naming an interface, and sendReply writes it into the reply body.
    */
   private final static byte[] DEFAULT_INTERFACE_IP = new byte[] { 0, 0, 0, 0 };
   private DatagramSocket m_listenSocket;
   private final long m_waitMillis;
   /**
    * Counts failed socket creations so that only the first failure and every hundredth one are
    * logged.
    */
   private int m_numListenInitErrors = 0;
   /**
    * Local addresses to join the multicast group on; joinMulticastGroup skips entries that are not
    * IPv4.
    */
   private final List<InetAddress> m_networkInterfaces;
   /**
    * Cached "{a+b}" form of the listen addresses, built on the first call to
    * getNetworkInterfaceName.
    */
   private String m_myName;
   
   /**
    * Listens only on the wildcard address, so the group is joined on the socket's default
    * interface.
    */
   static UdpDiscoveryListenReplyTransport getForDefaultGatewayInterface(byte[] discoveryAddress, int discoveryPort, long waitMilliSeconds)
   {
      List<InetAddress> interfaces = new ArrayList<InetAddress>(1);

      try
      {
         interfaces.add(InetAddress.getByAddress(DEFAULT_INTERFACE_IP));
      }
      catch(UnknownHostException e)
      {
         //This should never happen for "0.0.0.0".
      }

      return new UdpDiscoveryListenReplyTransport(discoveryAddress, discoveryPort, interfaces, waitMilliSeconds);
   }

   public static UdpDiscoveryListenReplyTransport getForInterfaceAddresses(byte[] discoveryAddress, 
                                                                     int discoveryPort, 
                                                                     InetAddress[] interfaceAddresses,
                                                                     long waitMilliSeconds)
   {
      // Copies the array into a new list, so later changes to the caller's array do not reach this
      // transport.
      List<InetAddress> interfaces = new ArrayList<InetAddress>(interfaceAddresses.length);

      for (InetAddress addresse : interfaceAddresses)
      {
         interfaces.add(addresse);
      }

      return new UdpDiscoveryListenReplyTransport(discoveryAddress, discoveryPort, interfaces, waitMilliSeconds);
   }

   public static UdpDiscoveryListenReplyTransport getForInterfaceNames(byte[] discoveryAddress,
                                                                int discoveryPort,
                                                                String[] interfaceNames,
                                                                long waitMilliSeconds)
   {
      // Resolves the named interfaces to addresses with the factory helper, then behaves like
      // getForInterfaceAddresses.
      InetAddress[] addresses = AbstractNetworkDiscoveryTransportFactory.getAllIPv4InterfaceAddresses(interfaceNames);
      return getForInterfaceAddresses(discoveryAddress, discoveryPort, addresses, waitMilliSeconds);
   }

   public static UdpDiscoveryListenReplyTransport getForAllInterfaces(byte[] discoveryAddress,
                                                               int discoveryPort, long waitMilliSeconds)
   {
      String[] interfaceNames = AbstractNetworkDiscoveryTransportFactory.getAllInterfaceNames();
      return getForInterfaceNames(discoveryAddress, discoveryPort, interfaceNames, waitMilliSeconds);
   }

   private UdpDiscoveryListenReplyTransport(byte[] discoveryAddress, 
                               int discoveryPort, 
                               List<InetAddress> networkInterfaces,
                               long waitMilliSeconds)
   {
      // Passes no interface because this class overrides getNetworkInterface and
      // getNetworkInterfaceName with its own sources.
      super(discoveryAddress, discoveryPort, null);
      m_waitMillis = waitMilliSeconds;
      m_networkInterfaces = networkInterfaces;
      // A failure here only leaves m_listenSocket null; the constructor does not throw.
      initListenSocket();
      
   }

   @Override
   public DiscoveryPacket receiveMessage(int maxMessageSize)
      throws IOException
   {
      DatagramSocket socket = getListenSocket();
      if(socket != null)
      {
         // Each call gets a new buffer. A datagram longer than maxMessageSize is cut short: with
         // 512 and a 600-byte datagram, only 512 bytes arrive.
         byte buffer[] = new byte[maxMessageSize];
         DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
         // Blocks until a datagram arrives. On a multicast socket the m_waitMillis timeout makes
         // this throw SocketTimeoutException, an IOException, to the caller. A plain socket has no
         // timeout.
         socket.receive(packet);
         // getLength, not the buffer size, marks how many bytes of the data are valid.
         return new DiscoveryPacket(packet.getAddress(), packet.getPort(), packet.getData(), packet.getLength(), socket.getLocalAddress());
      }
      else
      {
         // Null means the socket still could not be created; the next call tries again.
         return null;
      }
   }
   
   @Override
   public void sendReply(InetAddress toAddress, int toPort, InstrumentId thisId, int httpPort, NmxTime bootTime) throws IOException
   {
      // The reply's address field is the wildcard address, not the address of the interface that
      // received the request.
      DiscoveryMessage message = BinaryDiscoveryMessage.createReply(thisId, IpAddressField.get(DEFAULT_INTERFACE_IP), httpPort, bootTime);
      // Sending from the listen socket gives the reply the discovery port as its source port.
      getListenSocket().send(new DatagramPacket(message.getData(), message.getData().length, toAddress, toPort));
   }
   
   @Override
   public void close()
   {
      if(m_listenSocket != null)
         m_listenSocket.close();
   }

   private DatagramSocket getListenSocket()
   {
      if(m_listenSocket == null)
      {
         initListenSocket();
      }
      return m_listenSocket;
   }

   private void initListenSocket()
   {
      try
      {
         DatagramSocket socket;
         if(isMulticast())
         {
            // Binds the wildcard address on the discovery port; MulticastSocket turns on address
            // reuse before binding.
            MulticastSocket multicastSocket = new MulticastSocket(getPort());
            joinMulticastGroup(multicastSocket);
            // A wait of 0 means receive blocks with no timeout.
            multicastSocket.setSoTimeout((int )m_waitMillis);
            socket = multicastSocket;
            if(Log.isDebug()) Log.debug(this, 11, "Created discovery multicast listen socket: " + multicastSocket.getLocalSocketAddress() +
                                      " on interface: " +  multicastSocket.getInterface());
         }
         else
         {
            socket = new DatagramSocket(getPort());
         }

         // Stored only after every setup step succeeds, so a socket that threw part way is never
         // kept.
         m_listenSocket = socket;
      }
      catch (Exception e)
      {
         m_numListenInitErrors++;
         // The first failure is logged, and after that only the 100th, 200th and so on.
         if(m_numListenInitErrors == 1)
            Log.warning(this, 5, "Error creating listening socket for discovery on " + getNetworkInterfaceName() + ':' + getPort(), e);
         else if(m_numListenInitErrors % 100== 0)
            Log.warning(this, 6, "Still cannot create listen socket for discovery after " + m_numListenInitErrors + " attempts on " + getNetworkInterfaceName() + ':' + getPort(), e);
      }
   }

   private void joinMulticastGroup(MulticastSocket multicastSocket)
   {
      InetAddress destination = getDestination();
      InetSocketAddress groupSocketAddress = new InetSocketAddress(destination, getPort());
      for (InetAddress address : m_networkInterfaces)
      {
         if(address instanceof Inet4Address)
         {
            try
            {
               // A specific address is mapped to its network interface and the group is joined
               // there. An address that belongs to no interface gives null and is skipped without
               // a log.
               if(!address.isAnyLocalAddress())
               {
                  NetworkInterface networkInterface = NetworkInterface.getByInetAddress(address);
                  if(networkInterface != null)
                     multicastSocket.joinGroup(groupSocketAddress, networkInterface);
               }
               else
               {
                  // The wildcard address names no interface, so the group is joined on the
                  // socket's default interface.
                  multicastSocket.joinGroup(destination);
               }
            }
            catch (IOException e)
            {
               // A failure on one address is logged, and the loop goes on to the rest.
               Log.warning(this, 12, "Could not join group " + groupSocketAddress.toString() + " on the interface with address " + address.getHostAddress(), e);
            }
         }
      }
   }

   /**
    * Reports NetworkHelper's default interface address, not the listen list; returns null when
    * that lookup throws UnknownHostException.
    */
   @Override
   public InetAddress getNetworkInterface() 
   {
      try
      {
         return NetworkHelper.getDefaultInterfaceAddress();
      }
      catch(UnknownHostException e)
      {
         return null;
      }
   }

   private void setNetworkInterfaceName()
   {
      StringBuilder out = new StringBuilder();
      out.append("{");
      for (InetAddress addr : m_networkInterfaces)
      {
         out.append(addr.getHostAddress());
         out.append("+");
      }
      m_myName = out.substring(0, out.length()-1)  + "}";
   }

   @Override
   public String getNetworkInterfaceName()
   {
      // Built once. The list is private and fixed after construction, so the cached name stays
      // valid.
      if(m_myName == null)
         setNetworkInterfaceName();
      return m_myName;
   }
}
