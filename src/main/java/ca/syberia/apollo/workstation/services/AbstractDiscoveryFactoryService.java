/*
 * Builds UDP network discovery for one address and port. createNetworkDiscovery wraps the address,
 * the port and default transport parameters in the inner factory and passes it to the subclass's
 * createDiscovery. The inner factory parses the dotted address once into an InetAddress. Every
 * listen-reply or send transport it creates reuses that address and port, together with the
 * interface addresses passed to it.
 */
package ca.syberia.apollo.workstation.services;

import ca.syberia.apollo.discovery.NetworkDiscovery;
import ca.syberia.apollo.discovery.NetworkDiscoveryTransportFactory;
import ca.syberia.apollo.discovery.transport.AbstractNetworkDiscoveryTransportFactory;
import ca.syberia.apollo.discovery.transport.DiscoverySendTransport;
import ca.syberia.apollo.discovery.transport.DiscoveryTransport;
import ca.syberia.apollo.discovery.transport.DiscoveryTransportParamsBean;
import ca.syberia.apollo.discovery.transport.udp.UdpDiscoveryListenReplyTransport;
import ca.syberia.apollo.discovery.transport.udp.UdpDiscoverySendTransport;
import ca.syberia.util.IP4;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;

public abstract class AbstractDiscoveryFactoryService implements DiscoveryFactoryService {

  /**
   * Every discovery built here uses the fixed values from DefaultDiscoveryTransportParameters.
   */
  @Override
  public final NetworkDiscovery createNetworkDiscovery(String address, int port) {

    return createDiscovery(new DiscoveryStoreSpecTransportFactory(address, port, new DefaultDiscoveryTransportParameters()));
  }

  /**
   * Subclasses decide how the discovery is assembled. The factory they receive is a non-static
   * inner instance, so it is bound to this service object.
   */
  protected abstract NetworkDiscovery createDiscovery(DiscoveryStoreSpecTransportFactory transportFactory);

  /**
   * Binds one address and port for createDiscovery implementations, and is built with
   * getAllInterfaceNames().
   */
  public class DiscoveryStoreSpecTransportFactory  extends AbstractNetworkDiscoveryTransportFactory 
         implements NetworkDiscoveryTransportFactory {
      private final InetAddress m_inetAddress;

      private final int m_innerPort;

      public DiscoveryStoreSpecTransportFactory(String ipAddress,
          int port,
          DiscoveryTransportParamsBean paramsBean) {
        // The call to super must come first, so the interface names are gathered before the
        // address text is parsed. A bad address therefore fails only after that call.
        super(getAllInterfaceNames(), paramsBean);
        
        try {
          // Each parsed octet is masked to its low eight bits, so an octet of 200 is stored as
          // byte -56.
          short[] ipAddressShorts = IP4.getAddressAsShortArray(ipAddress);
          byte[] ipAddressBytes = new byte[ipAddressShorts.length];
          for (int i = 0; i < ipAddressShorts.length; i++) {
            ipAddressBytes[ i ] = (byte) (0xff & ipAddressShorts[ i ]);
          }
          
          // getByAddress rejects only a wrong byte count. Bad text has already failed with
          // ParseException, and both end as IllegalArgumentException.
          m_inetAddress = InetAddress.getByAddress(ipAddressBytes);
          m_innerPort = port;
        }
        catch (UnknownHostException uhe) {
          throw new IllegalArgumentException("Invalid number of bytes in IP address " + ipAddress,
              uhe);
        }
        catch (ParseException pe) {
          // The parser's message is kept in the text, and the ParseException stays attached as the
          // cause.
          throw new IllegalArgumentException("Invalid IP address -- " + pe.getMessage(), pe);
        }
      }

      @Override
      public InetAddress getInetAddress() {
        return m_inetAddress;
      }

      @Override
      public int getPort() {
        return m_innerPort;
      }

      @Override
      protected DiscoveryTransport createListenReplyTransport(InetAddress[] ifaceAddresses,
          long waitMillis) {
        // The listener is given the stored address bytes, the port and the wait time, so it serves
        // every supplied interface on the same address and port.
        return UdpDiscoveryListenReplyTransport.getForInterfaceAddresses(m_inetAddress.getAddress(),
            m_innerPort,
            ifaceAddresses,
            waitMillis);
      }

      @Override
      protected DiscoverySendTransport createSendTransport(InetAddress ifaceAddress) {
        // Each send transport is bound to a single interface address but targets the same stored
        // address and port.
        return new UdpDiscoverySendTransport(m_inetAddress.getAddress(),
            m_innerPort,
            ifaceAddress);
      }

      @Override
      protected boolean shouldRecreateTransport(DiscoveryTransport t) {
        // Always false, so this factory never marks an existing transport for recreation.
        return false;
      }
    }

}
