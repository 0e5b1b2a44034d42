/*
 * Callback that each ReceivedDataDispatcher invokes with the bytes of a received block.
 */
package ca.syberia.apollo.core.acq.streaming.udp;

import ca.syberia.util.ByteArray;

public interface ReceivedDataProcessor
{
    void process(ByteArray data);
}
