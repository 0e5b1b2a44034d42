package ca.syberia.apollo.core.acq.udp;

import ca.syberia.apollo.core.nt.ByteReceiver;
import ca.syberia.net.udp.SocketSource;
import ca.syberia.util.ByteArray;
import ca.syberia.util.Log;
import ca.syberia.util.rules.DescriptiveCondition;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;

/**
 * This {@link ByteReceiver} implementation receives packets from a {@link DatagramSocket}.
 */
public class UdpByteReceiver extends WatchdogWatchableAbstractUdpByteReceiver 
implements SocketSource.SocketSourceObserver, DescriptiveCondition {

	private final ByteReceiver m_receiver;
	private final int m_udpBufferSize;
	
	/**
	 * Create a new UdpByteReceiver. The name will be used when creating a new
	 * thread for the receiver.
	 * @param name the name used in the receiver thread
	 * @param socket the {@link SocketSource} to receive packets on
	 * @param receiver the receiver that should receive the bytes
	 * @param udpBufferSize the size to create receiver byte buffers and characteristic of the UDP traffic
	 * @return a new UdpByteReceiver
	 */
	public static UdpByteReceiver create(String name, SocketSource socket, ByteReceiver receiver, int udpBufferSize) {
		
		// Registers as an observer so socketChanged runs whenever the socket source changes its
		// socket. The protected constructors skip this step.
		final UdpByteReceiver udpReceiver = new UdpByteReceiver(name, socket, receiver, udpBufferSize);
		socket.addObserver(udpReceiver);
		return udpReceiver;
		
	}
	
	/**
	 * Create a new UdpByteReceiver. The default name will be used when creating a new
	 * thread for the receiver.
	 * @param socket the {@link SocketSource} to receive packets on
	 * @param receiver the receiver that should receive the bytes
	 * @param maxDataSize the size to create receiver byte buffers and characteristic of the UDP traffic
	 * @return a new UdpByteReceiver
	 */
	public static UdpByteReceiver create(SocketSource socket, ByteReceiver receiver, int maxDataSize) {

		final UdpByteReceiver udpReceiver = new UdpByteReceiver(socket, receiver, maxDataSize);
		socket.addObserver(udpReceiver);
		return udpReceiver;

	}

	protected UdpByteReceiver(String name, SocketSource socket, ByteReceiver receiver, int udpBufferSize) {

		super(name, socket);
		m_receiver = receiver;
		m_udpBufferSize = udpBufferSize;

	}

	protected UdpByteReceiver(SocketSource socket, ByteReceiver receiver, int maxDataSize) {
		// All instances built this way share the thread name "UdpByteReceiver".
		this("UdpByteReceiver", socket, receiver, maxDataSize);
	}

	
	protected ByteReceiver getDataReceiver() {
		return m_receiver;
	}
	
	/**
	 * Process the data.
	 * @param data the data to process
	 * @param ipAddress the ip address of the source
	 * @param port the port of the source
	 */
	public final void processData(ByteArray data, InetAddress ipAddress, int port) {
		// Final, so subclasses change handling by overriding receive.
		receive(data, ipAddress, port);
	}
	
	protected void receive(ByteArray data, InetAddress ipAddress, int port) {
		// This implementation ignores ipAddress and port. Only the bytes reach the data receiver.
		getDataReceiver().receive((ByteArray) data.clone());
	}
	
	public int getUdpBufferSize() {
		return m_udpBufferSize;
	}

	public InetAddress getLocalAddress() {
		return getSocket().getLocalAddress();
	}
	
	public int getLocalPort() {
		return getSocket().getLocalPort();
	}
	
	/**
	 * False when no socket is set, since instanceof on null is false.
	 */
	public boolean isMulticastSocket() {
		return getSocket() instanceof MulticastSocket;
	}

	public void socketChanged() {
		
		// setup runs before logging. The new socket may be null, which is logged rather than
		// dereferenced.
		setup();
		if (Log.isDebug()) {
			final DatagramSocket socket = getSocket();
			if (socket == null) Log.debug(this, 52, "Updated datagram socket to null");
			else Log.debug(this, 52, "Updated datagram socket to " +
			socket.getInetAddress() + ":" + socket.getPort() + " local " + 
			socket.getLocalAddress() + ":" + socket.getLocalPort());
		}
		
	}

	@Override
	public boolean conditionMet() {
		// All DescriptiveCondition methods delegate to the running-OK condition.
		return getRunningOkCondition().conditionMet();
	}

	@Override
	public String why() {
		return getRunningOkCondition().why();
	}

	@Override
	public String whyLast() {
		return getRunningOkCondition().whyLast();
	}

	@Override
	public String whyNot() {
		return getRunningOkCondition().whyNot();
	}

	@Override
	public String whyNotLast() {
		return getRunningOkCondition().whyNotLast();
	}

}
