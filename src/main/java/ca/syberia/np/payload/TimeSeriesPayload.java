package ca.syberia.np.payload;

import ca.syberia.np.NPHeader;
import ca.syberia.np.exception.UnknownObjectTypeException;
import ca.syberia.np.tokens.Token;
import ca.syberia.util.ByteArray;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Date;

/**
 * Represents a time series payload.
 */
public abstract class TimeSeriesPayload extends Payload
{
    /**
     * Creates a Payload from a data stream.
     * @param hdr header for the payload
     * @param in stream to read payload data from
     * @exception IOException if it cannot read the stream
     */
    public TimeSeriesPayload(NPHeader hdr, DataInput in)
            throws UnknownObjectTypeException, IOException
    {
        // Any IOException from reading the stream propagates to the caller.
        super(hdr, in);
    }

    /**
     * Creates a Payload from a byte array of encoded data
     * @param hdr header for the payload
     * @param data data to turn into a Payload
     * @exception IOException if it cannot read the data
     */
    public TimeSeriesPayload(NPHeader hdr, byte[] data)
            throws UnknownObjectTypeException, IOException
    {
        // The bytes are wrapped in a stream and read through the DataInput constructor.
        this(hdr, new DataInputStream(new ByteArrayInputStream(data)));
    }

    /** Creates an empty payload
     * @param hdr payload header
     * @param type payload type
     */
    public TimeSeriesPayload(NPHeader hdr, String type)
    {
        super(hdr, type);
    }

    /**
     * Creates an empty payload
     * @param hdr header for the payload
     * @param type payload type
     */
    public TimeSeriesPayload(NPHeader hdr, Token type)
    {
        super(hdr, type);
    }

    /**
     * Package-private, so only classes in this package can build a payload over an existing
     * ByteArray at an offset.
     */
    TimeSeriesPayload(NPHeader hdr,
                      ByteArray data, int offset)
    {
        super(hdr, data, offset);
    }

    /**
     * Create an empty Payload to be loaded. To be used by PayloadLoaders.
     * @param hdr the header for this packet.
     * @param orig the payload being replaced by this Payload
     * @throws IOException 
     */
    TimeSeriesPayload(NPHeader hdr, Payload orig )
        throws IOException
    {
        // Package-private like the ByteArray constructor. Here orig is the payload that this one
        // replaces.
        super( hdr, orig );
    }


    /**
     * Get the time of the first data tick in this payload.  This is generally
     * the best way to get a timetick for a payload, since the report time is
     * not necessarily the same time as the first sample in a TimeSeriesPayload.
     * @return the nanoseconds since the epoch of the first data tick in this payload.
     */

    public long getStartTime()
    {
        // The start time is the payload time, in nanoseconds since the epoch. Subclasses derive
        // the end time and sample timing from it.
        return getTime();
    }

    /**
     * Get the time of the last data tick in this payload.
     * @return nanoseconds since the epoch of the last data tick in this payload.
     */

    public abstract long getEndTime();

    /**
     * Get a Date object with the start time in it.
     * @return a Date object with the start time in it.
     */

    public abstract Date getStartDate();

    /**
     * Get the time of the first data tick in this payload in seconds as a double.
     * @return the seconds since the epoch of the first data tick in this payload.
     */
    public abstract double getStartTimeAsDouble();

    /**
     * Get the data tick values of the TimeSeries data stored in this payload
     * @return an array of integers representing the data tick values.
     */
    public abstract int[] getSamples();

    /**
     * Get the sample length.  This returns the average of the period between samples.
     * It is an approximation.  Use sampleRate for a better estimate, if needed.
     * @return the average number of nanoseconds between each data tick in this payload.
     */
    public abstract long getSampleLength();

    /**
      * Get the sample rate.
      * @return the sample rate.  This is usually samples/second.
      */
    public abstract short getSampleRate();

    /**
      * Get the number of samples in the payload.
      * @return the number of samples.
      */
    public abstract int getNumSamples();

}
