package ca.syberia.apollo.core.channeldata.packetsource;

import ca.syberia.field.NmxField;
import ca.syberia.packet.np.core.NPPacket;

/**
 * Internal packet source that can supply a pseudo packet for a resource.
 */
public abstract class AbstractPseudoPacketSource extends AbstractInternalPacketSource implements
		PseudoPacketSource {

	public AbstractPseudoPacketSource() {
		super();
	}

	public AbstractPseudoPacketSource(PacketSource control) {
		super(control);
	}

	/**
	 * The resource is handed straight to getPseudoPacket. UnsupportedOperationException is
	 * declared for sources that cannot supply one.
	 */
	public NPPacket getCurrentPseudoPacket(NmxField resource) throws UnsupportedOperationException {
		return getPseudoPacket(resource);
	}
}
