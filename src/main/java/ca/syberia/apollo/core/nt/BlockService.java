/*
 * Contract for a store that returns the partly assembled block a fragment belongs to, removes
 * finished blocks, and runs a timer bounded by a maximum waiting time.
 */
package ca.syberia.apollo.core.nt;

import java.net.InetAddress;

public interface BlockService
{
    FragmentedBlockData getFragmentedBlock(NtFragment ntFragment, InetAddress ipAddress, int port);

    void restartTimer();

    void startTimer();

    void cancelTimer();

    long getMaxWaitingTime();

    void setMaxWaitingTime(long maxWaitingTime);

    boolean isTimerStarted();

    void removeDataBlock(BlockId blockId);
}
