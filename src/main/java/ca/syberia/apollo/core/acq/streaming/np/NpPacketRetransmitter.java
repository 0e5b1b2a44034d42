/*
 * Queue handler that re-queues NP packets for retransmission. It rebuilds each packet with the
 * packet factory, flags it as retx and puts it on a shared packet queue, waiting while the queue
 * is full. An observer watches those waits: it logs stalls, keeps the progress monitor touched and
 * ends the wait once the handler is done. A counter tracks successful puts since the last stall.
 */
package ca.syberia.apollo.core.acq.streaming.np;

import ca.syberia.apollo.core.acq.streaming.PacketQueue;
import ca.syberia.field.BandId;
import ca.syberia.packet.core.NmxPacket;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpPacketFactory;
import ca.syberia.range.PacketRange;
import ca.syberia.store.handler.AbstractNpPacketHandler;
import ca.syberia.util.CappedQueue;
import ca.syberia.util.Counter;
import ca.syberia.util.Log;
import ca.syberia.util.MonotonicTime;
import ca.syberia.util.progress.ProgressMonitor;

public class NpPacketRetransmitter extends AbstractNpPacketHandler
{
    private final PacketQueue<NmxPacket> m_retxPacketQueue;
    /**
     * Counts successful puts. It is reset when a put first has to wait, so it holds only the
     * successes since the most recent stall.
     */
    final Counter m_packetsProcessed = new Counter();
    private final CappedQueue.CappedQueueObserver<NmxPacket> m_queueObserver;

    public NpPacketRetransmitter( PacketQueue<NmxPacket> queue )
    {
        super( true );
        m_retxPacketQueue = queue;
        m_queueObserver = new CappedQueue.CappedQueueObserver<NmxPacket>()
        {
            // Set on the first failed attempt of a put and read when that put finally succeeds, to
            // report how long it waited.
            private volatile long m_failedMark;

            @Override
            public OnPutFailure putWaiting( NmxPacket packet, int attemptNumber )
            {
                if( attemptNumber == 1 )
                {
                    Log.verbose( this, 1, "Waiting to put packet <" + packet + "> in ReTx queue (" +
                            m_packetsProcessed.reset() + " prior successes)" );
                }
                touchProgressMonitor();
                if( attemptNumber == 1 ) m_failedMark = MonotonicTime.mark();

                // Once the handler is done, the retries of a blocked put stop; until then it keeps
                // trying.
                if( isDone() ) return OnPutFailure.STOP;
                else return OnPutFailure.TRY_AGAIN;
            }

            @Override
            public void putSucceededAfterWait( NmxPacket packet, int attempts )
            {
                Log.verbose( this, 2, "Succeeded to put packet <" + packet + "> in ReTx queue. Queue size " + queue
                        .size() + " after " +
                                      MonotonicTime.elapsedMillis( m_failedMark ) + " ms (" + attempts + " attempts)" );
            }
        };
    }

    @Override
    public NpPacketRetransmitter cloneHandler()
    {
        // The clone shares this queue but gets its own counter and observer.
        return new NpPacketRetransmitter( getPacketQueue() );
    }

    private PacketQueue<NmxPacket> getPacketQueue()
    {
        return m_retxPacketQueue;
    }

    @Override
    public boolean isWaitingToBeProcessed( BandId band, PacketRange range )
    {
        return super.isWaitingToBeProcessed( band, range );
    }

    public int getPacketsProcessed()
    {
        return m_packetsProcessed.get();
    }

    protected void processPacket( NPPacket aPacket )
    {
        NPPacket packet = NpPacketFactory.instance().create( aPacket );
        // NpPacketStreamerImpl uses the retx flag to route this packet to its secondary queue when
        // that is allowed.
        packet.setRetx( true );
        boolean success = getPacketQueue().putPacketAndWaitIfFull( packet, m_queueObserver );
        if( success )
        {
            m_packetsProcessed.increment();
        }
        // The monitor is touched after every packet, whether or not the put succeeded.
        touchProgressMonitor();
    }

    final void touchProgressMonitor()
    {
        ProgressMonitor monitor = getMonitor();
        if( monitor != null && !monitor.isComplete() )
        {
            monitor.touch();
        }
    }
}
