package ca.syberia.util;

/**
 * Writes numbers one after the other into a byte array, in the byte order
 * of the subclass.  Each write moves the offset past the bytes written.
 */
public abstract class EndianWriter
{
    private final byte[] m_bytes;
    private int m_offset;

    protected EndianWriter(byte[] bytes)
    {
        m_bytes = bytes;
    }

    protected byte[] getBytes()
    {
        return m_bytes;
    }

    /**
     * Where the next value is written.
     */
    public void setOffset(int offset)
    {
        m_offset = offset;
    }

    /**
     * Moves the offset past count bytes and returns where they start.
     */
    protected int advance(int count)
    {
        int offset = m_offset;
        m_offset += count;
        return offset;
    }

    public void writeByte(byte value)
    {
        m_bytes[advance(1)] = value;
    }

    /**
     * Copies the bytes as they are.
     */
    public void write(byte[] bytes)
    {
        System.arraycopy(bytes, 0, m_bytes, advance(bytes.length), bytes.length);
    }

    public abstract void writeShort(short value);

    public abstract void writeInt(int value);
}
