/*
 * Reads a whole InputStream into one byte array and records how many of its bytes are valid. With
 * a known length it allocates exactly that many bytes and loops until all of them arrive.
 * Otherwise it grows the array in fixed steps until the stream ends, so the array can be longer
 * than getLength. An optional ProgressMonitor receives percentages during the read and 100 at the
 * end, and the timing is logged at the chosen level.
 */
package ca.syberia.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Utility class to wrap bytes and size.
 *
 */
public class DataBuffer 
{
    /**
     * Starting size of the buffer, and its growth step, when the length is unknown.
     */
    private static final int BUFFER_SIZE_IF_NO_CONTENT_LENGTH = 1024;

    /**
     * May be longer than the data; only the first m_validLength bytes were read.
     */
    private byte[] m_buffer;
    private int m_validLength;
    
    /**
     * Keeps the given array itself, not a copy, and does not check length against it.
     */
    public DataBuffer(byte[] bytes, int length)
    {
        setBuffer(bytes);
        setValidLength(length);
    }

    public DataBuffer(InputStream in, int contentLength) throws IOException
    {
        this(in, contentLength, null);
    }
    
    public DataBuffer(InputStream in, int contentLength, ProgressMonitor monitor) 
                                                          throws IOException
    {
        // Messages about the read default to Log.DEBUG.
        this(in, contentLength, monitor, Log.DEBUG);
    }

    /**
     * @param logLevel level of the messages on the reading, Log.UNKNOWN for none
     */
    public DataBuffer(InputStream in, int contentLength, ProgressMonitor monitor, int logLevel)
                                                          throws IOException
    {
        if (Log.isOn(logLevel))
        {
            Log.report( "DataBuffer", 1, logLevel, "Reading data block " + contentLength + " bytes..." );
        }
        
        long start = System.currentTimeMillis();

        // A contentLength of zero or less is treated as unknown, and the stream is read until it
        // ends.
        // The stream is closed once reading ends, whether or not the read succeeded.
        try
        {
            if (contentLength > 0 )
                readWithContentLength(in, contentLength, monitor);
            else
                readWithNoContentLength(in, monitor);
        }
        finally
        {
            in.close();
        }

        long end = System.currentTimeMillis();

        // Bytes per millisecond equals thousands of bytes per second, so 50000 bytes in 25 ms
        // shows as 2000 kB/s. The total > 0 test keeps a read that takes under one millisecond
        // from dividing by zero.
        int total = (int)(end - start);
        if (Log.isOn(logLevel))
        {
            Log.report( "DataBuffer", 2, logLevel, "Read data block: " + m_validLength + " bytes in " +
                total + "ms " + (total > 0 ? ("(" + (m_validLength / (end - start)) 
                                                   + "kB/s)") : "") );
        }
    }

    /**
     * Read from input stream when the content length is unknown.
     */
    private void readWithNoContentLength(InputStream in, ProgressMonitor monitor) 
                                                                 throws IOException
    {
        m_buffer = new byte[BUFFER_SIZE_IF_NO_CONTENT_LENGTH];
        int totalRead = 0, bytesRead = 0, percentDone = 0;
        // Each read fills the space left. When the array is full it is copied into one that is
        // 1024 bytes longer, so a 3000-byte stream grows it at 1024 and at 2048 to 3072, with 3000
        // bytes valid. With no total to measure against, progress moves one point per growth and
        // stops at 99 until the end.
        while ((bytesRead = in.read(m_buffer, totalRead, m_buffer.length - totalRead)) != -1)
        {
            totalRead += bytesRead;
            if (totalRead == m_buffer.length)
            {
                byte[] newBuffer = new byte[m_buffer.length + BUFFER_SIZE_IF_NO_CONTENT_LENGTH];
                System.arraycopy(m_buffer, 0, newBuffer, 0, m_buffer.length);
                if (monitor != null && percentDone < 99)
                    monitor.setPercentDone(++percentDone);
                m_buffer = newBuffer;
            }
        }
        setValidLength(totalRead);
        if (monitor != null)
            monitor.setPercentDone(100);
    }

    /**
     * Read from input stream when the content length is known.
     */
    private void readWithContentLength(InputStream in, int contentLength, ProgressMonitor monitor) 
                                                                            throws IOException
    {
        setBuffer(new byte[contentLength]);
        
        // read all bytes specified by contentLength
        // break when contentLength bytes has been read;
        int totalBytesRead = 0;
        int rc;
        do
        {
            // A read may return fewer bytes than asked, hence the loop. Progress is taken before
            // rc is added, so reads of 150 and then 50 out of 200 report 0, then 75, then 100. An
            // early end of stream throws, and the constructor fails with it.
            rc = in.read(m_buffer, totalBytesRead, contentLength - totalBytesRead);
            if (rc < 0)
                 throw new IOException("End of stream reached:  Read " + 
                                       totalBytesRead + " of " + contentLength + " bytes");
            if (monitor != null)
                monitor.setPercentDone(totalBytesRead * 100 / contentLength);
            totalBytesRead += rc;
        } while(totalBytesRead < contentLength);
        setValidLength(contentLength);
        if (monitor != null)
            monitor.setPercentDone(100);
    }
    
    public byte[] getBuffer()
    {
        return m_buffer;
    }
    
    /**
     * Wraps the same buffer, limited to the valid length, without copying it.
     */
    public ByteArray getByteArray()
    {
        return new ByteArray(m_buffer, 0, getLength());
    }
    
    public int getLength()
    {
        return m_validLength;
    }
    
    private void setBuffer(byte[] buffer)
    {
        m_buffer = buffer;
    }
    
    private void setValidLength(int valid_length)
    {
        m_validLength = valid_length;
    }
}
