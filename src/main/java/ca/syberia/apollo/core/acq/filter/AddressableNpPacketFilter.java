/*
 * Narrows the addressable filter contract to addressable NP packets, letting them chain.
 */
package ca.syberia.apollo.core.acq.filter;

import ca.syberia.apollo.core.acq.AddressableNPPacket;

public interface AddressableNpPacketFilter extends AddressableFilter<AddressableNPPacket> {

}
