/*
 * Specializes BandSpan for contiguous packet ranges. It supplies the four-byte start id that
 * isSpanType matches to recognize this span type, builds ContiguousPacketRange objects for the
 * superclass, reports itself as not instantaneous, and passes itself to a PacketRangeLoader's
 * contiguous factory.
 */
package ca.syberia.store;

import ca.syberia.range.ContiguousPacketRange;
import ca.syberia.range.PacketRange;
import ca.syberia.range.PacketRangeIF;
import ca.syberia.range.PacketRangeLoader;
import ca.syberia.store.exception.InvalidSpanException;

import java.io.DataInput;
import java.io.IOException;
import java.util.Arrays;

class ContiguousBandSpan extends BandSpan
{
    /**
     * getStartIdBytes returns this same static array instance, so every span shares its contents.
     */
    static final byte[] START_ID_BYTES = { 'S', 'P', 'N', 'C' };

    /** Create a span with start/end time but with no values */
    ContiguousBandSpan( PacketRangeIF range )
    {
        // The range carries no cluster, so the cluster id is set to -1, while the times and the
        // first and last sequence numbers come from the range.
        super( range.getStartTime(),
               range.getEndTime(),
               -1,
               range.getFirstSeqNo(),
               range.getLastSeqNo() );
    }

    ContiguousBandSpan( long startTime,
                        long endTime,
                        int clusterId,
                        int seqNo )
    {
        // Builds a single-packet span in which seqNo serves as both the first and the last
        // sequence number.
        super( startTime,
               endTime,
               clusterId,
               seqNo,
               seqNo );
    }

    ContiguousBandSpan( long startTime,
                        long endTime,
                        int clusterId,
                        int firstSeqNo,
                        int lastSeqNo )
    {
        super( startTime,
               endTime,
               clusterId,
               firstSeqNo,
               lastSeqNo );
    }

    ContiguousBandSpan( DataInput file )
        throws InvalidSpanException, IOException
    {
        super( file );
    }

    ContiguousBandSpan( byte[] header,
                        DataInput file )
        throws InvalidSpanException, IOException
    {
        super( header, file );
    }

    protected static boolean isSpanType( byte[] spanType )
    {
        // True only when both arrays have the same length and the same bytes; a null spanType
        // gives false.
        return Arrays.equals( spanType, START_ID_BYTES );
    }

    protected byte[] getStartIdBytes()
    {
        return START_ID_BYTES;
    }

    protected PacketRange createEmptyRange()
    {
        return new ContiguousPacketRange();
    }

    protected PacketRange createPacketRange( long startTime,
                                             long endTime,
                                             int firstSeqNo,
                                             int lastSeqNo )
    {
        return new ContiguousPacketRange( startTime, endTime, firstSeqNo, lastSeqNo );
    }

    public boolean isInstantaneous()
    {
        return false;
    }

    protected Object clone()
    {
        // Builds a new span from the getters instead of calling super.clone, so only the times,
        // cluster id and sequence numbers carry over.
        return new ContiguousBandSpan( getStartTime(),
                                       getEndTime(),
                                       getClusterId(),
                                       getFirstSeqNo(),
                                       getLastSeqNo() );
    }

    public PacketRangeIF create( PacketRangeLoader loader )
    {
        // Double dispatch: the span picks the loader's contiguous factory, so the loader needs no
        // type test.
        return loader.createContiguous( this );
    }
}
