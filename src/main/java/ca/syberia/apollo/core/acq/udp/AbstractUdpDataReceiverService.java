package ca.syberia.apollo.core.acq.udp;

import ca.syberia.apollo.core.acq.AddressableNpDataBlockConsumer;
import ca.syberia.apollo.core.acq.DataBlockCounter;
import ca.syberia.apollo.core.acq.monitor.DataMonitor;
import ca.syberia.apollo.core.acq.receiver.resourcehelper.NetworkReceiverResourceHelper;
import ca.syberia.apollo.core.nt.AddressableUdpByteReceiver;
import ca.syberia.cfg.notification.ResourceValueObserver;
import ca.syberia.field.NmxField;
import ca.syberia.net.NetUtils;
import ca.syberia.net.udp.DatagramSocketFactory;
import ca.syberia.net.udp.SocketSource;
import ca.syberia.rdf.RdfModelReadOnly;
import ca.syberia.util.Log;
import ca.syberia.util.criticalservice.AbstractCriticalService;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;

/**
 * Abstract base class for UDP-based data receiver services.
 * This defines the receiving socket and binds it to a given IP address
 * and port. Subclasses must implement createAddressableUdpByteReceiver to provide
 * a reference to a receiver that will handle the data whose production is
 * occurring on the other end of the socket.
 *
 */
public abstract class AbstractUdpDataReceiverService extends AbstractCriticalService implements UdpDataReceiverService,
    ResourceValueObserver {

    private static final String UDP_DATA_RECEIVER = "UDP Data Receiver ";
    private UdpByteReceiver m_udpByteReceiver;
    private final AddressableNpDataBlockConsumer m_consumer;
    private final DataMonitor m_dataMonitor;
    private String m_lastWhyNotRunningOk;
    private NetworkReceiverResourceHelper m_resourceHelper;
    private InetAddress m_socketAddresses[];
    private int m_socketPort;
    private final DatagramSocketFactory m_socketFactory;
    /**
     * Set by doStop() and cleared when doStart() starts a receiver again. While set, init()
     * refuses to start and isUdpByteReceiverRunningOk() reports OK.
     */
    private boolean m_isStopping = false;
    private volatile boolean m_conflicting = false;
    /**
     * The same socket source is filled by openDatagramSocket() and handed to the byte receiver, so
     * closing or replacing the socket here affects the receiver.
     */
    private final SocketSource m_socketSource = new SocketSource();
	private String m_failureMessage;

    /**
     * Constructs UDP data receiver service with the given socket factory, configurator and consumer.
     *
     * @param socketFactory The created UdpDataReceiverService's socket factory.
     * @param receiverConfig The created UdpDataReceiverService's configurator.
     * @param consumer The data consumer to use.
     * @param dataMonitor The data monitor to use.
     */
    public AbstractUdpDataReceiverService(DatagramSocketFactory socketFactory, 
    								 	  NetworkReceiverResourceHelper receiverConfig, 
    								 	  AddressableNpDataBlockConsumer consumer, 
    								 	  DataMonitor dataMonitor) {
        m_consumer = consumer;
        m_socketFactory = socketFactory;
        m_dataMonitor = dataMonitor;
        setResourceHelper(receiverConfig);
    }

    /**
     * Inits this UdpDataReceiverService.
     */
    public final synchronized void init() {
        if (Log.isDebug()) {
            Log.debug(this, 73, "Initializing " + getServiceName());
        }
        getResourceHelper().registerObserver(this);
        if ((m_isStopping == false) && getResourceHelper().isEnabled()) {
            start();
        } else {
            Log.warning(this, 75, getServiceName() + " ignoring init call because the receiver is already stopping or stopped");
        }
    }
        
    /**
     * {@inheritDoc}
     */
    public void removed() {
        getResourceHelper().unregisterObserver(this);
        stop();
    }

    /**
     * @return true if the UDP byte receiver is up and running, false otherwise.
     */
    public boolean isAlive() {
        return (getUdpByteReceiver() != null) && getUdpByteReceiver().isAlive();
    }

    protected UdpByteReceiver getUdpByteReceiver() {
        return m_udpByteReceiver;
    }

    /**
     * Multicast groups are left before the socket is closed. This assumes the factory returned a
     * MulticastSocket whenever any address is multicast. Address and port are reset so the next
     * open starts from the current configuration.
     */
    private void closeDatagramSocket() {
        if (m_socketSource.getSocket() == null) return;
        for (InetAddress inetAddress : m_socketAddresses) {
            if (inetAddress.isMulticastAddress()) {
                NetUtils.leaveMulticastGroup(inetAddress, m_socketPort,
                        (MulticastSocket) m_socketSource.getSocket());
            }
        }
        m_socketSource.getSocket().close();
        try {
            m_socketSource.setSocket(null);
        } catch (SocketException e) {
            Log.error(this, 11, "Exception closing datagram socket", e);
        }
        m_socketAddresses = null;
        m_socketPort = 0;
    }

    /**
     * Reuses an already open socket. Returns null when there is no resource helper or creating the
     * socket fails; the failure text is kept for isRunningOk(). A successful open clears any
     * earlier failure message.
     */
    protected DatagramSocket openDatagramSocket() {
        if (m_socketSource.getSocket() == null) {
            if (getResourceHelper() == null) {
                return null;
            }
            int port = getResourceHelper().getPort();
            try {
                InetAddress[] theIpAddresses = getResourceHelper().getIpAddresses();
                DatagramSocket socket = m_socketFactory.createDatagramSocket(
                        theIpAddresses, port);
                if (Log.isDebug()) {
                    Log.debug(this, 6, getLogPrefix() + " created socket: receive buffer size=" + socket.getReceiveBufferSize());
                }
                m_socketSource.setSocket(socket);
                m_socketAddresses = theIpAddresses;
                m_socketPort = port;
                m_failureMessage = null;
			} catch (BindException e) {
                Log.error(this, 7, getLogPrefix() + " could not bind to port "
                        + port, e);
                m_failureMessage = "Assigned port " + port + " is already in use";
				return null;
            } catch (SocketException e) {
                Log.error(this, 5, getLogPrefix() + " failed to connect", e);
                m_failureMessage = "Could not connect (" + e.getMessage() + ')';
                return null;
            } catch (IOException e) {
            	Log.error(this, 6, getLogPrefix() + " failed", e);
            	m_failureMessage = "Could not create socket (" + e.getMessage() + ')';
			}
        }
        return m_socketSource.getSocket();
    }

    /**
     * Returns the UDP datagram receiver name to use for this UdpDataReceiverService in log messages.
     *
     * @return The UDP datagram receiver name.
     */
    private String getLogPrefix() {
        return UDP_DATA_RECEIVER + getResourceHelper().getName();
    }

    protected abstract AddressableUdpByteReceiver createAddressableUdpByteReceiver(SocketSource socketSource) throws IOException;

    /**
     * Does nothing while disabled. The socket is opened before the receiver is created, because
     * the receiver reads it from the socket source. An already alive receiver is kept.
     */
    protected void doStart() {
        if (getResourceHelper().isEnabled()) {
            if (openDatagramSocket() == null) {
                Log.verbose(this, 7, "UDP data receiver has not been created");
                return;
            }
            if (!isAlive()) {
                try {
                    m_udpByteReceiver = createAddressableUdpByteReceiver(m_socketSource);
                    m_udpByteReceiver.start();
                    m_failureMessage = null;
                    m_isStopping = false;
                    DatagramSocket socket = m_udpByteReceiver.getSocket();
                    if (Log.isDebug()) logSocketInfo(socket);
                    if (Log.isInfo()) {
                        Log.info(this, 8, "Started UDP NP Receiver on localPort " + socket.getLocalPort());
                    }
                } catch (IOException e) {
                	String message = "Could not start UDP NP Receiver";
                    Log.error(this, 9, message, e);
                    m_failureMessage = message;
                    // The exception text is appended only when present, giving e.g. "Could not
                    // start UDP NP Receiver (reason)".
                    if (e.getMessage() != null) {
                        m_failureMessage = m_failureMessage + " (" + e.getMessage() + ')';
                    }
                }
            }
        }
    }
    private void logSocketInfo(DatagramSocket socket) {
        // -1 is logged for any value the socket could not report.
        int soTimeout = -1;
        int receiveBufferSize = -1;
        try {
            soTimeout = socket.getSoTimeout();
            receiveBufferSize = socket.getReceiveBufferSize();
        } catch (SocketException e) {
            // ignore
        }
        Log.debug(this, 10, "UDP Socket: Receive Buffer Size:" + receiveBufferSize + "B SO Timeout: "+ soTimeout);
    }

    /**
     * The receiver is stopped before its socket is closed. The socket is closed even when the
     * receiver is not alive.
     */
    protected void doStop() {
        if (isAlive()) {
            m_isStopping = true;
            getUdpByteReceiver().stop();
        }
        closeDatagramSocket();
    }

    protected AddressableNpDataBlockConsumer getConsumer() {
        return m_consumer;
    }

    public int estimatePacketsReceived() {
        return m_consumer.getNpDataBlocksConsumed();
    }

	public DataBlockCounter getSourcesWithCount() {
		return m_consumer.getSourcesWithCount();
	}

    protected DataMonitor getDataMonitor() {
        return m_dataMonitor;
    }

    public String getServiceName() {
        return getUdpDataReceiverName() + ": " + getConfigName();
    }

    /**
     * Returns the name of this UdpDataReceiverService.
     *
     * @return The name of this UdpDataReceiverService's, can be null, empty or short name.
     */
    protected abstract String getUdpDataReceiverName();
    
    private boolean isUdpByteReceiverRunningOk() {
        return m_isStopping || ((getUdpByteReceiver() != null) && getUdpByteReceiver().isRunningOk());
    }

    /**
     * @return true if there are no errors in the last iteration and the UDP byte receiver is running.
     */
    protected boolean isRunningOk() {
        if (!isConflicting()) {
        	if (m_failureMessage != null) {
        		m_lastWhyNotRunningOk = m_failureMessage;
        		return false;
        	} else {
        		boolean isRunningOk = isUdpByteReceiverRunningOk();
        		if (isRunningOk) m_lastWhyNotRunningOk = null;
        		else {
        			m_lastWhyNotRunningOk = "is not running OK because the UDP byte receiver is not running OK";
        		}
        		return isRunningOk;
        	}
        }
        m_lastWhyNotRunningOk = "the UDP receiver is conflicting so it has never been started";
        return true;
    }

    protected String whyNotRunningOk() {
        // Falls back to the base class reason when no specific reason was recorded.
        if (m_lastWhyNotRunningOk == null) return super.whyNotRunningOk();
        else return m_lastWhyNotRunningOk;
    }

    protected void setResourceHelper(
                            NetworkReceiverResourceHelper dataReceiverConfig) {
        m_resourceHelper = dataReceiverConfig;
    }
    
    public final NetworkReceiverResourceHelper getResourceHelper() {
        return m_resourceHelper;
    }
    
    public void setEntryRdf(RdfModelReadOnly rdf) {
    	m_resourceHelper.setEntryRdf(rdf);
    }

    /**
     * Called by the configuration manager when a relevant resource value changes.
     *
     * @param resource The resource that changed - see {@link ca.syberia.apollo.core.acq.receiver.resourcehelper.NetworkReceiverResourceHelper#isRelevantResource(NmxField)}.
     * @param oldValue The previous value.
     * @param newValue The changed value.
     */
    public void resourceValueChanged(NmxField resource, NmxField oldValue, NmxField newValue) {
        // restart the service: stop it, wait until it is no longer alive, then start it again
        stop();
        // Polls every 100 ms until the receiver is down, so the socket can be reopened on the same
        // port. Interrupts are swallowed and the wait goes on, so this blocks the calling thread
        // for as long as stopping takes.
        while (isAlive()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                //ok
            }
        }
        start();
    }

    protected void setConflicting() {
        m_conflicting = true;
    }

    protected boolean isConflicting() {
        return m_conflicting;
    }

    public String getConfigName() {
        return getResourceHelper().getName().toString();
    }
}
