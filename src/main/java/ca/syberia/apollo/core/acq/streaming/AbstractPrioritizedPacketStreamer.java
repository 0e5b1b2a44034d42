/*
 * Base class for packet streamers that are given a secondary queue when constructed and return it
 * from getSecondaryQueue. By default it reports the do-nothing throttle, always allows the
 * secondary queue, and does nothing on stop.
 */
package ca.syberia.apollo.core.acq.streaming;

import ca.syberia.apollo.core.acq.streaming.throttle.StreamThrottle;
import ca.syberia.apollo.core.acq.streaming.throttle.ThrottlePrioritizedPacketStreamer;
import ca.syberia.packet.core.Packet;

public abstract class AbstractPrioritizedPacketStreamer<P extends Packet> implements PrioritizedPacketStreamer<P> {

   private final PacketQueue<P> m_secondaryQueue;


   protected AbstractPrioritizedPacketStreamer(PacketQueue<P> secondaryQueue) {
      m_secondaryQueue = secondaryQueue;
   }

   @Override
   public final PacketQueue<P> getSecondaryQueue() {
      return m_secondaryQueue;
   }

   @Override
   public StreamThrottle getThrottle() {
      // A subclass that needs real throttling must override both getThrottle and setThrottle,
      // because setThrottle here always throws UnsupportedOperationException.
      return ThrottlePrioritizedPacketStreamer.DO_NOTHING_THROTTLE;
   }

   @Override
   public void setThrottle(StreamThrottle throttle) {
      throw new UnsupportedOperationException();
   }

   @Override
   public boolean allowSecondaryQueue() {
      return true;
   }

   @Override
   public void stop() {
   }
}
