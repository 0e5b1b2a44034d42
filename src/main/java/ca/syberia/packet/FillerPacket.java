package ca.syberia.packet;

import ca.syberia.util.InvalidInputException;

/**
 * An NMXP filler packet, sent to keep a stream's sequence numbers going; it carries no data.
 */
public class FillerPacket extends NmxPacket
{
    public static final int PACKET_TYPE = 9;
    public static final String SUBTYPE_NAME = "Filler";

    public FillerPacket(byte[] buffer, int oldestAvailable) throws InvalidInputException
    {
        super(buffer, oldestAvailable);
    }

    public FillerPacket(byte[] buffer, int offset, int length) throws InvalidInputException
    {
        super(buffer, offset, length);
    }

    public String getSubTypeName()
    {
        return SUBTYPE_NAME;
    }
}
