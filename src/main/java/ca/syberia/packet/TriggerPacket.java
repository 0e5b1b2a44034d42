package ca.syberia.packet;

/**
 * A trigger message: what a trigger detector found in a stream.
 */
public abstract class TriggerPacket extends Packet
{
    /**
     * The message type of triggers.
     */
    public static final int MSG_TYPE = 5;

    protected TriggerPacket()
    {
    }

    public int getDataType()
    {
        return MSG_TYPE;
    }
}
