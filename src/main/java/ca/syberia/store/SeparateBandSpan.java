/*
 * Band span whose packet range is a SeparatePacketRange and which reports itself as instantaneous.
 * A span is read from a DataInput after a four-byte type tag, and two tags are accepted. Under the
 * second tag the stored end time is moved up by one on read, while the tag the class reports for
 * itself is always the first. Factory methods give the base class SeparatePacketRange objects, and
 * create hands the span to a PacketRangeLoader's createSeparate method.
 */
package ca.syberia.store;

import ca.syberia.io.Header;
import ca.syberia.range.PacketRange;
import ca.syberia.range.PacketRangeIF;
import ca.syberia.range.PacketRangeLoader;
import ca.syberia.range.SeparatePacketRange;
import ca.syberia.store.exception.InvalidSpanException;

import java.io.DataInput;
import java.io.IOException;
import java.util.Arrays;

class SeparateBandSpan extends BandSpan
{
    /**
     * Type tag under which the stored end time is used as it is; it is also the tag that
     * getStartIdBytes returns.
     */
    static final byte[] START_ID_BYTES_INCLUSIVE_EXCLUSIVE = { 'S', 'S', 'I', 'E' };
    /**
     * Second accepted type tag; read converts its stored end time by adding one.
     */
    static final byte[] START_ID_BYTES_INCLUSIVE_INCLUSIVE = { 'S', 'P', 'N', 'S' };

    //-----------------------------------------------------------------------------------------------
    SeparateBandSpan(PacketRangeIF range)
    {
        // The cluster id is set to -1; the other four values are taken from the given range.
        super(range.getStartTime(), range.getEndTime(), -1, range.getFirstSeqNo(), range.getLastSeqNo());
    }

    //-----------------------------------------------------------------------------------------------
    SeparateBandSpan(long start, long end, int clusterId, int seqNo)
    {
        super(start, end, clusterId, seqNo);
    }


    //-----------------------------------------------------------------------------------------------
    SeparateBandSpan(long start, long end, int clusterId, int firstSeqNo, int lastSeqNo)
    {
        super(start, end, clusterId, firstSeqNo, lastSeqNo);
    }


    //-----------------------------------------------------------------------------------------------
    SeparateBandSpan(DataInput file)
        throws InvalidSpanException, IOException
    {
        super(file);
    }


    //-----------------------------------------------------------------------------------------------
    SeparateBandSpan(byte[] header, DataInput file)
        throws InvalidSpanException, IOException
    {
        super(header, file);
    }


    //-----------------------------------------------------------------------------------------------
    protected static boolean isSpanType(byte[] spanType)
    {
        // Lets a caller that has already read a tag decide whether this class can parse the rest.
        // It is true for either tag and false for any other bytes, including a tag of a different
        // length.
        return (Arrays.equals(spanType, START_ID_BYTES_INCLUSIVE_EXCLUSIVE) ||
                Arrays.equals(spanType, START_ID_BYTES_INCLUSIVE_INCLUSIVE));
    }


    //-----------------------------------------------------------------------------------------------
    protected void read(byte[] spanType, DataInput in)
        throws IOException
    {
        boolean upgrade = false;
        // Any tag other than the two accepted ones is rejected with InvalidSpanException, which
        // carries the tag as text; upgrade records that the second tag was seen.
        if (!Arrays.equals(spanType, START_ID_BYTES_INCLUSIVE_EXCLUSIVE))
        {
            if (!Arrays.equals(spanType, START_ID_BYTES_INCLUSIVE_INCLUSIVE))
            {
                throw new InvalidSpanException(Header.makeString(spanType));
            }
            upgrade = true;
        }
        PacketRange range = createEmptyRange();
        // Fields are read in a fixed order: start time (long), end time (long), cluster id (int),
        // then first and last sequence numbers (int), 28 bytes in all. This order must match the
        // order in which the span was written.
        range.setStartTime(in.readLong());
        long end = in.readLong();
        // Under the second tag a stored end of 999 becomes 1000; under the first tag it stays 999.
        range.setEndTime(upgrade ? (end + 1L) : end);
        setClusterId(in.readInt());
        range.setFirstSeqNo(in.readInt());
        range.setLastSeqNo(in.readInt());
        // The range is installed only after every field has been read, so a read that fails part
        // way never calls setRange.
        setRange(range);
    }


    //---------------------------------------------------------------------------------------
    protected byte[] getStartIdBytes()
    {
        // Always the first tag, so a span read under the second tag still reports the first.
        return START_ID_BYTES_INCLUSIVE_EXCLUSIVE;
    }


    //---------------------------------------------------------------------------------------
    protected PacketRange createEmptyRange()
    {
        return new SeparatePacketRange();
    }


    //---------------------------------------------------------------------------------------
    protected PacketRange createPacketRange(long start, long end, int first, int last)
    {
        return new SeparatePacketRange(start, end, first, last);
    }


    //---------------------------------------------------------------------------------------
    public boolean isInstantaneous()
    {
        return true;
    }


    //---------------------------------------------------------------------------------------
    protected Object clone()
    {
        // Builds a new span from the current values instead of calling super.clone.
        return new SeparateBandSpan(getStartTime(), getEndTime(), getClusterId(), getFirstSeqNo(), getLastSeqNo());
    }

    //---------------------------------------------------------------------------------------
    public PacketRangeIF create(PacketRangeLoader loader)
    {
        // Double dispatch: the loader picks its createSeparate variant based on this span's type.
        return loader.createSeparate(this);
    }


}
