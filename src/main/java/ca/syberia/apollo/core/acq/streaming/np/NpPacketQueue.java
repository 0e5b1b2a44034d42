/*
 * Packet queue that can tell whether a queued NP packet already answers a data request, by
 * scanning its contents without removing them.
 */
package ca.syberia.apollo.core.acq.streaming.np;

import ca.syberia.apollo.core.acq.DataRequest;
import ca.syberia.apollo.core.acq.streaming.PacketQueue;
import ca.syberia.packet.core.NmxPacket;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.util.Queue;

public class NpPacketQueue extends PacketQueue<NmxPacket>
{
    public NpPacketQueue( int queueLength, long maxWaitMillis )
    {
        super( queueLength, maxWaitMillis );
    }

    public NpPacketQueue( int queueLength )
    {
        super( queueLength );
    }

    /**
     * A packet matches when its sequence number is in the request's inclusive first-to-last range,
     * its band equals the request's, and its time is in [start, end) or the request time is
     * undefined. For seq 10 to 20 and times 100 to 200, a packet with seq 15 at time 200 fails
     * unless the time is undefined.
     */
    public boolean containsResponseFor( final DataRequest dataRequest )
    {
        final Result result = new Result();
        getQueue().peekAll( new Queue.Viewer<NmxPacket>()
        {
            @Override
            public ToDo view( NmxPacket queueItem )
            {
                // Command packets are skipped, and every other item is cast to NPPacket.
                if( !queueItem.isCommandPacket() )
                {
                    NPPacket packet = (NPPacket)queueItem;
                    if( packet.getSeqNo() >= dataRequest.getFirstSeqNo() &&
                        packet.getSeqNo() <= dataRequest.getLastSeqNo() &&
                        packet.getBandId().equals( dataRequest.getBandId() ) &&
                        ((packet.getTime() < dataRequest.getEndTime() && packet.getTime() >=
                                                                         dataRequest.getStartTime() )
                         || dataRequest.getTime().isUndefined()) )
                    {
                        result.m_contains = true;
                        return ToDo.BREAK;
                    }
                }

                return null;
            }
        } );

        return result.m_contains;
    }

    /**
     * Mutable holder, because the anonymous viewer cannot assign to a local variable of the
     * enclosing method.
     */
    static class Result
    {
        boolean m_contains = false;
    }
}
