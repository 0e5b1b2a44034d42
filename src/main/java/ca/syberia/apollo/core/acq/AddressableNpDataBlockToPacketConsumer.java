package ca.syberia.apollo.core.acq;

import ca.syberia.apollo.core.acq.filter.AddressableFilter;
import ca.syberia.packet.block.NpDataBlock;
import ca.syberia.packet.np.core.NPPacket;

/**
 * This just converts NpDataBlocks into packets and hands them off to the provided observer.
 */
public class AddressableNpDataBlockToPacketConsumer implements AddressableNpDataBlockConsumer {
	private final AddressableFilter<AddressableNpDataBlock> m_filter;
	private final AddressablePacketObserver m_observer;
	private final DataBlockCounter m_counter = new DataBlockCounter();

	public AddressableNpDataBlockToPacketConsumer(AddressablePacketObserver observer) {
		// Pass-through filter: every block is accepted unchanged and the filter has no
		// description.
		this(new AddressableFilter<AddressableNpDataBlock>() {
			@Override
			public AddressableNpDataBlock filter(AddressableNpDataBlock addressable) {
				return addressable;
			}

			@Override
			public String getDescription() {
				return null;
			}
		}, observer);
	}

	public AddressableNpDataBlockToPacketConsumer(AddressableFilter<AddressableNpDataBlock> filter, AddressablePacketObserver observer) {
		m_filter = filter;
		m_observer = observer;
	}

	/**
	 * Returns the counter of packets handed to the observer.
	 *
	 * @return The {@link DataBlockCounter} used by this consumer.
	 */
   @Override
	public DataBlockCounter getSourcesWithCount() {
		return m_counter;
	}

	@Override
	public int getNpDataBlocksConsumed() {
		return m_counter.getTotal();
	}

	@Override
	public void consumeNpDataBlock(AddressableNpDataBlock addressable) {

		// A null result from the filter drops the whole block, and nothing is counted for it.
		final AddressableNpDataBlock filtered = m_filter.filter(addressable);
		if ( null != filtered ) {
			// Packets are read from the block passed in; the filter's result only decides whether
			// to go ahead.
			final NpDataBlock block = addressable.getBlock();

			// Break block into packets and hand each to the observer
			while ( block.hasNextPacket() ) {
				final NPPacket packet = block.getNextNpPacket();
				
				final AddressableNPPacket addressablePacket = new AddressableNPPacket(addressable.getBandServer(), packet);
				m_observer.processPacket(addressablePacket);
				// Counted only after the observer returns. If the observer throws, this packet and
				// the rest of the block go uncounted.
				m_counter.increment(addressablePacket);
			}

		}
	}
}
