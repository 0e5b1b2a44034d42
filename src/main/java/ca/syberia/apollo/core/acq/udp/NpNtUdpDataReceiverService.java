/*
 * Receives UDP data on a socket and passes it through a chain of handlers. An
 * AddressableUdpByteReceiver reads datagrams, the NtFactory's NT fragment receiver reassembles
 * them, an IncomingDataStreamDispatcher with an NC packet processor routes them, and UdpNpReceiver
 * wraps each block as an addressable NP block for the consumer. The constructors differ only in
 * socket factory, data monitor and receive buffer size, and all of them end in the five-argument
 * one.
 */
package ca.syberia.apollo.core.acq.udp;

import ca.syberia.apollo.core.acq.AddressableNpDataBlockConsumer;
import ca.syberia.apollo.core.acq.monitor.DataMonitor;
import ca.syberia.apollo.core.acq.nc.NcPacketProcessor;
import ca.syberia.apollo.core.acq.nc.NcPacketProcessorImpl;
import ca.syberia.apollo.core.acq.receiver.resourcehelper.NetworkReceiverResourceHelper;
import ca.syberia.apollo.core.acq.streaming.udp.IncomingDataStreamDispatcher;
import ca.syberia.apollo.core.nt.AddressableByteReceiver;
import ca.syberia.apollo.core.nt.AddressableUdpByteReceiver;
import ca.syberia.apollo.core.nt.NtFactory;
import ca.syberia.net.udp.DatagramSocketFactory;
import ca.syberia.net.udp.DatagramSocketFactoryImpl;
import ca.syberia.net.udp.SocketSource;
import ca.syberia.util.StringHelper;

import java.net.DatagramSocket;
import java.net.SocketException;

public class NpNtUdpDataReceiverService extends AbstractUdpDataReceiverService {

	/**
	 * Also used as the default port field of NpUdpReceiverTemplateCreator.
	 */
	public static final int DEFAULT_UDP_DATA_RECEIVER_PORT = 32004;

	private final NtFactory m_ntFactory;

	public NpNtUdpDataReceiverService(NetworkReceiverResourceHelper receiverConfig, AddressableNpDataBlockConsumer consumer, NtFactory ntFactory) {
		// No data monitor is passed on this path.
		this(new DatagramSocketFactoryImpl(), receiverConfig, consumer, null, ntFactory);
	}

	public NpNtUdpDataReceiverService(
			NetworkReceiverResourceHelper receiverConfig, 
			AddressableNpDataBlockConsumer consumer, 
			DataMonitor monitor, 
			NtFactory ntFactory) {

		this(new DatagramSocketFactoryImpl(), receiverConfig, consumer, monitor, ntFactory);
	}

	public NpNtUdpDataReceiverService(
			NetworkReceiverResourceHelper receiverConfig, 
			AddressableNpDataBlockConsumer consumer, 
			DataMonitor monitor, 
			NtFactory ntFactory,
			int receiveBufferSize) {

		// The receive buffer size is given to the socket factory, not to the receiver chain.
		this(new DatagramSocketFactoryImpl(receiveBufferSize), receiverConfig, consumer, monitor, ntFactory);
	}
	
	public NpNtUdpDataReceiverService(
			DatagramSocketFactory socketFactory,
			NetworkReceiverResourceHelper receiverConfig,
			AddressableNpDataBlockConsumer consumer,
			DataMonitor monitor,
			NtFactory ntFactory) {

		super(socketFactory, receiverConfig, consumer, monitor);

		m_ntFactory = ntFactory;

	}

	private NtFactory getNtFactory() {
		return m_ntFactory;
	}

	@Override
	protected AddressableUdpByteReceiver createAddressableUdpByteReceiver(SocketSource socketSource) throws SocketException {


		NtFactory factory = getNtFactory();
		final UdpNpReceiver udpNpReceiver = new UdpNpReceiver(getConsumer(), socketSource);
		final IncomingDataStreamDispatcher dispatcher = createIncomingDataStreamDispatcher(udpNpReceiver, socketSource);
		final AddressableByteReceiver ntReceiver = factory.createNtFragmentReceiver(dispatcher);

		// The socket is opened and put into the socket source after the handler chain is built but
		// before the byte receiver is created. A SocketException here leaves the built chain
		// unused.
		final DatagramSocket datagramSocket = openDatagramSocket();
		socketSource.setSocket(datagramSocket);

		// The thread name comes from the config name, and the factory's max UDP block size is
		// passed as the datagram size limit.
		return AddressableUdpByteReceiver.createAddressable(StringHelper.getThreadName("NpNtUdpDataReceiver", getConfigName()), socketSource, ntReceiver, factory.getMaxUdpBlockSize());

	}

	/**
	 * These two factory methods are protected, so a subclass can supply its own dispatcher or NC
	 * packet processor.
	 */
	protected IncomingDataStreamDispatcher createIncomingDataStreamDispatcher(final UdpNpReceiver receiver, SocketSource socketSource) {
		return new IncomingDataStreamDispatcher(receiver, createNcPacketProcessor(), socketSource);
	}

	protected NcPacketProcessor createNcPacketProcessor() {
		return new NcPacketProcessorImpl();
	}

	@Override
	protected String getUdpDataReceiverName() {
		return "NpNtUdpDataReceiverService";
	}

}
