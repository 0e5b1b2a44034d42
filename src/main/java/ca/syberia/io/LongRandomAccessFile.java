package ca.syberia.io;

import java.io.IOException;

/**
 * Reads lines of text at a movable position that may lie beyond the int range.
 */
public interface LongRandomAccessFile
{
    public void seek(long position) throws IOException;

    public long getPointer() throws IOException;

    /**
     * The text up to the next line end, or null at the end.
     */
    public String readLine() throws IOException;
}
