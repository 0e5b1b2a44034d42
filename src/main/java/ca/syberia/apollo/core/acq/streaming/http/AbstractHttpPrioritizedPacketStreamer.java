package ca.syberia.apollo.core.acq.streaming.http;

import ca.syberia.apollo.core.acq.streaming.AbstractPrioritizedPacketStreamer;
import ca.syberia.apollo.core.acq.streaming.PacketAndStatus;
import ca.syberia.apollo.core.acq.streaming.PacketQueue;
import ca.syberia.apollo.core.acq.streaming.PrioritizedPacketStreamer;
import ca.syberia.apollo.core.acq.streaming.ReTxHandlerHolder;
import ca.syberia.apollo.core.acq.streaming.udp.ReceivedDataDispatcher;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.packet.core.Packet;
import ca.syberia.util.Time;
import ca.syberia.util.exceptions.ExceptionsHelper;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Base for HTTP streamers that send to a mailbox URL on the destination. The address, port and URL
 * are re-read whenever the configuration is updated.
 */
public abstract class AbstractHttpPrioritizedPacketStreamer<P extends Packet> extends AbstractPrioritizedPacketStreamer<P> implements HttpPrioritizedPacketStreamer<P>
{
	/** The socket timeout used by the HTTP clients. */
	public static final int SOCKET_TIMEOUT_MS = (int)Time.secondsToMillis(30L);

	/*
	 * Bounds of the retry threshold used after failed connection attempts.
	 */
	protected static final long MAXIMUM_RETRY_THRESHOLD_MILLIS = Time.minutesToMillis(2L);
	protected static final long MINIMUM_RETRY_THRESHOLD_MILLIS = Time.secondsToMillis(5L);

	private final HttpStreamingResourceHelper m_helper;
	private InetAddress m_destinationAddress;
	private int m_destinationPort;
	private final String m_id;
	private final ReceivedDataDispatcher m_receivedDataDispatcher;
	private final PacketStreamerObserver<P> m_observer;
	private final PacketStreamerObserver<P> m_nullObserver = new NullPacketStreamerObserver<P>();
	private final ReTxHandlerHolder m_retx;

	private URL m_url;

	/**
	 * Creates the HTTP packet streamer.
	 * @param helper
	 *        A resource helper used to obtain the destination address and port.
	 * @param secondaryQueue
	 *        The secondary packet queue.
	 * @param receivedDataDispatcher
	 *        A data dispatcher used to process data sent from the destination.
	 * @param retxHandlerHolder
	 *        The object holding this packet streamer's retransmission handler.
	 * @param packetStreamerObserver
	 *        The optional packet streamer observer, which can be null.
	 */
	protected AbstractHttpPrioritizedPacketStreamer(final HttpStreamingResourceHelper helper, final PacketQueue<P> secondaryQueue,
			final ReceivedDataDispatcher receivedDataDispatcher, final ReTxHandlerHolder retxHandlerHolder, final PacketStreamerObserver<P> packetStreamerObserver)
	{
		super(secondaryQueue);
		m_helper = helper;
		m_receivedDataDispatcher = receivedDataDispatcher;
		m_retx = retxHandlerHolder;
		// A no-op observer stands in for a missing one, so prePut and postPut never call through
		// null.
		m_observer = packetStreamerObserver == null ? m_nullObserver : packetStreamerObserver;

		/*
		 * The ID is built from the instrument model, serial and the entry index.
		 */
		final InstrumentId instrumentId = MyInstrumentId.get();
		// Integer.toString makes the first operand a String, so the parts are joined as text
		// instead of being added. For example, model 3, serial 1234 and entry 2 give "312342".
		m_id = Integer.toString(instrumentId.getModel()) + instrumentId.getSerial() + helper.getEntry().getIndex();

		// These must be set before createUrl, which reads them through the getters.
		m_destinationAddress = m_helper.getDestinationAddress();
		m_destinationPort = m_helper.getDestinationPort();

		m_url = createUrl();
	}

	protected abstract void recreateClient();

	/**
	 * The URL is rebuilt before recreateClient, so a subclass that builds its client from getUrl
	 * sees the new destination.
	 */
	private void updateDestination()
	{
		m_destinationAddress = m_helper.getDestinationAddress();
		m_destinationPort = m_helper.getDestinationPort();

		m_url = createUrl();

		recreateClient();
	}

	private URL createUrl() {
		try {
			return new URL("http://" + getDestinationAddress().getHostAddress() + ':' + getDestinationPort() + "/acq/mailbox/" + getId());
		} catch (final MalformedURLException e) {
			// If the helper returns, the URL is left null.
			ExceptionsHelper.expectNoCheckedExceptions(e);
			return null;
		}
	}

	protected final HttpStreamingResourceHelper getHelper() {
		return m_helper;
	}

	 /** Gets the received data dispatcher, which handles data received in the HTTP responses. */
	public final ReceivedDataDispatcher getReceivedDataDispatcher() {
		return m_receivedDataDispatcher;
	}

	protected final String getId() {
		return m_id;
	}

	protected final PacketStreamerObserver<P> getNullObserver() {
		return m_nullObserver;
	}

	/**
	 * The streamer-wide observer is notified before the per-call one; prePut uses the same order.
	 */
	protected void postPut(final PacketStreamerObserver<P> observer, final PacketAndStatus<P> packet, final int bytes) {
		m_observer.postPut(packet, bytes);
		observer.postPut(packet, bytes);
	}

	protected void prePut(final PacketStreamerObserver<P> observer) {
		m_observer.prePut();
		observer.prePut();
	}

	/** {@inheritDoc}*/
	@Override
	public InetAddress getDestinationAddress()
	{
		return m_destinationAddress;
	}

	/** {@inheritDoc}*/
	@Override
	public int getDestinationPort()
	{
		return m_destinationPort;
	}

	/** Gets the URL used to make HTTP requests. This is built from the destination configuration items. */
	protected final URL getUrl()
	{
		return m_url;
	}

	/** {@inheritDoc}*/
	@Override
	public void updateConfiguration()
	{
		// The destination is re-read and the client is replaced even when nothing has changed.
		updateDestination();
	}

	/** {@inheritDoc}*/
	@Override
	public ReTxHandlerHolder getReTxRequestHandler() {
		return m_retx;
	}

	/**
	 * Gets a short description of the given packet, including the band id, sequence number and
	 * time, for logging purposes.
	 */
	protected String getPacketDescription(final P packet)
	{
		return packet.getBandId() + " #" + packet.getSeqNo() + " " + packet.getTime();
	}
}
