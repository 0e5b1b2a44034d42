/*
 * Streams NP and NC packets over UDP and, on the same socket source, receives UDP data into a
 * dispatcher tied to a retransmission handler. The abstract base calls the create hooks here, and
 * each delegates to the NpUdpStreamingFactory. createReceivedDataDispatcher needs the packet
 * sender to exist because it reads the sender's secondary queue. createReTxRequestHandler needs
 * the dispatcher step to have run because only that step assigns m_retx.
 * updateStreamingDestination starts, stops or retargets streaming from the enabled flag and the
 * helper's destination.
 */
package ca.syberia.apollo.core.acq.streaming.udp.np;

import ca.syberia.apollo.core.acq.streaming.PacketSender;
import ca.syberia.apollo.core.acq.streaming.ReTxHandlerHolder;
import ca.syberia.apollo.core.acq.streaming.np.NpAndNcPacketStreamer;
import ca.syberia.apollo.core.acq.streaming.np.NpAndNcPacketStreamerImpl;
import ca.syberia.apollo.core.acq.streaming.np.NpPacketQueue;
import ca.syberia.apollo.core.acq.streaming.throttle.BadTimeStreamingSystemStatusMonitor;
import ca.syberia.apollo.core.acq.streaming.throttle.StreamThrottle;
import ca.syberia.apollo.core.acq.streaming.udp.AbstractUdpStreamingService;
import ca.syberia.apollo.core.acq.streaming.udp.ReTxRequestHandler;
import ca.syberia.apollo.core.acq.streaming.udp.ReceivedDataDispatcher;
import ca.syberia.apollo.core.acq.udp.UdpByteReceiver;
import ca.syberia.apollo.core.nt.UdpDestination;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.packet.core.NmxPacket;
import ca.syberia.packet.nc.NcPacket;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.util.Log;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.SocketException;

/**
 * NP UDP Streamer Service.
 * This class uses a UDP socket for streaming NP and NC packets to a UDP destination.
 * It also launches a packet receiver to receive NP and NC packets from a UDP 
 * destination.
 * 
 */
public class NpUdpStreamingService extends AbstractUdpStreamingService<NmxPacket>
{

	/**
	 * Receives every packet from processPacket and processNcPacket; it is built with a reference
	 * back to this service.
	 */
	private final NpAndNcPacketStreamer m_streamer;

	/**
	 * Null until createReceivedDataDispatcher runs; updateConfiguration checks for null before
	 * using it.
	 */
	private ReTxHandlerHolder m_retx;

	/**
	 * Builds a helper from this instrument's own id and the templated entry, then defers to the
	 * helper-based create.
	 */
	public static NpUdpStreamingService create(final NmxField templatedEntry,
	        final NpUdpStreamingFactory factory)
	{
		final NpUdpStreamingResourceHelper helper =
		        NpUdpStreamingResourceHelperImpl.create(MyInstrumentId.get(),
		                templatedEntry);

		return create(helper, factory);
	}

	public static NpUdpStreamingService create(
	        final NpUdpStreamingResourceHelper helper, NpUdpStreamingFactory factory)
	{
		// The throttle is made once from the helper and shared by the status monitor and the base
		// class.
		NpUdpStreamingService service =
		        new NpUdpStreamingService(helper, factory,
		                factory.createStreamThrottle(helper));

		return service;
	}

	protected NpUdpStreamingService(final NpUdpStreamingResourceHelper helper,
	        final NpUdpStreamingFactory factory, final StreamThrottle throttle)
	{
		super(factory, helper, new BadTimeStreamingSystemStatusMonitor(helper, throttle),
		        throttle);

		// set new streamer
		m_streamer = new NpAndNcPacketStreamerImpl(helper, this);
	}

	@Override
	public void removed()
	{
		super.removed();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * ca.syberia.apollo.core.acq.streaming.udp.AbstractUdpStreamingService#createPacketSender
	 * (ca.syberia.apollo.core.acq.streaming.throttle.StreamThrottle)
	 */
	@Override
	protected PacketSender<NmxPacket> createPacketSender(final StreamThrottle throttle)
	        throws IOException
	{
		// createUdpByteReceiver obtains its socket source through the same method, so sending and
		// receiving draw on one source.
		return getStreamingFactory().createPacketSender(getConfigName(),
		        getSocketSourceAndCreateIfNecessary(), getResourceHelper(), throttle);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * ca.syberia.apollo.core.acq.streaming.udp.AbstractUdpStreamingService#createReTxRequestHandler
	 * ()
	 */
	@Override
	protected ReTxRequestHandler createReTxRequestHandler()
	{
		// Relies on m_retx having been set in createReceivedDataDispatcher, and returns the same
		// handler the dispatcher was given.
		return m_retx.getRequestHandler();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * ca.syberia.apollo.core.acq.streaming.udp.AbstractUdpStreamingService#createReceivedDataDispatcher
	 * ()
	 */
	@Override
	protected ReceivedDataDispatcher createReceivedDataDispatcher()
	{
		// Requires the packet sender to exist already; its secondary queue is shared by the
		// retransmission handler and the dispatcher.
		NpPacketQueue secondaryQueue =
		        (NpPacketQueue) getPacketSender().getSecondaryQueue();

		m_retx =
		        getStreamingFactory().createReTxHandler(getResourceHelper(),
		                secondaryQueue);

		return getStreamingFactory().createReceivedDataDispatcher(secondaryQueue,
		        m_retx.getRequestHandler());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * ca.syberia.apollo.core.acq.streaming.udp.AbstractUdpStreamingService#createUdpByteReceiver
	 * ()
	 */
	@Override
	protected UdpByteReceiver createUdpByteReceiver() throws IOException
	{
		// The dispatcher serves as the NT block receiver and the resource helper as the NtConfig.
		return getStreamingFactory().createUdpByteReceiver(getConfigName(),
		        getSocketSourceAndCreateIfNecessary(), getReceivedDataDispatcher(),
		        getResourceHelper());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * ca.syberia.apollo.core.acq.streaming.udp.AbstractUdpStreamingService#getStreamingFactory()
	 */
	@Override
	protected NpUdpStreamingFactory getStreamingFactory()
	{
		// The cast holds because the constructor only accepts an NpUdpStreamingFactory.
		return (NpUdpStreamingFactory) super.getStreamingFactory();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * ca.syberia.apollo.core.acq.streaming.udp.AbstractUdpStreamingService#getResourceHelper()
	 */
	@Override
	public NpUdpStreamingResourceHelper getResourceHelper()
	{
		// The cast holds because the constructor only accepts an NpUdpStreamingResourceHelper.
		return (NpUdpStreamingResourceHelper) super.getResourceHelper();
	}

	@Override
	protected void setDatagramSocket(DatagramSocket socket) throws SocketException
	{
		super.setDatagramSocket(socket);
	}

	@Override
	public void processPacket(NPPacket packet)
	{
		m_streamer.streamNpPacket(packet);
	}

	@Override
	public void processNcPacket(NcPacket packet)
	{
		m_streamer.streamNcPacket(packet);
	}

	@Override
	public synchronized void updateStreamingDestination()
	{
		// Four cases: a disabled service with a sender stops monitoring and the service; a
		// disabled one with no sender does nothing; an enabled one with no sender calls start; an
		// enabled one with a sender lets the base class retarget it.
		if ((getPacketSender() != null) && !isStreamingEnabled())
		{
			// the user disabled the destination so shut things down...
			getStreamingSystemStatusMonitor().stopMonitoring();
			Log.info(this, 7, getServiceName() + " disabled by the user");
			stop();
		}
		else if (this.isStreamingEnabled())
		{
			try
			{
				final UdpDestination destination = getDestination();

				// Monitoring is started again for the current destination on every enabled update,
				// with a task bound to that destination.
				getStreamingSystemStatusMonitor().startMonitoring(destination,
				        new StreamingDisablerTask(destination));

				final PacketSender<NmxPacket> sender = getPacketSender();
				if (sender == null)
				{
					start();
				}
				else
				{
					super.updateStreamingDestination();
				}
			}
			catch (Exception e)
			{
				// Any failure, including an unresolvable address, is logged here rather than
				// thrown to the caller.
				Log.error(this, 990, "Problem with streaming destination", e);
			}
		}
	}

	@Override
	public String getServiceName()
	{
		// getDestinationDescription may build and cache the destination as a side effect.
		return "NP UDP Streaming for " + getConfigName() + " "
		        + this.getResourceHelper().getDestinationDescription();
	}

	private ReTxHandlerHolder getRetx()
	{
		return m_retx;
	}

	/**
	 * The destination is updated first. The retransmission check then runs only if m_retx exists,
	 * that is, once the receive side has been created.
	 */
	@Override
	public void updateConfiguration()
	{
		updateStreamingDestination();

		final ReTxHandlerHolder retx = getRetx();
		if (retx != null)
		{
			retx.checkReTxQueue(getResourceHelper());
		}
	}

	static class NtUdpReceiverComponents
	        extends AbstractUdpStreamingService.UdpReceiverComponents
	{
		public NtUdpReceiverComponents(final UdpByteReceiver udpByteReceiver,
		        final DatagramSocket senderReceiverSocket)
		{
			super(udpByteReceiver, senderReceiverSocket);
		}
	}
}
