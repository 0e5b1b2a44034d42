/*
 * Frames a Packet for sending over the internet and checks frames that arrive. makeWrappedPacket
 * writes a 12-byte big-endian header (signature, the packet's data type, its length) before the
 * packet's own bytes. isValidPacket checks the signature and that the stated length fits; after
 * that, getDataType, getDataLength and getDataOffset read the frame.
 */
package ca.syberia.packet;

import ca.syberia.util.BigEndian;

import java.io.IOException;

/**
 * The envelope of packets sent over the internet: the signature 0x7ABCDE0F, the data type and the
 * data length, each a big-endian int, then the packet.
 */
public class InternetPacketWrapper implements PacketWrapper
{
    public static final int SIGNATURE = 0x7ABCDE0F;

    static final int OFFSET_TO_SIGNATURE = 0;
    static final int OFFSET_TO_TYPE = 4;
    static final int OFFSET_TO_LENGTH = 8;
    public static final int HEADER_LENGTH = 12;

    public boolean isValidPacket(byte[] buffer, int length)
    {
        // The whole 12-byte header must be present, and length must lie within the buffer, before
        // any field is read.
        if (buffer == null || length < HEADER_LENGTH || buffer.length < length)
        {
            return false;
        }
        if (BigEndian.readInt(buffer, OFFSET_TO_SIGNATURE) != SIGNATURE)
        {
            return false;
        }
        int dataLength = getDataLength(buffer);
        // Extra trailing bytes are allowed: length 40 with a stated 20 passes, since 20 <= 28; a
        // negative stated length fails.
        return dataLength >= 0 && dataLength <= length - HEADER_LENGTH;
    }

    public int getDataOffset()
    {
        return HEADER_LENGTH;
    }

    /**
     * There are no bounds checks here, so call it only after isValidPacket.
     */
    public int getDataType(byte[] buffer)
    {
        return BigEndian.readInt(buffer, OFFSET_TO_TYPE);
    }

    public int getDataLength(byte[] buffer)
    {
        return BigEndian.readInt(buffer, OFFSET_TO_LENGTH);
    }

    public byte[] makeWrappedPacket(Packet packet) throws IOException
    {
        if (packet == null)
        {
            throw new IOException("No packet to wrap");
        }
        int dataLength = packet.getDataLength();
        byte[] wrapped = new byte[HEADER_LENGTH + dataLength];
        BigEndian.writeInt(wrapped, OFFSET_TO_SIGNATURE, SIGNATURE);
        BigEndian.writeInt(wrapped, OFFSET_TO_TYPE, packet.getDataType());
        BigEndian.writeInt(wrapped, OFFSET_TO_LENGTH, dataLength);
        // Runtime errors from writeTo, such as an index out of bounds when it writes more than
        // getDataLength() bytes, become an IOException with the cause kept.
        try
        {
            packet.writeTo(wrapped, HEADER_LENGTH);
        }
        catch (RuntimeException e)
        {
            IOException ioe = new IOException("Could not write " + packet + ": " + e.getMessage());
            ioe.initCause(e);
            throw ioe;
        }
        return wrapped;
    }
}
