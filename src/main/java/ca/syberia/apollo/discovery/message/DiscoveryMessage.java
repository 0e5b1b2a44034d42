/*
 * Holds the fields shared by every discovery message (type, instrument id, optional IP address,
 * HTTP port and optional boot time) and leaves the wire format to subclasses through getData. All
 * fields except the string cache are final, so toString is built once and cached, and hashCode
 * reuses that string. equals compares the fields and also the encoded bytes, so two messages match
 * only when their subclasses produce identical data.
 */
package ca.syberia.apollo.discovery.message;

import ca.syberia.field.InstrumentId;
import ca.syberia.field.IpAddressField;
import ca.syberia.field.NmxTime;
import ca.syberia.util.DateFormats;
import ca.syberia.util.EqualsHelper;
import ca.syberia.util.Log;
import ca.syberia.util.Time;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

public abstract class DiscoveryMessage
{
  public static final int DEFAULT_HTTP_PORT = 80; 
  
  public static final int MESSAGE_QUERY = 1;
  public static final int MESSAGE_ANNOUNCEMENT = 2;
  public static final int MESSAGE_REPLY = 3; 
  
  /**
   * Indexed by type minus MESSAGE_QUERY, so only types 1 to 3 have a label.
   */
  private static final String[] TYPE_LABELS = new String[] {
    "Query", "Announcement", "Reply"
  };
  
  private final int m_type;
  private final InstrumentId m_id;
  private final IpAddressField m_ipAddress;
  private final int m_httpPort;
  private final NmxTime m_bootTime;
  /**
   * Filled on the first toString call; the final fields it is built from never change afterwards.
   */
  private String m_string;
  
  public DiscoveryMessage(int type, InstrumentId id, IpAddressField ipAddress)
  {
    this(type, id, ipAddress, DEFAULT_HTTP_PORT);
  }
  
  public DiscoveryMessage(int type, InstrumentId id, IpAddressField ipAddress, int httpPort)
  {
    this(type, id, ipAddress, httpPort, null);
  }
  
  public DiscoveryMessage(int type, InstrumentId id, IpAddressField ipAddress, int httpPort, NmxTime bootTime)
  {
    m_type = type;
    m_id = id;
    m_ipAddress = ipAddress;
    m_httpPort = httpPort;
    m_bootTime = bootTime;
  }

  public abstract byte[] getData();
  
  public InetAddress getInetAddress()
  {
    byte[] ipAddress = getIpAddress();
    if (ipAddress == null)
      return null;
    try
    {
      // getByAddress accepts 4- or 16-byte arrays and throws UnknownHostException for other
      // lengths; that case is logged and yields null.
      return InetAddress.getByAddress(ipAddress);
    }
    catch (UnknownHostException e)
    {
      Log.warning(this, 5, "Address: " + ipAddress + " could not be resolved");
      return null;
    }
  }
  
  public InstrumentId getInstrumentId()
  {
    return m_id;
  }
  
  public int getType()
  {
    return m_type;
  }
  
  public String getTypeLabel()
  {
    // Type 2 gives index 1, "Announcement"; a type outside 1 to 3 throws
    // ArrayIndexOutOfBoundsException.
    return TYPE_LABELS[getType()- MESSAGE_QUERY];
  }
  
  /**
   * Returns null if the message has no address.
   */
  public byte[] getIpAddress()
  {
    if (m_ipAddress == null)
      return null;
    return m_ipAddress.getAddress();
  }
  
  public int getHttpPort()
  {
    return m_httpPort;
  }
  
  public long getBootTimeMillis()
  {
    // Returns 0 when no boot time is set; otherwise converts the nanosecond boot time to
    // milliseconds.
    return m_bootTime == null ? 0 : Time.nanosToMillis(m_bootTime.getNanoseconds());
  }
  
  public NmxTime getBootTime()
  {
    return m_bootTime;
  }
  
  public static boolean isAnnouncementOrReply(int type)
  {
    return type == MESSAGE_ANNOUNCEMENT || type == MESSAGE_REPLY;
  }
  
  @Override
  public String toString()
  {
    if (m_string == null)
    {
      StringBuilder buffer = new StringBuilder(getTypeLabel());
      buffer.append(' ');
      buffer.append(getInstrumentId());
      if (getIpAddress() != null)
      {
        buffer.append(' ');
        buffer.append(IpAddressField.get(getIpAddress()));
      }
      if (getBootTime() != null)
      {
        buffer.append(" Boot time: ");
        buffer.append(DateFormats.getISO8601().formatNanos(getBootTime().getNanoseconds()));
      }
      m_string = buffer.toString();
    }
    return m_string;
  }
  
  @Override
  public boolean equals(Object obj)
  {
    if (obj instanceof DiscoveryMessage)
    {
      DiscoveryMessage that = (DiscoveryMessage) obj;
      // getData is compared last, so a binary and an RDF message with identical fields are still
      // unequal, because their encodings differ.
      return getType() == that.getType() &&
          getHttpPort() == that.getHttpPort() &&
          EqualsHelper.equalsCheckingNull(getInstrumentId(), that.getInstrumentId()) && 
          EqualsHelper.equalsCheckingNull(getBootTime(), that.getBootTime()) &&
          Arrays.equals(getIpAddress(), that.getIpAddress()) &&
          Arrays.equals(getData(), that.getData());
    }
    return false;
  }

  @Override
  public int hashCode()
  {
    // Equal messages share type, id, address and boot time, so their cached strings and hashes
    // match; the port is not part of the string.
    return toString().hashCode();
  }
}
