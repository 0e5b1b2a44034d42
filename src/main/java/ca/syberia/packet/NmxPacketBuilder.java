package ca.syberia.packet;

import ca.syberia.util.InvalidInputException;

/**
 * Builds the NmxPacket of one packet type; NmxPacketFactory keeps one for each type. This default
 * builder makes plain NmxPackets; subclasses make the classes of their type.
 */
public class NmxPacketBuilder
{
    /**
     * Builds the packet from a message: the oldest available sequence number, then the packet.
     */
    public NmxPacket createPacket(byte[] buffer, int offset, int length) throws InvalidInputException
    {
        return new NmxPacket(buffer, offset, length);
    }

    /**
     * Builds the packet from its bytes.
     *
     * @param oldest the sequence number of the oldest packet available before this one.
     */
    public NmxPacket createPacket(byte[] buffer, int oldest) throws InvalidInputException
    {
        return new NmxPacket(buffer, oldest);
    }
}
