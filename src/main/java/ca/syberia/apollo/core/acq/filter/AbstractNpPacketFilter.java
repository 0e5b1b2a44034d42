package ca.syberia.apollo.core.acq.filter;

import ca.syberia.apollo.core.acq.AddressableNPPacket;
import ca.syberia.packet.np.core.NPPacket;

/**
 * Adapts a filter over bare NP packets to the addressable interface, so the band server is kept
 * when a filter substitutes a new packet.
 */
public abstract class AbstractNpPacketFilter implements AddressableNpPacketFilter {

  @Override
  public final AddressableNPPacket filter(AddressableNPPacket addressablePacket) {
    NPPacket packet = addressablePacket.getPacket();
    NPPacket filtered = filter(packet);
    if (filtered == null) {
      return null;
    }
    // This compares references, not equals, so an unchanged packet keeps its original wrapper and
    // no new object is made.
    if (filtered == packet) {
      return addressablePacket;
    }
    if (filtered != packet) {
      addressablePacket = new AddressableNPPacket(addressablePacket.getBandServer(), filtered);
    }
    return addressablePacket;
  }

  /**
   * Filtering of the np packet. A filter returning a different packet instance
   * has the result rewrapped as a new addressable np packet. If the filter
   * returns the same packet, the original addressable packet is returned as the
   * filtered result. Returning null drops the packet.
   * 
   * @param packet the packet to filter
   * @return the filtered packet, or null to drop it
   */
  protected abstract NPPacket filter(NPPacket packet);
}
