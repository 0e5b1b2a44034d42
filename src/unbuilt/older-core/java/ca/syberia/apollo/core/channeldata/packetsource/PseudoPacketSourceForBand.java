/*
 * A pseudo packet source that registers itself by its band id. Only the first register call acts;
 * later calls do nothing, even when they pass a different registry.
 */
package ca.syberia.apollo.core.channeldata.packetsource;

public abstract class PseudoPacketSourceForBand extends AbstractPseudoPacketSource {

	private boolean m_registered = false;

	public PseudoPacketSourceForBand() {
		super();
	}

	public PseudoPacketSourceForBand(PacketSource control) {
		super(control);
	}

	public void register(PacketSourceRegistry registry) {
		if(m_registered == false) {
			registry.registerPseudoPacketSource(getMetaBandId(), this);
			m_registered = true;
		}
	}


}
