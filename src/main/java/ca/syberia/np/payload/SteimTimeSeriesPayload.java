package ca.syberia.np.payload;

import ca.syberia.miniSeed.DataRecord;
import ca.syberia.miniSeed.blockettes.DataOnlySEED_1000;
import ca.syberia.np.ExtensionHeader;
import ca.syberia.np.NPHeader;
import ca.syberia.np.exception.NPException;
import ca.syberia.np.exception.UnknownObjectTypeException;
import ca.syberia.np.tokens.NPTriple;
import ca.syberia.np.tokens.PredefinedTokens;
import ca.syberia.np.tokens.Token;
import ca.syberia.util.BigEndian;
import ca.syberia.util.ByteArray;
import ca.syberia.util.Log;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
  * A time series payload stored in SEED Data Only blockette 1000 compressed data.
  */

public class SteimTimeSeriesPayload extends TimeSeriesPayload
{
    /**
     * Nanoseconds per second.
     */
    private static final long NANOSECONDS = 1000000000;
    public static final Token TYPE_STRING = PredefinedTokens.TYPE_STEIM1;
    public static final short FRAME_SIZE = 64;

    /**
     * -1 means not loaded yet. The getters then parse the value lazily from the byte array;
     * without a byte array it stays -1.
     */
    private int m_numSamples = -1;
    private short m_sampleRate = -1;
    private long m_endTime = -1;
    private ByteArray m_data;

    /**
     * Stays 0 until getSamples has decoded the data, which stores the first difference as a side
     * effect.
     */
    private int m_firstDiff = 0;

    private int m_offsetToSampleRate = -1;
    private byte m_sampleRateObjType = -1;

    private int m_offsetToNumSamples = -1;
    private byte m_numSamplesObjType = -1;

    /**
     * Create an empty SteimTimeSeriesPayload and read
     * this payload data froma data stream.
     * @param hdr Header
     * @param in data stream
     * @throws IOException if it cannot read the data stream
     */
    public SteimTimeSeriesPayload(NPHeader hdr,
                                       DataInput in)
            throws UnknownObjectTypeException, IOException
    {
        super(hdr, in);
    }

    /**
     * Create a SteimTimeSeriesPayload from a byte array
     * @param hdr Header
     * @param data storage for SEED encoded payload data
     * @throws IOException if it cannot read the data stream
     */
    public SteimTimeSeriesPayload(NPHeader hdr, byte[] data)
            throws UnknownObjectTypeException, IOException
    {
        this(hdr, new DataInputStream(new ByteArrayInputStream(data)));
    }

    /**
     * Create a SteimTimeSeriesPayload
     * @param hdr Header
     * @param type payload type
     * @param data storage for SEED encoded payload data
     * @param offset offset in data to begin of payload
     * @param length length of the encoded payload
     * @param sampleRate sample rate of the payload
     */
    public SteimTimeSeriesPayload(NPHeader hdr, String type, byte[] data,
                                    int offset, int length, short sampleRate)
        throws UnknownObjectTypeException
    {
        super(hdr, type);

        setData( new ByteArray( data, offset, length) );
        setSampleRate(sampleRate);
    }

    /**
     * Create an empty SteimTimeSeriesPayload
     * @param hdr Header
     * @param type payload type
     */
    public SteimTimeSeriesPayload(NPHeader hdr, String type)
    {
        super(hdr, type);
    }

    /**
     * Create a SteimTimeSeriesPayload on a ByteArray.
     * @param hdr Header
     * @param data storage for SEED encoded payload data
     * @param offset offset in data to begin of payload
     */
    SteimTimeSeriesPayload(NPHeader hdr, ByteArray data, int offset)
    {
        super(hdr, data, offset);
    }

    /**
     * Create an empty SteimTimeSeriesPayload.
     * @param hdr Header
     * @param type the payload type
     */
    public SteimTimeSeriesPayload(NPHeader hdr, Token type)
    {
        super(hdr, type);
    }

    /**
     * Create an empty SteimTimeSeriesPayload.  To be used by PayloadLoaders.
     * @param header the header for this packet.
     * @param orig the payload being replaced by this SteimTimeSeriesPayload
     * @throws IOException 
     */
    public SteimTimeSeriesPayload( NPHeader header, Payload orig )
        throws IOException
    {
        super(header, orig);
    }

    /**
     * Reset the payload to reuse the Payload object.
     * @param hdr new header
     * @param data new data storage
     * @param offset offset in the data to begin of payload
     */
    public void reset(NPHeader hdr, ByteArray data, int offset)
    {
        super.reset(hdr, data, offset);

        m_numSamples = -1;
        m_sampleRate = -1;
        // Offsets and object types are cleared on reset, so the next lazy load walks the new
        // triples again.
        m_offsetToSampleRate = -1;
        m_sampleRateObjType = -1;
        m_offsetToNumSamples = -1;
        m_numSamplesObjType = -1;
        setData(null);
        m_endTime = -1;
        resetExtHeaders();
    }

    /**
     * Zipping is not supported since the data is already compressed.
     * @exception NPException always thrown:  cannot zip a SteimTimeSeriesPayload
     */
    public void setZipped()
        throws NPException
    {
        // Steim data is already compressed, so zipping always fails.
        throw new NPException("Cannot zip a SteimTimeSeriesPayload");
    }

    /**
     * Write the data to an output stream.
     * @param out Stream to write to
     * @throws IOException if it cannot write to the output stream
     */
    public void writeBody(DataOutput out)
            throws IOException
    {
        ByteArray bytes = getData();
        // Nothing is written for absent or empty data.
        if ( bytes != null && bytes.getLength() != 0 )
        {
            bytes.write(out);
        }
    }

    /**
      * Load the data part of this payload.
      * @param din        DataInput from which to obtain the data.
      * @param bodySize Size of the payload.
      * @throws IOException if it cannot read the DataInput.
      */
    public void loadBody(DataInput din, int bodySize)
            throws IOException
    {
        byte[] data = readBody(din, bodySize);
        setData( new ByteArray(data, 0, data.length) );
        List extHdrs = getExtHeaders();
        Iterator extHdrIter = extHdrs.iterator();
        while (extHdrIter.hasNext())
        {
            ExtensionHeader extHdr = (ExtensionHeader)extHdrIter.next();
            Token predicate = extHdr.getNPPredicate();
            // Values are parsed as shorts, so non-numeric text throws NumberFormatException and a
            // sample rate of 0 or less throws NPException.
            if (isSampleRatePredicate(predicate))
                setSampleRate(Short.parseShort(extHdr.getObject()));
            else if (isNumSamplesPredicate(predicate))
                setNumSamples(Short.parseShort(extHdr.getObject()));
        }
    }

    private static byte[] readBody(DataInput din, int bodySize)
            throws IOException
    {
        if (bodySize < 0)
            throw new IOException("Invalid payload body size: " + bodySize);
        // Start with at most 8192 bytes and grow only as data actually arrives, so a large claimed
        // size does not force one big allocation up front. Each step doubles the buffer, capped at
        // bodySize: for 20000 the sizes are 8192, 16384, 20000. A body size of 0 returns an empty
        // array.
        byte[] data = new byte[Math.min(bodySize, 8192)];
        int filled = 0;
        while (filled < bodySize)
        {
            if (filled == data.length)
            {
                byte[] grown = new byte[data.length
                        + Math.min(bodySize - data.length, data.length)];
                System.arraycopy(data, 0, grown, 0, filled);
                data = grown;
            }
            din.readFully(data, filled, data.length - filled);
            // readFully either fills the whole requested range or throws, EOFException on a short
            // stream, so the buffer is full at this point.
            filled = data.length;
        }
        return data;
    }

    /**
     * Determine the size of the data part of this payload.
     * @return the size in bytes of this payload.
     */
    public int sizeBody()
    {
        ByteArray bytes = getData();
        if (bytes == null)
            return 0;
        return bytes.getLength();
    }

    /**
      * @return the offset from the beginning of the payload data to the first byte of the
      * value of the Number Of Samples extension header triple.
      */
    public synchronized int getOffsetToNumSamples()
    {
        if (m_offsetToNumSamples < 0)
            loadNumAndSampleRate();
        return m_offsetToNumSamples;
    }

    /**
      * @return the RDF object type of the Number Of Samples extension header triple.
      */
    public synchronized byte getNumSamplesObjType()
    {
        if (m_numSamplesObjType < 0)
            loadNumAndSampleRate();
        return m_numSamplesObjType;
    }
    /**
      * @return the offset from the beginning of the payload data to the first byte of the
      * value of the Sample Rate extension header triple.
      */
    public synchronized int getOffsetToSampleRate()
    {
        if (m_offsetToSampleRate < 0)
            loadNumAndSampleRate();
        return m_offsetToSampleRate;
    }

    /**
      * @return the RDF object type of the Sample Rate extension header triple.
      */
    public synchronized byte getSampleRateObjType()
    {
        if (m_sampleRateObjType < 0)
            loadNumAndSampleRate();
        return m_sampleRateObjType;
    }

    /**
      * @return the first differntial for the payload.
      */
    public int getFirstDifference()
    {
        return m_firstDiff;
    }

    private void setFirstDifference(int firstDiff)
    {
        m_firstDiff = firstDiff;
    }

    /**
     * @return the payload name
    **/
    public Token getType()
    {
        return TYPE_STRING;
    }

    protected int getExtHdrBlkSize()
    {
        if (!hasByteArray())
            return 0;
        else
        {
            // The two bytes just before the extension header block hold its size as an unsigned
            // big-endian short.
            int offsetToExtHdrsSize = getOffsetToExtHdrBlk() - 2;
            return BigEndian.readUShort(getByteArray(), offsetToExtHdrsSize);
        }
    }

    /**
     * The sample rate of the Data.
     * @see <a href="#setNumSamples">setNumSamples()</a>
     * @return the sample rate of the Data.
    **/
    public synchronized short getSampleRate()
    {
        if ( m_sampleRate < 0 )
            loadNumAndSampleRate();
        return m_sampleRate;
    }

    /**
     * The sample rate of the data
     * @param sampleRate value to set
    **/
    public void setSampleRate(short sampleRate)
    {
        // Only positive rates are stored; otherwise the field keeps its unloaded -1.
        if ( sampleRate <= 0 )
        {
            throw new NPException("Sample Rate must be greater " +
                "than 0: " + sampleRate);
        }
        m_sampleRate = sampleRate;
    }

    /**
     * @return the start time plus the time span of the samples
    **/
    public long getEndTime() throws NPException
    {
        // Computed once and cached until reset. A zero span, for example from zero samples,
        // throws.
        if ( m_endTime < 0 )   // check for not set yet
        {
            m_endTime = getTime() + getTimeSpan();
            if ( m_endTime == getTime() )
                throw new NPException("TimeSeriesPayload must not be instantaneous");
        }
        return m_endTime;
    }

    /**
     * @return a date object with the start time in it.
    **/
    public Date getStartDate()
    {
        // Nanoseconds to milliseconds: 1,500,000,000 ns becomes 1500 ms.
        return new Date( getStartTime() / 1000000L );
    }

    /**
     * Fractional seconds since epoch of the first sample
     * @return number of fractional seconds since epoch of the first sample
    **/
    public double getStartTimeAsDouble()
    {
        return (double)getStartTime() / NANOSECONDS;
    }

    /**
     * The number of integer samples in this record.
     * @see <a href="#getNumSamples()">getNumSamples()</a>
     * @param numSamples value to set
    **/
    public void setNumSamples(int numSamples)
    {
        // Zero is accepted here; getEndTime later rejects the resulting zero span.
        if ( numSamples < 0 )
            throw new NPException("Number of Samples must be greater " +
                    "than 0: " + numSamples);
        m_numSamples = numSamples;
    }

    /**
     * The number of integer samples in this record.
     * @see <a href="#setNumSamples(int)">setNumSamples</a>
     * @return the number of samples stored in this payload.
    **/
    public synchronized int getNumSamples()
    {
        if ( m_numSamples < 0 )
            loadNumAndSampleRate();
        return m_numSamples;
    }

    /**
     * The raw compressed data in internal format
    **/
    public synchronized ByteArray getData()
    {
        // Built once from the bytes between the body offset and the payload size, then cached.
        // setData(null) in reset forces a rebuild.
        if ( m_data == null && hasByteArray() )
        {
            int offset = getOffsetToBody();
            m_data = new ByteArray( getByteArray(), offset,
                     size() - offset);
        }
        return m_data;
    }

    /**
     * The raw compressed data
     * @param data data to set for this payload
     * @param sampleRate sample rate of the data
    **/
    public void setData(ByteArray data, short sampleRate)
    {
        setData(data);
        setSampleRate(sampleRate);
    }

    /**
     * The raw compressed data in internal format
     * @param data data to set for this payload
    **/
    public void setData(ByteArray data)
    {
        m_data = data;
    }

    /**
     * The length of a sample in nanoseconds
     * @return the length of a sample in nanoseconds
    **/
    public long getSampleLength()
    {
        if (getSampleRate() == 0) return 0;

        // Integer division truncates: 3 samples per second gives 333,333,333 ns.
        return NANOSECONDS / getSampleRate();
    }

    /**
     * @return decompressed data.
    **/
    public int[] getSamples()
    {
        return getSamples(getData(), getSampleRate(), getNumSamples(), getStartTime());
    }

    public int[] getSamples(ByteArray data, int sampleRate, int numSamples, long startTime)
    {
        final int[] noData = {};
        // Absent or empty data gives an empty array without decoding.
        if (data == null || data.getLength() == 0)
            return noData;

        // The data bytes are decoded through a SEED data record carrying a blockette 1000 whose
        // record length is the data length.
        DataOnlySEED_1000 blockette = new DataOnlySEED_1000(10);
        blockette.setDataRecordLength(data.getLength());
		
        DataRecord  record = new DataRecord();
        record.setSampleRateFactor(sampleRate);
        // Nanoseconds since the epoch to seconds as a double.
        record.setRecordStartTime(startTime / 1000000000d);
        record.setNumberSamples(numSamples);
        record.addBlockette(blockette);
        record.setDataBytes(data);
        record.decodeToInt(null);
        // getSamples also updates the stored first difference as a side effect.
        setFirstDifference(record.getFirstDifference());
        return record.getIntSamples();
    }

    /**
     * Get the time between the first and last data ticks in
     * this payload using the num samples and sample rate
     * @return the time span in nanoseconds, rounded
     */
    private synchronized long getTimeSpan()
    {
        if (getSampleRate() < 1 || getNumSamples() < 1)
            loadNumAndSampleRate();

        // Rounds the span to the nearest nanosecond, halves up, in long arithmetic. For 100
        // samples at 3 per second, 200,000,000,000/3 gives 66,666,666,666, and adding 1 then
        // halving gives 33,333,333,333 ns.
        return (2 * NANOSECONDS * getNumSamples()/getSampleRate() + 1)/2;
    }

    private void loadNumAndSampleRate()
    {
        if (!hasByteArray())
            return;

        // Once a first walk has recorded offsets and object types, later loads reread the values
        // straight from those byte positions instead of walking the triples again.
        if (m_offsetToNumSamples != -1)
        {
            loadSampleRate();
            loadNumSamples();
            return;
        }

        int offsetToExtHdrs = getOffsetToExtHdrBlk();
        int offsetToTriple = offsetToExtHdrs;
        List extHeaders = getExtHeaders();
        // Triples are walked in stored order, and the offset advances by each triple's encoded
        // size, so the recorded offsets point into the current byte array.
        if (extHeaders.size() < 2)
            throw new NPException("Expected at least two extension headers");
        Iterator it = extHeaders.iterator();
        while (it.hasNext())
        {
            NPTriple triple = (NPTriple) it.next();
            Token npPredicate = triple.getNPPredicate();
            Object object = triple.getRdfObject();
            if (isSampleRatePredicate(npPredicate))
                loadSampleRate(offsetToTriple, triple, object);
            else if (isNumSamplesPredicate(npPredicate))
                loadNumSamples(offsetToTriple, triple, object);
            offsetToTriple += NPTriple.getSize(getByteArray(), offsetToTriple);
        }

        // Both values must have been found; a missing one throws here.
        verifyNumAndSampleRate();
    }

    private void verifyNumAndSampleRate() 
    {
        if (m_sampleRate < 0)
            throw new NPException("Expected extension header for Sample Rate");
        if (m_numSamples < 0)
            throw new NPException("Expected extension header for Number of Samples");
    }

    private void loadNumSamples(int offsetToTriple, NPTriple triple, Object object)
    {
        // A non-numeric object is logged and leaves -1, which setNumSamples then rejects with
        // NPException; offset and type are recorded before that.
        int numSamples = -1;
        try
        {
            numSamples = getNumber(object);
        }
        catch (NumberFormatException e)
        {
            Log.warning(this, 62, 
                        "Num Samples: "+object.toString()+" is not a valid number.");
        }
        m_numSamplesObjType = triple.getObjectType();
        m_offsetToNumSamples = NPTriple.getOffsetToObject(getByteArray(), offsetToTriple);
        setNumSamples(numSamples);
    }

    private void loadSampleRate(int offsetToTriple, NPTriple triple, Object object)
    {
        short sampleRate = -1;
        try
        {
            // The cast keeps only the low 16 bits: 40000 becomes -25536, which setSampleRate
            // rejects.
            sampleRate = (short) getNumber(object);
        }
        catch (NumberFormatException e)
        {
            Log.warning(this, 61,
                        "Sample Rate: "+object.toString()+" is not a valid number.");
        }
        m_sampleRateObjType = triple.getObjectType();
        m_offsetToSampleRate = NPTriple.getOffsetToObject(getByteArray(), offsetToTriple);
        setSampleRate(sampleRate);
    }

    private boolean isNumSamplesPredicate(Token npPredicate)
    {    return npPredicate.equals(PredefinedTokens.NP_NUM_SAMPLES);
    }

    private boolean isSampleRatePredicate(Token npPredicate)
    {
        return npPredicate.equals(PredefinedTokens.NP_SAMPLE_RATE);
    }

    private int loadNumSamples() 
    {
        int numSamples = -1;
        // object type codes: 4 is a one-byte value, 5 a two-byte value
        switch (m_numSamplesObjType)
        {
        case 4 :
            numSamples = (int)getByteArray().get(m_offsetToNumSamples);
            break;
        case 5 :
            numSamples = (int)BigEndian.readShort(getByteArray(), m_offsetToNumSamples);
            break;
        }
        // Any other object type leaves -1, so setNumSamples throws.
        setNumSamples(numSamples);
        return numSamples;
    }

    private short loadSampleRate()
    {
        short sampleRate = -1;
        
        // object type codes: 4 is a one-byte value, 5 a two-byte value
        switch (m_sampleRateObjType)
        {
        case 4 :
            sampleRate = (short)getByteArray().get(m_offsetToSampleRate);
            break;
        case 5 :
            sampleRate = BigEndian.readShort(getByteArray(), m_offsetToSampleRate);
            break;
        }
        // Any other object type leaves -1, so setSampleRate throws.
        setSampleRate(sampleRate);
        return sampleRate;
    }

    private int getNumber(Object object) 
    {
        int number;
        if (object instanceof Number)
            number = ((Number)object).intValue();
        else if (object instanceof Token)
            number = Integer.parseInt(((Token)object).getString());
        else
            number = Integer.parseInt(object.toString());
        return number;
    }

}
