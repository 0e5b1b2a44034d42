/*
 * Contract for turning received byte arrays into NT blocks and passing them to registered block
 * receivers, with or without the sender's details.
 */
package ca.syberia.apollo.core.nt;

import ca.syberia.util.ByteArray;

import java.net.InetAddress;

public interface NtAssembler
{
    void assembleFragment(ByteArray byteArray, InetAddress address, int port);

    void assembleFragment(ByteArray byteArray);
    
    void addBlockReceiver(NtBlockReceiver receiver);
}
