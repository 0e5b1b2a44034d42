package ca.syberia.io;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Reads the data that NmxDataOutputStream writes.
 */
public class NmxDataInputStream extends DataInputStream
{
    public NmxDataInputStream(InputStream in)
    {
        super(in);
    }
}
