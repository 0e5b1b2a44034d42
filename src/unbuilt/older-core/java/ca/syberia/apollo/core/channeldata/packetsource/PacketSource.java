package ca.syberia.apollo.core.channeldata.packetsource;

/**
 * Defines how to turn off and on reporting.
 */
public interface PacketSource {

	public abstract void turnOffReporting() throws ReportingStateChangeException;

	public abstract void turnOnReporting() throws ReportingStateChangeException;

	public abstract boolean isReportingEnabled();

	/**
	 * Implementations supply a readable name; PacketSourceProxy uses its band server's text.
	 */
	public abstract String toString();
}
