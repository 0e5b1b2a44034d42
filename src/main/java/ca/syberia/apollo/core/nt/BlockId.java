/*
 * Packs an instrument id and a timestamp into one 64-bit key, with the instrument in the upper 32
 * bits and the low 32 bits of the time in the lower half, and unpacks them again for display,
 * equality and hashing.
 */
package ca.syberia.apollo.core.nt;

import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxInstrumentId;

import net.jcip.annotations.Immutable;

@Immutable
public class BlockId
{
    private static final int SHIFT_FOUR_BYTES = 32;
    private static final long INSTRUMENT_MASK = 0xFFFFFFFF00000000L;
    private static final long TIME_MASK = 0x00000000FFFFFFFFL;

    private final long m_blockId;

    //calculate blockID value
    public static long getBlockId(int instrumentId, long timestamp)
    {
        // The id is widened to long before the shift so it moves into the upper half; masking
        // keeps only the low 32 bits of the time, e.g. instrument 5 and time 0x100000007 give
        // 0x0000000500000007.
        return ((long) instrumentId << SHIFT_FOUR_BYTES) | (timestamp & 0xFFFFFFFFL);
    }

    public BlockId(InstrumentId instrumentId, long timestamp)
    {
        m_blockId = getBlockId(instrumentId.getInstrumentId(), timestamp);
    }

    public BlockId(long blockId)
    {
        m_blockId = blockId;
    }

    private static int getInstrumentId(long blockId)
    {
        long instrumentId = (blockId & INSTRUMENT_MASK);

        // An all-ones upper half maps to -1; otherwise the unsigned shift brings the upper half
        // down, e.g. 0x0000000500000007 gives 5.
        return (int)(instrumentId == INSTRUMENT_MASK ? -1 : instrumentId >>> SHIFT_FOUR_BYTES);
    }

    protected InstrumentId getInstrumentId()
    {
        return NmxInstrumentId.get(getInstrumentId(getBlockId()));
    }

    protected long getPartialTime()
    {
        return (m_blockId & TIME_MASK);
    }

    public long getBlockId()
    {
        return m_blockId;
    }

    @Override
    public String toString()
    {
        return getInstrumentId().toString() + ':' + getPartialTime();
    }

    @Override
    public boolean equals(Object another)
    {
        if (another == this)
            return true;
        
        if (!(another instanceof BlockId))
            return false;
        
        BlockId that = (BlockId) another;

        // Equality compares the decoded time and instrument objects, not the raw long.
        return (getPartialTime() == that.getPartialTime()) &&
                getInstrumentId().equals(that.getInstrumentId());
    }

    @Override
    public int hashCode()
    {
        long id = getBlockId();
        // Folds the upper and lower 32 bits together with XOR, the same scheme Long.hashCode uses.
        return (int)(id ^ (id >>> SHIFT_FOUR_BYTES));
    }
}
