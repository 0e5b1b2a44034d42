package ca.syberia.io;

/**
 * Takes a segment as holding data if it starts with one of the given IDs.
 */
public class HeaderSegmentValidator implements SegmentValidator
{
    private final byte[][] m_ids;

    public HeaderSegmentValidator(byte[][] ids)
    {
        m_ids = ids;
    }

    public int getHeaderLength()
    {
        int length = 0;
        for (int i = 0; i < m_ids.length; i++)
        {
            length = Math.max(length, m_ids[i].length);
        }
        return length;
    }

    public boolean isValid(byte[] segmentHeader)
    {
        return Header.whichID(segmentHeader, m_ids) >= 0;
    }
}
