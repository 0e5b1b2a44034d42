/*
 * Encodes and decodes discovery messages in a fixed big-endian layout: a 4-byte type, a 4-byte
 * instrument id, an optional 2-byte HTTP port and an optional 8-byte boot time in nanoseconds.
 * Static factory methods build queries, announcements and replies. parse turns a received datagram
 * back into a message and takes the IP address from the sender rather than from the bytes. getData
 * writes the shortest layout that still carries a non-default port or a boot time. parse fills
 * absent or zero fields with the default port and no boot time, so the trailing fields can be
 * dropped without losing information.
 */
package ca.syberia.apollo.discovery.message;

import ca.syberia.field.InstrumentId;
import ca.syberia.field.IpAddressField;
import ca.syberia.field.NmxInstrumentId;
import ca.syberia.field.NmxTime;
import ca.syberia.util.BigEndian;

import java.net.InetAddress;

public class BinaryDiscoveryMessage extends DiscoveryMessage
{
  /**
   * The offsets give the layout: type in bytes 0-3, id in 4-7, port in 8-9 and boot time in 10-17.
   */
  private static final int OFFSET_TYPE = 0; 
  private static final int OFFSET_ID = OFFSET_TYPE+4;
  private static final int OFFSET_HTTP_PORT = OFFSET_ID+4;
  private static final int OFFSET_BOOTTIME = OFFSET_HTTP_PORT+2;

  /**
   * The three lengths getData produces are 8, 10 and 18 bytes; parse accepts any length from 8 up
   * and ignores bytes past the last field it reads.
   */
  private static final int MIN_MESSAGE_SIZE = OFFSET_ID+4;
  private static final int MESSAGE_SIZE_WITH_HTTP_PORT = OFFSET_HTTP_PORT+2;
  private static final int MESSAGE_SIZE_WITH_BOOTTIME = OFFSET_BOOTTIME+8;
  
  public static BinaryDiscoveryMessage createQuery(InstrumentId id)
  {
    // The port -1 is never written, because getData adds a port only for announcements and replies
    // or when a boot time is set, and this query has neither.
    return new BinaryDiscoveryMessage(MESSAGE_QUERY, id, null, -1, null);
  }
  
  public static BinaryDiscoveryMessage createAnnouncement(InstrumentId id, int httpPort)
  {
    return createAnnouncement(id, httpPort, null);
  }
  
  public static BinaryDiscoveryMessage createAnnouncement(InstrumentId id, 
      int httpPort, NmxTime bootTime)
  {
    return new BinaryDiscoveryMessage(MESSAGE_ANNOUNCEMENT, id, null, httpPort, bootTime);
  }
  
  /**
   * @deprecated Use {@link #createSimulatedReceivedAnnouncement(InstrumentId, IpAddressField, int, NmxTime)}
   * Creates an announcement as if received from the given address.
   */
  @Deprecated
  public static BinaryDiscoveryMessage createSimulatedReceivedAnnouncement(InstrumentId id,
      IpAddressField ipAddress, int httpPort)
  {
    return createSimulatedReceivedAnnouncement(id, ipAddress, httpPort, null);
  }
  
  public static BinaryDiscoveryMessage createSimulatedReceivedAnnouncement(InstrumentId id,
      IpAddressField ipAddress, int httpPort, NmxTime bootTime)
  {
    // Builds an announcement with a preset address, the same shape parse yields for an
    // announcement received from that address.
    return new BinaryDiscoveryMessage(MESSAGE_ANNOUNCEMENT, id, ipAddress, httpPort, bootTime);
  }
  
  @Deprecated
  public static BinaryDiscoveryMessage createReply(InstrumentId id, IpAddressField ipAddress,
      int httpPort)
  {
    return createReply(id, ipAddress, httpPort, null);
  }

  public static BinaryDiscoveryMessage createReply(InstrumentId id, IpAddressField ipAddress,
      int httpPort, NmxTime bootTime)
  {
    return new BinaryDiscoveryMessage(MESSAGE_REPLY, id, ipAddress, httpPort, bootTime);
  }
  
  private BinaryDiscoveryMessage(int type, InstrumentId id, IpAddressField ipAddress,
      int httpPort, NmxTime bootTime)
  {
    super(type, id, ipAddress, httpPort, bootTime);
  }
  
  /**
   * Returns null when the buffer is shorter than 8 bytes or the type is not a query, announcement
   * or reply. The IP address comes from the sender,
   * not the payload, so address must be non-null.
   */
  public static BinaryDiscoveryMessage parse(byte[] buffer, InetAddress address)
  {
    if (buffer.length >= MIN_MESSAGE_SIZE)
    {
      int type = BigEndian.readInt(buffer, OFFSET_TYPE);
      if (type != MESSAGE_QUERY && !isAnnouncementOrReply(type))
        return null;
      int id = BigEndian.readInt(buffer, OFFSET_ID);
      int httpPort = DEFAULT_HTTP_PORT;
      NmxTime bootTime = null;
      
      // Port and boot time are read only for announcements and replies; any extra bytes after a
      // query's id are ignored.
      if (isAnnouncementOrReply(type) && buffer.length >= MESSAGE_SIZE_WITH_HTTP_PORT)
      {
        int port = BigEndian.readUShort(buffer, OFFSET_HTTP_PORT);
        // A zero port is treated as absent and leaves DEFAULT_HTTP_PORT in place; likewise a zero
        // boot time below leaves it null.
        if (port != 0)
          httpPort = port;
        if (buffer.length >= MESSAGE_SIZE_WITH_BOOTTIME)
        {
          long time = BigEndian.readLong(buffer, OFFSET_BOOTTIME);
          if (time != 0)
            bootTime = NmxTime.get(time);
        }
      }
      
      // The id is wrapped as an NmxInstrumentId, and the address bytes come from the datagram's
      // sender.
      return new BinaryDiscoveryMessage(type, 
          NmxInstrumentId.get(id), IpAddressField.get(address.getAddress()), httpPort, bootTime);
    }
    return null;
  }
  
  @Override 
  public byte[] getData()
  {
    // A default port is omitted unless a boot time forces the 18-byte layout, in which case port
    // 80 is written explicitly. For example, an announcement with id 7, port 8080 and no boot time
    // gives 10 bytes.
    boolean addHttpPort = isAnnouncementOrReply(getType()) && getHttpPort() != DEFAULT_HTTP_PORT;
    boolean addBootTime = getBootTime() != null;
    int size = MIN_MESSAGE_SIZE;
    if (addBootTime)
    {
      size = MESSAGE_SIZE_WITH_BOOTTIME;
    }
    else if (addHttpPort)
    {
      size = MESSAGE_SIZE_WITH_HTTP_PORT;
    }

    byte[] buffer = new byte[size];
    int id = getInstrumentId().getInstrumentId();
    BigEndian.writeInt(buffer, OFFSET_TYPE, getType());
    BigEndian.writeInt(buffer, OFFSET_ID, id);
    if (addHttpPort || addBootTime)
    {
      // The cast keeps the low 16 bits and parse reads them back unsigned, so port 65535 goes out
      // as 0xFFFF and comes back as 65535.
      BigEndian.writeShort(buffer, OFFSET_HTTP_PORT, (short)getHttpPort());
      if (addBootTime)
      {
        BigEndian.writeLong(buffer, OFFSET_BOOTTIME, getBootTime().getNanoseconds());
      }
    }
    return buffer;
  }

}
