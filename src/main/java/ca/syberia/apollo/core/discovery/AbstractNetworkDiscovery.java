package ca.syberia.apollo.core.discovery;

import ca.syberia.apollo.core.acq.monitor.DataMonitor;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.IpAddressField;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.util.Log;
import ca.syberia.util.Time;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Abstract base class for network discovery. Extends AbstractDiscovery
 * by providing extensions dealing with network transports
 * and querying and listening for discoverable instruments.
 **/
public abstract class AbstractNetworkDiscovery
    extends AbstractDiscovery implements NetworkDiscovery
{
    protected final DiscoveryTransportFactory m_transportFactory;

    /**
     * Flag for shutting down
     */
    private volatile boolean m_quit = true;

    /**
     * List of ListeningTask.
     */
    private List m_listeningTasks;

    /**
     * List of QueryTask
     */
    private List m_queryingTasks;

    /**
     * List of AnnouncementTask
     */
    private List m_announcementTasks;

    /**
     * TimerTask which undiscovers instruments.
     */
    private TimerTask m_undiscoverTask;

    /**
     * Timer used to schedule tasks that send queries and announcements.
     */
    private Timer m_discoveryTasksTimer;

    /**
     * How often to send queries, in seconds.
     */
    private int m_queryPeriodSecs;

    /**
     * How often to send announcements, in seconds.
     */
    private int m_announcementPeriodSecs;

    /**
     * How long to listen for messages, in seconds.
     */
    private final int m_listenPeriodSecs;

    /**
     * Maximum number of unanswered queries.
     */
    private final int m_maxUnansweredQueries;

    /**
     * Constructor
     *
     * @param transportFactory transports to use
     * @param params
     * @param id
     * @param dataMonitor optional data monitor
     */
    public AbstractNetworkDiscovery(DiscoveryTransportFactory transportFactory,
                                    DiscoveryTransportParamsBean params,
                                    InstrumentId id, DataMonitor dataMonitor)
    {
        super(id, dataMonitor);

        m_transportFactory = transportFactory;

        m_queryPeriodSecs = params.getQueryPeriod();
        m_announcementPeriodSecs = params.getAnnouncePeriod();
        m_listenPeriodSecs = params.getListenPeriod();
        m_maxUnansweredQueries = params.getMaxUnansweredQueries();

        // Created lazily by start(). shutdown() cancels it and sets it back to null, because a
        // cancelled java.util.Timer cannot schedule again.
        m_discoveryTasksTimer = null;
    }

    /***
     * Recreate the transports of all the tasks in the list
     * using the m_transportFactory.
     *
     * @param list
     */
    protected void recreateTransports(List list) {
        Iterator it = list.iterator();
        while(it.hasNext()) {
            DiscoveryTask task = (DiscoveryTask)it.next();
            task.recreateTransport();
        }
    }

    /**
     * Recreate all transports.
     */
    protected void recreateAllTransports() {
        if(m_listeningTasks != null)
            recreateTransports(m_listeningTasks);
        if(m_queryingTasks != null)
            recreateTransports(m_queryingTasks);
        if(m_announcementTasks != null)
            recreateTransports(m_announcementTasks);
    }

    /**
     * Helper method gets the display name of the interface.
     *
     * @param networkInterfaceName
     * @return name
     */
    protected String getDisplayNetworkInterfaceName(String networkInterfaceName) {
        return AbstractNetworkDiscoveryTransportFactory.getDisplayName(networkInterfaceName);
    }

    /**
     * Start network discovery
     */
    public synchronized void start() {
        Log.debug(this, 1, "Received request to start discovery");

        if(! m_quit) {
            Log.info(this, 14,
                      "Request to start discovery is being ignored because" +
                      " it has already been started");
            return;
        }

        m_quit = false;

        if(m_discoveryTasksTimer == null) {
            // Daemon timer, so the query, announcement and undiscover tasks never keep the JVM
            // alive.
            m_discoveryTasksTimer = new Timer(true);
        }

        createListeningTasks();
        // A period of zero or less turns the feature off. Timer.schedule would reject a
        // non-positive period with IllegalArgumentException.
        if(m_queryPeriodSecs > 0) {
            createQueryTasks();
        }
        if(m_announcementPeriodSecs > 0) {
            createAnnouncementTasks();
        }

        // Undiscovery runs only when querying, because an instrument's time-to-live is derived
        // from the query period. It is checked once per query period.
        if(inventoryNetworkInstruments() && (m_queryPeriodSecs > 0))
            createUndiscoverTask();
    }

    /**
     * Gets the AnnouncementTask
     *
     * @return AnnouncementTask
     */
    public AnnouncementTask createAnnouncementTask(DiscoveryTransport transport) {
        return new AnnouncementTask(transport);
    }

    /**
     * Gets the QueryTask using a transport.
     *
     * @param transport optional transport
     * @return QueryTask of this instrument
     */
    public QueryTask createQueryTask(DiscoveryTransport transport) {
        return new QueryTask(transport);
    }

    /**
     * Gets the ListeningTask using a transport.
     *
     * @param transport optional transport
     * @return ListeningTask of this instrument
     */
    public ListeningTask createListeningTask(DiscoveryTransport transport) {
        return new ListeningTask(transport);
    }

    /**
     * Create a timer to undiscover instruments.
     */
    private void createUndiscoverTask() {
        m_undiscoverTask = new UndiscoverTask();
        m_discoveryTasksTimer.schedule(m_undiscoverTask,
                                       0L,
                                       Time.secondsToMillis(m_queryPeriodSecs));
    }

    /**
     * Create a listening thread for each transport.
     *
     * @return false if the listening tasks already exist
     */
    protected boolean createListeningTasks() {
        // Returns early while tasks exist. shutdown() nulls the list so the next start() rebuilds
        // it.
        if(m_listeningTasks != null) return false;
        m_listeningTasks = new ArrayList();

        for(Iterator i = m_transportFactory.getAllTransports(); i.hasNext();) {
            DiscoveryTransport transport = (DiscoveryTransport)i.next();
            ListeningTask listening = createListeningTask(transport);
            String threadName = "Discovery Listener "
                + getDisplayNetworkInterfaceName(transport.getNetworkInterfaceName());
            Thread t = new Thread(listening, threadName);
            // Each listener runs on its own daemon thread, not on the timer, and loops until
            // stop().
            t.setDaemon(true);
            t.start();
            m_listeningTasks.add(listening);
            if(Log.isInfo())
                Log.info(this, 19, "Created a Listening Thread for interface " + getDisplayNetworkInterfaceName(transport.getNetworkInterfaceName()));
        }
        return true;
    }

    /**
     * Schedule a query task for each transport.
     *
     * @return false if the query tasks already exist
     */
    protected boolean createQueryTasks() {
        if(m_queryingTasks != null) return false;
        m_queryingTasks = new ArrayList();

        for(Iterator i = m_transportFactory.getAllTransports(); i.hasNext();) {
            DiscoveryTransport transport = (DiscoveryTransport)i.next();
            QueryTask querying = createQueryTask(transport);
            // Zero delay sends the first query at once; later queries follow every query period.
            m_discoveryTasksTimer.schedule(querying,
                                           0L,
                                           Time.secondsToMillis(m_queryPeriodSecs));
            m_queryingTasks.add(querying);
            if(Log.isInfo())
                Log.info(this, 19, "Created a Query TimerTask for interface " + getDisplayNetworkInterfaceName(transport.getNetworkInterfaceName()));
        }
        return true;
    }

    /**
     * Schedule an announcement task for each transport.
     *
     * @return false if the announcement tasks already exist
     */
    protected boolean createAnnouncementTasks() {
        if(m_announcementTasks != null) return false;
        m_announcementTasks = new ArrayList();

        for(Iterator i = m_transportFactory.getAllTransports(); i.hasNext();) {
            DiscoveryTransport transport = (DiscoveryTransport)i.next();
            AnnouncementTask announcing = createAnnouncementTask(transport);
            m_discoveryTasksTimer.schedule(announcing,
                                           0L,
                                           Time.secondsToMillis(m_announcementPeriodSecs));
            m_announcementTasks.add(announcing);
            if(Log.isInfo())
                Log.info(this, 19, "Created a Announcement TimerTask for interface " + getDisplayNetworkInterfaceName(transport.getNetworkInterfaceName()));
        }
        return true;
    }

    /**
     * Stop network discovery
     */
    public synchronized void shutdown() {
        Log.debug(this, 2, "Received request to shut down discovery thread");

        m_quit = true;

        if(m_discoveryTasksTimer != null) {
            // Cancelling the timer stops every query, announcement and undiscover task at once.
            // Those lists only need clearing afterwards.
            m_discoveryTasksTimer.cancel();
            m_discoveryTasksTimer = null;
        }

        if(m_undiscoverTask != null)
            m_undiscoverTask = null;

        if(m_listeningTasks != null) {
            Iterator iter = m_listeningTasks.iterator();
            while(iter.hasNext()) {
                ListeningTask lt = (ListeningTask)iter.next();
                // Listeners are plain threads, so they need stop(). Each one exits only after its
                // current receive returns, up to one listen period later.
                lt.stop();
            }
            m_listeningTasks.clear();
            m_listeningTasks = null;
        }

        if(m_queryingTasks != null) {
            m_queryingTasks.clear();
            m_queryingTasks = null;
        }

        if(m_announcementTasks != null) {
            m_announcementTasks.clear();
            m_announcementTasks = null;
        }
        
        // Closes the transports after the tasks are stopped. If none exist yet, getAllTransports()
        // creates them first.
        m_transportFactory.closeAllTransports();
    }

    /**
     * Listen for discovery messages and handle them as appropriate.
     *
     * @param transport
     * @param waitInMillis
     */
    protected void listenMessages(DiscoveryTransport transport,
                                  int waitInMillis)
    {
        try {
            // Reads at most 64 bytes, but parseMessage accepts only 8-byte packets.
            DiscoveryPacket packet = transport.receiveMessage(64, waitInMillis);

            if(packet != null) {
                DiscoveryMessage message = parseMessage(packet);
                if(message != null) {
                    // type 1 is a query
                    if(message.getType() == 1) {
                        handleQuery(transport, packet, message);
                    }
                    else if(inventoryNetworkInstruments()) {
                        handleAnnouncement(message);
                    }
                }
                else {
                    if(Log.isVerbose())
                        Log.verbose(this, 12, "Received bad discovery inquiry, bytes:" + packet.getLength());
                }
            }
            else {
                if(Log.isDebug())
                    Log.debug(this, 5, "Discovery listenMessages unblocked with no packet received");
            }
        }

        // should timeout quite often
        catch(SocketTimeoutException ste) { }

        // this one is bad
        catch(IOException ioe) {
            if(Log.isError())
                Log.error(this, 17, "Discovery listenMessages caught and I/O exception!", ioe);
        }
    }

    /**
     * Gets the listen period, for transports that listen with a timeout.
     *
     * @return listen interval in millis, int
     */
    public int getListenIntervalInMillis()
    {
        // Example: a listen period of 5 s gives 5000 ms.
        return (int)Time.secondsToMillis(m_listenPeriodSecs);
    }

    /**
     * Parse the incoming message in the packet.
     *
     * @param packet
     * @return DiscoveryMessage
     */
    protected DiscoveryMessage parseMessage(DiscoveryPacket packet)
        throws IOException
    {
        byte[] buffer = packet.getData();
        // Exactly 8 bytes: a big-endian int type, then an int instrument id. The sender address
        // comes from the packet, not the payload. Any other length gives null and is logged as a
        // bad inquiry.
        if(packet.getLength() == 8) {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(buffer);
            DataInputStream dataStream = new DataInputStream(byteStream);
            int type = dataStream.readInt();
            int id = dataStream.readInt();
            return new BinaryDiscoveryMessage(type, InstrumentId.get(id),
                                  new IpAddressField(packet.getAddress().getAddress()));
        }

        return null;
    }

    public String getServiceName() {
        return "Network Discovery";
    }

    public void init() {
    }

    /**
     * Handle a discovery query message.
     *
     * @param transport
     * @param query
     * @param message
     */
    protected void handleQuery(DiscoveryTransport transport,
                               DiscoveryPacket query,
                               DiscoveryMessage message)
    {
        // Check if the query is NOT for a particular instrument, and
        //  If we do announcements ...
        // (type 3 is a reply)

        if(InstrumentId.UNKNOWN.equals(message.getInstrumentId())
            && m_announcementPeriodSecs > 0) {
            sendReply(transport, query.getAddress(), query.getReplyPort(),
                      3, getMyInstrumentId());
        }
        // Check if the query is for ME !!!
        else if(message.getInstrumentId().equals(getMyInstrumentId())) {
            sendReply(transport, query.getAddress(), query.getReplyPort(),
                      3, getMyInstrumentId());
        }
    }

    /**
     * Set the query period.
     *
     * @param periodInSecs The query period in seconds
     */
    public void setQueryPeriod(int periodInSecs) {
        // start() reads this value, so tasks that are already scheduled keep their old period.
        // Instruments added later take their time-to-live from the current value.
        m_queryPeriodSecs = periodInSecs;
    }

    /**
     * Set the query period.
     *
     * @param queryFrequencyInSecs The query period in seconds
     */
    public void setQueryFrequency(int queryFrequencyInSecs) {
        setQueryPeriod(queryFrequencyInSecs);
    }

    /**
     * Send a discovery query.
     *
     * @param transport
     */
    public void sendQuery(DiscoveryTransport transport, InetAddress inetAddress,
                          InstrumentId instrumentId) {
        sendMessage(transport, inetAddress,
                    1, instrumentId);
    }

    /**
     * Send a discovery query.
     *
     * @param transport
     */
    public void sendQuery(DiscoveryTransport transport) {
        // A null address leaves the destination to the transport.
        sendMessage(transport, null, 1,
                    InstrumentId.UNKNOWN);
    }

    /**
     * Send a query on all transports.
     */
    public void sendQuery() {
        Iterator iter = m_transportFactory.getAllTransports();
        while(iter.hasNext()) {
            DiscoveryTransport transport = (DiscoveryTransport)iter.next();
            sendQuery(transport);
        }
    }

    /**
     * Set the announcement period.
     *
     * @param periodInSecs The announcement period in seconds
     */
    public void setAnnouncementPeriod(int periodInSecs) {
        m_announcementPeriodSecs = periodInSecs;
    }

    /**
     * Set the announcement period.
     *
     * @param announcementFrequencyInSecs The announcement period in seconds
     */
    public void setAnnouncementFrequency(int announcementFrequencyInSecs) {
        setAnnouncementPeriod(announcementFrequencyInSecs);
    }

    /**
     * Send a discovery announcement.
     *
     * @param transport
     */
    protected void sendAnnouncement(DiscoveryTransport transport) {
        // type 2 is an announcement
        sendMessage(transport, null,
                    2, getMyInstrumentId());
    }

    /**
     * Handle a discovery announcement message.
     * @param message DiscoveryMessage
     */
    public void handleAnnouncement(DiscoveryMessage message) {
        if(! inventoryNetworkInstruments())
            return;

        InstrumentId instId = message.getInstrumentId();
        if(isInstrumentDiscoverable(instId)) {
            NetworkInstrument instrument = getInstrument(instId);
            // Update the time stamp.
            long time = Time.nowMillis();

            if(instrument == null) {
                // Example: a 10 s query period with 3 unanswered queries allowed gives 30000 ms.
                // The multiplication is int, done before conversion.
                long timeToLive = Time.secondsToMillis(m_queryPeriodSecs * m_maxUnansweredQueries);
                NetworkInstrumentImpl networkInstrument = new NetworkInstrumentImpl(instId,
                    message.getInetAddress(), time, timeToLive);
                addNetworkInstrument(networkInstrument);
            }
            else {
                // A known instrument only has its time refreshed; its address is kept.
                instrument.setTime(time);
            }
        }
    }

    /**
     * @param instrumentId
     * @return boolean
     */
    protected boolean isInstrumentDiscoverable(InstrumentId instrumentId) {
        // Skips this instrument's own id, so its own announcements never add it to the inventory.
        return ! (instrumentId.equals(getMyInstrumentId()));
    }

    abstract protected boolean inventoryNetworkInstruments();

    /**
     * Create the local IP address for the given interface name.
     *
     * @param ifName The interface name
     *
     * @return The first address of the interface, or the local host address
     */

    protected IpAddressField getLocalAdressFromInterfaceName(String ifName)
    {
        NetworkInterface intf;

        try {
            // getByName(null) throws, and the catch then falls back to the local host address.
            intf = NetworkInterface.getByName(ifName);
        }
        catch(Exception e) {
            intf = null;
        }
        IpAddressField ret;
        if(intf != null && intf.getInetAddresses().hasMoreElements()) {
            Enumeration addrs = intf.getInetAddresses();
            // Takes the first address the interface reports.
            InetAddress addr = (InetAddress)addrs.nextElement();
            ret = new IpAddressField(addr.getAddress());
        }
        else {
            ret = new IpAddressField(getLocalHost().getAddress());
        }

        return ret;
    }

    /**
     * Send a discovery message.
     *
     * @param transport
     * @param address
     * @param type
     * @param instrumentId
     */
    protected void sendMessage(DiscoveryTransport transport, InetAddress address,
                               int type, InstrumentId instrumentId)
    {
        try {
            DiscoveryMessage message = createMessage(type, instrumentId,
                getLocalAdressFromInterfaceName( transport.getNetworkInterfaceName() ));

            // The local address is passed to createMessage, but the binary form carries only type
            // and id.
            transport.sendMessage(address, message.getData());
        }
        catch(IOException e) {
            if(Log.isError())
                Log.error(this, 13, "Error sending discovery message: ", e);
        }
    }

    /**
     * Send a discovery reply message.
     *
     * @param transport
     * @param address
     * @param port
     * @param type
     * @param instrumentId
     */
    protected void sendReply(DiscoveryTransport transport, InetAddress address,
                             int port, int type, InstrumentId instrumentId)
    {
        try {
            DiscoveryMessage message = createMessage(type, instrumentId,
                getLocalAdressFromInterfaceName( transport.getNetworkInterfaceName() ));
            transport.sendMessageToPort(address, port, message.getData());
        }
        catch(IOException e) {
            if(Log.isError())
                Log.error(this, 13, "Error sending discovery reply: ", e);
        }
    }

    /**
     * Create a discovery message.
     *
     * @param type
     * @param instrumentId
     * @param ipAddress
     *
     * @return DiscoveryMessage
     */
    protected DiscoveryMessage createMessage(int type, InstrumentId instrumentId, IpAddressField ipAddress)
    {
        return new BinaryDiscoveryMessage(type, instrumentId, ipAddress);
    }

    /**
     * Returns the alive flag.
     *
     * @return true if alive, else false
     */
    protected boolean isAlive() {
        return (! m_quit);
    }

    ///////////////////////////////////////////////////////////////
    // Supporting inner classes
    ///////////////////////////////////////////////////////////////

    abstract class DiscoveryTask extends TimerTask {
        DiscoveryTransport m_transport;

        public DiscoveryTask(DiscoveryTransport transport)
        {
            m_transport = transport;
        }

        private void setTransport(DiscoveryTransport transport) {
            // Closes the old transport only when a different one replaces it, so reusing the same
            // instance leaves it open.
            if(m_transport != null
                && !m_transport.equals(transport))
            {
                m_transport.close();
            }
            m_transport = transport;
        }

        public void recreateTransport() {
            // Locks the old transport, so no send or receive is using it during the swap. A
            // listener holds this lock for up to a listen period, so this call can wait that long.
            synchronized(m_transport) {
                setTransport(
                  m_transportFactory.recreateTransportByName(
                    m_transport.getNetworkInterfaceName()));
            }
        }
    }

    /**
     * TimerTask that reports network instruments which are no longer alive
     * as undiscovered by calling instrumentGone.
     */
    class UndiscoverTask extends TimerTask {
        public void run() {
            try {
                // The exception is caught because an uncaught exception in a TimerTask kills the
                // Timer thread and all tasks scheduled on it.
                undiscoverInstruments();
            }
            catch(RuntimeException re) {
                if(Log.isError()) {
                    Log.error(this, 21, "Undiscovery caught exception!", re);
                }
            }
        }
    }

    class QueryTask extends DiscoveryTask {
        public QueryTask(DiscoveryTransport transport)
        {
            super(transport);
        }

        public void run() {
            try {
                // Holds the lock on the transport so recreateTransport cannot swap it during a
                // send.
                synchronized(m_transport) {
                    sendQuery(m_transport);
                }
            }
            catch(RuntimeException re) {
                if(Log.isError())
                    Log.error(this, 17, "Discovery Querier caught exception!", re);
            }
        }
    }

    class AnnouncementTask extends DiscoveryTask {
        public AnnouncementTask(DiscoveryTransport transport)
        {
            super(transport);
        }

        public void run() {
            try {
                synchronized(m_transport) {
                    sendAnnouncement(m_transport);
                }
            }
            catch(RuntimeException re) {
                if(Log.isError()) {
                    Log.error(this, 16, "Discovery Announcer caught exception!", re);
                }
            }
        }
    }

    class ListeningTask extends DiscoveryTask {
        protected volatile boolean m_stop = false;

        public ListeningTask(DiscoveryTransport transport)
        {
            super(transport);
        }

        public void stop() {
            m_stop = true;
        }

        public void run() {
            // m_stop is volatile and checked between receives, so stop() takes effect once the
            // current receive returns.
            while(! m_stop) {
                try {
                    {
                        // m_transport is read again on every pass, so a recreated transport is
                        // picked up on the next receive.
                        listenMessages(m_transport, getListenIntervalInMillis());
                    }
                }
                catch(RuntimeException e) {
                    if(Log.isError()) {
                        Log.error(this, 11, "Discovery Listener caught a Runtime exception!", e);
                    }
                }
            }
        }
    }

    /**
     * Find instruments, other than this one, which are no longer alive
     * and undiscover them.
     *
     * If not inventoryNetworkInstruments return;
     */
    protected void undiscoverInstruments() {

        if(! inventoryNetworkInstruments())
            return;

        InstrumentId myId = MyInstrumentId.get();

        Iterator iter = getInstruments();
        while(iter.hasNext()) {
            NetworkInstrument instrument = (NetworkInstrument)iter.next();

            if(! myId.equals(instrument.getInstrumentId())) {
                // Each instrument decides whether it is still alive, based on the time-to-live
                // given when it was added.
                if(! instrument.isAlive()) {
                    instrumentGone(instrument);
                }
            }
        }
    }
}
