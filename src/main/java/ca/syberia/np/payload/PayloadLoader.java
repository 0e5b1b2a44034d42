package ca.syberia.np.payload;

import ca.syberia.np.NPHeader;
import ca.syberia.util.ByteArray;

import java.io.DataInput;
import java.io.IOException;

/**
 *
 * Load payload bytes.  There are many ways to load payload bytes, like DataInput or
 * byte arrays.  This interface allows you do decide how to load payload for a decoder.
 *
 */
public interface PayloadLoader
{
    /**
     * Load the payload from the header of a packet.
     * @param header the header that contains the payload header information.
     * @param in the DataInput to read from.
     * @return a Payload, with data loaded from the DataInput.
     * @throws IOException if the DataInput throws an exception.
     */
    public Payload load(NPHeader header, DataInput in) 
        throws IOException;

    /**
     * Load the payload from the header of a packet.
     * @param header the header that contains the payload header information.
     * @param bytes the byte array to read from.
     * @return a Payload, with data loaded from the byte array.
     * @throws IOException if the byte array runs out of data.
     */
    public Payload load(NPHeader header, byte[] bytes)
        throws IOException;

    /**
     * 
     * @param header the header that contains the payload header information.
     * @param ba the byte array to read from.
     * @param offset the position in the byte array at which to read.
     * @return a Payload, with data loaded from the byte array.
     * @throws IOException if the byte array runs out of data.
     */
    public Payload load(NPHeader header, ByteArray ba, int offset)
        throws IOException;
}
