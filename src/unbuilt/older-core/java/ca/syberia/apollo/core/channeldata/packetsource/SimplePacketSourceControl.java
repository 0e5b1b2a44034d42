package ca.syberia.apollo.core.channeldata.packetsource;

import ca.syberia.apollo.core.finders.PacketSourceControlFinder;

/**
 * A reporting switch that starts on and reports enabled only while both its own flag and the
 * global control from PacketSourceControlFinder are on.
 */
public class SimplePacketSourceControl implements PacketSource {

	private boolean m_reporting = true;

	public void turnOffReporting() {
		m_reporting = false;
	}

	public void turnOnReporting() {
		m_reporting = true;
	}

	public boolean isReportingEnabled() {
		return m_reporting && PacketSourceControlFinder.get().isReportingEnabled();
	}

}
