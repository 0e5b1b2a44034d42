package ca.syberia.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a random access file from its current position as a stream.
 */
public class RandomAccess2OutputStreamAdapter extends OutputStream
{
    private final RandomAccessIF m_file;

    public RandomAccess2OutputStreamAdapter(RandomAccessIF file)
    {
        m_file = file;
    }

    public void write(int b) throws IOException
    {
        m_file.write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
        m_file.write(b, off, len);
    }

    public void flush() throws IOException
    {
        m_file.flush();
    }
}
