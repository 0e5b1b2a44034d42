package ca.syberia.apollo.discovery;

import ca.syberia.apollo.discovery.message.BinaryDiscoveryMessage;
import ca.syberia.apollo.discovery.message.DiscoveryMessage;
import ca.syberia.apollo.discovery.transport.DiscoveryReplyTransport;
import ca.syberia.apollo.discovery.transport.DiscoverySendTransport;
import ca.syberia.apollo.discovery.transport.DiscoveryTransport;
import ca.syberia.apollo.discovery.transport.DiscoveryTransportFactory;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxTime;
import ca.syberia.field.TokenConstants;
import ca.syberia.util.Log;
import ca.syberia.util.Time;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * sends out announcement and responds to discovery queries from the Ethernet
 * interface and also listens for announcements and discovery queries
 */
public class AnnouncingNetworkDiscovery extends SimpleNetworkDiscovery
{
    private final int m_httpPort;

    private final NmxTime m_bootTime;

    /** used to reply to discovery queries */
    private DiscoveryReplyTransport m_replyTransport;

    private List<AnnouncementTask> m_announcementTasks;

    private int m_announcementPeriodSecs;
    
    /**
     *  @deprecated use the other constructors that report the boot time 
     */
    @Deprecated
    public AnnouncingNetworkDiscovery(DiscoveryTransportFactory transportFactory, InstrumentId id, int httpPort)
    {
    	// The boot time is null, and that null is what announcements and query replies carry.
    	this(transportFactory, id, httpPort, null, (DiscoveryFilter[]) null);
    }
    
    /**
     * Creates the network discovery object. Tasks are not started until start() is called
     * 
     * @param transportFactory
     *            the transport factory
     * @param id
     *            the instrument id
     * @param httpPort
     *            the http port
     * @param bootTime
     *            boot time of the instrument
     */
    public AnnouncingNetworkDiscovery(DiscoveryTransportFactory transportFactory,
                                      InstrumentId id,
                                      int httpPort,
                                      NmxTime bootTime)
    {
        this(transportFactory, id, httpPort, bootTime, (DiscoveryFilter[]) null);
    }

    /**
     * Creates the network discovery object. Tasks are not started until start() is called
     * 
     * @param transportFactory
     *            the transport factory
     * @param id
     *            the instrument id
     * @param httpPort
     *            the http port
     * @param bootTime
     *            boot time of the instrument
     * @param filter
     *            array of filters
     */
    public AnnouncingNetworkDiscovery(DiscoveryTransportFactory transportFactory,
                                      InstrumentId id,
                                      int httpPort,
                                      NmxTime bootTime,
                                      DiscoveryFilter... filter)
    {
        super(transportFactory, id, filter);
        m_httpPort = httpPort;
        m_bootTime = bootTime;
        // A period of zero or less disables announcements and also stops replies to queries that
        // name no instrument.
        m_announcementPeriodSecs = transportFactory.getParams().getAnnouncePeriod();
    }

    public int getHttpPort()
    {
        return m_httpPort;
    }

    public NmxTime getBootTime()
    {
        return m_bootTime;
    }

    protected boolean createListeningTasks()
    {
        // The reply transport is set before the listening tasks start, because handleQuery uses it
        // as soon as a query arrives.
        m_replyTransport = getTransportFactory().getReplyTransport();
        return super.createListeningTasks();
    }

    /**
     * Takes effect only when announcement tasks are next created. Tasks already scheduled keep
     * their old period.
     */
    public void setAnnouncementPeriod(int periodInSecs)
    {
        m_announcementPeriodSecs = periodInSecs;
    }

    /** method for sending the announcements */
    protected void sendAnnouncement(DiscoverySendTransport transport)
    {
        sendMessage(transport, null, BinaryDiscoveryMessage.createAnnouncement(getMyInstrumentId(), getHttpPort(),
                getBootTime()));
    }

    /** recreates the reply transport and the transports of the announcement tasks */
    @Override
	protected void recreateMoreTransports()
	{
    	if (m_replyTransport != null)
    		getTransportFactory().recreateTransportByName(m_replyTransport.getNetworkInterfaceName());
		if (m_announcementTasks != null)
		{
			recreateTransports(m_announcementTasks);
		}
	}
	
	public synchronized void start()
	{
		super.start();
		// the monitoring tasks are created after the transports have been determined
        if (m_announcementPeriodSecs > 0)
            createAnnouncementTasks();
	}

    protected boolean createAnnouncementTasks()
    {
		// the announcing tasks may already have been created
		if (m_announcementTasks != null)
			return false;
		
		m_announcementTasks = new ArrayList<AnnouncementTask>();
        for (DiscoverySendTransport transport : getTransportFactory().getAllSendTransports())
		{
    		// create a single inner class for the task to announce, one per interface
    		AnnouncementTask announcing = createAnnouncementTask(transport);
    		// Seconds converted to milliseconds, e.g. 30 becomes 30000.
    		scheduleDiscoveryTask(announcing, Time.secondsToMillis(m_announcementPeriodSecs));
    		m_announcementTasks.add(announcing);
            if (Log.isInfo())
                Log.info(this, 21, "Created a Announcement TimerTask for interface "
                        + getDisplayNetworkInterfaceName(transport.getNetworkInterfaceName()));
		}
        return true;
    }

    /** method for handling discovery payloads */
    @Override
    protected void handleQuery(DiscoveryPacket packet, DiscoveryMessage message) throws IOException
    {
        if (Log.isDebug())
            Log.debug(this, 25, "Received a discovery query: " + message);
        // queries meant for another instrument get no reply
        if ((TokenConstants.UNKNOWN_INSTRUMENT.equals(message.getInstrumentId()) && m_announcementPeriodSecs > 0)
                || matchesMe(message))
        {
            // The reply goes to the sender's port minus one, per DiscoveryPacket.getReplyPort.
            m_replyTransport.sendReply(packet.getAddress(), packet.getReplyPort(), getMyInstrumentId(),
                    getHttpPort(), getBootTime());
        }
    }

    private boolean matchesMe(DiscoveryMessage message)
    {
        InstrumentId messageId = message.getInstrumentId();
        InstrumentId myId = this.getMyInstrumentId();
        // Serial 0 acts as a wildcard that matches any instrument of the same model.
        return messageId.equals(myId) || 
        		(messageId.getModel() == myId.getModel() && messageId.getSerial() == 0);
    }

    @Override
    protected void shutdownTasks()
    {
        super.shutdownTasks();
        if (m_announcementTasks != null)
        {
            // Set to null so a later start() creates the tasks again, since
            // createAnnouncementTasks returns early while the list exists.
            m_announcementTasks.clear();
            m_announcementTasks = null;
        }
    }

    /**
	 * factory method
	 * @param transport the discovery transport
	 * @return the announcement task
	 */
	public AnnouncementTask createAnnouncementTask(DiscoverySendTransport transport)
	{
		return new AnnouncementTask(transport);
	}
	
    /** sends announcement */
    public class AnnouncementTask extends AbstractTransportTask
    {
        protected AnnouncementTask(DiscoveryTransport transport)
        {
            super(transport);
        }

        @Override
        public void run()
        {
            try {
            	// Locking the transport keeps an announcement from interleaving with other code
            	// that locks the same transport.
            	synchronized (getTransport())
				{
            		sendAnnouncement((DiscoverySendTransport) getTransport());
				}
            } catch (Exception e) {
                Log.error(this, 16, "Error in discovery announcer", e);
            }
        }
    }
}
