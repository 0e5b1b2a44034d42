/*
 * Sends discovery datagrams from a socket bound to the configured local interface at the discovery
 * port plus one. The socket is opened on first use and kept until close. isOkay and
 * getNotOkayReason check health by trying to create the socket. The send methods log failures with
 * throttling and never throw them.
 */
package ca.syberia.apollo.discovery.transport.udp;

import ca.syberia.apollo.discovery.transport.DiscoverySendTransport;
import ca.syberia.util.Log;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class UdpDiscoverySendTransport
      extends AbstractUdpDiscoveryTransport
      implements DiscoverySendTransport
{
   private DatagramSocket m_sendSocket;
   /**
    * Counts consecutive send failures; a successful send resets it.
    */
   private int m_numSendingErrors = 0;

   public UdpDiscoverySendTransport(byte[] destination, int port, InetAddress networkInterface)
   {
      super(destination, port, networkInterface);
   }

   @Override
   public boolean isOkay()
   {
      try
      {
         // Opening the socket is the check itself, so calling isOkay may bind the socket.
         return getSendSocket() != null;
      }
      catch (IOException e)
      {
         return false;
      }
   }

   @Override
   public String getNotOkayReason()
   {
      if(!isOkay())
      {
         StringBuilder reason = new StringBuilder();
         reason.append("Cannot send to ");
         // getHostName may do a reverse DNS lookup for the destination.
         reason.append(getDestination().getHostName());
         reason.append(':');
         reason.append(getPort());
         if(getNetworkInterfaceName() != null)
         {
            reason.append(" on interface ");
            reason.append(getNetworkInterfaceName());
         }
         // Tries socket creation again to learn the cause. If it succeeds this time, null is
         // returned even though isOkay just failed.
         try
         {
            getSendSocket();
            return null;
         }
         catch (BindException e)
         {
            // BindException means the local address and port could not be bound, for example
            // because they are already in use.
            reason.append(" because another application is likely already sending to it");
         }
         catch (IOException e)
         {
            reason.append(" because ");
            if(e.getMessage() != null)
               reason.append(e.getMessage());
            else
               reason.append(e.toString());
         }
         return reason.toString();
      }
      return null;
   }

   @Override
   public void sendMessageToPort(InetAddress destination, int port, byte[] message)
   {
      // Null means the configured discovery destination.
      if(destination == null)
         destination = getDestination();
      try
      {
         getSendSocket().send(new DatagramPacket(message, message.length, destination, port));
         // Resetting the count makes the next failure log as a first failure again.
         m_numSendingErrors = 0;
      }
      catch (IOException e)
      {
         m_numSendingErrors++;
         // Logs the first failure and then every hundredth one in a run of failures.
         if(m_numSendingErrors == 1)
            Log.warning(this, 12, "Error sending discovery message (" + (message == null ? "null" : message.length + " bytes") + ") to " + destination.getHostAddress() + ':' + port, e);
         else if(m_numSendingErrors % 100 == 0)
            Log.warning(this, 13, "Still cannot send discovery message to " + destination.getHostAddress() + ':' + port + " after " + m_numSendingErrors + " attempts.", e);
      }
   }
   
   @Override
   public void sendMessage(InetAddress destination, byte[] message)
   {
      // Sends to the configured discovery port.
      sendMessageToPort(destination, getPort(), message);
   }
   
   @Override
   public void close()
   {
      if(m_sendSocket != null)
         m_sendSocket.close();
   }

   private DatagramSocket getSendSocket()
      throws IOException
   {
      if(m_sendSocket == null)
      {
         initSendSocket();
      }
      return m_sendSocket;
   }

   private void initSendSocket()
      throws IOException
   {
         // Binds one port above the discovery port; port 5000 gives a local port of 5001. A null
         // interface address gives the wildcard address.
         InetSocketAddress ifaceSocketAddress = new InetSocketAddress(getNetworkInterface(), getPort()+1);
         // Created unbound so that address reuse can be set before binding, since the option has
         // no effect once the socket is bound.
         DatagramSocket socket = new DatagramSocket(null);
         try
         {
            socket.setReuseAddress(true);
            // Reading the option back shows whether the platform ignored it; binding goes ahead
            // either way.
            if (!socket.getReuseAddress()) {
               Log.info(this, 14, "UDP address reuse is not supported.");
            }
            socket.bind(ifaceSocketAddress);
         }
         catch (IOException e)
         {
            // Closes the unbound or half-set-up socket so its descriptor is released, then
            // rethrows to the caller.
            socket.close();
            throw e;
         }
         m_sendSocket = socket;
         if (Log.isDebug())
         {
            // The remote address logs as null because this socket is never connected.
            Log.debug(this, 11, "Created discovery send socket: " +
                                                                                     m_sendSocket.getLocalSocketAddress() +
                                                                                     " -> " +
                                                                                     m_sendSocket.getRemoteSocketAddress());
         }
   }
}
