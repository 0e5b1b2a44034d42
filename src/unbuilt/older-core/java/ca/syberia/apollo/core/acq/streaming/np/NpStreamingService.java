/*
 * Streams NP packets over UDP to the configured destination and serves retransmission requests
 * that come back on the same socket. Packets arrive through processPacket or streamNpPacket, are
 * filtered by band, and are queued on a PacketSender. One lazily created DatagramSocket is shared
 * by that sender and by a UdpByteReceiver, which hands requests to an NpReTxRequestHandler working
 * from the sender's secondary queue. A StreamThrottle sets the throughput and, through a periodic
 * timer, decides whether streaming should stop or restart. Streaming, destination updates and
 * timer runs all synchronize on m_streamingMutex, and getUdpPacketSender recreates a missing
 * sender on demand.
 */
package ca.syberia.apollo.core.acq.streaming.np;

import ca.syberia.apollo.core.acq.AcquisitionLocator;
import ca.syberia.apollo.core.acq.monitor.DataMonitor;
import ca.syberia.apollo.core.acq.streaming.DataStreamingService;
import ca.syberia.apollo.core.acq.streaming.PacketSender;
import ca.syberia.apollo.core.acq.streaming.StreamThrottle;
import ca.syberia.apollo.core.acq.streaming.StreamThrottleFactory;
import ca.syberia.apollo.core.acq.udp.UdpByteReceiver;
import ca.syberia.apollo.core.store.conditions.StoreReady;
import ca.syberia.cfg.ResourceInfo;
import ca.syberia.cfg.TemplatedEntry;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpPacketObserver;
import ca.syberia.util.GlobalServiceLocator;
import ca.syberia.util.Log;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

public class NpStreamingService implements Observer, DataStreamingService, NpPacketObserver {

	/**
	 * Combined with MILLISECONDS_PER_SECOND to give the monitor period: 60 * 1000 = 60000 ms.
	 */
	private static final int SIXTY_SECOND = 60;
	private static final int MILLISECONDS_PER_SECOND = 1000;
	private PacketSender m_udpPacketSender;
	private UdpByteReceiver m_udpFragmentReceiver;
	private NpReTxRequestHandler m_retxHandler;
	/**
	 * Shared by the sender and the receiver; created on first use, then closed and cleared by
	 * stop().
	 */
	private DatagramSocket m_senderReceiverSocket;
	private Timer m_timerMonitor;
	/**
	 * Held during packet streaming, destination updates and timer runs, so a timer-driven stop or
	 * restart never interleaves with a packet being queued.
	 */
	protected final Object m_streamingMutex = new Object();
	private NpStreamingResourceHelper m_npStreamingResource;
	private final StreamThrottle m_throttle;
	private final NpStreamingFactory m_factory;

	public NpStreamingService(TemplatedEntry templatedEntry, NpStreamingFactory factory) {
		this(new NpStreamingResourceHelperImpl(templatedEntry), factory);
	}

	public NpStreamingService(NpStreamingResourceHelper npStreamingResource, NpStreamingFactory factory) {
		// Must run before createStreamThrottle, which reads the throttle template from
		// m_npStreamingResource.
		setStreamingData(npStreamingResource);

		m_throttle = createStreamThrottle();

		m_factory = factory;
	}

	private void setStreamingData(NpStreamingResourceHelper npStreamingResource) {
		m_npStreamingResource = npStreamingResource;
		// Registers this service as an observer; on notification, update() re-applies the
		// destination, port and throughput.
		m_npStreamingResource.registerStreamingObserver(this);
	}

	public void registerAsAllDataObserver(DataMonitor dataMonitor) {
		if (dataMonitor != null) {
			dataMonitor.registerAllDataObserver(this);
		}
	}

	public void removeFromAllDataObserver(DataMonitor dataMonitor) {
		if (dataMonitor != null) {
			dataMonitor.removeObserver(this);
		}
	}

	private NpStreamingFactory getNPFactory() {
		return m_factory;
	}

	public void pauseReTxRequestHandler() {
		// Does nothing until the handler has been created, or while streaming is disabled.
		if (m_retxHandler != null && isStreamingEnabled()) {
			m_retxHandler.pause();
		}
	}

	public void unpauseReTxRequestHandler() {
		if (m_retxHandler != null && isStreamingEnabled()) {
			m_retxHandler.unpause();
		}
	}

	public NpStreamingResourceHelper getNpStreamingResource() {
		return m_npStreamingResource;
	}

	/**
	 * Without a throttle there is nothing to monitor, so the answer is false.
	 */
	protected boolean shouldMonitorTimeStatus(InetAddress address) throws UnknownHostException {
		if (getThrottle() == null) {
			return false;
		}
		return getThrottle().shouldMonitorTimeStatus(address);
	}

	private boolean isUdpSenderStarted() throws IOException {
		PacketSender npPacketSender = getUdpPacketSender();
		// getUdpPacketSender calls startSender when no sender exists, so this check can itself
		// start streaming.
		return npPacketSender != null && npPacketSender.isRunningOk();
	}

	private boolean isReTxRequestHandlerOK() {
		NpReTxRequestHandler txRequestHandler = getReTxRequestHandler();
		// True only when a handler exists but is not alive, that is, it has been created and still
		// needs starting.
		return txRequestHandler != null && !txRequestHandler.isAlive();
	}

	@Override
	public void processPacket(NPPacket packet) {
		try {
			streamNpPacket(packet);
		} catch (IOException e) {
			// The IOException is logged and not rethrown; the packet is simply not queued.
			Log.error(this, 1, "Problem with streaming data", e);
		}
	}

	public void streamNpPacket(NPPacket packet) throws IOException {
		synchronized (m_streamingMutex) {
			// isStreamingEnabled is checked first, so a disabled service never triggers the lazy
			// sender start inside isUdpSenderStarted.
			if (isStreamingEnabled() && isUdpSenderStarted() && shouldStream(packet)) {
				// Put the packet into the SendQueue.
				getUdpPacketSender().put(packet);

				// Start the ReTxRequestHandler if it is not running and the store is ready.
				if (isReTxRequestHandlerOK()) {
					// The handler starts only once the store is ready; until then packets are
					// still queued, and the start is retried on each later packet.
					if (StoreReady.is()) {
						startReTxRequestHandler();
					}
				}
			}
		}
	}

	private boolean shouldStream(NPPacket packet) {
		// Null packets are skipped. Time-series bands and the SOH controller bands (plain or meta)
		// always stream, while SOH arm bands stream only when the SOH flag is set. For example, a
		// BAND_SOH_ARM_META packet with isStreamingSoh() false is dropped.
		return packet != null && (packet.getBandId().isTimeSeries() || isSohController(packet) || (isSohArm(packet) && isStreamingSoh()));
	}

	private boolean isSohController(NPPacket packet) {
		NmxField bandName = packet.getBandId().getBandName();
		return bandName.equals(PredefinedTokens.BAND_SOH_CONTROLLER) || bandName.equals(PredefinedTokens.BAND_SOH_CONTROLLER_META);
	}

	private boolean isSohArm(NPPacket packet) {
		NmxField bandName = packet.getBandId().getBandName();
		return bandName.equals(PredefinedTokens.BAND_SOH_ARM) || bandName.equals(PredefinedTokens.BAND_SOH_ARM_META);
	}

	/** Starts the sender based on resource information. ( Also starts the timer). */
	public void startSender() throws IOException {
		try {
			// The address is resolved before the enabled check, so a failed lookup throws
			// UnknownHostException even when streaming is off.
			InetAddress address = getInetAddress();

			if (!isStreamingEnabled()) {
				return;
			}

			if (isOkayToStartTimeMonitor(address)) {
				startTimeMonitor();
				// The timer is already running when this returns, so a later tick can still start
				// the sender once the throttle allows it to continue.
				if (shouldDiscontinueStreaming()) {
					return;
				}
			}

			// The sender must exist before the receiver, because the retransmission handler takes
			// the sender's secondary queue.
			setupAndStartNpPacketSender();
			setupAndStartUdpReceiver();

		} catch (NullPointerException e) {
			// A NullPointerException during startup is only logged, and whatever was already
			// started stays as it is.
			Log.warning(this, 990, "Problem with retrieving the ip address or port number");
		}
	}

	private void setupAndStartNpPacketSender() throws IOException {
		/* Create the sender on the shared socket and start the stream right away. */
		m_udpPacketSender = getNPFactory().createNPPacketSender(getDatagramSocket(), getIpAddress(), getPortNumber(),
						getNpStreamingResource());
		// Throughput comes from the throttle for the sender's resolved address; -1 is passed when
		// there is no throttle.
		m_udpPacketSender.setThroughput(getMaximumStreamingOutput(m_udpPacketSender.getAddress()));

		m_udpPacketSender.start();
	}

	private InetAddress getInetAddress() throws UnknownHostException {
		InetAddress address = InetAddress.getByName(getIpAddress());
		if (address == null) {
			address = InetAddress.getLocalHost();
		}
		return address;
	}

	public boolean isOkayToStartTimeMonitor(InetAddress address) throws UnknownHostException {
		return isStreamingEnabled() && shouldMonitorTimeStatus(address);
	}

	private void setupAndStartUdpReceiver() throws IOException {
		// This guard stops a second receiver and handler from being created while one already
		// exists.
		if (m_udpFragmentReceiver == null && isStreamingEnabled()) {
			// Set up the UdpByteReceiver which listens on the shared socket and hands
			// retransmission requests to the ReTxRequestHandler, which uses the
			// PacketSender's secondary queue for packets that need to be resent.
			m_retxHandler = getNPFactory().createReTxRequestHandler(getUdpPacketSender().getSecondaryQueue());
			m_udpFragmentReceiver = getNPFactory().createUdpByteReceiver(getDatagramSocket(), m_retxHandler,
							getNpStreamingResource());
			m_udpFragmentReceiver.start();
		}
	}

	private DatagramSocket getDatagramSocket() throws IOException {
		if (m_senderReceiverSocket == null) {
			// new DatagramSocket() binds any free local port, and that same port both sends
			// packets and receives the retransmission requests.
			setDatagramSocket(new DatagramSocket());
		}
		return m_senderReceiverSocket;
	}

	private void setDatagramSocket(DatagramSocket socket) {
		m_senderReceiverSocket = socket;
	}

	protected ResourceInfo getResourceInfoForStreamingEntry(TemplatedEntry streamingTemplatedEntry) {
		ResourceInfo rdf = new ResourceInfo();
		try {
			// If addRdf throws, the error is logged and the ResourceInfo is returned as far as it
			// was filled.
			streamingTemplatedEntry.addRdf(rdf, null);
		} catch (Exception e) {
			Log.error(this, 990, "Problem when reading ResourceInfo from a given resource owner");
		}
		return rdf;
	}

	public boolean isStreamingEnabled() {
		return getNpStreamingResource().isStreamingEnabled();
	}

	public boolean isStreamingSoh() {
		return getNpStreamingResource().isStreamingSoh();
	}

	public String getIpAddress() {
		return getNpStreamingResource().getIpAddress();
	}

	public int getPortNumber() {
		return getNpStreamingResource().getPortNumber();
	}

	/***
	 * Starts the RetxRequestHandler, creating it first if there is none yet.
	 * 
	 * @throws IOException
	 */
	public void startReTxRequestHandler() throws IOException {

		// Creates a retryRequestHandler if there isn't already one.
		if (getReTxRequestHandler() == null) {
			// Creating the receiver also creates the handler; if no sender exists yet, its lazy
			// start runs as part of this.
			setupAndStartUdpReceiver();
		}
		if (Log.isVerbose()) {
			Log.verbose(this, 78, "Starting ReTxRequest Handler...");
		}
		// Checked again because setupAndStartUdpReceiver creates nothing when streaming is
		// disabled.
		if (getReTxRequestHandler() != null) {
			getReTxRequestHandler().start();
		}
	}

	private NpReTxRequestHandler getReTxRequestHandler() {
		return m_retxHandler;
	}

	/** Stops the streaming threads. */
	public void stop() {
		// With no sender, nothing is torn down, the socket included.
		if (m_udpPacketSender != null) {
			if (Log.isDebug()) {
				Log.debug(this, 40, "Stopping Data Streaming...");
			}
			// The receiver and the handler are created together, so the handler is stopped
			// whenever the receiver is.
			if (m_udpFragmentReceiver != null) {
				m_udpFragmentReceiver.stop();
				m_udpFragmentReceiver = null;
				m_retxHandler.stop();
				m_retxHandler = null;
			}
			m_udpPacketSender.stop();
			m_udpPacketSender = null;
			// The shared socket is closed only after both of its users have stopped; clearing it
			// lets the next start open a fresh one.
			m_senderReceiverSocket.close();
			m_senderReceiverSocket = null;
		}
	}

	public void updateStreamingNPPacketsDestination() {
		synchronized (m_streamingMutex) {
			// Three cases: disabled with a live sender stops everything, including the timer;
			// enabled restarts the timer and retargets any existing sender; disabled with no
			// sender does nothing.
			if (m_udpPacketSender != null && !isStreamingEnabled()) {

				cancelTimerMonitor();
				stop();
			} else if (isStreamingEnabled()){
				try {
					startTimeMonitor();
					// If no sender exists, this starts one through startSender, already pointed at
					// the current destination.
					PacketSender sender = getUdpPacketSender();
					if (sender != null) {
						sender.setAddress(getIpAddress());
						sender.setPort(getPortNumber());
						int maximumStreamingOutput = getMaximumStreamingOutput(sender.getAddress());
						// A limit that is not positive, such as -1 when there is no throttle,
						// turns throttling off instead of setting it.
						if(maximumStreamingOutput > 0){
							sender.setThroughput(maximumStreamingOutput);
						} else {
							sender.disableThrottle();
						}
					}
				} catch (IOException e) {
					Log.error(this, 990, "Problem with streaming destination", e);
				} catch (Exception e) {
					Log.error(this, 990, "Problem with Retrieval resource value or streaming destination");
				}
			}
		}
	}
	
	private void startTimeMonitor() throws UnknownHostException {
		// The old timer is cancelled first, so at most one monitor timer runs at a time.
		cancelTimerMonitor();
		if (shouldMonitorTimeStatus(getInetAddress())) {
			m_timerMonitor = monitorTimeStatus();
		}
	}

	private void cancelTimerMonitor() {
		if (m_timerMonitor != null) {
			m_timerMonitor.cancel();
			m_timerMonitor = null;
		}
	}

	/**
	 * DataStreamingService interface implementation.
	 */
	public int getMaximumStreamingOutput(InetAddress address) {
		// -1 signals that no throttle is configured.
		if (getThrottle() == null) {
			return -1;
		}
		return getThrottle().getMaximumStreamingOutput(address);
	}

	public StreamThrottle getThrottle() {
		return m_throttle;
	}

	private StreamThrottle createStreamThrottle() {
		return getStreamThrottleFactory().createStreamThrottle(getNpStreamingResource().getThrottleResourceTemplate());
	}

	private StreamThrottleFactory getStreamThrottleFactory() {
		// The cast requires the global service locator to be an AcquisitionLocator; otherwise it
		// throws ClassCastException.
		return ((AcquisitionLocator) GlobalServiceLocator.getServiceLocator()).getThrottle();
	}

	@Override
	public boolean isDataStreamingStopped() {
		// Streaming counts as stopped when there is no sender, or when the sender no longer
		// reports running OK.
		if (m_udpPacketSender != null && m_udpPacketSender.isRunningOk()) {
			return false;
		}
		return true;
	}

	private PacketSender getUdpPacketSender() throws IOException {
		// In the event that datastreaming was stopped by the
		// throttle or a network error, attempt to restart.
		if (m_udpPacketSender == null) {
			startSender();
		}
		return m_udpPacketSender;
	}

	/****************************************************************************************************************************
	 * Observer interface methods
	 ***************************************************************************************************************************/
	public void update(Observable o, Object arg) {
		/** Update the streaming destination */
		updateStreamingNPPacketsDestination();
	}

	public boolean shouldContinueStreaming() {
		return getThrottle().shouldContinueStreaming();
	}

	public boolean shouldDiscontinueStreaming() {
		return getThrottle().shouldDiscontinueStreaming();
	}

	public Timer monitorTimeStatus() {
		return startTimeMonitor(SIXTY_SECOND * MILLISECONDS_PER_SECOND);
	}

	public Timer startTimeMonitor(long period) {
		// The timer runs as a daemon thread, so it does not keep the JVM alive; delay 0 makes the
		// first check run at once, then once every period milliseconds.
		Timer newTimer = new Timer(true);
		newTimer.schedule(new TimerTask() {
			public void run() {
				synchronized (m_streamingMutex) {
					if (shouldDiscontinueStreaming()) {
						stop();
					} else if (shouldContinueStreaming() && isDataStreamingStopped()) {
						stop();
						try {
							startSender();
						} catch (IOException e) {
							if (Log.isError()) {
								Log.error(this, 2, "Restarting Data Streaming IO error", e);
							}
						}
					}
				}
			}
		}, 0, period);
		return newTimer;
	}
}
