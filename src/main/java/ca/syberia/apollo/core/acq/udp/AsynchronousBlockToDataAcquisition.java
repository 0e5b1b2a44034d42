package ca.syberia.apollo.core.acq.udp;

import ca.syberia.apollo.core.acq.AddressableNpDataBlock;
import ca.syberia.apollo.core.acq.AddressableNpDataBlockConsumer;
import ca.syberia.apollo.core.acq.DataAcquisition;
import ca.syberia.apollo.core.acq.DataBlockCounter;

/**
 * An {@link AddressableNpDataBlockConsumer}  implementation which is used 
 * to send data received by the UDP receiver to a {@link DataAcquisition}.
 * 
 */
public class AsynchronousBlockToDataAcquisition implements
	AddressableNpDataBlockConsumer {
	
	private final DataAcquisition m_acq;
	private final DataBlockCounter m_counter = new DataBlockCounter();
	
	public AsynchronousBlockToDataAcquisition(DataAcquisition acq) {
		m_acq = acq;
	}

	/**
	 * @return returns the processed number of data blocks tally.
	 */
	public int getNpDataBlocksConsumed() {
		// consumeNpDataBlock() does not increment this itself. The total depends on what the
		// blocks report to the counter they observe.
		return m_counter.getTotal();
	}

	/**
	 * Adds the <code>block</code> to the processing block thread of the 
	 * {@link DataAcquisition} associated with this consumer.
	 */
	public void consumeNpDataBlock(AddressableNpDataBlock block) {
		// The counter is attached before the block is queued, so it is in place whenever the
		// processing thread handles the block. The method returns once the block is queued.
		block.setObserver(m_counter);
		m_acq.getProcessingBlockThread().addBlockToProcess(block);
	}
	
	public DataBlockCounter getSourcesWithCount() {
		return m_counter;
	}

}
