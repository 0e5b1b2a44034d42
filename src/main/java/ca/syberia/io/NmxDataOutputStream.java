package ca.syberia.io;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

/**
 * A data output stream that also writes URLs, as their modified UTF-8 text.
 */
public class NmxDataOutputStream extends DataOutputStream
{
    public NmxDataOutputStream(OutputStream out)
    {
        super(out);
    }

    /**
     * A stream of the same kind writing to the given output.
     */
    public DataOutputStream cloneStream(OutputStream out)
    {
        return new NmxDataOutputStream(out);
    }

    public void writeURL(URL url) throws IOException
    {
        writeUTF(url.toString());
    }
}
