package ca.syberia.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a run of volume files to one stream: after each maxVolumeSize bytes the next
 * volume starts, and nextFile() is called first. The first volume starts with the first
 * byte written.
 */
public class VolumeFileOutputStream extends OutputStream
{
    private final OutputStream m_out;
    private final long m_maxVolumeSize;
    private long m_bytesInVolume;
    private int m_numFiles = 0;

    /**
     * @param maxVolumeSize the number of bytes of each volume file.
     */
    public VolumeFileOutputStream(OutputStream out, long maxVolumeSize)
    {
        m_out = out;
        m_maxVolumeSize = maxVolumeSize;
        m_bytesInVolume = maxVolumeSize;
    }

    /**
     * Called before the first byte of each volume. Pushes out what the stream holds so
     * each volume leaves whole.
     */
    public void nextFile() throws IOException
    {
        m_out.flush();
    }

    /**
     * The number of volume files started.
     */
    public int getNumFiles()
    {
        return m_numFiles;
    }

    private void startVolumeIfFull() throws IOException
    {
        if (m_bytesInVolume >= m_maxVolumeSize)
        {
            m_numFiles++;
            m_bytesInVolume = 0;
            nextFile();
        }
    }

    public void write(int b) throws IOException
    {
        startVolumeIfFull();
        m_out.write(b);
        m_bytesInVolume++;
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
        while (len > 0)
        {
            startVolumeIfFull();
            int n = (int) Math.min(len, m_maxVolumeSize - m_bytesInVolume);
            m_out.write(b, off, n);
            m_bytesInVolume += n;
            off += n;
            len -= n;
        }
    }

    public void flush() throws IOException
    {
        m_out.flush();
    }

    public void close() throws IOException
    {
        m_out.close();
    }
}
