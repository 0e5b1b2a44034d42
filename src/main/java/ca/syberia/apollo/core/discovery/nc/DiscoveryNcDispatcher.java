/*
 * Receives raw datagrams and answers NC discovery requests. Data passes a version check, is parsed
 * by the NC packet factory, and only a command packet carrying the discovery token reaches the
 * request processor. The processor then queues its reply on the sending queue given at
 * construction, so the dispatcher itself never builds packets.
 */
package ca.syberia.apollo.core.discovery.nc;

import ca.syberia.apollo.core.acq.streaming.PacketQueue;
import ca.syberia.apollo.core.acq.streaming.udp.ReceivedDataProcessor;
import ca.syberia.packet.core.NmxPacket;
import ca.syberia.packet.nc.NcPacket;
import ca.syberia.packet.nc.NcPacketFactory;
import ca.syberia.packet.nc.NcPacketImpl;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.util.ByteArray;
import ca.syberia.util.Log;

public class DiscoveryNcDispatcher implements ReceivedDataProcessor
{
	private final PacketQueue<NmxPacket> m_sendingQueue;
	private DiscoveryNcRequestProcessor m_requestProcessor;

	public DiscoveryNcDispatcher(final PacketQueue<NmxPacket> sendingQueue)
	{
		m_sendingQueue = sendingQueue;
		// A default processor is installed so requests are answered without extra setup; passing
		// null to setRequestProcessor later makes valid requests be ignored.
		setRequestProcessor(new DiscoveryNcRequestProcessor());
	}

	public void setRequestProcessor(final DiscoveryNcRequestProcessor processor)
	{
		m_requestProcessor = processor;
	}

	@Override
	public void process(final ByteArray data)
	{
		// only NC packets of the expected version are handled
		if (data == null || data.getLength() <= 0 || NcPacketImpl.readVersion(data, 0) != 20035)
		{
			return;
		}

		// Parse failures are logged as warnings and the datagram is dropped, so malformed input
		// never escapes process.
		try
		{
			final NcPacket packet = NcPacketFactory.get().create(data);
			if (DiscoveryNcRequest.isValid(packet) && m_requestProcessor != null)
			{
				m_requestProcessor.process(m_sendingQueue);
			}
		}
		catch (final NPException e)
		{
			Log.warning(this, 1, "Invalid NCPacket", e);
		}
	}

}
