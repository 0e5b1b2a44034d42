/*
 * Callback through which reassembled or unfragmented NT blocks are delivered.
 */
package ca.syberia.apollo.core.nt;

public interface NtBlockReceiver
{
    void receiveBlock(NtBlock block);
}
