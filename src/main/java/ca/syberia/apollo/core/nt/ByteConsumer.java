/*
 * Declares a sink that takes a ByteArray and returns an int; BlockSender also extends it.
 */
package ca.syberia.apollo.core.nt;

import ca.syberia.util.ByteArray;

public interface ByteConsumer
{
	public int put(ByteArray data);
}
