/*
 * Builds, for one named destination, the sender that accepts NP packets for HTTP streaming. The
 * result is returned in a holder together with the HTTP-level streamer inside that sender. The
 * holder lets callers such as a mailbox-checking task reach the streamer directly, without going
 * through the sender's processing chain.
 */
package ca.syberia.apollo.core.acq.streaming.http.np;

import ca.syberia.apollo.core.acq.streaming.PacketSender;
import ca.syberia.apollo.core.acq.streaming.PrioritizedPacketStreamer;
import ca.syberia.apollo.core.acq.streaming.http.HttpPrioritizedPacketStreamer;
import ca.syberia.apollo.core.acq.streaming.np.NpStreamingFactory;
import ca.syberia.apollo.core.acq.streaming.throttle.StreamThrottle;
import ca.syberia.packet.core.NmxPacket;

import java.io.IOException;

public interface NpHttpStreamingFactory
    extends NpStreamingFactory
{

    NpHttpStreamingFactory.HttpPacketSenderHolder createPacketSender(String name, NpHttpStreamingResourceHelper helper,
                                                                        StreamThrottle throttle,
                                                                        PrioritizedPacketStreamer.PacketStreamerObserver<NmxPacket> observer)
        throws IOException;

    /**
     * Pairs the outer sender with the innermost HTTP streamer it eventually delegates to.
     */
    public static class HttpPacketSenderHolder
    {
        private final PacketSender<NmxPacket> m_sender;
        private final HttpPrioritizedPacketStreamer<NmxPacket> m_httpStreamer;


        /**
         * Package-private, so only factories in this package create holders.
         */
        HttpPacketSenderHolder(PacketSender<NmxPacket> sender, HttpPrioritizedPacketStreamer<NmxPacket> httpStreamer)
        {
            m_sender = sender;
            m_httpStreamer = httpStreamer;
        }


        public PacketSender<NmxPacket> getSender()
        {
            return m_sender;
        }


        public HttpPrioritizedPacketStreamer<NmxPacket> getHttpStreamer()
        {
            return m_httpStreamer;
        }
    }

}
