/*
 * Runs addressable NP packet filters in the order they were added, passing each one's output to
 * the next. It stops with null as soon as one filter drops the packet, and returns the packet as
 * is when the chain is empty. The description joins the filters' descriptions with arrows.
 */
package ca.syberia.apollo.core.acq.filter;

import ca.syberia.apollo.core.acq.AddressableNPPacket;
import ca.syberia.util.collections.CopyOnAddList;

public class NpPacketFilterChain implements AddressableNpPacketFilter {
  
  private final CopyOnAddList<AddressableNpPacketFilter> m_filters = new CopyOnAddList<AddressableNpPacketFilter>();
  
  public void addNextFilter(AddressableNpPacketFilter next){
    m_filters.add(next);
  }
  
  public boolean removeFilter(AddressableNpPacketFilter filter) {
    return m_filters.remove(filter);
  }

  @Override
  public AddressableNPPacket filter(AddressableNPPacket packet) {
    // With filters A then B, if A returns null, B is never called and the chain returns null.
    for(AddressableNpPacketFilter filter : m_filters){
      packet = filter.filter(packet);
      if(packet == null){
        return null;
      }
    }
    return packet;
  }
  
  public boolean isEmpty() {
    return m_filters.isEmpty();
  }
  
  @Override
  public String getDescription() {
    if(m_filters.isEmpty()) {
      return "No Filters";
    }
    // Two filters give "A description -> B description".
    StringBuilder buffer = new StringBuilder();
    boolean firstFilter = true;
    for(AddressableNpPacketFilter filter : m_filters) {
      if(!firstFilter) {
        buffer.append(" -> ");
      }
      buffer.append(filter.getDescription());
      firstFilter = false;
    }
    return buffer.toString();
  }

}
