package ca.syberia.apollo.core.acq.streaming;

import ca.syberia.field.BandId;
import ca.syberia.packet.core.Packet;
import ca.syberia.util.Counter;
import ca.syberia.util.Log;
import ca.syberia.util.MonotonicTime;
import ca.syberia.util.StringHelper;
import ca.syberia.util.Time;
import ca.syberia.util.criticalservice.WatchdogWatchableCountBufferedConsumer;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * Task that handles pulling Packets from the {@link PrioritizedPacketStreamer Packet Streamer's} queue
 * and streaming them. Once the packet is streamed, a count of 
 * packets is incremented.
 * 
 */
public class PacketSenderImpl<P extends Packet> extends WatchdogWatchableCountBufferedConsumer<PacketAndStatus<P>>implements PacketSender<P> {
    /**
     * A static override wins over the system property, but only for senders built after it is set;
     * copies keep the original's setting.
     */
    private static DropPackets s_dropPackets = null;
    private static final String PROPERTY_DROPPACKETS = "dropPackets";
    
    public static final int DEFAULT_QUEUE_LENGTH = 500;

    private static final long DEBUG_STATUS_INTERVAL_MS = Time.minutesToMillis(1);
    private static final long VERBOSE_STATUS_INTERVAL_MS = Time.minutesToMillis(10);
    
    /** Timeout when waiting for a packet on the primary queue.
     */
    private static final int TIMEOUT_IN_MS_FOR_GET_FROM_PRIMARY_QUEUE = 2000;

   
    /**
     * Watchdog timeout in seconds while a packet is being sent.
     */
    private static final int SEND_TIMEOUT_S = 10;
    
    
    /**
     * Adjusts the watchdog timeout around each send, so that the streamer may
     * wait on the data throttle or the network.
     */
    private final PrioritizedPacketStreamer.PacketStreamerObserver<P> m_watchdogTicker = new PacketSenderWatchdogTicker();
    
    /** Total packets sent over the socket since this Object was created.
     * This count may be of use to a diagnostic utility designed to 
     * test if a server was streaming.
     */
    final Counter m_packetsSent = new Counter();

    /**
     * Total packets sent from the secondaryQueue since this object was created
     */
    final Counter m_secondarySent = new Counter();
    
    final Counter m_bytesSent = new Counter();
    private long m_bytesSentLastTime;
    private long m_lastStatusReportTimeMark;

   
    /**
     * Object that actually streams the packets and holds the secondary queue.
     */
    private final PrioritizedPacketStreamer<P> m_streamer;
    
    /**
     * Count the number of times sequence number does not increment by one.
     * This is one way to measure dropped UDP packets.
     */
    private final Counter m_nonSequentialPackets = new Counter();
    private boolean m_failureLogged = false;
    /**
     * Last sequence number seen for each band, used to count gaps between consecutive primary
     * packets.
     */
    private final Map<BandId,Integer> m_prevSeqNoMap = new HashMap<BandId,Integer>();
    
    /**
     * Counts packets the queue refused in put(); it is never reset and shows in the status report.
     */
    private int m_droppedPackets = 0;

    
    private final DropPackets m_dropPackets;
    
    private long m_debugMark = 0;
    private long m_verboseMark = 0;

    
    /**
     * Creates a copy that takes over the queue of the original.
     * @param original
     */
    protected PacketSenderImpl(PacketSenderImpl<P> original) {
        // The copy's name gets a '+' suffix and takes over the original's queue and capacity. It
        // reuses the original's drop-packets setting instead of reading the property again, and
        // its counters restart at zero.
        super(original.getName() + '+', original.giveQueue(), original.getMaxQueueLength());
        m_dropPackets = original.m_dropPackets;
        m_streamer = original.m_streamer;
        init();
    }

    public PacketSenderImpl(String name, PrioritizedPacketStreamer<P> streamer) {
        this(name, streamer, DEFAULT_QUEUE_LENGTH);
    }
    public PacketSenderImpl(String name, PrioritizedPacketStreamer<P> streamer, int queueLength) {
        super(name, queueLength);
        // A non-null static override replaces the per-name lookup of the system property.
        m_dropPackets = s_dropPackets == null ?getDropPackets(name) : s_dropPackets;
        m_streamer = streamer;
        init();
    }
    /**
     * The property format is name:freq:num. It applies when the first field contains this sender's
     * name. Fewer than three fields logs a warning and disables dropping, and a non-numeric freq
     * or num throws NumberFormatException out of the constructor.
     */
    private static DropPackets getDropPackets(String name) {
        String property = System.getProperty(PROPERTY_DROPPACKETS);
        if(property != null) { 
            String[] split = StringHelper.split(property, ':');
            if(split.length < 3) {
                Log.warning(PacketSender.class, 1, "DROP PACKETS NOT SET CORRECTLY: EXPECT name:freq:num");
                return null;
            } 
            // This is a substring match, so "sender" in the property also matches a sender named
            // "send".
            if(split[0].indexOf(name) >= 0) {
                int freq = Integer.parseInt(split[1]);
                int num = Integer.parseInt(split[2]);
                return new DropPackets(freq, num);
            }
            
        } 
            
        return null;
    }

    private void init() {
        this.setDaemon(true);
        resetPacketsSent();
        m_secondarySent.set(0);
    }

    @Override
    public void stop(boolean doJoin) {
        // The streamer is stopped before the consumer thread.
        this.getStreamer().stop();
        super.stop(doJoin);
    }

    public PrioritizedPacketStreamer<P> getStreamer() {
        return m_streamer;
    }

    @Override
    public void updateConfiguration() throws Exception {
        getStreamer().updateConfiguration();
    }
    

    @Override
    public void put(P packet) {
        put(packet, false);
    }

    /**
     * 
     * @param packet packet that needs to be sent
     * @param isSecondary true if this packet came from the secondary queue
     */
    private synchronized void put(P packet, boolean isSecondary) {
        // A refused append only bumps the dropped count; the packet is not retried.
        boolean success = this.append(new PacketAndStatus<P>(packet, isSecondary));
        if (! success) {
            m_droppedPackets++;
        }
    }

    @Override
    protected void open() {
        String extra = "";
        if (getDropPackets() != null) {
            extra = " - " + getDropPackets().toString();
        } 
        Log.info(this, 1, "Starting up" + extra);   
        super.open();
    }



    public void close() {
        Log.info(this, 2, "Closing thread");
        // The secondary queue belongs to the streamer, so clearing it here empties it for anyone
        // else sharing that streamer.
        this.getSecondaryQueue().clear();
    }

    @Override
    public void process(PacketAndStatus<P> packetAndStatus) {
        //if we are 'dropping packets' then just drop the next packet
        if (this.getDropPackets() != null &&
                this.getDropPackets().isDropNext()) {
            return;
        }
        
        try {
            this.sendPacket(packetAndStatus, this.getPacketStreamerObserver());
            // Resetting here means only the first failure in each unbroken run of failures is
            // logged.
            m_failureLogged = false;
        } catch (IOException e) {
            if ( ! m_failureLogged) {
                Log.error(this, 4,"Data Streaming failed", e);
                m_failureLogged = true;
            }
            
            //sleep to reduce log spam if there is an IO error
            try {
                // The failed packet is not resent. An interrupt during the pause is swallowed, so
                // the thread keeps running.
                Thread.sleep(500);
            } catch(InterruptedException e2) {
                 
            }
        }
    }

    /**
     * 
     * @param packet not null
     * @param observer not null
     * @throws IOException
     */
    protected void sendPacket(PacketAndStatus<P> packet, PrioritizedPacketStreamer.PacketStreamerObserver<P> observer) throws IOException {
        m_streamer.streamPacket(packet, observer);
    }

    /**
     * The secondary queue only feeds in while the primary queue is empty, one packet per tick, so
     * primary packets always go first.
     */
    protected void doTick() {
        if (this.getQsize() == 0) {
            P secondaryPacket = this.getSecondaryQueue().getPacket();

            if (secondaryPacket != null) {
                put(secondaryPacket, true);
            }
        }
    }

    @Override 
    public synchronized void pause() {
        super.pause();
    }

    @Override 
    public synchronized void unpause() {
        super.unpause();
    }


    protected int getGetTimeout() {
        return TIMEOUT_IN_MS_FOR_GET_FROM_PRIMARY_QUEUE;
    }

    
    

	public void incrementPacketsSent() {
		m_packetsSent.increment();
	}

	public void resetPacketsSent() {
		m_packetsSent.set(0);
	}

	protected void incrementSecondarySent() {
		m_secondarySent.increment();
	}

	protected void resetSecondaryPacketsSent() {
		m_secondarySent.set(0);
	}

	@Override
	public int getNumPacketsWaitingToBeProcessed() {
		// Primary and secondary packets together.
		return this.getQsize() + this.getSecondaryQueue().size();
	}

	@Override
	public int getPacketsSent() {
		return this.m_packetsSent.get();
	}

	@Override
	public int getPercentQueueFull() {
	    // The zero check avoids division by zero. Integer math truncates, for example 124 of 500
	    // gives 24.
	    return this.getMaxQueueLength() == 0 ? 0 : (100 * this.getQsize()) / this.getMaxQueueLength();
	}

	@Override
	public int getSecondaryPacketsSent() {
		return this.m_secondarySent.get();
	}
	
    @Override
    public PacketQueue<P> getSecondaryQueue() {
        return m_streamer.getSecondaryQueue();
    }

    @Override
    public boolean allowSecondaryQueue() {
        return m_streamer.allowSecondaryQueue();
    }

    
   
    protected InetAddress getDestinationAddress() {
        return this.getStreamer().getDestinationAddress();
    }

    protected int getDestinationPort() {
        return this.getStreamer().getDestinationPort();
    }

    final void checkPrevSeqNo(P packet) {
        int m_currentSeqNo = packet.getSeqNo();
        // put() returns the previous number for the band. The first packet of a band only records
        // its number.
        Object obj = m_prevSeqNoMap.put(packet.getBandId(), m_currentSeqNo);
        if(obj != null) {
            int prevSeqNo = (Integer) obj;
            // An int overflow wraps Integer.MAX_VALUE + 1 to Integer.MIN_VALUE, so a sequence that
            // wraps to MIN_VALUE is not counted as a gap.
            if(prevSeqNo + 1 != m_currentSeqNo) {
                m_nonSequentialPackets.increment();
            }
        }
    }

    public void reportStatus() {
        reportStatus(false);
    }
    private void reportStatus(int logVerbosity) {
        if (Log.isOn(logVerbosity)) {
            StringBuilder buffer = new StringBuilder(135);
            buffer.append("To ");
            buffer.append(getDestinationAddress().getHostAddress());
            buffer.append(":");
            buffer.append(getDestinationPort());
            buffer.append(" Total packets sent: ");
            buffer.append(getPacketsSent());
            buffer.append(". Secondary packets sent: ");
            buffer.append(getSecondaryPacketsSent());
            buffer.append(". Waiting on secondary queue: ");
            buffer.append(getSecondaryQueue().size());
            buffer.append(". Dropped Packets: ");
            buffer.append(m_droppedPackets);
            buffer.append(". Total bytes sent: ");
            buffer.append(m_bytesSent);
            long nowMark = MonotonicTime.mark();
            long elapsedMillisSinceLastStatusReport = MonotonicTime.elapsedMillis(m_lastStatusReportTimeMark, nowMark);
            // No rate is given on the first report or when no time has elapsed. For example, 12500
            // bytes at 8 bits per byte over 10000 ms gives 12500 * 8 * 1000 / 10000 = 10000 bits
            // per second.
            if (m_lastStatusReportTimeMark != 0 && elapsedMillisSinceLastStatusReport > 0) {
                buffer.append(". Bits per second since last time: ");
                buffer.append(((m_bytesSent.get() - m_bytesSentLastTime) * m_streamer.getThrottle().getBitsPerByte(getDestinationAddress()) * 1000L) / elapsedMillisSinceLastStatusReport);
            }
            // The mark and byte count advance whenever the log level is on, so the next rate
            // covers only the interval since this report.
            m_lastStatusReportTimeMark = nowMark;
            m_bytesSentLastTime = m_bytesSent.get();

            Log.report(this, 5, logVerbosity, buffer.toString());

            if(m_nonSequentialPackets.peek() > 0) {
                buffer = new StringBuilder();
                buffer.append(m_nonSequentialPackets.reset());
                buffer.append(" Non-sequential packets sent since last report (");
                buffer.append(m_nonSequentialPackets.get());
                buffer.append(" total)");

                Log.report(this, 6, logVerbosity, buffer.toString());
            }
            
        }
    }
	/**
	 * Report status of packet sending. If not forced, report at info level right away,
	 * otherwise report at debug or verbose level, but not too often.
	 * @param force - if false, report at info level, otherwise at debug or verbose level.
	 */
    final void reportStatus(boolean force) {
        // postPut calls this with force=true after every sent packet. The intervals below keep
        // that from flooding the log: debug at most about once a minute, verbose about once every
        // ten minutes.
        if (!force) {
            reportStatus(Log.INFO);
        } else if (Log.isVerbose()) {
            if (Log.isDebug() && MonotonicTime.elapsedMillis(m_debugMark) > DEBUG_STATUS_INTERVAL_MS) {
                reportStatus(Log.DEBUG);
                m_debugMark = MonotonicTime.mark();
            } else if (MonotonicTime.elapsedMillis(m_verboseMark) > VERBOSE_STATUS_INTERVAL_MS) {
                reportStatus(Log.VERBOSE);
                m_verboseMark = MonotonicTime.mark();
                // A verbose report also restarts the debug interval, so a debug report does not
                // follow right after it.
                m_debugMark = m_verboseMark;
            }
        }
    }
	
   @Override
   protected void setWdgTimeout(int val) {
       super.setWdgTimeout(val);
   }

   protected PrioritizedPacketStreamer.PacketStreamerObserver<P> getPacketStreamerObserver() {
       return m_watchdogTicker;
   }
   final class PacketSenderWatchdogTicker implements PrioritizedPacketStreamer.PacketStreamerObserver<P> {
        /**
         * Called immediately before a put happens (to a Socket, for instance).
         * Limits the watchdog timeout for the duration of the send.
         */
        @Override
        public void prePut() {
            // The watchdog limit is shortened to SEND_TIMEOUT_S for the send itself. postPut and
            // packetDeferred restore it to 60.
            setWdgTimeout(SEND_TIMEOUT_S);
        }

        @Override
        public void postPut(PacketAndStatus<P> packet, int bytes) {
            setWdgTimeout(60);
            // A send of zero or fewer bytes counts nothing and reports nothing.
            if(bytes > 0) {
                m_packetsSent.increment();
                if (packet.isSecondary()) {
                    m_secondarySent.increment();
                } else {
                    // Only primary packets are checked for sequence gaps; secondary packets are
                    // counted separately.
                    checkPrevSeqNo(packet.getPacket());
                }
                m_bytesSent.increment(bytes);
                reportStatus(true);
            }
        }

        @Override
        public void packetDeferred() {
            setWdgTimeout(60);
        }

        @Override
        public void setWhyNotIsRunningOk(String whyNot) {
            PacketSenderImpl.this.setWhyNotIsRunningOk(whyNot);
        }
    }


  
    /**
     * Use to generate a duplicate PacketSender that takes over the queue
     * of this one, which may still have packets in it.
     * @return a duplicate of this object
     */
    protected PacketSenderImpl<P> recreate() {
        // The copy takes over this sender's queue, streamer and drop-packets setting.
        return new PacketSenderImpl<P>(this);
    }
    
    
    public static void setDropPackets(DropPackets dropPackets) {
        s_dropPackets = dropPackets;
    }
    
    public DropPackets getDropPackets() {
        return m_dropPackets;
    }
    
    @Override
    public PacketSenderImpl<P> copyAndGiveQueues() {
        // Copying is refused while this sender is still meant to run, because the copy takes over
        // its queue.
        if (isStayAlive()) {
            throw new IllegalStateException("Cannot copy a PacketSender that is not stopping.");
        }
       return this.recreate();
    }
    
    
    
}
