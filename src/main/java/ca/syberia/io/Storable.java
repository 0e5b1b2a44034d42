package ca.syberia.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A record that writes itself to a store and reads itself back.
 */
public interface Storable
{
    public void write(DataOutput file) throws IOException;

    public void read(DataInput file) throws IOException;

    /**
     * The number of bytes that write writes.
     */
    public int getSize();
}
