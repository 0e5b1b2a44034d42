/*
 * Holds what is known about one discovered instrument: its id, address, boot time and HTTP port,
 * which are fixed at construction, plus a last-heard time and a time to live that callers can
 * update. Every constructor funnels into the six-argument one, filling in a 30000 ms time to live,
 * port 80 or NmxTime.get(0) as the boot time where none is given. The liveness checks compare the
 * last-heard time against the current clock, and identity rests on the instrument id alone.
 */
package ca.syberia.apollo.discovery;

import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxTime;
import ca.syberia.util.DateFormats;
import ca.syberia.util.Time;
import ca.syberia.util.Url;

import java.net.InetAddress;

public class NetworkInstrumentImpl implements NetworkInstrument {

   /**
    * Milliseconds; used by each constructor that takes no time to live.
    */
   private static final long DEFAULT_TIME_TO_LIVE = 30000;
   private final InstrumentId m_id;
   private final InetAddress m_address;
   private final long m_bootTime;
   private final int m_httpPort;
   /**
    * Last-heard time in milliseconds, moved forward through setTime; isAlive and isPossiblyGone
    * measure from it.
    */
   private long m_time;
   private long m_timeToLive;
   /**
    * Caches the toString text up to the last-heard time, built on the first call.
    */
   private String m_string;
   /**
    * False until asProxiedInstrument sets it.
    */
   private boolean m_isProxiedInstrument ;


   public NetworkInstrumentImpl(InstrumentId id, InetAddress address, long time) {
      this(id, address, time, DEFAULT_TIME_TO_LIVE);
   }

   public NetworkInstrumentImpl(InstrumentId id, InetAddress address, long timeInMillis, long timeToLiveInMillis) {
      this(id, address, timeInMillis, timeToLiveInMillis, NmxTime.get(0));
   }

   public NetworkInstrumentImpl(InstrumentId id, InetAddress address, long timeInMillis, NmxTime bootTime) {
      this(id, address, timeInMillis, DEFAULT_TIME_TO_LIVE, bootTime);
   }

   public NetworkInstrumentImpl(InstrumentId id, InetAddress address, long timeInMillis, NmxTime bootTime, int httpPort) {
      this(id, address, timeInMillis, DEFAULT_TIME_TO_LIVE, bootTime, httpPort);
   }

   public NetworkInstrumentImpl(InstrumentId id, InetAddress address, long timeInMillis, long timeToLiveInMillis, NmxTime bootTime) {
      this(id, address, timeInMillis, timeToLiveInMillis, bootTime, 80);
   }

   public NetworkInstrumentImpl(InstrumentId id, InetAddress address, long timeInMillis, long timeToLiveInMillis, int httpPort) {
      this(id, address, timeInMillis, timeToLiveInMillis, NmxTime.get(0), httpPort);
   }

   public NetworkInstrumentImpl(InstrumentId id, InetAddress address, long timeInMillis, long timeToLiveInMillis, NmxTime bootTime, int httpPort) {
      m_id = id;
      m_address = address;
      m_time = timeInMillis;
      m_timeToLive = timeToLiveInMillis;
      // Boot time is kept in milliseconds; a null boot time becomes 0, which toString treats as
      // unknown and NetworkInstrumentRdfUtil skips when writing triples.
      m_bootTime = (bootTime == null) ? 0 : Time.nanosToMillis(bootTime.getNanoseconds());
      m_httpPort = httpPort;
   }

   public InetAddress getAddress() {
      return m_address;
   }

   public InstrumentId getInstrumentId() {
      return m_id;
   }

   public long getBootTime() {
      return m_bootTime;
   }

   public long getTime() {
      return m_time;
   }

   public void setTime(long milliseconds) {
      m_time = milliseconds;
   }

   public long getTimeToLive() {
      return m_timeToLive;
   }

   public void setTimeToLive(long timeToLive) {
      m_timeToLive = timeToLive;
   }

   /**
    * Example: with the default 30000 ms time to live and a last-heard time 25000 ms ago, 25000 <
    * 30000, so the instrument is alive.
    */
   public boolean isAlive() {
      return (Time.nowMillis() - getTime()) < getTimeToLive();
   }

   /**
    * Trips after a third of the time to live. In the same example 25000 > 10000, so an instrument
    * can be both alive and possibly gone.
    */
   public boolean isPossiblyGone() {
      return (Time.nowMillis() - getTime()) > (getTimeToLive() / 3);
   }

   /**
    * Equality rests on the instrument id only, so two entries for the same id with different
    * addresses or ports are equal; hashCode matches this.
    */
   public boolean equals(Object obj) {
      if (obj != null && obj instanceof NetworkInstrument) {
         NetworkInstrument that = (NetworkInstrument) obj;
         return getInstrumentId().equals(that.getInstrumentId());
      } else {
         return false;
      }
   }

   public int hashCode() {
      return getInstrumentId().hashCode();
   }

   /**
    * Only the prefix is cached because the id, address, port and boot time are final. The
    * last-heard time can change through setTime, so it is appended fresh on every call.
    */
   public String toString() {
      if (m_string == null) {
         StringBuilder buffer = new StringBuilder(getInstrumentId().getString());
         if (getAddress() != null) {
            buffer.append(" @ ");
            buffer.append(getAddress().getHostAddress());
         }
         buffer.append(':');
         buffer.append(getHttpPort());
         if (getBootTime() > 0) {
            buffer.append(", booted: ");
            buffer.append(DateFormats.getISO8601WithMillis().format(getBootTime()));
         }
         buffer.append(" (last heard from: ");
         m_string = buffer.toString();
      } 
      StringBuilder buffer = new StringBuilder(m_string);
      buffer.append(DateFormats.getISO8601WithMillis().format(getTime()));
      buffer.append(')');
      return buffer.toString();
   }

   public int getHttpPort() {
      return m_httpPort;
   }
   
   public boolean isProxiedInstrument() {
      return m_isProxiedInstrument;
   }

   public void asProxiedInstrument(boolean isProxied) {
      m_isProxiedInstrument = isProxied;
   }

   /**
    * Builds the URL from the numeric host address, not a host name, together with the HTTP port.
    */
   public String getUrl() {
      return Url.buildHttp(getAddress().getHostAddress(), m_httpPort);
   }

}
