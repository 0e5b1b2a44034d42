/*
 * Wraps an NPPacket with its source BandServer and reports the packet's size through
 * AddressableSizable.
 */
package ca.syberia.apollo.core.acq;

import ca.syberia.packet.np.core.NPPacket;

public class AddressableNPPacket extends AddressableSizable<NPPacket> {
	public AddressableNPPacket(BandServer dataSource, NPPacket packet) {
		super(dataSource, packet);
	}

	public NPPacket getPacket() { return getObject(); }
}
