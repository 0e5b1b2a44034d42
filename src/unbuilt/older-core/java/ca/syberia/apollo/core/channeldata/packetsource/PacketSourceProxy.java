package ca.syberia.apollo.core.channeldata.packetsource;

/**
 * 
 * Packet source that turns off and on reporting of incoming packets through
 * a gateway and remembers the reporting state.
 * 
 */
public class PacketSourceProxy implements PacketSource {

	private final PacketSourceGateway m_gateway;
	/**
	 * Local record of the state. It changes only after the gateway reports success, and the band
	 * server is never queried for it.
	 */
	private boolean m_reporting;

	/**
	 * Construct the proxy
	 * 
	 * @param gateway
	 *            Get packets and change reporting state
	 * @param reporting
	 *            The initial state of reporting
	 */
	public PacketSourceProxy(PacketSourceGateway gateway, boolean reporting) {
		if (gateway == null) {
			throw new IllegalArgumentException("Gateway can't be null");
		}
		m_gateway = gateway;
		m_reporting = reporting;
	}

	public boolean isReportingEnabled() {
		return m_reporting;
	}

	public void turnOffReporting() throws ReportingStateChangeException {
		// No request is sent when reporting is already off. A failed request throws and leaves the
		// state unchanged.
		if (isReportingEnabled()) {
			boolean success = m_gateway.turnOffReporting();
			if (success == false) {
				throw new ReportingStateChangeException(
						"Could not turn off reporting for " + m_gateway.getBandServer());
			}
			m_reporting = false;
		}
	}

	public void turnOnReporting() throws ReportingStateChangeException {
		// No request is sent when reporting is already on. A failed request throws and leaves the
		// state unchanged.
		if (isReportingEnabled() == false) {
			boolean success = m_gateway.turnOnReporting();
			if (success == false) {
				throw new ReportingStateChangeException("Could not turn on reporting for "
						+ m_gateway.getBandServer());
			}
			m_reporting = true;
		}
	}

	/**
	 * Proxies compare by gateway only, whatever their reporting state.
	 */
	public boolean equals(Object otherGuy) {
		boolean answer = false;
		if (otherGuy instanceof PacketSourceProxy) {
			answer = m_gateway.equals(((PacketSourceProxy) otherGuy).getPacketSourceGateway());
		}
		return answer;
	}

	public int hashCode() {
		return m_gateway.hashCode();
	}

	public PacketSourceGateway getPacketSourceGateway() {
		return m_gateway;
	}

	public String toString() {
		return m_gateway.getBandServer().toString();
	}
}
