/*
 * Contract for sinks that take addressed data blocks and count them.
 */
package ca.syberia.apollo.core.acq;

public interface AddressableNpDataBlockConsumer {
	void consumeNpDataBlock(AddressableNpDataBlock addressable);
	int getNpDataBlocksConsumed();
	DataBlockCounter getSourcesWithCount();
}
