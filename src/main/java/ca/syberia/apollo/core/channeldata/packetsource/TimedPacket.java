package ca.syberia.apollo.core.channeldata.packetsource;

import ca.syberia.packet.np.core.NPPacket;

/**
* NP packet with its update time
*/
public class TimedPacket {
   /**
    * Update time in milliseconds, held beside the packet as given; only package code can read
    * either value back.
    */
   private final long m_updateTimeMillis;
   
   private final NPPacket m_packet;
   
   /**
    * ctor
    * @param packet
    * @param updatedTimeMillis
    */
   public TimedPacket(NPPacket packet, long updatedTimeMillis) {
      m_updateTimeMillis = updatedTimeMillis;
      m_packet = packet;
   }
   
   /**
    * @return get the update time
    */
   long getUpdateTime() {
      return m_updateTimeMillis;
   }
   
   /**
    * get packet
    * @return
    */
   NPPacket getPacket() {
      return m_packet;
   }
}
