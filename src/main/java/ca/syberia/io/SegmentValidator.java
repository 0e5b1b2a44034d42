package ca.syberia.io;

/**
 * Tells whether a segment holds data, from the first bytes of the segment.
 */
public interface SegmentValidator
{
    /**
     * The number of first bytes of a segment that isValid looks at.
     */
    public int getHeaderLength();

    public boolean isValid(byte[] segmentHeader);
}
