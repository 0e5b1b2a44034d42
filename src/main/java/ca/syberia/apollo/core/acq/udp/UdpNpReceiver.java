package ca.syberia.apollo.core.acq.udp;

import ca.syberia.apollo.core.acq.AddressableNpDataBlock;
import ca.syberia.apollo.core.acq.AddressableNpDataBlockConsumer;
import ca.syberia.apollo.core.nt.NtBlock;
import ca.syberia.apollo.core.nt.NtBlockReceiver;
import ca.syberia.net.udp.SocketSource;
import ca.syberia.packet.block.NpDataBlock;
import ca.syberia.util.ByteArray;

/**
 * This {@link NtBlockReceiver} adds the source information to the {@link NtBlock} so that the
 * source can be used by later processing.
 */
public class UdpNpReceiver implements NtBlockReceiver {

	private final SocketSource m_socketSource;
	private final AddressableNpDataBlockConsumer m_consumer;

	public UdpNpReceiver(AddressableNpDataBlockConsumer consumer, SocketSource socketSource) {

		m_consumer = consumer;
		m_socketSource = socketSource;

	}

	/**
	 * Process the NT block by creating an {@link NpDataBlock} from the {@link NtBlock} data, pairing
	 * it with a {@link UdpBandServer} for the block's source address and port in a new
	 * {@link AddressableNpDataBlock}, and then sending the addressable block to the NP data block
	 * consumer for this receiver.
	 */
	@Override
	public void receiveBlock(NtBlock ntBlock) {

		//If a null block is received, drop it and return
		if (ntBlock == null) return;

		ByteArray dataBlock = ntBlock.getBytes();
		//If the block has no data, drop it
		if (dataBlock != null) {

			NpDataBlock npDataBlock = new NpDataBlock(dataBlock);
			// Each block gets a new UdpBandServer for its source address and port. All of them
			// share this receiver's socket source.
			AddressableNpDataBlock addressableDataBlock = new AddressableNpDataBlock(
					new UdpBandServer(ntBlock.getAddress(), ntBlock.getPort(), getSocketSource()), npDataBlock);
			m_consumer.consumeNpDataBlock(addressableDataBlock);

		}

	}

	private SocketSource getSocketSource() {
		return m_socketSource;
	}

}
