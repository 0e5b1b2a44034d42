package ca.syberia.range;

/**
 * Makes ranges of its own kind from contiguous and separate packet ranges.
 */
public interface PacketRangeLoader<P extends PacketRangeIF>
{
    public P createContiguous(PacketRangeIF range);

    public P createSeparate(PacketRangeIF range);
}
