package ca.syberia.apollo.core.nt;

/**
 * Receives one reassembled NtBlock per call.
 */
public interface BlockReceiver
{
	/**
	 * Method that receives a block of data
	 * 
	 * @param block, the block of data to be received
	 */
	public void receiveBlock(NtBlock block);
}
