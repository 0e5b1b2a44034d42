package ca.syberia.packet;

import ca.syberia.util.BigEndian;
import ca.syberia.util.InvalidInputException;
import ca.syberia.util.LittleEndian;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * A packet of the NMXP format: whole bundles of 17 bytes. The first bundle is the header: the
 * packet type (low 5 bits; bit 5 marks a retransmitted packet), the time in seconds (int) and
 * ten-thousandths (short), the instrument id (short) and the sequence number (int), all
 * little-endian, then 4 bytes that depend on the type.
 * <p>
 * As a message, the packet is preceded by the sequence number of the oldest packet still
 * available before it (big-endian int).
 */
public class NmxPacket extends Packet
{
    /**
     * The message type of NMXP packets.
     */
    public static final int MSG_TYPE = 1;

    public static final int BUNDLE_SIZE = 17;

    static final int OFFSET_TO_TYPE = 0;
    static final int OFFSET_TO_SECONDS = 1;
    static final int OFFSET_TO_FRACTION = 5;
    static final int OFFSET_TO_ID = 7;
    static final int OFFSET_TO_SEQUENCE = 9;

    /**
     * The bytes before the packet in a message: the oldest available sequence number.
     */
    static final int OLDEST_SIZE = 4;

    static final int TYPE_MASK = 0x1f;
    static final int RETX_FLAG = 0x20;

    private static DateFormat timeFormat = null;

    protected byte[] guts;
    private int oldestSequence;

    /**
     * Creates a packet from a copy of the whole buffer.
     *
     * @param buffer the bytes of the packet.
     * @param oldestAvailable the sequence number of the oldest packet available before this one.
     * @exception InvalidInputException if the buffer is no packet of this kind.
     */
    public NmxPacket(byte[] buffer, int oldestAvailable) throws InvalidInputException
    {
        if (buffer == null || !isLengthOk(buffer.length))
        {
            throw new InvalidInputException(getClass().getName() + ": invalid packet length "
                                            + (buffer == null ? 0 : buffer.length));
        }
        guts = (byte[]) buffer.clone();
        oldestSequence = oldestAvailable;
    }

    /**
     * Creates a packet from a message: the oldest available sequence number, then the packet.
     *
     * @see #readFrom(byte[], int, int)
     */
    public NmxPacket(byte[] buffer, int offset, int length) throws InvalidInputException
    {
        readFrom(buffer, offset, length);
    }

    /**
     * Whether a packet of this kind may have this many bytes: whole bundles, at least one.
     */
    protected boolean isLengthOk(int pktLength)
    {
        return pktLength >= BUNDLE_SIZE && pktLength % BUNDLE_SIZE == 0;
    }

    // ========== Reading the type without a packet

    /**
     * The packet type of the message starting at offset.
     */
    public static int readTypeFrom(byte[] buffer, int offset)
    {
        return buffer[offset + OLDEST_SIZE + OFFSET_TO_TYPE] & TYPE_MASK;
    }

    /**
     * The packet type of the packet whose bytes the buffer holds.
     */
    public static int getNmxpType(byte[] buffer)
    {
        return buffer[OFFSET_TO_TYPE] & TYPE_MASK;
    }

    // ========== Message

    public int getDataType()
    {
        return MSG_TYPE;
    }

    public int getDataLength()
    {
        return OLDEST_SIZE + guts.length;
    }

    public void writeTo(byte[] dest, int offset)
    {
        BigEndian.writeInt(dest, offset, oldestSequence);
        System.arraycopy(guts, 0, dest, offset + OLDEST_SIZE, guts.length);
    }

    public void readFrom(byte[] buffer, int offset, int length) throws InvalidInputException
    {
        int packetLength = length - OLDEST_SIZE;
        if (buffer == null || offset < 0 || buffer.length < offset + length || !isLengthOk(packetLength))
        {
            throw new InvalidInputException(getClass().getName() + ": invalid packet length " + packetLength);
        }
        oldestSequence = BigEndian.readInt(buffer, offset);
        guts = new byte[packetLength];
        System.arraycopy(buffer, offset + OLDEST_SIZE, guts, 0, packetLength);
    }

    // ========== Header

    public int getType()
    {
        return guts[OFFSET_TO_TYPE] & TYPE_MASK;
    }

    public boolean isReTx()
    {
        return (guts[OFFSET_TO_TYPE] & RETX_FLAG) != 0;
    }

    public void setReTx(boolean reTx)
    {
        if (reTx)
        {
            guts[OFFSET_TO_TYPE] |= RETX_FLAG;
        }
        else
        {
            guts[OFFSET_TO_TYPE] &= ~RETX_FLAG;
        }
    }

    /**
     * Whole seconds since 1970.
     */
    public long getLongSeconds()
    {
        return LittleEndian.readInt(guts, OFFSET_TO_SECONDS) & 0xffffffffL;
    }

    /**
     * Ten-thousandths of a second after getLongSeconds().
     */
    public int getTimeFraction()
    {
        return LittleEndian.readShort(guts, OFFSET_TO_FRACTION);
    }

    /**
     * Seconds since 1970.
     */
    public double getTime()
    {
        return getLongSeconds() + getTimeFraction() / 10000.0;
    }

    public int getInstrumentID()
    {
        return LittleEndian.readShort(guts, OFFSET_TO_ID) & 0xffff;
    }

    public String getInstrumentName()
    {
        return Instrument.getNameOf(getInstrumentID());
    }

    public int getSequenceNumber()
    {
        return LittleEndian.readInt(guts, OFFSET_TO_SEQUENCE);
    }

    /**
     * The channel of the packet, or -1 for a kind of packet that has none.
     */
    public int getChannel()
    {
        return -1;
    }

    /**
     * The name of the kind of packet.
     */
    public String getSubTypeName()
    {
        return "Type" + getType();
    }

    /**
     * The key of the packet's stream: type, channel and instrument.
     */
    public int getKey()
    {
        return ChannelKey.getKeyOf(getType(), getChannel(), getInstrumentID());
    }

    public int getNumBundles()
    {
        return guts.length / BUNDLE_SIZE;
    }

    public int getOldestSequence()
    {
        return oldestSequence;
    }

    public void setOldestSequence(int oldest)
    {
        oldestSequence = oldest;
    }

    /**
     * The bytes of the packet, without the oldest sequence number.
     */
    public byte[] getBytes()
    {
        return (byte[]) guts.clone();
    }

    public String getPacketTimeString()
    {
        return getTimeString(getTime());
    }

    /**
     * The time, in seconds since 1970, as GMT date and time to the ten-thousandth of a second.
     */
    public static synchronized String getTimeString(double time)
    {
        if (timeFormat == null)
        {
            timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
        long tenThousandths = Math.round(time * 10000);
        long seconds = (long) Math.floor(tenThousandths / 10000.0);
        long fraction = tenThousandths - seconds * 10000;
        String digits = String.valueOf(10000 + fraction).substring(1);
        return timeFormat.format(new Date(seconds * 1000)) + "." + digits;
    }

    public String toString()
    {
        return getInstrumentName() + "-" + getSubTypeName() + ":" + getSequenceNumber() + " @ " + getPacketTimeString();
    }
}
