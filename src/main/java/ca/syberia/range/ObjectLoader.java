package ca.syberia.range;

import java.io.DataInput;
import java.io.IOException;

/**
 * Reads one object, as its write method wrote it, from a stream.
 */
public interface ObjectLoader
{
    public Object readObject(DataInput stream)
        throws IOException;
}
