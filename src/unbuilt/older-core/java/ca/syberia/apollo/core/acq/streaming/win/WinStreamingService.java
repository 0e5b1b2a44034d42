/*
 * Receives NP packets, cuts their time-series samples into one-second WIN packets keyed by the
 * whole second they start in, and sends each completed packet over UDP to the configured address
 * and port. One DatagramSocket is shared by the packet sender and by a receiver that feeds
 * retransmit requests to a WinReTxRequestHandler. The sender is created lazily when first needed
 * and is throttled through a StreamThrottle. Configuration updates and a periodic timer task stop
 * or restart it. m_streamingMutex serializes packet assembly, sending, configuration updates and
 * the timer task.
 */
package ca.syberia.apollo.core.acq.streaming.win;

import ca.syberia.apollo.core.acq.AcquisitionLocator;
import ca.syberia.apollo.core.acq.monitor.DataMonitor;
import ca.syberia.apollo.core.acq.streaming.PacketSender;
import ca.syberia.apollo.core.acq.streaming.StreamThrottle;
import ca.syberia.apollo.core.acq.streaming.StreamThrottleFactory;
import ca.syberia.apollo.core.store.conditions.StoreReady;
import ca.syberia.cfg.ConfigServiceFinder;
import ca.syberia.field.BandId;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpPacketObserver;
import ca.syberia.packet.payload.core.SampleRate;
import ca.syberia.packet.payload.core.TimeSeriesPayload;
import ca.syberia.util.GlobalServiceLocator;
import ca.syberia.util.Log;
import ca.syberia.util.Time;
import ca.syberia.web.AbstractUdpByteReceiver;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Real packet data listener, that "streams" the time-series data out over a UDP socket
 * as one-second WIN packets.
 * <p>
 * Incomplete WIN packets are kept until data for all channels has arrived.
 * There is a mechanism to detect stagnant incomplete packets (because of spurious timestamps for example)
 */
public class WinStreamingService implements Observer, NpPacketObserver{

	/**
	 * Incomplete windows whose start time is more than two seconds old are dropped. The same
	 * interval limits how often that check runs.
	 */
	private static final long stagnantPacketTimeoutWholeSeconds = 2;
	private static final Long stagnantPacketTimeoutNanos = new Long(Time.secondsToNanos(stagnantPacketTimeoutWholeSeconds));
	private static final long WIN_PACKET_DURATION_NANOS = Time.secondsToNanos(1);

	private long m_lastStagnantCheckTimeNanos = Time.nowNanos();			// so don't check for stagnant packets the very next call
	private PacketSender m_packetSender;
	private final static int SIXTY_SECOND = 60;

	private WinReTxRequestHandler m_retxHandler;			// handles retransmit requests

	private DatagramSocket m_senderReceiverSocket;

	private Timer m_timerMonitor;
	protected final Object m_streamingMutex = new Object();		// synchronizes the streaming checks and packet sending
	private WinStreamingResourceOwner m_winStreamingResource;
	private final StreamThrottle m_throttle;
	private final WinStreamingFactory m_winFactory;

	/**
	 * Incomplete windows, keyed by a Long window start time in nanoseconds. The map is created on
	 * the first store, so null means there are none yet.
	 */
	private HashMap m_incompletePackets;


	public WinStreamingService(WinStreamingResourceOwner winStreamingResource, WinStreamingFactory winFactory) {
		// This must run first, because createStreamThrottle reads the throttle resources through
		// the owner that setStreamingData stores.
		setStreamingData(winStreamingResource);
		m_throttle = createStreamThrottle();
		m_winFactory = winFactory;

		ConfigServiceFinder.get();					// ensure the singleton is created
	}

	private void setStreamingData(WinStreamingResourceOwner winStreamingResource) {
		m_winStreamingResource = winStreamingResource;
		m_winStreamingResource.registerStreamingObserver(this);
	}

	/**
	 * Add streamer to real-time data observer, thereby enabling streaming
	 */
	public void registerAsAllDataObserver(DataMonitor dataMonitor) {
		if (dataMonitor != null) {

			dataMonitor.registerAllDataObserver(this);
		}
	}

	/**
	 * Remove streamer to real-time data observer, thereby disabling streaming
	 */
	public void removeFromAllDataObserver(DataMonitor dataMonitor) {
		if (dataMonitor != null) {
			dataMonitor.removeObserver(this);
		}
	}


	public void pauseReTxRequestHandler() {

		// This acts only when a handler exists and streaming is on. Otherwise it does nothing.
		if ((m_retxHandler != null) && isStreamingEnabled()) m_retxHandler.pause();
	}


	public void unpauseReTxRequestHandler() {

		if ((m_retxHandler != null) && isStreamingEnabled()) m_retxHandler.unpause();
	}

	public WinStreamingResourceOwner getWinStreamingResource() {
		return m_winStreamingResource;
	}

	protected boolean shouldMonitorTimeStatus(InetAddress address) throws UnknownHostException {
		if (getThrottle() == null) {
			return false;
		}
		return getThrottle().shouldMonitorTimeStatus(address);
	}

	private boolean isUdpSenderStarted() throws IOException {
		PacketSender packetSender = getPacketSender();
		// getPacketSender starts the sender if none exists, so this check can itself start
		// streaming. It returns false when startSender returned without creating a sender.
		return (packetSender != null) && packetSender.isRunningOk();
	}

	private boolean isReTxRequestHandlerReadyToStart() {
		WinReTxRequestHandler txRequestHandler = getReTxRequestHandler();
		// Ready means the handler exists but is not currently alive.
		return (txRequestHandler != null) && (!txRequestHandler.isAlive());
	}

	/**
	 * Processes input packet and adds its data to the WIN packets being assembled.
	 * @param packet Input packet
	 */
	public void processPacket(NPPacket packet) {
		try {
			synchronized (m_streamingMutex) {
				// With short-circuit evaluation, a disabled service never reaches
				// isUdpSenderStarted, so it never starts a sender from here.
				if ((isStreamingEnabled() && isUdpSenderStarted()) && shouldStream(packet)) {
					// Stagnant windows are purged before new data is added, at most once per
					// timeout interval.
					clearStagnantPackets();
					addToPacket(packet);
				}
			}
		} catch (IOException e) {
			Log.error(this, 1, "problem with streaming WIN data", e);
		}
	}

	/**
	 * Take the real time packet we captured and disassemble into 1 or more windowed packets (parcels)
	 */
	private void addToPacket(NPPacket packet) throws IOException {
		// An unmapped band gives -1, and that value is still passed to addData as the channel.
		int channelId = getWinChannelForNPChannel(packet.getBandId());
		List payloads = packet.getPayloads();
		// Only the first payload is used, and it must be a TimeSeriesPayload or the cast throws.
		TimeSeriesPayload payload = (TimeSeriesPayload)payloads.get(0);
		int[] data = payload.getSamples();
		SampleRate sampleRate = payload.getSampleRate();
		long startTimeNanos = packet.getTime();
		long endTimeNanos = packet.getEndTime();

		// divide into WinPackets worth of samples
		for (; startTimeNanos < endTimeNanos; startTimeNanos = Time.secondsToNanos(Time.nanosToSeconds(startTimeNanos)) + WIN_PACKET_DURATION_NANOS) {				// advance by packet windows

			// Windows are keyed by whole seconds. A packet starting at 10.4 s lands in the window
			// at 10.0 s, and the next pass at 11.0 s lands in the window at 11.0 s.
			long timeInNanos = Time.secondsToNanos(Time.nanosToSeconds(startTimeNanos));			// floored start of window
			// Example: a packet from 10.4 s to 11.6 s visits the 10.0 s window, then the 11.0 s
			// window, and stops when the start reaches 12.0 s. Each window reuses an existing
			// incomplete packet or creates a new one expecting six channels.
			WinPacket win = findIncompletePacket(timeInNanos);
			if (win == null) {
				win = new WinPacket(timeInNanos, getExpectedWinChannels());
				storeIncompletePacket(win);
			}
			// Every window receives the full sample array and the packet's original start time,
			// not just a slice. addData returns true once the window is complete.
			if (win.addData(channelId, sampleRate.getSampleRate(), packet.getTime(), data)) {
				// now have packet
				if (win.gapExists()) {
					// A complete window that has a gap is discarded instead of sent.
					removePacketFromIncomplete(win);
				} else {
					// streamPacket also removes the window from the incomplete map after handing
					// it to the sender.
					streamPacket(win);
				}
			}
		}

	}

	private int getExpectedWinChannels() {
		// This matches the six channel slots mapped by the resource owner.
		return 6;
	}

	private int getWinChannelForNPChannel(BandId NPbandId) {
		return m_winStreamingResource.getWinChannelForNPChannel(NPbandId);
	}

	private void storeIncompletePacket(WinPacket win) {
		if (m_incompletePackets == null) m_incompletePackets = new HashMap();
		m_incompletePackets.put(new Long(win.getTimeNanos()), win);
	}

	private void removePacketFromIncomplete(WinPacket winPacket) {
		m_incompletePackets.remove(new Long(winPacket.getTimeNanos()));
	}

	/** Discards incomplete packets, which would otherwise persist if packets stop arriving
	 *  or the clock gets out of sync.
	 */
	private void clearStagnantPackets() throws IOException {
		long currentTimeNanos = Time.nowNanos();
		// Nothing is scanned within two seconds of the previous scan.
		if (currentTimeNanos - m_lastStagnantCheckTimeNanos < stagnantPacketTimeoutNanos) {
			return;
		}

		m_lastStagnantCheckTimeNanos = Time.nowNanos();
		if (m_incompletePackets == null) return;
		Iterator it = m_incompletePackets.keySet().iterator();
		while (it.hasNext()) {
			Long winPacketCreationTimeNanos = (Long)it.next();
			// Age is measured from the window's start time, which is the map key, not from when
			// the window was stored. Example: the window at 10.0 s, checked at 12.5 s, is 2.5 s
			// old, which is over the 2 s limit, so it is removed.
			Long timeElapsedNanos = new Long(currentTimeNanos - winPacketCreationTimeNanos.longValue());

			if (timeElapsedNanos.compareTo(stagnantPacketTimeoutNanos) == 1) {		// elapsed is greater than timeout
				// Removing through the iterator keeps the key-set iteration valid.
				it.remove();
			}
		}
	}

	/**
	 * Look for existing packet given start time
	 * @param startTimeInNanos
	 * @return the incomplete packet, or null if none
	 */
	private WinPacket findIncompletePacket(long startTimeInNanos) {
		if (m_incompletePackets == null) return null;
		return (WinPacket) m_incompletePackets.get(new Long(startTimeInNanos));
	}

	private void streamPacket(WinPacket packet) throws IOException {
		// Java monitors are reentrant, so taking the mutex again when called from processPacket
		// does not block.
		synchronized(m_streamingMutex) {
			// If streaming was turned off meanwhile, the window stays in the incomplete map until
			// the stagnant purge removes it.
			if (isStreamingEnabled() && isUdpSenderStarted()) {
				getPacketSender().put(packet);
				removePacketFromIncomplete(packet);

				// The retransmit handler is started only after a packet has been sent, once it is
				// not alive and the store reports ready.
				if (isReTxRequestHandlerReadyToStart() && (StoreReady.is() )) {
					startReTxRequestHandler();
				}
			}
		}
	}

	private boolean shouldStream(NPPacket packet) {
		// only time-series bands are streamed
		if (packet != null) return packet.getBandId().isTimeSeries();
		return false;
	}

	public void startSender() throws IOException {
		try {

			InetAddress address = getInetAddress();
			// The address is resolved before the enabled check, so a resolution failure throws
			// UnknownHostException even when streaming is off.
			if (!isStreamingEnabled()) return;

			// startTimeMonitor replaces any existing timer. When startSender runs from the timer
			// task, this cancels that timer and schedules a new one.
			if (isOkayToStartTimeMonitor(address)) {
				startTimeMonitor();
				if (shouldDiscontinueStreaming()) return;		// just wait for restart by monitor
			}

			setupAndStartWinPacketSender();

			setupAndStartUdpReceiver();		// listen for retransmit requests

		} catch (NullPointerException npx) {
			Log.warning(this, 990, "Problem with retrieving the WIN ip address or port number");
		}
	}

	private void setupAndStartWinPacketSender() throws IOException {

		// The sender and the retransmit receiver share the socket from getDatagramSocket, so
		// requests are received on the same local port the packets leave from.
		m_packetSender = getWinFactory().createPacketSender(getDatagramSocket(), getIpAddress(), getPortNumber());
		// The throughput comes from the throttle for the sender's address. It is -1 when there is
		// no throttle.
		m_packetSender.setThroughput(getMaximumStreamingOutput(m_packetSender.getAddress()));
		m_packetSender.start();
	}

	private WinStreamingFactory getWinFactory() {
		return m_winFactory;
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

		// This is built once per start. stop resets the receiver to null, so the next start
		// creates a new receiver and handler.
		if (m_udpfragmentReceiver == null && isStreamingEnabled()) {
			// The cast requires the factory's sender to be a WinPacketSender.
			m_retxHandler = getWinFactory().createReTxRequestHandler((WinPacketSender)getPacketSender());
			m_udpfragmentReceiver = getWinFactory().createAbstractUdpByteReceiver(getDatagramSocket(), m_retxHandler);
			m_udpfragmentReceiver.start();
		}
	}

	private AbstractUdpByteReceiver m_udpfragmentReceiver;

	private DatagramSocket getDatagramSocket() throws IOException {
		// The socket is opened on first use and bound to any free local port. stop closes it and
		// clears the field, so a restart gets a new one.
		if (m_senderReceiverSocket == null) {
			setDatagramSocket(new DatagramSocket());
		}
		return m_senderReceiverSocket;
	}

	private void setDatagramSocket(DatagramSocket socket) {
		m_senderReceiverSocket = socket;
	}

	public boolean isStreamingEnabled() {
		return getWinStreamingResource().isStreamingEnabled();
	}

	public String getIpAddress() {
		return getWinStreamingResource().getIpAddress();
	}

	public int getPortNumber() {
		return getWinStreamingResource().getPortNumber();
	}

	public void startReTxRequestHandler() throws IOException {
		// create one on the fly if none already
		if (getReTxRequestHandler() == null) {
			setupAndStartUdpReceiver();
		}

		if (Log.isVerbose()) Log.verbose(this, 78, "Starting WIN ReTxRequest Handler...");
		// The setup above creates nothing when streaming is off, which is why the handler is
		// checked again before start.
		if (getReTxRequestHandler() != null) {
			getReTxRequestHandler().start();
		}
	}

	private WinReTxRequestHandler getReTxRequestHandler() {
		return m_retxHandler;
	}

	public void stop() {
		// Nothing is stopped unless a sender exists. The receiver and handler are stopped before
		// the sender, and the shared socket is closed last.
		if (m_packetSender != null) {

			if (Log.isDebug()) Log.debug(this, 40, "Stopping WIN Data Streaming...");

			if (m_udpfragmentReceiver != null) {
				m_udpfragmentReceiver.stop();
				m_udpfragmentReceiver = null;

				m_retxHandler.stop();
				m_retxHandler = null;
			}

			m_packetSender.stop();
			m_packetSender = null;

			// Clearing the field makes getDatagramSocket open a fresh socket on the next start.
			m_senderReceiverSocket.close();
			m_senderReceiverSocket = null;

		}
	}

	/**
	 * Applies the current configuration: stops streaming when it is switched off, otherwise
	 * updates the destination and throughput of the sender.
	 */
	public void updateStreamingWinPacketsDestination()		{
		synchronized(m_streamingMutex) {
			// When streaming is switched off, the timer is cancelled before stop so that no later
			// run restarts the sender.
			if ((m_packetSender != null) && !isStreamingEnabled()) {
				cancelTimerMonitor();
				stop();

			} else if (isStreamingEnabled()) {
				try {

					// The timer is rescheduled on every update, replacing the previous one.
					startTimeMonitor();

					PacketSender sender = getPacketSender();		// starts the sender if none exists
					if (sender != null) {
						sender.setAddress(getIpAddress());
						sender.setPort(getPortNumber());

						int maximumStreamingOutput = getMaximumStreamingOutput(sender.getAddress());
						// A positive limit sets the throughput. Zero or a negative value,
						// including the -1 returned when there is no throttle, turns throttling
						// off.
						if (maximumStreamingOutput > 0)	sender.setThroughput(maximumStreamingOutput);
						else sender.disableThrottle();
					}
				} catch (IOException iex) {
					Log.error(this, 990, "Problem with WIN streaming destination", iex);
				} catch (Exception nfex) {
					Log.error(this, 990, "Problem with WIN Retrieval resource value or streaming destination", nfex);
				}
			}
		}
	}

	private void startTimeMonitor() throws UnknownHostException {
		cancelTimerMonitor();
		// A new timer is scheduled only when the throttle asks to monitor this address. Otherwise
		// the old timer stays cancelled.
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

	public int getMaximumStreamingOutput(InetAddress address) {
		if (getThrottle() == null) {
			// updateStreamingWinPacketsDestination treats this -1 as unthrottled.
			return -1;
		} else {
			return getThrottle().getMaximumStreamingOutput(address);
		}
	}

	public StreamThrottle getThrottle() {
		return m_throttle;
	}

	private StreamThrottle createStreamThrottle() {
		return getStreamThrottleFactory().createStreamThrottle(getWinStreamingResource().getThrottleResourceOwner());
	}

	private StreamThrottleFactory getStreamThrottleFactory() {
		return ((AcquisitionLocator)GlobalServiceLocator.getServiceLocator()).getThrottle();
	}

	public boolean isDataStreamingStopped() {
		// Streaming counts as stopped when there is no sender or the sender's isRunningOk is
		// false.
		if (m_packetSender != null && m_packetSender.isRunningOk()) {
			return false;
		} else {
			return true;
		}
	}

	private PacketSender getPacketSender() throws IOException {

		// This may still return null when startSender returned early or caught an exception.
		if (m_packetSender == null) startSender();
		return m_packetSender;
	}

	public void update(Observable arg0, Object arg1) {
		// Any change to the observed resources re-applies the whole configuration, whatever the
		// arguments.
		updateStreamingWinPacketsDestination();
	}

	public boolean shouldContinueStreaming() {
		return getThrottle().shouldContinueStreaming();
	}

	public boolean shouldDiscontinueStreaming() {
		return getThrottle().shouldDiscontinueStreaming();
	}

	public Timer monitorTimeStatus() {
		// 60 * 1000 gives 60000 ms between runs.
		return startTimeMonitor(SIXTY_SECOND * 1000); // every minute
	}

	public Timer startTimeMonitor(long period) {
		// The daemon timer does not keep the JVM alive. The first run happens immediately (delay
		// 0) and then repeats every period milliseconds.
		Timer newTimer = new Timer(true);
		newTimer.schedule(new TimerTask() {
			public void run() {
				synchronized(m_streamingMutex) {
					// Each run stops streaming if the throttle says to discontinue. If the
					// throttle says to continue but the sender is not running, stop clears the old
					// state and startSender starts streaming again.
					if (shouldDiscontinueStreaming()) {
						stop();
					} else if (shouldContinueStreaming() && isDataStreamingStopped()) {
						stop();
						try {
							startSender();
						} catch (IOException ex) {
							if (Log.isError()) {
								Log.error(this, 2, "Restarting Win Data Streaming IO error", ex);
							}
						}
					}
				}
			}

		}, 0, period);
		return newTimer;
	}

}
