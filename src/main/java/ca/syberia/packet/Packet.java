package ca.syberia.packet;

import ca.syberia.util.InvalidInputException;

/**
 * A message of the NMXP family as it travels inside a wrapper (see PacketWrapper): the wrapper
 * tells its data type and length, the packet writes and reads its bytes.
 */
public abstract class Packet
{
    /**
     * The type of message this packet travels as.
     */
    public abstract int getDataType();

    /**
     * The number of bytes writeTo writes.
     */
    public abstract int getDataLength();

    /**
     * Writes the packet into dest from offset; dest must have room for getDataLength() bytes.
     */
    public abstract void writeTo(byte[] dest, int offset);

    /**
     * Reads the packet from length bytes of buffer starting at offset.
     *
     * @exception InvalidInputException if the bytes hold no valid packet of this kind.
     */
    public abstract void readFrom(byte[] buffer, int offset, int length) throws InvalidInputException;

    /**
     * The bytes writeTo writes.
     */
    public byte[] toByteArray()
    {
        byte[] bytes = new byte[getDataLength()];
        writeTo(bytes, 0);
        return bytes;
    }
}
