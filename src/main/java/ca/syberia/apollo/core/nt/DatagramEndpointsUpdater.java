/*
 * Combines destination updating with local socket queries and adds a setter for packet priority,
 * which has three named values.
 */
package ca.syberia.apollo.core.nt;

import ca.syberia.apollo.core.acq.streaming.udp.DestinationUpdater;

public interface DatagramEndpointsUpdater extends DestinationUpdater, DatagramSocketUpdater
{
    final static int HIGH_PRIORITY = 0x28;
    final static int LOW_PRIORITY = 0x38;
    final static int NORMAL_PRIORITY = 0x0;

    void setPacketPriority(int priority);
}
