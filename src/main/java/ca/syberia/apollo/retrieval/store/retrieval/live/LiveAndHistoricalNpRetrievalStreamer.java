/*
 * Streams NP packets to one client's output stream, first replaying stored packets from a start
 * time and then switching to live packets. start registers for all live data before the replay, so
 * live packets queue in the consumer base class meanwhile. With attemptInOrder set, each selected
 * band gets a small waiting queue holding live packets that the replay has not reached yet. When a
 * stored packet matches one in its band's waiting queue, that band's query is told to stop and the
 * queued live packets go back through append; afterwards m_packetsInWaiting becomes null and
 * packets go straight out through processNow, optionally via the short-term-complete buffer.
 */
package ca.syberia.apollo.retrieval.store.retrieval.live;

import ca.syberia.apollo.core.acq.DataAcquisitionFinder;
import ca.syberia.apollo.core.acq.shortTermComplete.ShortTermCompleteBufferComposite;
import ca.syberia.apollo.core.acq.shortTermComplete.ShortTermCompleteConfiguration;
import ca.syberia.apollo.core.acq.streaming.PacketAndStatus;
import ca.syberia.apollo.core.acq.streaming.PrioritizedPacketStreamer;
import ca.syberia.apollo.core.acq.streaming.PrioritizedPacketStreamerAdapter;
import ca.syberia.apollo.core.finders.DefaultStoreFinder;
import ca.syberia.field.BandId;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpPacketObserver;
import ca.syberia.packet.np.matcher.NmxPacketMatcher;
import ca.syberia.packet.np.matcher.NpPacketMatcher;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.store.Store;
import ca.syberia.store.handler.AbstractNpPacketHandler;
import ca.syberia.util.Counter;
import ca.syberia.util.Log;
import ca.syberia.util.MonotonicTime;
import ca.syberia.util.Queue;
import ca.syberia.util.Time;
import ca.syberia.util.WrappingQueue;
import ca.syberia.util.consumer.PollingCountBufferedConsumer;
import ca.syberia.util.criticalservice.QueueService;
import ca.syberia.util.logging.LogMessageThrottle;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public class LiveAndHistoricalNpRetrievalStreamer extends PollingCountBufferedConsumer<NPPacket> implements NpPacketObserver, QueueService
{
	/**
	 * Capacity of the consumer queue handed to the base class.
	 */
	private static final int QUEUE_SIZE = 10000;
	private static final int WAIT_FOR_DONE_TIMEOUT_MS = 5000;
	private static final int WAIT_FOR_START_TIMEOUT_MS = 250;
	private static final int TIMEOUT_MS = (int)Time.minutesToMillis(20);
	private static final int CHECK_TIMEOUT_MS = (int)Time.secondsToMillis(30);

	/**
	 * Capacity of each band's waiting queue used while replaying in order.
	 */
	protected static final int MAX_PACKETS_PER_BAND = 10;

	/**
	 * Only used to give each instance's consumer a numbered name.
	 */
	private static volatile int s_count = 0;

	private final NpRetrievalStreamerMatcher m_provider;
	private final DataOutputStream m_out;
	private final ShortTermCompleteBufferComposite<NPPacket> m_shortTermCompleteHandler;
	private final Counter m_errors = new Counter();
	private final Object m_mutex = new Object();
	private final Object m_waitingLock = new Object();

	private volatile boolean m_started = false;
	/**
	 * Null when ordering is off or once the historical pass ends; volatile so the consumer thread
	 * sees the switch to direct output.
	 */
	private volatile Map<BandId,Queue<NPPacket>> m_packetsInWaiting;
	/**
	 * Updated by sendPacket under the m_out lock; tick stops the stream once this is more than
	 * TIMEOUT_MS old.
	 */
	private long m_lastPacketMark = MonotonicTime.mark();
	private int m_packetsSent;
	private long m_bytesSent;
	private final String m_remoteHost;
	private final String m_userAgent;

	// Log message throttle - log only once per minute
	private final LogMessageThrottle m_logMessageThrottle = new LogMessageThrottle(Time.secondsToMillis(60));

	public LiveAndHistoricalNpRetrievalStreamer(
			LiveAndHistoricalNpRetrievalParameters parameters,
			DataOutputStream out, String remoteHost, String userAgent)
	{
		super(Log.getSimpleName(LiveAndHistoricalNpRetrievalStreamer.class) + "-" + (++s_count), QUEUE_SIZE);
		m_remoteHost = remoteHost;
		m_userAgent = userAgent;
		m_provider = new NpRetrievalStreamerMatcher(parameters);

		if (m_provider.isAttemptInOrder())
			//foreach band: queue of packets in order by packet time and sequence number
			m_packetsInWaiting = new HashMap<BandId,Queue<NPPacket>>();
		else
			m_packetsInWaiting = null;

		if (m_provider.getShortTermComplete().isShortTermCompleteEnabled())
		{
			m_shortTermCompleteHandler = new ShortTermCompleteBufferComposite<NPPacket>(
					m_provider.getShortTermComplete(),
					new NpRetrievalStreamerProcessor());
		}
		else
			m_shortTermCompleteHandler = null;

		m_out = out;
	}

	/**
	 * Order matters: waiting queues are built before registering as an observer, and the observer
	 * is registered and the consumer started before the replay, so live packets arriving during
	 * the replay are caught. If the replay fails, the waiting queues are cleared and the stream
	 * stopped; m_started is set on every path so waitForStart returns.
	 */
	public void start(String destination)
	{
		Log.info(
				this,
				8,
				"Start streaming HTTP packets to " + destination + " [" + m_provider.getParameters() + ']');

		//Get the start time or retrieve from database
		Map<BandId,Long> bands = initSendHistoricalPackets();

		//Register to receive new packets
		DataAcquisitionFinder.getDataMonitor().registerAllDataObserver(this);
		super.start(); //now new packets will start arriving

		if (sendHistoricalPackets(bands))
			m_started = true;
		else
		{
			if (m_packetsInWaiting != null)
				m_packetsInWaiting.clear();
			m_started = true;
			stop(true);
		}

		m_started = true;
	}

	/**
	 * Besides the base completion, closes the output and unregisters from the data monitor.
	 */
	@Override
	protected void completed()
	{
		super.completed();
		cleanupAndStop();
	}

	protected int getTickInterval()
	{
		return CHECK_TIMEOUT_MS;
	}

	protected int getGetTimeout()
	{
		return CHECK_TIMEOUT_MS;
	}

	/**
	 * Periodic check: stops after 20 minutes without a sent packet, otherwise flushes under the
	 * same lock sendPacket uses, and stops if the flush fails.
	 */
	protected void tick()
	{
		if (MonotonicTime.elapsedMillis(m_lastPacketMark) > TIMEOUT_MS)
			stop(true);
		else
			try { synchronized(m_out) { getOut().flush(); } } catch (IOException e) { stop(true); }
	}

	OutputStream getOut()
	{
		return m_out;
	}

	/**
	 * Locked on m_out because both the historical replay thread and the consumer thread write
	 * packets.
	 */
	void sendPacket(NPPacket packet) throws IOException
	{
		synchronized(m_out)
		{
			packet.write(m_out);
			m_packetsSent++;
			m_bytesSent += packet.getSize();
			m_lastPacketMark = MonotonicTime.mark();
		}
	}

	/**
	 * Blocks until start has finished, then until the consumer thread ends, rechecking every 5
	 * seconds; stop's notifyAll wakes it early.
	 */
	public void waitTilDone()
	{
		waitForStart();

		synchronized(m_mutex)
		{
			while(isAlive())
			{
				try { m_mutex.wait(WAIT_FOR_DONE_TIMEOUT_MS); } catch (InterruptedException e) {}
			}
		}
	}

	private void waitForStart()
	{
		while(!m_started)
		{
			try { Thread.sleep(WAIT_FOR_START_TIMEOUT_MS); } catch (InterruptedException e) {}
		}
	}

	@Override
	public void stop(boolean doJoin)
	{
		super.stop(doJoin);

		synchronized(m_mutex)
		{
			m_mutex.notifyAll();
		}
	}

	/**
	 * Store callback used for one band at a time during the replay; sendHistoricalPackets reuses
	 * one instance across all bands.
	 */
	private final class HistoricalToLiveNpPacketHandler extends AbstractNpPacketHandler
	{
		private boolean m_sendFailed;
		private long m_mostRecentPacketTime;

		HistoricalToLiveNpPacketHandler()
		{

		}

		@Override
		public void init()
		{
			super.init();
			m_sendFailed = false;
			// Long.MIN_VALUE lets the first packet's end time win the max below.
			m_mostRecentPacketTime = Long.MIN_VALUE;
		}

		long getMostRecentPacketTime()
		{
			return m_mostRecentPacketTime;
		}

		boolean didSendFail()
		{
			return m_sendFailed;
		}

		protected void processPacket(NPPacket packet)
		{
			try
			{
				// A stored packet already present in the waiting queue means the live stream has
				// caught up with the replay for this band; otherwise the stored packet is sent
				// directly if it passes the filter.
				if (isPacketInWaiting(packet))
				{
					//Found the packet in the live queue - signal the store to stop
					//sending any more packets to this handler for this channel
					setDone(true);
					BandId bandId = packet.getBandId();
					processQueue(bandId, removePacketsInWaitingQueue(bandId));
				}
				else if (shouldSend(packet))
					sendPacket(packet);

				// Track the most recent packet time
				m_mostRecentPacketTime = Math.max(m_mostRecentPacketTime, packet.getEndTime());
			}
			catch (IOException e)
			{
				// A write failure closes the output and sets the flag so sendHistoricalPackets
				// returns false after this band's query.
				try { getOut().close(); }
				catch (IOException e2) { }
				finally { m_sendFailed = true; }
			}
		}
	}

	/**
	 * Data monitor callback; it only enqueues, so the writing happens on the consumer thread.
	 */
	public void processPacket(NPPacket packet)
	{
		append(packet);
	}

	public String getParameters()
	{
		return m_provider.getParameters().toString();
	}

	public String getServiceName()
	{
		if (m_userAgent == null)
			return m_remoteHost;
		else
			return m_remoteHost + " (" + m_userAgent + ")";
	}

	public int getNumPacketsProcessed()
	{
		return m_packetsSent;
	}

	public long getBytesSent()
	{
		return m_bytesSent;
	}

	public int getNumPacketsWaitingToBeProcessed()
	{
		return getQsize();
	}

	public int getPercentQueueFull()
	{
		return getPercentUsed();
	}

	/**
	 * Closes the output ignoring errors and unregisters before stopping without a join; it is
	 * reached from completion, write failures and repeated errors.
	 */
	private void cleanupAndStop()
	{
		try { m_out.close(); } catch (Exception e) { }
		DataAcquisitionFinder.getDataMonitor().removeObserver(this);

		if (isAlive())
			stop(false);

		Log.info(
				this,
				9,
				getServiceName() + " Done streaming HTTP packets: " + getParameters());
	}

	/**
	 * Returns a start time per band that mightSend accepts, or null when the request is live only
	 * or the store is not ready; in-order runs also get an empty waiting queue per band here.
	 */
	private Map<BandId,Long> initSendHistoricalPackets()
	{
		if (m_provider.isHistoricalPackets())
		{
			Store store = DefaultStoreFinder.get();
			if (store.isReady())
			{
				final Map<BandId,Long> bands = new HashMap<BandId,Long>();
				final long start = m_provider.getStartTimeNanos();

				for(BandId bandId : store.getBandIds())
					if (m_provider.mightSend(bandId))
					{
						bands.put(bandId, Long.valueOf(start)); // start at specified datetime
						if (m_packetsInWaiting != null)
						{
							WrappingQueue<NPPacket> queue = new WrappingQueue<NPPacket>(MAX_PACKETS_PER_BAND);
							m_packetsInWaiting.put(bandId, queue);
						}
					}

				return bands;
			}
		}

		return null;
	}

	/**
	 * Queries each band from its start time to Long.MAX_VALUE and then drains that band's waiting
	 * queue; returns false only when a write failed. The finally block switches to direct output
	 * even if a query throws.
	 */
	private boolean sendHistoricalPackets(Map<BandId,Long> bands)
	{
		try
		{
			final Store store = DefaultStoreFinder.get();
			if (bands != null && m_provider.isHistoricalPackets() && store.isReady())
			{
				HistoricalToLiveNpPacketHandler handler = new HistoricalToLiveNpPacketHandler();
				for (BandId bandId : new ArrayList<BandId>(bands.keySet()))
				{
					try
					{
						//Retrieve packets from store
						handler.clearBands();
						handler.addBandId(bandId);
						store.getUsingTime(
								handler,
								new InclusiveExclusiveTimeRange(bands.get(bandId).longValue(), Long.MAX_VALUE));
					}
					catch (Exception e)
					{
						// A failed query is logged and the loop moves on; the band's waiting queue
						// is still drained below.
						Log.warning(
								this,
								10,
								getServiceName() + " Could not get historical packets for: " + this.m_provider,
								e);
					}

					if (handler.didSendFail())
						return false;

					// Both branches drain the band's waiting queue; the else branch also records
					// the latest end time seen.
					if (handler.getNumPacketsProcessed() == 0)
					{
						//No packets were processed during the query - flush the live queue for this channel
						processQueue(bandId, removePacketsInWaitingQueue(bandId));
					}
					else
					{
						//Update the start time to be the most recent packet time
						bands.put(bandId, Long.valueOf(handler.getMostRecentPacketTime()));
						processQueue(bandId, removePacketsInWaitingQueue(bandId));
					}
				}
			}

			return true;
		}
		finally
		{
			synchronized(m_waitingLock)
			{
				m_packetsInWaiting = null; // switch to direct packet output
			}
		}
	}

	/**
	 * Removed queues come back null, so a second call for the same band does nothing; drained
	 * packets re-enter the consumer queue and, with the band's queue gone, are sent as live.
	 */
	void processQueue(BandId bandId, Queue<NPPacket> queue)
	{
		if (queue == null)
			// This queue has already been processed previously
			return;

		if (Log.isDebug())
			Log.debug(
					this,
					6,
					getServiceName() + " Processing live packet queue " + queue.size() + " for " + bandId);

		while(!queue.isEmpty())
		{
			final NPPacket packet;
			// An interrupted get just retries while the queue is not empty.
			try { packet = queue.get(); } catch (InterruptedException e) { continue; }
			append(packet);
		}
	}

	boolean isPacketInWaiting(NPPacket packet)
	{
		if (m_packetsInWaiting == null)
			return false;

		Queue<NPPacket> queue = getPacketsInWaitingQueue(packet.getBandId());
		return queue != null && queue.contains(packet);
	}

	/**
	 * A packet goes straight out when ordering is off or finished, when its band has no waiting
	 * queue, or when it is a retransmission.
	 */
	private boolean shouldProcessAsLive(NPPacket packet)
	{
		return
				m_packetsInWaiting == null ||
				getPacketsInWaitingQueue(packet.getBandId()) == null ||
				packet.isRetx();
	}

	private Queue<NPPacket> getPacketsInWaitingQueue(BandId bandId)
	{
		synchronized(m_waitingLock)
		{
			return m_packetsInWaiting == null ? null : m_packetsInWaiting.get(bandId);
		}
	}

	Queue<NPPacket> removePacketsInWaitingQueue(BandId bandId)
	{
		synchronized(m_waitingLock)
		{
			return m_packetsInWaiting == null ? null : m_packetsInWaiting.remove(bandId);
		}
	}

	/**
	 * Runs on the consumer thread; filtered packets go either into the short-term-complete buffer,
	 * which hands them back to processNow, or straight to processNow.
	 */
	@Override
	protected void process(NPPacket packet)
	{
		if (shouldSend(packet))
		{
			if (m_shortTermCompleteHandler != null)
				try { m_shortTermCompleteHandler.streamPacket(new PacketAndStatus<NPPacket>(packet, false), null); }
				catch (IOException ioe) { m_logMessageThrottle.report(this, 1, Log.ERROR, "Unable to stream retrieved packet", ioe); }
			else
				processNow(packet);
		}
	}

	final void processNow(NPPacket packet)
	{
		// Once we start processing incoming packets (i.e. "live" packets) and we find an ordered queue of packets
		// for our channel in the packetsInWaiting map it means that the live handler
		// caught up with the historical retrieval process
		if (shouldProcessAsLive(packet))
		{
			try
			{
				if (shouldSend(packet))
					sendPacket(packet);
			}
			catch (IOException e)
			{
				if (Log.isVerbose())
					Log.verbose(
							this,
							14,
							getServiceName() + " User closed connection (" + e.toString() + ")");
				cleanupAndStop();
			}
			catch (Exception e)
			{
				// Up to three non-IO errors are logged and skipped; a higher count stops the
				// stream.
				if (m_errors.increment() > 3)
				{
					Log.error(
							this,
							13,
							getServiceName() + " " + m_errors + " non-IO errors detected so far - stopping http streamer",
							e);
					cleanupAndStop();
				}
				else
					Log.error(
							this,
							12,
							getServiceName() + " Ignoring error " + m_errors,
							e);
			}
		}
		else
		{
			Queue<NPPacket> queue;
			// Lookup and put share m_waitingLock with removal; if the queue was removed in
			// between, the recursive call finds no queue and sends the packet as live.
			synchronized(m_waitingLock)
			{
				queue = getPacketsInWaitingQueue(packet.getBandId());
				if (queue != null)
					queue.put(packet);
			}
			if (queue == null)
				processNow(packet);
		}
	}

	boolean shouldSend(NPPacket packet)
	{
		return m_provider.matches(packet);
	}

	/**
	 * Decides which bands and packets a request wants, using the parameters and a matcher built
	 * from their filter.
	 */
	static class NpRetrievalStreamerMatcher implements NpPacketMatcher
	{
		private final LiveAndHistoricalNpRetrievalParameters m_parameters;
		private final NmxPacketMatcher m_matcher;

		NpRetrievalStreamerMatcher(LiveAndHistoricalNpRetrievalParameters parameters)
		{
			m_parameters = parameters;
			m_matcher = createFilter(parameters.getFilter());
		}

		final LiveAndHistoricalNpRetrievalParameters getParameters()
		{
			return m_parameters;
		}

		public boolean isAttemptInOrder()
		{
			return m_parameters.isAttemptInOrder();
		}

		public ShortTermCompleteConfiguration getShortTermComplete()
		{
			return m_parameters.getShortTermComplete();
		}

		long getStartTimeNanos()
		{
			return m_parameters.getStartTimeNanos();
		}

		boolean isHistoricalPackets()
		{
			return m_parameters.isHistoricalPackets();
		}

		private NmxPacketMatcher createFilter(String filter)
		{
			return NpPacketMatcherProvider.getMatcher(filter);
		}

		@Override
		public boolean matches(NPPacket packet)
		{
			return shouldSend(packet, packet.getBandId());
		}

		/**
		 * Used before querying the store to pick bands worth retrieving.
		 */
		public boolean mightSend(BandId bandId)
		{
			// A null packet skips the packet filter and checks only the channel selection
			return shouldSend(null, bandId);
		}

		/**
		 * Instrument ids take precedence: the band's data source must be listed, then the category
		 * applies. Otherwise listed channel ids must contain the band id string, ignoring category
		 * and filter. With neither, the category applies and then the filter, where null or "*"
		 * match everything and a null packet skips the filter.
		 */
		private boolean shouldSend(NPPacket packet, BandId bandId)
		{
			final LiveAndHistoricalNpRetrievalParameters.ChannelCategory category = m_parameters.getCategory();

			//Match by Instrument or explicit Channel Id
			if (m_parameters.getInstrumentIds().isEmpty())
			{
				if (m_parameters.getChannelIds().isEmpty())
				{
					if (!shouldSendBasedOnChannelSelection(category, bandId))
						return false;

					String filter = m_parameters.getFilter();
					return filter == null || filter.equals("*") ? true : packet == null ? true : matchesFilter(packet);
				}
				else
				{
					if (!m_parameters.getChannelIds().contains(bandId.toString()))
						return false; // list of channel ids was specified and this channel did not
					else
						return true;
				}
			}
			else
			{
				if (!m_parameters.getInstrumentIds().contains(bandId.getDataSource()))
					return false; // list of instrument ids was specified and this channel's instrument did not
				else
					return shouldSendBasedOnChannelSelection(category, bandId);
			}
		}

		private boolean matchesFilter(NPPacket packet)
		{
			// No matcher means no match.
			return m_matcher != null && m_matcher.matches(packet) ? true : false;
		}

		private boolean shouldSendBasedOnChannelSelection(LiveAndHistoricalNpRetrievalParameters.ChannelCategory category, BandId bandId)
		{
			switch (category)
			{
			case JUST_TIMESERIES:
				return bandId.isTimeSeries();
			case JUST_SOH:
				return bandId.isSoh();
			default:
				return true;
			}
		}
	}

	/**
	 * Passes packets released by the short-term-complete buffer to processNow.
	 */
	private final class NpRetrievalStreamerProcessor extends PrioritizedPacketStreamerAdapter<NPPacket>
	{
		NpRetrievalStreamerProcessor()
		{
			super(null);
		}

		@Override
		public void streamPacket(PacketAndStatus<NPPacket> packetAndStatus, PrioritizedPacketStreamer.PacketStreamerObserver<NPPacket> observer)
		{
			processNow(packetAndStatus.getPacket());
		}
	}
}
