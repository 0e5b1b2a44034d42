package ca.syberia.apollo.core.nt;

import ca.syberia.util.ByteArray;

/**
 * Interface defines a simple packet processor for received byte arrays
 * 
 *
 */
public interface ByteReceiver
{
	public void receive(ByteArray data);
	
}
