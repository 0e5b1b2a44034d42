/*
 * Writes shorts and ints into the inherited byte array least-significant byte first, each at the
 * offset that advance returns for its byte count.
 */
package ca.syberia.util;

/**
 * Writes numbers least-significant byte first.
 */
public class LittleEndianWriter extends EndianWriter
{
    public LittleEndianWriter(byte[] bytes)
    {
        super(bytes);
    }

    public void writeShort(short value)
    {
        // A short 0x1234 is stored as 0x34, then 0x12.
        LittleEndian.writeShort(getBytes(), advance(2), value);
    }

    public void writeInt(int value)
    {
        LittleEndian.writeInt(getBytes(), advance(4), value);
    }
}
