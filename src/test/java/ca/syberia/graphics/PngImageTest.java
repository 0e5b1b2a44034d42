/*
 * Checks that PngImage.write ends by throwing a RuntimeException when every byte written to its
 * stream throws IOException, instead of returning as if the image had been written.
 */
package ca.syberia.graphics;

import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;

public class PngImageTest
{
    @Test
    public void writeToAStreamThatFailsDoesNotReturnNormally()
    {
        OutputStream broken = new OutputStream()
        {
            public void write(int b) throws IOException
            {
                throw new IOException("disk full");
            }
        };
        try
        {
            new PngImage(2, 2).write(broken);
            // fail throws AssertionError, which is an Error and not a RuntimeException, so the
            // catch below does not absorb it.
            fail("write returned normally although every byte failed");
        }
        catch (RuntimeException expected)
        {
            // the failure reaches the caller
        }
    }
}
