package ca.syberia.packet;

/**
 * Takes packets, to forward, send or process them.
 */
public interface PacketHandler
{
    public void put(Packet packet);
}
