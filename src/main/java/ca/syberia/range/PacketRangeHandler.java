package ca.syberia.range;

/**
 * Handles the ranges of a PacketRangeList one by one (PacketRangeList.processRanges).
 */
public interface PacketRangeHandler<P extends PacketRange>
{
    /**
     * Returned by handle to stop at this range; any other value goes on to the next range.
     */
    public static final int STOP = 2;

    public int handle(P range);
}
