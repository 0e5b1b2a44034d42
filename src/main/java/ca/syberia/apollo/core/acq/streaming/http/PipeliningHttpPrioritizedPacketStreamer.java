/*
 * Sends each packet as an HTTP POST of its serialized bytes to the mailbox URL through a
 * pipelining client, and polls that URL with GETs to collect data the destination has queued.
 * Requests are submitted without waiting. The response handlers later dispatch any returned bytes,
 * notify observers and update the shared HttpConnectedState. After a failure, that state makes
 * calls return early until a back-off delay has passed; the delay grows from five seconds to at
 * most two minutes.
 */
package ca.syberia.apollo.core.acq.streaming.http;

import ca.syberia.apollo.core.acq.streaming.PacketAndStatus;
import ca.syberia.apollo.core.acq.streaming.PacketQueue;
import ca.syberia.apollo.core.acq.streaming.PrioritizedPacketStreamer;
import ca.syberia.apollo.core.acq.streaming.ReTxHandlerHolder;
import ca.syberia.apollo.core.acq.streaming.http.np.NpHttpStreamingService;
import ca.syberia.apollo.core.acq.streaming.udp.ReceivedDataDispatcher;
import ca.syberia.packet.core.Packet;
import ca.syberia.util.DataBuffer;
import ca.syberia.util.Log;
import ca.syberia.util.MonotonicTime;
import ca.syberia.util.Time;
import ca.syberia.web.HttpClient;
import ca.syberia.web.client.HttpMethod;
import ca.syberia.web.client.HttpRequest;
import ca.syberia.web.client.HttpRequestBuilder;
import ca.syberia.web.client.HttpResponse;
import ca.syberia.web.client.HttpResponseHandler;
import ca.syberia.web.client.HttpResponseStatus;
import ca.syberia.web.client.pipelining.PipeliningHttpClient;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public class PipeliningHttpPrioritizedPacketStreamer<P extends Packet> extends AbstractHttpPrioritizedPacketStreamer<P>
{
	/**
	 * The minimum time between two mailbox checks; a check is skipped if the last request was made
	 * more recently than this.
	 */
	private static final long MINIMUM_TIME_BETWEEN_MAILBOX_CHECKS_MS = Time.minutesToMillis(1L);

	private final AtomicReference<PipeliningHttpClient> m_client = new AtomicReference<>();

	private final HttpConnectedState m_connectedState = new HttpConnectedState();

	/**
	 * Holds the mark of the last request submitted, whether a mailbox GET or a packet POST. It is
	 * set on submission, not on response, so any send within the last minute suppresses the next
	 * mailbox check.
	 */
	private final AtomicLong m_lastSuccessfulMailboxCheckMark = new AtomicLong(0);

	/**
	 * Creates the HTTP packet streamer.
	 * @param helper
	 *        A resource helper used to obtain the destination address and port.
	 * @param secondaryQueue
	 *        The secondary packet queue.
	 * @param receivedDataDispatcher
	 *        A data dispatcher used to process data sent from the destination.
	 * @param retxHandler
	 *        The object holding this packet streamer's retransmission handler.
	 * @param packetStreamerObserver
	 *        The optional packet streamer observer, which can be null.
	 */
	public PipeliningHttpPrioritizedPacketStreamer(final HttpStreamingResourceHelper helper, final PacketQueue<P> secondaryQueue,
			final ReceivedDataDispatcher receivedDataDispatcher, final ReTxHandlerHolder retxHandler, final PacketStreamerObserver<P> packetStreamerObserver)
	{		
		super(helper, secondaryQueue, receivedDataDispatcher, retxHandler, packetStreamerObserver);

		// Runs after the super constructor because the client needs the URL built there.
		recreateClient();
	}

	@Override
	protected void recreateClient() {
		PipeliningHttpClient client = new PipeliningHttpClient(getUrl(), Log.UNKNOWN);
		client.setSocketTimeout(SOCKET_TIMEOUT_MS);

		// getAndSet publishes the new client first and returns the previous one, which is null
		// only on the first call, from the constructor.
		client = m_client.getAndSet(client);

		if (client != null) {
			Log.verbose(this, 55, getHelper().getName() + " Recreated client and closing previous");
			client.end();
		}
	}

	private PipeliningHttpClient getClient() { 
		return m_client.get();
	}

	/** {@inheritDoc} */
	@Override
	public void streamPacket(final PacketAndStatus<P> packet, final PacketStreamerObserver<P> observer) throws IOException 
	{
		streamPacket(packet, observer, true);
	}

	/** {@inheritDoc} */
	@Override
	public void checkMailboxIfCheckNotInProgress() {
		// Rate limit: for example, a check made 40 seconds after the last submitted request
		// returns at once, since the minimum gap is one minute.
		if (MonotonicTime.elapsedMillis(m_lastSuccessfulMailboxCheckMark.get()) < MINIMUM_TIME_BETWEEN_MAILBOX_CHECKS_MS) {
			return;
		}
		if (!getConnectedState().shouldProceedWithHttpCall()) {
			return;
		}

		final PipeliningHttpClient client = getClient();
		try {
			HttpRequest request = new HttpRequestBuilder().setUrl(getUrl()).setMethod(HttpMethod.GET).build();
			// The null observer is passed, so mailbox responses notify no caller's observer.
			client.execute(request, new ResponseHandler(getNullObserver()));
			m_lastSuccessfulMailboxCheckMark.set(MonotonicTime.mark());
		} catch (final IOException e) {
			Log.warning(this, 11, "Could not check mailbox at " + client.getUrl(), e);
		}
	}

	/**
	 * allowRetry limits recovery to one extra attempt. The first IOException replaces the client
	 * and calls again with false; a second one goes to handleFailure, which starts the back-off.
	 */
	private void streamPacket(final PacketAndStatus<P> packetAndStatus, final PacketStreamerObserver<P> observer, final boolean allowRetry) throws IOException 
	{
		// A send skipped during back-off returns normally, so the caller sees no exception.
		if (!getConnectedState().shouldProceedWithHttpCall()) {
			return;
		}

		final P packet = packetAndStatus.getPacket();
		PipeliningHttpClient client = null;
		try {
			client = getClient();
			final HttpRequest request = createRequest(packet);

			// prePut runs before submission; the matching postPut runs only in
			// PutPacketResponseHandler after an OK response.
			prePut(observer);

			client.execute(request, new PutPacketResponseHandler(packetAndStatus, observer));
			// Packet posts also count as mailbox contact, because their response bodies are
			// dispatched like a mailbox reply.
			m_lastSuccessfulMailboxCheckMark.set(MonotonicTime.mark());

		} catch (final IOException e) {
			if (allowRetry) {
				Log.warning(this, 1, getHelper().getName() + " Could not send " + getPacketDescription(packet) + ", trying again (" + e.getMessage() + ")", e);
				// Replaces the client before the retry, so the second attempt uses a new client
				// built on the current URL.
				recreateClient();
				streamPacket(packetAndStatus, observer, false);

			} else {
				handleFailure(packet, observer, e);
			}
		}
	}

	private HttpRequest createRequest(final P packet)
	{
		HttpRequest request = new HttpRequestBuilder().setMethod(HttpMethod.POST).setUrl(getUrl())
				.setBody(new PacketHttpRequestBody<P>(packet, NpHttpStreamingService.MEDIA_TYPE_NP)).build();

		return request;
	}

	/**
	 * packet is null for mailbox failures, which switches the wording of the log message. Each
	 * call goes through failure(), so each call lengthens the back-off.
	 */
	final void handleFailure(final P packet, final PacketStreamerObserver<P> observer, final Throwable e)
	{
		final long retryThresholdMillis = getConnectedState().failure();

		// For example, a 20000 ms threshold gives "20 seconds)", closing the parenthesis opened in
		// the messages below.
		final String seconds = Time.millisToSeconds(retryThresholdMillis) + " seconds)";

		observer.setWhyNotIsRunningOk(e.getMessage() + "(retry in " + seconds);

		final String label = packet == null ? "check mailbox at " : "stream packet to ";
		Log.warning(this, 1, getHelper().getName() + " could not " + label + " " + getUrl() + (packet == null ? "" : (": " + getPacketDescription(packet))) + " (will try again in " + seconds, e);
	}

	final HttpConnectedState getConnectedState() {
		return m_connectedState;
	}

	/**
	 * Handles the HTTP response, dispatching any data received from the destination.
	 */
	private class ResponseHandler implements HttpResponseHandler<DataBuffer> {

		private final PacketStreamerObserver<P> m_streamObserver;

		ResponseHandler(final PacketStreamerObserver<P> packetStreamerObserver) {
			m_streamObserver = packetStreamerObserver;
		}

		/** {@inheritDoc} */
		@Override
		public State onStatusReceived(HttpResponseStatus status) {
			return State.CONTINUE;
		}

		/** {@inheritDoc} */
		@Override
		public State onHeadersReceived(Map<String, String> headers) {
			return State.CONTINUE;
		}

		/** {@inheritDoc} */
		@Override
		public final void onCompleted(final HttpResponse<DataBuffer> response) {
			handleResponse(m_streamObserver, response);
		}

		/** {@inheritDoc} */
		@Override
		public final void onFailure(final Throwable cause) {
			Log.warning(this, 11, "Could not process mailbox response at " + getUrl(), cause);

			handleFailure(cause);
		}

		void handleFailure(final Throwable cause) {
			PipeliningHttpPrioritizedPacketStreamer.this.handleFailure(null, m_streamObserver, cause);
		}

		void handleResponse(final PacketStreamerObserver<P> observer, final HttpResponse<DataBuffer> httpResponse) {
			// Any completed response, even one with an error status, counts as reaching the
			// destination and clears the failure mark.
			getConnectedState().connected();

			// Only an OK result goes to handleSuccess, so a non-OK reply to a packet post never
			// triggers postPut.
			if (HttpClient.isResultOK(httpResponse.getResponseCode())) {
				handleSuccess(observer, httpResponse);
			} else {
				observer.setWhyNotIsRunningOk(httpResponse.getResponseMessage());
				Log.warning(this, 2, "Bad response: " + httpResponse.getResponseMessage());
			}
		}

		void handleSuccess(final PacketStreamerObserver<P> observer, final HttpResponse<DataBuffer> httpResponse) {
			DataBuffer received = httpResponse.getResponseBody().getBody();
			// Empty or missing bodies are ignored; only bytes actually returned reach the
			// dispatcher.
			if (received != null && received.getLength() > 0) {
				getReceivedDataDispatcher().dispatch(received.getByteArray());
			}
		}

		public PacketStreamerObserver<P> getStreamObserver() {
			return m_streamObserver;
		}
	}

	/**
	 * Handles packet posts. It keeps the packet so that success can report its size to postPut and
	 * failure can name it.
	 */
	private class PutPacketResponseHandler extends ResponseHandler {
		private final PacketAndStatus<P> m_packet;

		PutPacketResponseHandler(final PacketAndStatus<P> packet, final PacketStreamerObserver<P> packetStreamerObserver) {
			super(packetStreamerObserver);
			m_packet = packet;
		}

		@Override
		void handleSuccess(final PacketStreamerObserver<P> observer, final HttpResponse<DataBuffer> httpResponse) {
			super.handleSuccess(observer, httpResponse);

			postPut(getStreamObserver(), m_packet, m_packet.getPacket().getSize());
		}

		@Override
		void handleFailure(final Throwable cause) {
			// The base call reports the failure without a packet; the next line reports it again
			// with the packet, so the log and the observer name it.
			super.handleFailure(cause);

			PipeliningHttpPrioritizedPacketStreamer.this.handleFailure(m_packet.getPacket(), getStreamObserver(), cause);
		}
	}

	/**
	 * Back-off state shared by every sender on this streamer; each method synchronizes on the
	 * instance.
	 */
	@ThreadSafe
	class HttpConnectedState {

		/**
		 * The mark value meaning that no connection failure is currently recorded.
		 */
		static final long CONNECT_SUCCESS = 0L;

		/**
		 * The delay required after the last failure. connected() leaves it unchanged, but it
		 * restarts at the minimum on the next failure after a success.
		 */
		@GuardedBy("this")
		private long m_retryThresholdMillis = CONNECT_SUCCESS;

		/**
		 * Mark of the latest failure, or CONNECT_SUCCESS once a response has been received since
		 * then.
		 */
		@GuardedBy("this")
		private long m_connectFailedMark = CONNECT_SUCCESS;

		/** Records that we successfully connected to the destination. */
		synchronized void connected() {
			m_connectFailedMark = 0;
		}

		/**
		 * A helper to know if we should proceed with the next HTTP call.
		 * If a connection failed before, the next attempt is only made once the retry threshold has
		 * elapsed since the last failure.
		 */
		synchronized boolean shouldProceedWithHttpCall() {
			if (m_connectFailedMark != CONNECT_SUCCESS) {
				// For example, 3 seconds after a first failure, with a 5000 ms threshold, this
				// returns false.
				if (MonotonicTime.elapsedMillis(m_connectFailedMark) < m_retryThresholdMillis) {
					return false;
				} else {
					Log.verbose(PipeliningHttpPrioritizedPacketStreamer.this, 5, "Trying to connect to " + getUrl() + " after earlier failures");
				}
			}

			return true;
		}

		/**
		 * Records a failed connection attempt, doubling the retry threshold up to its maximum.
		 *
		 * @return The retry threshold to wait in milliseconds before the next connection attempt.
		 */
		synchronized long failure() {
			// The first failure after a success starts at 5000 ms. Repeated failures give 10000,
			// 20000, 40000, 80000, then 120000, because 160000 is capped at the maximum.
			m_retryThresholdMillis = m_connectFailedMark == CONNECT_SUCCESS ? MINIMUM_RETRY_THRESHOLD_MILLIS : Math.min(m_retryThresholdMillis * 2L, MAXIMUM_RETRY_THRESHOLD_MILLIS);
			m_connectFailedMark = MonotonicTime.mark();

			return m_retryThresholdMillis;
		}

		synchronized boolean isFailed() {
			return m_connectFailedMark != 0;
		}
	}
}
