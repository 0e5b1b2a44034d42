package ca.syberia.apollo.core.channeldata.packetsource;

import ca.syberia.field.BandId;
import ca.syberia.packet.np.core.NPPacket;

/**
 * Packet sequencer that starts with no most recent packet.
 */
public class ZeroInitializedPacketSequencer extends AbstractPacketSequencer {

   /**
    * ctor
    * @param bandId
    */
   public ZeroInitializedPacketSequencer(BandId bandId) {
      super(bandId);
   }
   
   public NPPacket getMostRecentPacket() {
      return null;
   }

   /**
    * Starting value -1 goes with a null most recent packet, so the sequencer begins with nothing.
    */
   protected int init() {
      return -1;
   }
}
