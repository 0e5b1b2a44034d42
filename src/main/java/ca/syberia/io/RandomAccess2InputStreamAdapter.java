package ca.syberia.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a random access file from its current position as a stream.
 */
public class RandomAccess2InputStreamAdapter extends InputStream
{
    private final RandomAccessIF m_file;

    public RandomAccess2InputStreamAdapter(RandomAccessIF file)
    {
        m_file = file;
    }

    public int read() throws IOException
    {
        byte[] b = new byte[1];
        return read(b, 0, 1) < 0 ? -1 : (b[0] & 0xFF);
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        return m_file.read(b, off, len);
    }
}
