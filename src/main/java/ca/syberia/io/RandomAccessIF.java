package ca.syberia.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Reads and writes at a movable position, as RandomAccessFile does.
 */
public interface RandomAccessIF extends DataInput, DataOutput
{
    /**
     * Moves to the given position.
     */
    public void seek(long position) throws IOException;

    public long getPointer() throws IOException;

    /**
     * The number of bytes.
     */
    public long getSize() throws IOException;

    public int read(byte[] b, int off, int len) throws IOException;

    /**
     * Passes on any buffered writes.
     */
    public void flush() throws IOException;

    /**
     * Passes on any buffered writes and forces them onto the disk.
     */
    public void sync() throws IOException;

    public void close() throws IOException;
}
