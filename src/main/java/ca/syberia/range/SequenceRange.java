package ca.syberia.range;

import java.io.DataOutput;
import java.io.IOException;

/**
 * A range of packet sequence numbers, first and last included.
 */
public class SequenceRange extends IntRange
{
    public SequenceRange(int first, int last)
    {
        super(first, last);
    }

    protected IntRange create(int start, int end)
    {
        return new SequenceRange(start, end);
    }

    /**
     * Writes the first and the last sequence number, 4 bytes each.
     */
    public void write(DataOutput stream)
        throws IOException
    {
        stream.writeInt(getStart());
        stream.writeInt(getEnd());
    }
}
