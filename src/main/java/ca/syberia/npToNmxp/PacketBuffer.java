/*
 * Holds packets in a reused list while OSN data is awaited. m_pointer marks the last slot written
 * since the list was last wrapped. Once a new packet's time exceeds the time of the first entry by
 * more than m_timeToCache, the pointer resets and later adds overwrite slots from index 0. The
 * list never shrinks.
 */
package ca.syberia.npToNmxp;

import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.util.Log;

import java.util.LinkedList;
import java.util.List;

/**
 * Used to hold a set of Packets while waiting for OSN data
 */
public class PacketBuffer {
  private final long m_timeToCache;
  private final List<NPPacket> m_buffer = new LinkedList<>();
  /**
   * -1 means nothing written since creation or the last wrap.
   */
  private int m_pointer = -1;
  PacketBuffer(int timeToCache) {
    this.m_timeToCache = (long) timeToCache;
  }
  synchronized void add(NPPacket packet) {
    // wrap the buffer if the packets span more than the time to cache
    if (packet.getTime() - getOldestTime() > m_timeToCache) {
      wrapBuffer(packet);
    }
    // Overwrite the next slot while old entries remain past the pointer, otherwise append.
    if (m_buffer.size() > 0 && m_pointer < m_buffer.size() - 1) {
      m_buffer.set(++m_pointer, packet);
    } else {
      m_buffer.add(packet);
      m_pointer++;
    }
    // Logs once each time the size reaches a multiple of 100.
    if (Log.isInfo() && m_buffer.size() % 100 == 0 && m_buffer.size() != 0) {
      Log.info(this,243,"Cached " + m_buffer.size() + " packets from " +
          packet.getBandId() + " while waiting OSN data.");
    }
  }
  private void wrapBuffer(NPPacket packet) {
    m_pointer = -1;
    if (Log.isInfo()) {
      Log.info(this, 1, "Packet Cache has wrapped for " + packet.getBandId() + " with " + m_buffer.size() + " packets");
    }
  }
  public List<NPPacket> getBuffer() {
    // Returns the internal list itself, including entries past the pointer left over from before a
    // wrap.
    return m_buffer;
  }
  public int size() {
    return(m_buffer.size());
  }

  private synchronized long getOldestTime() {
    long lng;
    if (m_pointer > 0) {
      if (m_pointer < m_buffer.size()) {
        lng = m_buffer.get(0).getTime();
      } else if (m_pointer + 1 == m_buffer.size()) {
        lng = m_buffer.get(m_pointer).getTime();
      } else {
        lng = m_buffer.get(m_pointer + 1).getTime();
      }
    } else {
      lng = Long.MAX_VALUE;
    }
    return(lng);
  }
}
