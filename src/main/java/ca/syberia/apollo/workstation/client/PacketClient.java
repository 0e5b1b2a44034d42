/*
 * Declares a client that reports its connection state and can be disconnected. Each status entry
 * is a PacketClientStatus, and PacketClientStatusImpl is a plain holder for the six values that
 * make up one entry.
 */
package ca.syberia.apollo.workstation.client;

import java.util.Collection;

public interface PacketClient
{
	interface PacketClientStatus
	{
		String getProtocol();

		String getRemoteHost();

		String getHostDescription();

		boolean isConnected();

		boolean isRunningOk();

		String getStatus();
	}

	/**
	 * Every field is final and set once by the constructor, so a status handed out by getStatus
	 * keeps its values even if the client disconnects later.
	 */
	class PacketClientStatusImpl implements PacketClientStatus
	{
		private final String m_protocol;
		private final String m_remoteHost;
		private final String m_hostDescription;
		private final boolean m_connected;
		private final boolean m_runningOk;
		private final String m_status;

		/**
		 * The ip argument is stored as the remote host; UdpPacketClient passes an "ip:port" string
		 * here.
		 */
		PacketClientStatusImpl(final String protocol, final String ip, final String hostDescription, final boolean connected, final boolean runningOk, final String status)
		{
			m_protocol = protocol;
			m_remoteHost = ip;
			m_hostDescription = hostDescription;
			m_connected = connected;
			m_runningOk = runningOk;
			m_status = status;
		}

		@Override
		public String getProtocol()
		{
			return m_protocol;
		}

		@Override
		public String getRemoteHost()
		{
			return m_remoteHost;
		}

		@Override
		public String getHostDescription()
		{
			return m_hostDescription;
		}

		@Override
		public boolean isConnected()
		{
			return m_connected;
		}

		@Override
		public boolean isRunningOk()
		{
			return m_runningOk;
		}

		@Override
		public String getStatus()
		{
			return m_status;
		}
	}

	/**
	 * @return if this can have a status return a collection containing the status; otherwise return an empty collection.
	 */
	Collection<PacketClientStatus> getStatus();

	void disconnect();
}
