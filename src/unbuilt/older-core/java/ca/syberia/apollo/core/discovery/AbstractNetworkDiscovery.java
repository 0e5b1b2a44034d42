package ca.syberia.apollo.core.discovery;

import ca.syberia.apollo.core.acq.monitor.DataMonitor;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.IpAddressField;
import ca.syberia.util.Log;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Provides common behavior that any (network based) discovery will have.
 */
public abstract class AbstractNetworkDiscovery extends AbstractDiscovery implements Runnable, NetworkDiscovery
{
    /** The default time to listen for a message from another device. */
    private static final int DEFAULT_LISTEN_INTERVAL_MS = 30 * 1000;

    /** How often to remove an instrument if it hasn't been seen recently. */
    private static final int DEFAULT_UNDISCOVER_FREQUENCY_MS = 20000;

    /** Number of milliseconds in a second. */
    private static final int MS_PER_SEC = 1000;

    /** Creates a DiscoveryTransport instance on demand. */
    private final DiscoveryTransportFactory m_transportFactory;

    /** Used to send/receive discovery messages, e.g. over UDP. */
    private DiscoveryTransport m_transport;

    /** Used to stop the listening thread. */
    private volatile boolean m_quit;

    /** The thread used to listen to discovery messages. */
    private Thread m_thread;

    /** Sends a task to remove unheard from instruments. */
    private Timer m_undiscoverer;

    /** Sends a task that queries network for instruments. */
    private Timer m_queryTimer;

    /** Sends a task that announces our presence to the network. */
    private Timer m_announcementTimer;

    /** The time in seconds between sending instrument queries. */
    private int m_queryFrequencySecs;

    /** The time in seconds between announcing our presence to the network. */
    private int m_announcementFrequencySecs;

    /** Creates a network discovery instance.
     *
     * @param transportFactory creates DiscoveryTransport instances on demand.
     * @param id The fully qualified instrument id for this instrument
     * @param dataMonitor The data monitor.
     */
    public AbstractNetworkDiscovery(
            DiscoveryTransportFactory transportFactory,
            InstrumentId id,
            DataMonitor dataMonitor) {
        super(id, dataMonitor);
        m_transportFactory = transportFactory;
    }

    /**
     * Returns a new transport without installing it; pass it to setTransport to replace the
     * current one.
     */
    protected DiscoveryTransport recreateTransport() {
        return m_transportFactory.createTransport();
    }

    protected void setTransport(DiscoveryTransport transport) {
        // The old transport is closed only when a different one replaces it, so setting the same
        // one again keeps it open.
        if (m_transport != null && !m_transport.equals(transport)) {
            m_transport.close();
        }
        m_transport = transport;
    }

    @Override
    public synchronized void start() {
        Log.debug(this, 1, "Received request to start discovery");
        // A second start while running is ignored. Frequencies are read only here, so
        // setQueryFrequency and setAnnouncementFrequency take effect at the next start.
        if (m_thread != null) {
            Log.info(this, 14, "Request to start discovery is being ignored because it has already been started");
            return;
        }
        m_quit = false;
        Log.debug(this, 15, "Creating new discovery thread");
        m_thread = new Thread(this, getServiceName());
        // Daemon, so the listener does not keep the JVM running.
        m_thread.setDaemon(true);
        m_thread.start();
        if (m_queryTimer != null) {
            m_queryTimer.cancel();
        }
        // Only a positive frequency starts the timer; the first query goes out at once, then one
        // every period, e.g. 60 secs gives 60000 ms.
        if (m_queryFrequencySecs > 0) {
            m_queryTimer = new Timer();
            m_queryTimer.schedule(createQueryTask(), 0, m_queryFrequencySecs * MS_PER_SEC);
        }
        if (m_announcementTimer != null) {
            m_announcementTimer.cancel();
        }
        if (m_announcementFrequencySecs > 0) {
            m_announcementTimer = new Timer();
            m_announcementTimer.schedule(createAnnouncementTask(), 0, m_announcementFrequencySecs * MS_PER_SEC);
        }
        // Instruments are aged out only when this instance keeps an inventory.
        if (inventoryNetworkInstruments()) {
            scheduleUndiscoverer(DEFAULT_UNDISCOVER_FREQUENCY_MS);
        }
    }

    protected TimerTask createQueryTask() {
        return new QueryTask();
    }

    protected TimerTask createAnnouncementTask() {
        return new AnnouncementTask();
    }

    @Override
    public synchronized void shutdown() {
        Log.debug(this, 2, "Received request to shut down discovery thread");
        // Set before the interrupt so the loop still stops when the interrupt is swallowed during
        // the sleep in listenMessages.
        m_quit = true;
        if (m_thread != null) {
            m_thread.interrupt();
            m_thread = null;
        }
        if (m_queryTimer != null) {
            m_queryTimer.cancel();
            m_queryTimer = null;
        }
        if (m_announcementTimer != null) {
            m_announcementTimer.cancel();
            m_announcementTimer = null;
        }
        if (m_undiscoverer != null) m_undiscoverer.cancel();
        getTransport().close();
        m_transport = null;
    }

    /**
     * Listen for discovery messages until told to stop.
     */
    @Override
    public void run() {
        // A runtime exception is logged and rethrown, ending the thread, but m_thread stays set,
        // so start is ignored until shutdown.
        try {
            if (Log.isDebug()) Log.debug(this,10,"Listening for discovery messages with a listen timeout of " + getListenInterval() + "ms");
            while (!m_quit) {
                listenMessages(getListenInterval());
                // Thread.interrupted clears the flag as it checks it.
                if (Thread.interrupted()) {
                    Log.debug(this, 7, "Discovery thread detected interruption");
                    break;
                }
            }
            Log.debug(this, 9, "Discovery thread terminating");
        } catch (RuntimeException e) {
            Log.error(this, 11, "Discovery is Dead!", e);
            throw e;
        }
    }

    /**
     * Listens to the network for a discovery message for up to <code>wait</code> milliseconds.
     * If receiving fails, sleeps for the rest of the interval.
     * @param wait time to listen for messages (in ms)
     */
    private void listenMessages(int wait) {
        long start = System.currentTimeMillis();
        try {
            start = System.currentTimeMillis();
            DiscoveryPacket packet = getTransport().receiveMessage(MAX_SIZE_MESSAGE, wait);
            if (packet != null) {
                DiscoveryMessage message = parseMessage(packet);
                if (message != null) {
                    // type 1 is a query
                    if (message.getType() == 1) {
                        handleQuery(packet, message);
                    } else if (inventoryNetworkInstruments()) {
                        // Any type other than a query, including the type 3 replies sent by
                        // handleQuery, is handled as an announcement.
                        handleAnnouncement(message);
                    }
                } else {
                    if(Log.isVerbose()) Log.verbose(this,12,"Received bad discovery inquiry, bytes:" + packet.getLength());
                }
            } else {
                Log.debug(this, 5, "Discovery thread unblocked with no packet received");
            }
        } catch (IOException e) {
            // Sleeping out the rest of the interval keeps a failing transport from turning the
            // loop into a busy spin.
            long elapsed = System.currentTimeMillis() - start;
            if (elapsed < wait) {
                try {
                    // The interrupt is swallowed here; the run loop then relies on m_quit to stop.
                    Thread.sleep(wait - elapsed);
                } catch (InterruptedException e1) {
                }
            }
        }
    }

    /**
     * Gets the number of milliseconds to wait before finishing to listen for discovery messages.
     * This class returns a default time, but subclasses can override for custom intervals.
     * @return the maximum time to wait for a discovery to occur (in ms).
     */
    public int getListenInterval() {
        return DEFAULT_LISTEN_INTERVAL_MS;
    }

    /**
     * Parses a discovery message in the form of a byte array.
     *
     * @param packet contains the discovery message to parse
     *
     * @return DiscoveryMessage, or null if the packet is not 8 bytes long
     *
     * @throws IOException if the discovery message can't be parsed
     *
     */
    protected DiscoveryMessage parseMessage(DiscoveryPacket packet)
        throws IOException
    {
        byte[] buffer = packet.getData();

        // Layout is a big-endian int type followed by a big-endian int instrument id; the sender's
        // address comes from the packet, not the message.
        if (packet.getLength() != 8) return null; //return null if it is not a 8 byte long message

        ByteArrayInputStream byteStream = new ByteArrayInputStream(buffer);
        DataInputStream dataStream = new DataInputStream(byteStream);

        // get type
        int type = dataStream.readInt();

        // get instrument id
        int id = dataStream.readInt();

        return new BinaryDiscoveryMessage(type, new InstrumentId(id), new IpAddressField(packet.getAddress().getAddress()));
    }

    @Override
    public String getServiceName() {
        return "Network Discovery";
    }

    @Override
    public void init() { }

    protected void handleQuery(DiscoveryPacket packet, DiscoveryMessage message) {
        // The query might be for a specific instrument id, if so only reply if it is my id
        if ((InstrumentId.UNKNOWN.equals(message.getInstrumentId()) && m_announcementFrequencySecs > 0) ||
            message.getInstrumentId().equals(getMyInstrumentId())) {
            sendMessage(packet.getAddress(), 3, getMyInstrumentId());
        }
    }

    @Override
    public void setQueryFrequency(int frequencyInSecs) {
        m_queryFrequencySecs = frequencyInSecs;
    }

    @Override
    public void sendQuery(InetAddress inetAddress, InstrumentId instrumentId) {
        sendMessage(inetAddress, 1, instrumentId);
    }

    @Override
    public void sendQuery() {
        // A null address broadcasts.
        sendMessage(null, 1, InstrumentId.UNKNOWN);
    }

    @Override
    public void setAnnouncementFrequency(int frequencyInSecs) {
        m_announcementFrequencySecs = frequencyInSecs;
    }

    protected void sendAnnouncement() {
        // Type 2, broadcast to the network.
        sendMessage(null, 2, getMyInstrumentId());
    }

    protected void handleAnnouncement(DiscoveryMessage message) {
        if (!inventoryNetworkInstruments()) {
            return;
        }
        final InstrumentId instrumentId = message.getInstrumentId();
        // Our own announcement arriving back by broadcast is ignored. A known instrument gets its
        // time refreshed; an unknown one is added and reported to observers.
        if (!instrumentId.equals(getMyInstrumentId())) {
            NetworkInstrument instrument = getInstrument(instrumentId);
            long time = System.currentTimeMillis();
            if (instrument == null) {
                addNetworkInstrument(new NetworkInstrumentImpl(
                        instrumentId,
                        message.getInetAddress(),
                        time));
            } else {
                instrument.setTime(time);
                instrument.receivedMessage();
            }
        }
    }

    /**
     * @return true to look for discovery messages and add them to the
     * list of known network instruments, false to ignore discovery messages
     */
    protected abstract boolean inventoryNetworkInstruments();

    protected void sendMessage(
            InetAddress address,
            int type,
            InstrumentId id) {
        // A send failure is logged and dropped; a periodic task tries again on its next run.
        try {
            DiscoveryMessage message = createMessage(type, id, new IpAddressField(getLocalHost().getAddress()));
            getTransport().sendMessage(address, message.getData());
        } catch (IOException e) {
            if (Log.isError()) Log.error(this,13,"Error sending discovery: ", e);
        }
    }

    protected DiscoveryMessage createMessage(int type, InstrumentId instrumentId, IpAddressField ipAddress) {
        return new BinaryDiscoveryMessage(type, instrumentId, ipAddress);
    }

    /**
     * Supports lazy initialization of the transport.
     *
     * @return transport to use for sending and receiving messages
     */
    protected synchronized DiscoveryTransport getTransport() {
        if (m_transport == null) {
            m_transport = m_transportFactory.createTransport();
        }
        return m_transport;
    }

    protected boolean isAlive() {
        // True from start until shutdown, even after the listener thread has died.
        return m_thread != null;
    }

    /* This scheduler is for removing instruments if they have not been heard from in awhile. */
    private void scheduleUndiscoverer(int checkFrequency) {
        // Cancelling the previous timer keeps one undiscoverer at most. The first check runs one
        // period after start, e.g. 20 s, then every 20 s.
        if (m_undiscoverer != null) m_undiscoverer.cancel(); // paranoid
        m_undiscoverer = new Timer();
        m_undiscoverer.schedule(new UndiscoverTimerTask(this), checkFrequency, checkFrequency);
    }

    class QueryTask extends TimerTask {

        /**
         * Runs on the timer's own thread, not the listener thread.
         */
        public void run() {
            sendQuery();
        }
    }

    class AnnouncementTask extends TimerTask {

        public void run() {
            sendAnnouncement();
        }
    }
}
