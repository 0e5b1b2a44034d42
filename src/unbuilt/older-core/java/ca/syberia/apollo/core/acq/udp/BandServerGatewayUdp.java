package ca.syberia.apollo.core.acq.udp;

import ca.syberia.apollo.core.acq.BandServerGateway;
import ca.syberia.apollo.core.acq.DataRequest;
import ca.syberia.apollo.core.acq.DataResponse;
import ca.syberia.apollo.core.nt.ByteConsumer;
import ca.syberia.apollo.core.nt.UdpDataSender;
import ca.syberia.packet.nc.ReTxNCPacket;
import ca.syberia.util.ByteArray;
import ca.syberia.util.ProgressMonitor;

import java.io.IOException;

/**
 *  Sends requests for data retransmission as NP packets over UDP.
 *
 *  Takes the ip address and port as parameters
 *  Picks sequence numbers
 */
public class BandServerGatewayUdp implements BandServerGateway
{
  // -----------------------------------------------------------------
  private final String m_ipAddress;
  private final int m_port;
  private final ByteConsumer m_dataSender;

  // Sequence numbers are shared by all instances; guarded by s_lock
  private static int s_nextSeqNo = 1;
  /**
   * The lock is static, so every gateway in the process shares one counter and one lock.
   */
  private static Object s_lock = new Object();

  
  // -----------------------------------------------------------------
  public BandServerGatewayUdp(String ipAddress, int port) throws IOException
  {
    m_ipAddress = ipAddress;
    m_port = port;
    // This constructor opens its own UdpDataSender and can fail with IOException; the other
    // constructor uses the sender it is given.
    m_dataSender = new UdpDataSender(ipAddress, port);
  }

  
  // -----------------------------------------------------------------
  /**
   *  Uses the given ByteConsumer instead of creating a UdpDataSender
   */
  public BandServerGatewayUdp( String ipAddress, int port, ByteConsumer byteConsumer )
  {
    m_ipAddress = ipAddress;
    m_port = port;
    m_dataSender = byteConsumer;
  }
  
  
  // -----------------------------------------------------------------
  /**
   *  Send a retransmission request for the requested packets
   */
  public DataResponse requestPackets(DataRequest request, ProgressMonitor monitor) throws IOException
  {
    // The packet time is in nanoseconds: milliseconds times 1000000L, so 1500 ms becomes
    // 1500000000 ns.
    int seqNo;
    synchronized( s_lock )
    {
      // The number is read and incremented under the lock, so no two requests from any instance
      // get the same number. After Integer.MAX_VALUE it wraps to a negative value.
      seqNo = s_nextSeqNo++;
    }
    
    //
    // Generate retransmission packet
    //
    ReTxNCPacket reTxPacket = ReTxNCPacket.createReTxNCCommand(
        seqNo,
        System.currentTimeMillis() * 1000000L, 
        request.getOriginator(),
        request.getBandId(),
        request.getSequenceRange(),
        request.getTime()
      );
    
    ByteArray requestBytes = new ByteArray( reTxPacket.getCopyOfPacketAsBytes() );
    
    try
    {
      return putRequestBytes(requestBytes);    
    }
    finally
    {
      // The finally block sets progress to 100 even when sending throws or returns null. The
      // monitor must not be null.
      monitor.setPercentDone( 100 );
    }

  }
  

  // -----------------------------------------------------------------
  /**
   *  Hands the request bytes to the data sender.
   *  Returns null if the sender failed, otherwise an accepted response.
   */
  protected final DataResponse putRequestBytes(ByteArray requestBytes)
  {
    // 
    // Send over UDP
    //
    int putResult = m_dataSender.put(requestBytes);
    
    // Only -1 counts as a failed send; any other result, including 0, is treated as accepted.
    if( putResult == -1 )
    {
      return null;
    }
    else
    {
      // This only acknowledges that the request was handed to the sender; no packet data comes
      // back on this path.
      return new DataResponse(202, 0);      
    }
  }
  

  
  // -----------------------------------------------------------------
  public String getIpAddress()
  {
    StringBuffer sb = new StringBuffer();
    sb.append(m_ipAddress);
    sb.append(':');
    sb.append(m_port);
    return sb.toString();
  }

  
  // -----------------------------------------------------------------
  public long getOldestPacketTime()
  {
    // arbitrary time in past
    return 1097539200000000000L;    // 12 Oct 2004 00:00:00 GMT in nanos  
  }

  
  // -----------------------------------------------------------------
  public void refreshOldestPacketTime() throws Exception
  {
    // method has no effect
  }

  
  // -----------------------------------------------------------------
  

}
