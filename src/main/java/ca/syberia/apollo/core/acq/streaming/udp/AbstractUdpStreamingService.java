/*
 * Base for UDP streaming services. It owns one socket shared by the packet sender and the UDP byte
 * receiver, creates that socket lazily as multicast or unicast from the configured destination,
 * and starts the receiver under the service mutex. A status monitor, started in preStart with a
 * timer task, stops or restarts the service when it signals discontinue or continue. For delayed
 * stops, the receiver and socket are first detached from the service and closed later through
 * stopReceiver. Subclasses supply the byte receiver and may supply a received-data dispatcher.
 */
package ca.syberia.apollo.core.acq.streaming.udp;

import ca.syberia.apollo.core.acq.streaming.AbstractStreamingService;
import ca.syberia.apollo.core.acq.streaming.PacketSender;
import ca.syberia.apollo.core.acq.streaming.StoppableReceiverComponents;
import ca.syberia.apollo.core.acq.streaming.throttle.StreamThrottle;
import ca.syberia.apollo.core.acq.udp.UdpByteReceiver;
import ca.syberia.apollo.core.nt.UdpDestination;
import ca.syberia.net.udp.SocketSource;
import ca.syberia.packet.core.Packet;
import ca.syberia.util.Log;
import ca.syberia.util.rules.AbstractDescriptiveCondition;
import ca.syberia.util.rules.DescriptiveCondition;
import ca.syberia.util.timer.AbstractSaferTimerTask;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.UnknownHostException;

public abstract class AbstractUdpStreamingService<P extends Packet>
extends AbstractStreamingService<AbstractUdpStreamingService.UdpReceiverComponents, P, AbstractUdpStreamingService.UdpStreamingServiceComponents<P>> {

    /**
     * Receive timeout for unicast sockets only. A blocked receive gives up after 250 ms with a
     * SocketTimeoutException instead of waiting indefinitely.
     */
    private static final int DEFAULT_SO_TIMEOUT_MS = 250;

    /**
     * Volatile so that threads calling getReceivedDataDispatcher see the value set under the
     * mutex.
     */
    private volatile ReceivedDataDispatcher m_receivedDataDispatcher;

    /**
     * Holds the current socket used for sending and receiving. It is replaced on a multicast
     * upgrade and when the sender is rebuilt, and cleared when components are detached for a
     * delayed stop.
     */
    private final SocketSource m_senderReceiverSocket = new SocketSource();

    private final StreamingSystemStatusMonitor m_systemMonitor;

    protected AbstractUdpStreamingService(
            StreamingFactory factory,
            UdpStreamingResourceHelper helper,
            StreamingSystemStatusMonitor systemMonitor,
            StreamThrottle throttle) {

        // The running-ok rule reports the receiver's state through UdpByteReceiverRunningOk.
        super(factory, throttle, new UdpStreamingServiceComponents<P>(helper),
                new RunningOkFactory<P, UdpStreamingServiceComponents<P>>() {
                    @Override
                    protected DescriptiveCondition createReceiverRunningOkRule(UdpStreamingServiceComponents<P> components) {
                        return new UdpByteReceiverRunningOk<P>(components);
                    }
        });
        // A null monitor is replaced by NullStreamingSystemStatusMonitor, so later calls never
        // check for null.
        m_systemMonitor = (systemMonitor == null) ? new NullStreamingSystemStatusMonitor() : systemMonitor;
    }


    protected abstract UdpByteReceiver createUdpByteReceiver() throws IOException;


    /**
     * The default supplies no dispatcher, so getReceivedDataDispatcher returns null after the
     * receiver starts.
     */
    protected ReceivedDataDispatcher createReceivedDataDispatcher() {
        return null;
    }


    public UdpStreamingResourceHelper getResourceHelper() {
        return (UdpStreamingResourceHelper) super.getResourceHelper();
    }

    public final UdpDestination getDestination() throws UnknownHostException {
        return getResourceHelper().getDestination();
    }

    /**
     * Runs init only when no receiver exists, then reports whether one exists afterwards, so the
     * caller learns whether init produced a receiver.
     */
    @Override
    protected boolean initReceiverIfNecessary() {
        if (getUdpByteReceiver() == null) {
            this.init();
        }
        return getUdpByteReceiver() != null;
    }


    protected SocketSource getSocketSourceAndCreateIfNecessary() throws IOException {
        // Called for its side effect: the holder is given a socket before it is handed out.
        getDatagramSocketAndCreateIfNecessary();
        return m_senderReceiverSocket;
    }

    /**
     * Synchronized on this, the same lock used by updateStreamingDestination and the
     * sender-replacement path, so concurrent callers cannot both create a socket.
     */
    protected synchronized DatagramSocket getDatagramSocketAndCreateIfNecessary() throws IOException {
        if (!m_senderReceiverSocket.isAvailable()) {
            createAndSetSocket();
        }
        return m_senderReceiverSocket.getSocket();
    }



    private DatagramSocket createAndSetSocket() throws IOException {
        if (Log.isDebug()) Log.debug(this, 51, getServiceName() + " creating new socket");
        m_senderReceiverSocket.setSocket(createSocket());
        if (Log.isDebug()) {
            Log.debug(this, 52, getServiceName() + " created socket " + getSenderReceiverSocketDescription());
        }
        return m_senderReceiverSocket.getSocket();
    }


    /**
     * Both constructors bind to any free local port. Multicast sockets get the destination's TTL
     * and no receive timeout; plain sockets get the 250 ms timeout.
     */
    private DatagramSocket createSocket() throws IOException {
        final UdpDestination destination = getResourceHelper().getDestination();
        if (destination.isMulticastAddress()) {
            final MulticastSocket socket = new MulticastSocket();
            socket.setTimeToLive(destination.getMulticastTtl());
            return socket;
        }
        final DatagramSocket socket = new DatagramSocket();
        socket.setSoTimeout(DEFAULT_SO_TIMEOUT_MS);
        return socket;
    }


    /**
     * Allowed only while neither a sender nor a receiver exists; otherwise it throws
     * IllegalStateException.
     */
    protected void setDatagramSocket(DatagramSocket socket) throws SocketException {
        if ((getPacketSender() == null) && (getUdpByteReceiver() == null)) {
            m_senderReceiverSocket.setSocket(socket);
            if (Log.isDebug()) {
                Log.debug(this, 53, getServiceName() + " set socket to " + getSenderReceiverSocketDescription());
            }
        } else {
            throw new IllegalStateException("cannot set a socket when this service is already started");
        }
    }


    /**
     * Only switches from unicast to multicast. A socket that is already multicast, or a unicast
     * destination, keeps the current socket, and the sender then reloads its configuration. If the
     * multicast socket cannot be created, the method returns early, leaving the old socket open
     * and the sender not updated.
     */
    protected synchronized void updateStreamingDestination() throws Exception {
        final UdpDestination newDestination = getDestination();
        // if multicast, make sure we have a multicast socket
        if (newDestination.isMulticastAddress() && !m_senderReceiverSocket.isMulticast()) {
            final DatagramSocket oldSocket = m_senderReceiverSocket.getSocket();
            final MulticastSocket socket;
            try {
                socket = new MulticastSocket();
                socket.setTimeToLive(newDestination.getMulticastTtl());
            } catch (IOException e) {
                Log.error(this, 43, getServiceName() + " could not create MulticastSocket", e);
                // don't kill any existing DatagramSocket if we cannot create a MulticastSocket
                return;
            }
            try {
                m_senderReceiverSocket.setSocket(socket);
            } catch (SocketException se) {
                Log.warning(this, 44, getServiceName() + " could not configure socket " + getPacketSender().getName(), se);
            }

            // the unicast socket has been replaced by the multicast one
            oldSocket.close();
        }
        getPacketSender().updateConfiguration();
        if (Log.isDebug()) {
            Log.debug(this, 54, getServiceName() + " updated streaming destination " + getSenderReceiverSocketDescription());
        }
    }

    private String getSenderReceiverSocketDescription() {
        return
        m_senderReceiverSocket.getAddress() + ":" +
        m_senderReceiverSocket.getPort() + " local " +
        m_senderReceiverSocket.getLocalAddress() + ":" +
        m_senderReceiverSocket.getLocalPort();
    }



    public UdpByteReceiver getUdpByteReceiver() {
        return getComponents().getUdpByteReceiver();
    }


    public final boolean shouldContinueStreaming(InetAddress destination) {
        return m_systemMonitor.shouldContinueStreaming(destination);
    }

    public final boolean shouldDiscontinueStreaming(InetAddress destination) {
        return m_systemMonitor.shouldDiscontinueStreaming(destination);
    }

    public StreamingSystemStatusMonitor getStreamingSystemStatusMonitor() {
        return m_systemMonitor;
    }

    /**
     * Starts the monitor for the current destination with a task that can stop or restart this
     * service, and returns the monitor's answer. If the destination cannot be resolved, it logs a
     * warning and returns true without starting any monitoring.
     */
    @Override
    protected boolean preStart() {
        try {
            final UdpDestination destination = getDestination();
            return m_systemMonitor.startMonitoring(
                    destination,
                    new StreamingDisablerTask(destination));
        } catch (UnknownHostException e) {
            Log.warning(this, 981, getServiceName() + " could not retrieve the ip address or port number", e);
            return true;
        }
    }



    /**
     * Running-ok rule: true only when a receiver exists and reports itself running ok. When no
     * receiver exists, why and whyNot return a fixed message.
     */
    static class UdpByteReceiverRunningOk<P extends Packet> extends AbstractDescriptiveCondition {
        private static final String RECEIVER_NOT_CREATED = "receiver not created";
        private final UdpStreamingServiceComponents<P> m_components;

        public UdpByteReceiverRunningOk(UdpStreamingServiceComponents<P> components) {
            m_components = components;
        }

        protected boolean checkCondition() {
            final UdpByteReceiver udpByteReceiver = m_components.getUdpByteReceiver();
            return (udpByteReceiver != null) && udpByteReceiver.isRunningOk();
        }

        @Override
        public String why() {
            final UdpByteReceiver udpByteReceiver = m_components.getUdpByteReceiver();
            return (udpByteReceiver == null) ? RECEIVER_NOT_CREATED : udpByteReceiver.why();
        }

        @Override
        public String whyNot() {
            final UdpByteReceiver udpByteReceiver = m_components.getUdpByteReceiver();
            return (udpByteReceiver == null) ? RECEIVER_NOT_CREATED : udpByteReceiver.whyNot();
        }
    }

    /**
     * Detaches the receiver and socket from the service and returns them, so new ones can be
     * created while stopReceiver shuts the old pair down later. The holder is cleared so that it
     * no longer refers to the detached socket.
     */
    @Override
    protected UdpReceiverComponents getAndClearReceiverComponentsForDelayedStop() {
        final UdpByteReceiver udpByteReceiver = getUdpByteReceiver();
        getComponents().setUdpByteReceiver(null);
        final DatagramSocket senderReceiverSocket = m_senderReceiverSocket.getSocket();
        m_senderReceiverSocket.clear();
        return new UdpReceiverComponents(udpByteReceiver, senderReceiverSocket);
    }


    /**
     * Accepts null components and null members; the receiver is stopped before the socket is
     * closed.
     */
    @Override
    protected void stopReceiver(UdpReceiverComponents components) {
        if (components != null) {
            final UdpByteReceiver udpByteReceiver = components.getUdpByteReceiver();
            final DatagramSocket senderReceiverSocket = components.getSenderReceiverSocket();
            if (udpByteReceiver != null) udpByteReceiver.stop();
            if (senderReceiverSocket != null) senderReceiverSocket.close();
        }
    }

    @Override
    protected Object getMutex() {
        return super.getMutex();
    }


    /**
     * Runs under the service mutex. It stores the dispatcher first, so createUdpByteReceiver can
     * already read it, then creates and starts the receiver. If either step throws IOException,
     * the receiver reference is cleared so that the next call tries again, and the exception is
     * rethrown.
     */
    @Override
    protected void setupAndStartReceiverIfNotAlreadyStarted() throws IOException {
        synchronized(getMutex()) {
            try {
                if (getUdpByteReceiver() == null) {
                    if (Log.isDebug()) {
                        Log.debug(this, 30, getServiceName() + " setting up and starting UDP receiver...");
                    }
                    m_receivedDataDispatcher = createReceivedDataDispatcher();
                    getComponents().setUdpByteReceiver(createUdpByteReceiver());
                    getUdpByteReceiver().start();
                } else {
                    Log.info(this, 31, getServiceName() + " doing nothing because " +
                            ((getUdpByteReceiver() == null) ? "streaming is not enabled" : "udp byte receiver already exists"));
                }
            } catch (IOException e) {
                getComponents().setUdpByteReceiver(null);
                throw e;
            }
        }
    }


    public ReceivedDataDispatcher getReceivedDataDispatcher() {
        return m_receivedDataDispatcher;
    }



    @Override
    public void pauseStreamingAndReTxProcessing() {
        pauseReTxRequestHandler();
        if (getPacketSender() != null) {
            getPacketSender().pause();
        }
    }


    /**
     * Checks isPossibleToFix before and after taking the lock on this. Inside the lock, the
     * current sender is stopped, copied with copyAndGiveQueues and installed. A new socket is
     * created before the old one is closed, then the copy starts and the attempt is recorded.
     * Returns true whenever the first check passes, even if the second check fails.
     */
    public boolean fix() throws IOException {
        if (isPossibleToFix()) {
            synchronized(this) {
                if (isPossibleToFix()) {
                    final DatagramSocket oldSocket = m_senderReceiverSocket.getSocket();
                    PacketSender<P> packetSender = getPacketSender();
                    packetSender.stop(false);
                    packetSender = packetSender.copyAndGiveQueues();
                    setPacketSender(packetSender);
                    createAndSetSocket();
                    oldSocket.close();
                    packetSender.start();
                    getPacketSenderCondition().fixAttempted();}
            }
            return true;
        } else {
            return false;
        }
    }


    /**
     * Immutable pair returned by getAndClearReceiverComponentsForDelayedStop; either member may be
     * null.
     */
    protected static class UdpReceiverComponents implements StoppableReceiverComponents {

        private final UdpByteReceiver m_udpByteReceiver;

        private final DatagramSocket m_senderReceiverSocket;

        public UdpReceiverComponents(UdpByteReceiver udpByteReceiver, DatagramSocket senderReceiverSocket) {
            m_udpByteReceiver = udpByteReceiver;
            m_senderReceiverSocket = senderReceiverSocket;
        }

        public UdpByteReceiver getUdpByteReceiver() {
            return m_udpByteReceiver;
        }

        public DatagramSocket getSenderReceiverSocket() {
            return m_senderReceiverSocket;
        }
    }


    /**
     * Timer task given to the monitor in preStart. Each run holds the service mutex. A discontinue
     * signal stops the service and takes precedence. A continue signal restarts the service only
     * if data streaming is stopped, so repeated continue signals do not restart a running service.
     */
    protected class StreamingDisablerTask extends AbstractSaferTimerTask {

        private final UdpDestination m_destination;

        public StreamingDisablerTask(UdpDestination destination) {
            super(AbstractUdpStreamingService.this.getServiceName());
            m_destination = destination;
        }

        protected void doRun() {
            synchronized (AbstractUdpStreamingService.this.getMutex()) {
                final InetAddress ipAddress = m_destination.getIpAddress();
                if (AbstractUdpStreamingService.this.getStreamingSystemStatusMonitor().shouldDiscontinueStreaming(ipAddress)) {
                    Log.info(this, 5, "Discontinue streaming for " + AbstractUdpStreamingService.this.getServiceName());
                    AbstractUdpStreamingService.this.stop();
                } else if (AbstractUdpStreamingService.this.getStreamingSystemStatusMonitor().shouldContinueStreaming(ipAddress)) {
                    if (AbstractUdpStreamingService.this.isDataStreamingStopped()) {
                        Log.info(this, 6, "Continue streaming for " + AbstractUdpStreamingService.this.getServiceName());
                        AbstractUdpStreamingService.this.start();
                    }
                }
            }
        }
    }

    static class UdpStreamingServiceComponents<P extends Packet> extends StreamingServiceComponents<P> {

        /**
         * Volatile so that the running-ok rule and other threads see receiver changes made under
         * the mutex.
         */
        private volatile UdpByteReceiver m_udpByteReceiver;

        protected UdpStreamingServiceComponents(UdpStreamingResourceHelper helper) {
            super(helper);
        }

        public UdpByteReceiver getUdpByteReceiver() {
            return m_udpByteReceiver;
        }

        public void setUdpByteReceiver(UdpByteReceiver udpByteReceiver) {
            this.m_udpByteReceiver = udpByteReceiver;
        }
    }

    /**
     * Equality and hash both use only the resource entry, so services of different subclasses with
     * equal entries compare equal.
     */
    public boolean equals(Object obj) {
        return (obj instanceof AbstractUdpStreamingService)
        && getResourceHelper().getEntry().equals(((AbstractUdpStreamingService<?>) obj).getResourceHelper().getEntry());
    }

    public int hashCode() {
        return getResourceHelper().getEntry().hashCode();
    }
}
