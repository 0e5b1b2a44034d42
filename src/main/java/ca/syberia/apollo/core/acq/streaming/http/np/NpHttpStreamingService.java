package ca.syberia.apollo.core.acq.streaming.http.np;

import ca.syberia.apollo.core.acq.streaming.AbstractStreamingService;
import ca.syberia.apollo.core.acq.streaming.PacketAndStatus;
import ca.syberia.apollo.core.acq.streaming.PacketSender;
import ca.syberia.apollo.core.acq.streaming.PrioritizedPacketStreamer;
import ca.syberia.apollo.core.acq.streaming.StoppableReceiverComponents;
import ca.syberia.apollo.core.acq.streaming.http.HttpPrioritizedPacketStreamer;
import ca.syberia.apollo.core.acq.streaming.np.NpAndNcPacketStreamerImpl;
import ca.syberia.apollo.core.acq.streaming.throttle.StreamThrottle;
import ca.syberia.apollo.core.acq.streaming.udp.ReTxRequestHandler;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.core.NmxPacket;
import ca.syberia.packet.core.Packet;
import ca.syberia.packet.nc.NcPacket;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.util.Log;
import ca.syberia.util.StringHelper;
import ca.syberia.util.Time;
import ca.syberia.util.rules.AbstractDescriptiveCondition;
import ca.syberia.util.rules.DescriptiveCondition;

import java.io.IOException;
import java.util.Timer;

/**
 * Provides streaming of aqq data to an HTTP server using the NP packet format
 * and NP data stream
 * 
 */
public class NpHttpStreamingService extends
		AbstractStreamingService<StoppableReceiverComponents, NmxPacket, AbstractStreamingService.StreamingServiceComponents<NmxPacket>> {

	/**
	 * Length of the packet queue
	 */
	static final int QUEUE_SIZE = 1024;

	/**
	 * Media type to use for NP Streaming using HTTP
	 */
	public static final String MEDIA_TYPE_NP = PredefinedTokens.MEDIA_TYPE_NP
			.toString();

	/**
	 * Period of the miall checker task
	 */
	private static final long PERIOD_MAILBOX_CHECK_MS = Time
			.minutesToMillis(2);

	/**
	 * The throttle is built from the same resource helper before construction, because the
	 * superclass constructor needs it.
	 */
	public static NpHttpStreamingService create(
			NpHttpStreamingResourceHelper resourceHelper, NpHttpStreamingFactory streamingFactory) {
		return new NpHttpStreamingService(resourceHelper, streamingFactory,
				streamingFactory.createStreamThrottle(resourceHelper));
	}

	final NpHttpStreamingResourceHelper m_configuration;

	private final NpAndNcPacketStreamerImpl m_streamer;

	// References to the components involves in processing
	private HttpPrioritizedPacketStreamer<NmxPacket> m_httpStreamer;

	/**
	 * Null until setupAndStartReceiverIfNotAlreadyStarted runs, and reset to null on stop. A
	 * non-null value marks the mail checker as running.
	 */
	private Timer m_mailChecker;

	/**
	 * Created, cancelled and cleared together with m_mailChecker.
	 */
	private NpHttpStreamingMailChecker m_mailCheckerTask;

	protected NpHttpStreamingService(
			final NpHttpStreamingResourceHelper configuration,
			final NpHttpStreamingFactory streamingFactory, final StreamThrottle streamThrottle) {
		super(streamingFactory, streamThrottle,
				new StreamingServiceComponents<NmxPacket>(configuration),
				new RunningOkFactory<NmxPacket, StreamingServiceComponents<NmxPacket>>() {

					// This service has no receiver resource to wait for, so this rule is always
					// satisfied and gives no reason text.
					@Override
					protected DescriptiveCondition createReceiverRunningOkRule(
							StreamingServiceComponents<NmxPacket> streamingServiceComponents) {
						// no resource to wait for for this service
						return new AbstractDescriptiveCondition() {

							@Override
							public String whyNot() {
								return null;
							}

							@Override
							public String why() {
								return null;
							}

							protected boolean checkCondition() {
								return true;
							}
						};
					}
				});

		m_configuration = configuration;
		// Created after the superclass constructor so that it gets the final configuration. It
		// sends packets back through this service.
		m_streamer = new NpAndNcPacketStreamerImpl(configuration, this);
	}

	@Override
	public String getServiceName() {
		return "NP HTTP Streaming for " + getConfigName() + " "
				+ getResourceHelper().getDestinationDescription();
	}

	/**
	 * Perform actions before the services threads are started start
	 * 
	 * @return true to continue with start, false to stop and not start services
	 *         threads
	 */
	@Override
	protected boolean preStart() {
		return true;
	}

	/**
	 * Get the stoppable receiver components but clear out prior to the
	 * components delayed stoppage
	 * 
	 * @return the stoppable receiver components
	 */
	@Override
	protected StoppableReceiverComponents getAndClearReceiverComponentsForDelayedStop() {
		// stop the mail checker
		m_mailChecker.cancel();
		// Expects the mail checker to have been started, because m_mailChecker is dereferenced
		// without a null check. Both fields are cleared because a cancelled java.util.Timer cannot
		// schedule again, so the next start has to build a new one. Returning null means
		// stopReceiver has nothing left to stop.
		m_mailCheckerTask.cancel();
		m_mailCheckerTask = null;
		m_mailChecker = null;
		return null;
	}

	@Override
	protected void stopReceiver(StoppableReceiverComponents receiverComponents) {
		// all handled in getAndClearReceiverComponentsForDelayedStop()	
	}

	/**
	 * Initialize the stoppable receiver components
	 * 
	 * @return true success
	 */
	@Override
	protected boolean initReceiverIfNecessary() {
		return true;
	}

	/**
	 * Setup and start the stoppable receiver if necessary
	 * 
	 * @throws IOException
	 *             if cannot open required resources
	 */
	@Override
	protected void setupAndStartReceiverIfNotAlreadyStarted()
			throws IOException {
		// The null check makes repeated start calls harmless. The first check runs 2 minutes after
		// start and then every 2 minutes. The task holds whatever m_httpStreamer is at this point.
		if (m_mailChecker == null) {
			// setup and start the mail checker
			m_mailChecker = new Timer(StringHelper.getThreadName("MailChecker",
					getConfigName()));
			m_mailCheckerTask = new NpHttpStreamingMailChecker(
					m_httpStreamer);
			m_mailChecker.schedule(m_mailCheckerTask, PERIOD_MAILBOX_CHECK_MS,
					PERIOD_MAILBOX_CHECK_MS);
		}
	}

	@Override
	public void pauseStreamingAndReTxProcessing() {
		// pause processing and packet sender
		pauseReTxRequestHandler();
		// The packet sender is null while the service is not running.
		if (getPacketSender() != null) {
			getPacketSender().pause();
		}
	}

	@Override
	protected NpHttpStreamingFactory getStreamingFactory() {
		return (NpHttpStreamingFactory) super.getStreamingFactory();
	}

	@Override
	public NpHttpStreamingResourceHelper getResourceHelper() {
		return (NpHttpStreamingResourceHelper) super.getResourceHelper();
	}

	@Override
	protected PacketSender<NmxPacket> createPacketSender(
			StreamThrottle streamThrottle) throws IOException {
		NpHttpStreamingFactory.HttpPacketSenderHolder packetSenderHolder = getStreamingFactory()
				.createPacketSender(getConfigName(), getResourceHelper(),
						streamThrottle,
						new NpHttpStreamingPacketStreamerObserver<NmxPacket>());

		// This is the only place m_httpStreamer is set. createReTxRequestHandler,
		// updateConfiguration and the mail checker all dereference it, so they only work after
		// this method has run.
		m_httpStreamer = packetSenderHolder.getHttpStreamer();
		return packetSenderHolder.getSender();
	}

	@Override
	public void processPacket(NPPacket packet) {
		m_streamer.streamNpPacket(packet);
	}



	@Override
	public void processNcPacket(NcPacket packet) {
		m_streamer.streamNcPacket(packet);
	}

	@Override
	public void updateConfiguration() {

		try {
			// If this service is already running, but now streaming has
			// been disabled. Turn streaming off.
			if ((getPacketSender() != null) && (!isStreamingEnabled())) {
				// A non-null packet sender means the service is running, so it is stopped here
				// rather than just left idle.
				Log.info(this, 7, getServiceName()
						+ " disabled by the user");

				this.stop();
				return;
			}

			if (isStreamingEnabled()) {
				PacketSender<NmxPacket> vsender = getPacketSender();
				// A null sender means the service is not running yet.
				if (vsender == null) {
					/** not running but should be start the service */
					this.start();
				} else {
					// The retransmit queue is rechecked against the new configuration before the
					// sender picks up its own changes.
					m_httpStreamer.getReTxRequestHandler().checkReTxQueue(
							getResourceHelper());
					getPacketSender().updateConfiguration();

				}
			}

		} catch (Exception ex) {

			// Failures are only logged. The service keeps whatever state it reached before the
			// exception.
			Log.error(this, 146,
					"Cannot update configuration", ex);
		}

	}

	/**
	 * Create the retransmit request handler from the HTTP streamer
	 * 
	 * @return the retransmit request handler
	 */
	@Override
	protected ReTxRequestHandler createReTxRequestHandler() {
		return m_httpStreamer.getReTxRequestHandler().getRequestHandler();
	}

	final NpHttpStreamingMailChecker getMailCheckerTask() {
		return m_mailCheckerTask;
	}

	/**
	 * Implemented so the undelaying HTTP packet streamer can interact with this class
	 * 
	 * @param <P>
	 *            packet type
	 */
	final class NpHttpStreamingPacketStreamerObserver<P extends Packet> implements
			PrioritizedPacketStreamer.PacketStreamerObserver<P> {

		@Override
		public void setWhyNotIsRunningOk(String whyNot) {
			// services controlled by the underlying http streamer
		}

		@Override
		public void prePut() {
			// services controlled by the underlying http streamer
		}

		@Override
		public void postPut(PacketAndStatus<P> putPacket, int queueSize) {
			// Each packet put onto the queue marks the mailbox as checked. The task is null
			// whenever the mail checker is stopped, so puts after a stop are ignored here.
			NpHttpStreamingMailChecker checkerTask = getMailCheckerTask();
			if (checkerTask != null) {
				checkerTask.mailChecked();
			}
		}

		@Override
		public void packetDeferred() {
			// services controlled by the underlying http streamer
		}
	}
}
