package ca.syberia.apollo.workstation.store.proxy;

import static ca.syberia.apollo.retrieval.StoreFixture.BAND;
import static ca.syberia.apollo.retrieval.StoreFixture.POSITION;
import static ca.syberia.apollo.retrieval.StoreFixture.SECOND;
import static ca.syberia.apollo.retrieval.StoreFixture.T0;
import static org.junit.Assert.assertTrue;

import ca.syberia.apollo.retrieval.StoreFixture;
import ca.syberia.field.BandId;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.SequenceRange;
import ca.syberia.range.TimeRange;
import ca.syberia.store.handler.AbstractNpPacketHandler;
import ca.syberia.store.handler.NpPacketHandler;
import ca.syberia.store.handler.availability.CheckedAvailableTimesProcessor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The search of the workaround forwarders of a version two store for the packet that a request
 * misses because it starts before the requested range. The store here hands over the packets of a
 * band that start within the range it is asked for, as a version two store does.
 */
public class GetFirstOrLastPacketInContiguousRangeWorkaroundForwarderTest
{
    private static final long MS = SECOND / 1000;

    /**
     * Eight 10 ms packets from 180 ms before the requested start, then a 1 s packet from 95 ms
     * before it: the default step of 182 ms meets too many packets, half of it none.
     */
    private static final class Store extends VersionTwoProxyStore
    {
        final List<NPPacket> m_packets = new ArrayList<NPPacket>();
        int m_requests;

        Store() throws IOException
        {
            super("127.0.0.1", 1, null, null);
            int[] ten = new int[10];
            for (int s = 0; s < 8; s++)
            {
                m_packets.add(StoreFixture.timeSeries(BAND, s, T0 - 180 * MS + s * 10 * MS, POSITION, 1000, ten));
            }
            m_packets.add(StoreFixture.timeSeries(BAND, 8, T0 - 95 * MS, POSITION, 10, ten));
        }

        @Override
        public void getUsingSequenceAndTime(NpPacketHandler handler, SequenceRange sequenceRange, TimeRange timeRange)
        {
            if (++m_requests > 1000)
            {
                throw new IllegalStateException("the search goes on without end");
            }
            for (NPPacket packet : m_packets)
            {
                if (!handler.isDone() && handler.getBandIds().contains(packet.getBandId())
                    && packet.getTime() >= timeRange.getStart() && packet.getTime() < timeRange.getEnd())
                {
                    handler.process(packet);
                }
            }
        }

        @Override
        public <V, E extends Exception> V processAvailableTimes(BandId band, CheckedAvailableTimesProcessor<V, E> processor)
            throws E
        {
            List<TimeRange> times = new ArrayList<TimeRange>();
            for (NPPacket packet : m_packets)
            {
                times.add(packet.getTimeRange());
            }
            return processor.processRanges(times);
        }
    }

    private static final class Collector extends AbstractNpPacketHandler
    {
        Collector()
        {
            addBandId(BAND);
        }

        protected void processPacket(NPPacket packet)
        {
        }
    }

    private static void searchEnds(AbstractProxyStore forwarder, Store store) throws Exception
    {
        forwarder.getUsingTime(new Collector(), new InclusiveExclusiveTimeRange(T0, T0 + 10 * SECOND));
        assertTrue(String.valueOf(store.m_requests), store.m_requests < 100);
    }

    @Test
    public void theSearchOfTheFactorysForwarderEndsWhenHalfTheStepFindsNothing() throws Exception
    {
        Store store = new Store();
        searchEnds(new GetFirstOrLastPacketInContiguousRangeWorkaroundForwarder(store), store);
    }

    @Test
    public void theBackwardSearchEndsWhenHalfTheStepFindsNothing() throws Exception
    {
        Store store = new Store();
        searchEnds(new GetLastPacketInContiguousRangeWorkaroundForwarder(store), store);
    }
}
