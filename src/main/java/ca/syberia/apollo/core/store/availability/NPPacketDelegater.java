/*
 * Connects a packet processor to the packet-handler base class: it is set up for one band when
 * constructed, and every packet it is handed goes straight to that processor.
 */
package ca.syberia.apollo.core.store.availability;

import ca.syberia.field.BandId;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.store.handler.AbstractNpPacketHandler;

public class NPPacketDelegater extends AbstractNpPacketHandler {
  private final PacketProcesser npPacketsParameters;

  public NPPacketDelegater(final PacketProcesser servletParameters, final BandId bandId) {
    npPacketsParameters = servletParameters;
    addBandId(bandId);
    init();
  }

  @Override
  protected void processPacket(final NPPacket aPacket) {
    npPacketsParameters.processPacket(aPacket);
  }

  protected PacketProcesser getProcesser() {
    return npPacketsParameters;
  }
}
