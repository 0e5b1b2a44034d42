package ca.syberia.packet;

import java.io.IOException;

/**
 * The envelope that packets travel in between programs: a header telling the type and length of
 * the packet it carries, then the packet's bytes.
 */
public interface PacketWrapper
{
    /**
     * True if the first length bytes of the buffer are one whole wrapped packet.
     */
    public boolean isValidPacket(byte[] buffer, int length);

    /**
     * Where the packet starts in a wrapped packet.
     */
    public int getDataOffset();

    /**
     * The type of the packet the wrapped packet carries.
     */
    public int getDataType(byte[] buffer);

    /**
     * The length of the packet the wrapped packet carries.
     */
    public int getDataLength(byte[] buffer);

    /**
     * The packet in its envelope.
     */
    public byte[] makeWrappedPacket(Packet packet) throws IOException;
}
