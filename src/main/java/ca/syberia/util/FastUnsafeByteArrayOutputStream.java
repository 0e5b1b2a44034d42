package ca.syberia.util;

import java.io.OutputStream;
import java.util.Arrays;

/**
 * A byte array output stream without locking, for one thread.  When the
 * size given at the start is exactly what is written, toByteArray() hands
 * out the buffer itself instead of a copy.
 */
public class FastUnsafeByteArrayOutputStream extends OutputStream
{
    private byte[] m_buffer;
    private int m_count;

    /**
     * @param size the number of bytes expected
     */
    public FastUnsafeByteArrayOutputStream(int size)
    {
        m_buffer = new byte[Math.max(size, 1)];
    }

    private void ensureCapacity(int needed)
    {
        if (needed > m_buffer.length)
            m_buffer = Arrays.copyOf(m_buffer, Math.max(needed, 2 * m_buffer.length));
    }

    public void write(int b)
    {
        ensureCapacity(m_count + 1);
        m_buffer[m_count++] = (byte)b;
    }

    public void write(byte[] bytes, int offset, int length)
    {
        ensureCapacity(m_count + length);
        System.arraycopy(bytes, offset, m_buffer, m_count, length);
        m_count += length;
    }

    /**
     * The bytes written: the stream's own buffer when it is exactly full,
     * otherwise a copy.  The stream must not be written after this.
     */
    public byte[] toByteArray()
    {
        if (m_count == m_buffer.length)
            return m_buffer;
        return Arrays.copyOf(m_buffer, m_count);
    }
}
