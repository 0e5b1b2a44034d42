package ca.syberia.packet;

import ca.syberia.util.InvalidInputException;

/**
 * An NMXP log packet: after the header bundle's first 13 bytes the packet holds the text of a log
 * message, padded with zero bytes.
 */
public class LogPacket extends NmxPacket
{
    public static final int PACKET_TYPE = 5;
    public static final String SUBTYPE_NAME = "Log";
    public static final int LOG_CHANNEL = 0;

    static final int OFFSET_TO_TEXT = 13;

    public LogPacket(byte[] buffer, int oldestAvailable) throws InvalidInputException
    {
        super(buffer, oldestAvailable);
    }

    public LogPacket(byte[] buffer, int offset, int length) throws InvalidInputException
    {
        super(buffer, offset, length);
    }

    public int getChannel()
    {
        return LOG_CHANNEL;
    }

    public String getSubTypeName()
    {
        return SUBTYPE_NAME;
    }

    /**
     * The text of the log message, up to the first zero byte.
     */
    public String getMessage()
    {
        int end = OFFSET_TO_TEXT;
        while (end < guts.length && guts[end] != 0)
            end++;
        try
        {
            return new String(guts, OFFSET_TO_TEXT, end - OFFSET_TO_TEXT, "ISO-8859-1");
        }
        catch (java.io.UnsupportedEncodingException e)
        {
            throw new IllegalStateException("ISO-8859-1 is not supported", e);
        }
    }

    public String toString()
    {
        return getInstrumentName() + "-" + getSubTypeName() + ":" + getSequenceNumber() + " @ "
            + getPacketTimeString() + " " + getMessage();
    }
}
