/*
 * Declares a sink that takes one NtBlock and returns an int; BlockSender extends it.
 */
package ca.syberia.apollo.core.nt;

public interface BlockConsumer
{
	public int put(NtBlock block);
}
