/*
 * Receives UDP packets on a port, optionally on a multicast group, and hands them to a consumer
 * through an NpNtUdpDataReceiverService. The connect overloads turn a byte array or host string
 * into an InetAddress and finish in connect(int, InetAddress). That method builds a resource
 * helper holding the address and port, then starts the service. The service and helper fields are
 * shared state: isConnected tests the service for null, and getStatus, getIp and getPort read the
 * helper, so getIp and getPort need an earlier connect.
 */
package ca.syberia.apollo.workstation.client;

import ca.syberia.apollo.core.acq.AddressableNpDataBlockConsumer;
import ca.syberia.apollo.core.acq.nc.NcPacketProcessor;
import ca.syberia.apollo.core.acq.nc.NullNcPacketProcessor;
import ca.syberia.apollo.core.acq.receiver.resourcehelper.NetworkReceiverResourceHelper;
import ca.syberia.apollo.core.acq.udp.NpNtUdpDataReceiverService;
import ca.syberia.apollo.core.nt.NtFactory;
import ca.syberia.cfg.notification.ResourceValueObserver;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.rdf.RdfModelReadOnly;
import ca.syberia.util.Time;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Collections;

public class UdpPacketClient implements PacketClient
{
	private static final String LOCALHOST = "localhost";

	private final AddressableNpDataBlockConsumer m_consumer;

	/**
	 * Null until connect and again after disconnect; volatile so a thread reading status sees the
	 * latest value.
	 */
	private volatile NpNtUdpDataReceiverService m_service;
	private volatile NetworkReceiverResourceHelper m_helper;

	public UdpPacketClient(final AddressableNpDataBlockConsumer consumer)
	{
		m_consumer = consumer;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Collection<PacketClientStatus> getStatus()
	{
		if (isConnected())
		{
			final boolean runningOk = isRunningOk();
			// The status text follows runningOk: a started service whose condition is not met
			// reports "not receiving".
			return Collections.singleton((PacketClientStatus) new PacketClientStatusImpl("udp:", getIpWithPort(), null, isConnected(), runningOk, runningOk ? "receiving" : "not receiving"));
		}

		return Collections.emptySet();
	}

	public void connect(final int port, final byte[] multicastGroup) throws IOException
	{
		// Stops any running service before a new one is created.
		if (isConnected())
		{
			disconnect();
		}

		final InetAddress address;
		if (multicastGroup == null || multicastGroup.length == 0)
		{
			address = InetAddress.getByAddress(new byte[]
			{ 127, 0, 0, 1 });
		}
		else
		{
			address = InetAddress.getByAddress(multicastGroup);
		}

		connect(port, address);
	}

	public void connect(final int port, final String multicastGroup) throws IOException
	{
		if (isConnected())
		{
			disconnect();
		}

		if (multicastGroup == null || multicastGroup.isEmpty())
		{
			connect(port, (InetAddress) null);
		}
		else
		{
			connect(port, InetAddress.getByName(multicastGroup));
		}
	}

	public void connect(final int port, final InetAddress multicastGroup)
	{
		// A null group becomes an empty address array, which getIp reports as localhost and
		// getTheIpAddress as null.
		m_helper = new ApolloWaveformUdpReceiverResourceHelper(multicastGroup == null ? new InetAddress[0] : new InetAddress[] { multicastGroup }, port);

		// Create a service and start it.
		m_service = new NpNtUdpDataReceiverService(m_helper, m_consumer, new NtFactory(128000, Time.secondsToMillis(30L)))
		{
			// Overrides the service's factory method so it uses a NullNcPacketProcessor.
			protected NcPacketProcessor createNcPacketProcessor()
			{
				return new NullNcPacketProcessor();
			}
		};
		m_service.start();
	}

	private String getIpWithPort()
	{
		final String ip = getIp();
		final StringBuilder result = new StringBuilder(ip);
		result.append(":");
		result.append(Integer.toString(getPort()));

		return result.toString();
	}

	public int getPort()
	{
		return m_helper.getPort();
	}

	public String getIp()
	{
		final InetAddress[] ipAddresses = m_helper.getIpAddresses();
		// With no address, port 5000 would give "localhost:5000" from getIpWithPort.
		return ipAddresses.length == 0 ? "localhost" : ipAddresses[0].getHostAddress();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void disconnect()
	{
		if (m_service != null)
		{
			// The field is cleared before stop runs, so isConnected is already false while the
			// service stops.
			final NpNtUdpDataReceiverService service = m_service;
			m_service = null;
			service.stop();
		}
	}

	public boolean isConnected()
	{
		return m_service != null;
	}

	private boolean isRunningOk()
	{
		return m_service != null && m_service.conditionMet();
	}

	final class ApolloWaveformUdpReceiverResourceHelper implements NetworkReceiverResourceHelper
	{
		private final InetAddress[] m_inetAddresses;
		private final int m_port;

		public ApolloWaveformUdpReceiverResourceHelper(final InetAddress[] inetAddresses, final int port)
		{
			m_inetAddresses = inetAddresses;
			m_port = port;
		}

		@Override
		public int getPort()
		{
			return m_port;
		}

		@Override
		public InetAddress[] getIpAddresses()
		{
			return m_inetAddresses;
		}

		public NmxField getName()
		{
			return NmxFieldFactory.loadLiteral("ApolloWaveform");
		}

		public void registerObserver(ResourceValueObserver observer)
		{
			// no-op
		}

		public void unregisterObserver(ResourceValueObserver observer)
		{
			// no-op
		}

		public boolean isEnabled()
		{
			return true;
		}

		public void setEntryRdf(RdfModelReadOnly rdf)
		{
			// no-op
		}

		public NmxField getType()
		{
			return null;
		}

		public InetAddress getTheIpAddress()
		{
			// No address when the client connected without a multicast address.
			return m_inetAddresses.length > 0 ? m_inetAddresses[0] : null;
		}

	}
}
