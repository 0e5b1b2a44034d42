package ca.syberia.packet;

import ca.syberia.util.InvalidInputException;
import ca.syberia.util.LittleEndian;

/**
 * A command to an HRD (or a repeater). The packet is 26 bytes: the command type (byte 0), the
 * time in seconds (little-endian int at 1) and the instrument id (little-endian short at 5); the
 * bytes from 7 on belong to the command.
 */
public class HrdCommandPacket extends Packet
{
    /**
     * The message type of commands.
     */
    public static final int MSG_TYPE = 2;

    public static final int PACKET_LENGTH = 26;

    static final int OFFSET_TO_CMDTYPE = 0;
    static final int OFFSET_TO_TIME = 1;
    static final int OFFSET_TO_ID = 5;
    static final int OFFSET_TO_BODY = 7;

    /**
     * The bytes of the command.
     */
    protected byte[] packet;

    public HrdCommandPacket(int timeSecs, int instrumentID, int cmdType)
    {
        packet = new byte[PACKET_LENGTH];
        packet[OFFSET_TO_CMDTYPE] = (byte)cmdType;
        LittleEndian.writeInt(packet, OFFSET_TO_TIME, timeSecs);
        LittleEndian.writeShort(packet, OFFSET_TO_ID, (short)instrumentID);
    }

    /**
     * @exception InvalidInputException if the buffer holds no command.
     * @see #readFrom(byte[], int, int)
     */
    public HrdCommandPacket(byte[] buffer, int offset, int length) throws InvalidInputException
    {
        readFrom(buffer, offset, length);
    }

    /**
     * The command type at offset in the buffer.
     */
    public static int readCommandType(byte[] buffer, int offset)
    {
        return buffer[offset + OFFSET_TO_CMDTYPE] & 0xff;
    }

    public int getDataType()
    {
        return MSG_TYPE;
    }

    public int getDataLength()
    {
        return PACKET_LENGTH;
    }

    public void writeTo(byte[] dest, int offset)
    {
        System.arraycopy(packet, 0, dest, offset, PACKET_LENGTH);
    }

    /**
     * Reads the first PACKET_LENGTH bytes.
     */
    public void readFrom(byte[] buffer, int offset, int length) throws InvalidInputException
    {
        if (buffer == null || offset < 0 || length < PACKET_LENGTH || buffer.length - offset < PACKET_LENGTH)
        {
            throw new InvalidInputException("HrdCommandPacket: " + length + " bytes");
        }
        packet = new byte[PACKET_LENGTH];
        System.arraycopy(buffer, offset, packet, 0, PACKET_LENGTH);
    }

    public int getCommandType()
    {
        return packet[OFFSET_TO_CMDTYPE] & 0xff;
    }

    public int getTimeSecs()
    {
        return LittleEndian.readInt(packet, OFFSET_TO_TIME);
    }

    public int getInstrumentID()
    {
        return LittleEndian.readShort(packet, OFFSET_TO_ID) & 0xffff;
    }

    public String getInstrumentName()
    {
        return Instrument.getNameOf(getInstrumentID());
    }

    /**
     * The type of the packets the command is about; the command type itself unless a command says
     * otherwise.
     */
    public int getKeyType()
    {
        return getCommandType();
    }

    /**
     * The channel the command is about; channel 0 unless a command says otherwise.
     */
    public int getChannel()
    {
        return 0;
    }

    /**
     * The key of the stream the command is about.
     */
    public int getKey()
    {
        return ChannelKey.getKeyOf(getKeyType(), getChannel(), getInstrumentID());
    }

    public String toString()
    {
        return "HrdCommand " + getCommandType() + " for " + getInstrumentName();
    }
}
