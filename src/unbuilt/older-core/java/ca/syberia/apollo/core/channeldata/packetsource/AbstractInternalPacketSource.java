package ca.syberia.apollo.core.channeldata.packetsource;

import ca.syberia.apollo.core.acq.DataAcquisitionFinder;
import ca.syberia.packet.np.core.NPPacket;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * Implementation CHECKLIST
 * <ol>
 * <li> Extend this class
 * <li> All incoming packets should call processPacket method
 * <li> Optional. When turning off and on reporting, be sure to call super
 * <li> Remember to call {@link #register(PacketSourceRegistry)}
 * </ol>
 */
public abstract class AbstractInternalPacketSource implements
		InternalPacketSource, PacketProcessor {

	/**
	 * Static, so it is shared by every source. It keeps only the last packet per band id; a newer
	 * packet for the same band replaces the older one.
	 */
	private static Map m_bandToLastPacketMap = new HashMap();
	private boolean m_registered = false;
	private PacketSource m_packetSource;

	public AbstractInternalPacketSource() {
		this.setPacketSource(new SimplePacketSourceControl());
	}

	/**
	 * 
	 * Use if you want to supply your own reporting control.
	 * 
	 * @param control
	 */
	public AbstractInternalPacketSource(PacketSource control) {
		setPacketSource(control);
	}

	protected void setPacketSource(PacketSource control) {
		m_packetSource = control;
	}

	public void processPacket(NPPacket packet) {
		// While reporting is off, packets are dropped: neither recorded nor forwarded to
		// acquisition.
		if (isReportingEnabled()) {
			m_bandToLastPacketMap.put(packet.getBandId(), packet);
			DataAcquisitionFinder.get().processPacket(packet, this);
		}
	}

	/**
	 * Registers this source with the given registry, only once.
	 * 
	 * @param registry
	 */
	public void register(PacketSourceRegistry registry) {
		// Repeated calls register this source once only.
		if (m_registered == false) {
			registry.registerPacketSource(this);
			m_registered = true;
		}
	}

	public void turnOffReporting() throws ReportingStateChangeException {
		m_packetSource.turnOffReporting();
	}

	public void turnOnReporting() throws ReportingStateChangeException {
		m_packetSource.turnOnReporting();
	}

	public boolean isReportingEnabled() {
		return m_packetSource.isReportingEnabled();
	}
}
