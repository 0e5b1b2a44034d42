package ca.syberia.apollo.core.acq.streaming.np;

import ca.syberia.packet.np.core.NPPacket;

/**
 * Network packet streamer. <p/> The streamer allows NP packets to be streamed.
 */
public interface NpPacketStreamer
{
    /**
     * Implementations may ignore the packet, for example when streaming is disabled.
     */
    public void streamNpPacket( NPPacket packet );
}
