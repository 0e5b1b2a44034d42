package ca.syberia.apollo.core.acq.filter;

import ca.syberia.apollo.core.acq.Addressable;

/**
 * One stage of packet filtering. The description is what a chain joins to show its stages.
 */
public interface AddressableFilter<T extends Addressable<?>> {

  String getDescription();

  /**
   * The filter method returns the packet to pass on, which may be the same value, or null to drop it. In some cases a
   * filter needs to convert or wrap the packet in the proper instance type for the filtered result.
   * 
   * @param packet the packet to filter
   * @return the filtered packet, or null to drop it
   */
  T filter(T packet);

}
