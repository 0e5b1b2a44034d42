package ca.syberia.packet;

/**
 * Takes NMXP packets, to buffer, forward or print them.
 */
public interface NmxPacketHandler
{
    public void put(NmxPacket packet);
}
