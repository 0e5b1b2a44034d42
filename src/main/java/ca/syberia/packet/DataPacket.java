package ca.syberia.packet;

import ca.syberia.util.InvalidInputException;
import ca.syberia.util.LittleEndian;
import ca.syberia.util.NMXPDataBundles;

/**
 * An NMXP compressed data packet. After the common header, byte 13 holds the sample rate index
 * (high 5 bits) and the channel (low 3 bits), and bytes 14 to 16 the sample before the packet (a
 * 24-bit little-endian int). Each following bundle holds a compression byte and four blocks of 4
 * bytes of differences between successive samples, as NMXPDataBundles reads them.
 */
public class DataPacket extends NmxPacket
{
    public static final int PACKET_TYPE = 1;

    static final int OFFSET_TO_CHANNEL = 13;
    static final int OFFSET_TO_FIRST_SAMPLE = 14;

    private NMXPDataBundles bundles;

    public DataPacket(byte[] buffer, int oldestAvailable) throws InvalidInputException
    {
        super(buffer, oldestAvailable);
    }

    public DataPacket(byte[] buffer, int offset, int length) throws InvalidInputException
    {
        super(buffer, offset, length);
    }

    public int getChannel()
    {
        return guts[OFFSET_TO_CHANNEL] & 0x07;
    }

    public int getSampleRateIndex()
    {
        return (guts[OFFSET_TO_CHANNEL] >> 3) & 0x1f;
    }

    /**
     * Samples per second, 0 if the packet's index names no rate.
     */
    public int getSampleRate()
    {
        return SampleRateTable.getRate(getSampleRateIndex());
    }

    /**
     * The sample before the first sample of this packet.
     */
    public int getPreviousSample()
    {
        return LittleEndian.readInt24(guts, OFFSET_TO_FIRST_SAMPLE);
    }

    public String getSubTypeName()
    {
        return String.valueOf(getChannel());
    }

    /**
     * The compressed samples of the packet: the bundles after the header, from the sample before
     * the packet.
     */
    public synchronized NMXPDataBundles getBundles()
    {
        if (bundles == null)
        {
            byte[] data = new byte[guts.length - BUNDLE_SIZE];
            System.arraycopy(guts, BUNDLE_SIZE, data, 0, data.length);
            bundles = new NMXPDataBundles();
            bundles.setData(getPreviousSample(), data);
        }
        return bundles;
    }

    /**
     * The samples of the packet.
     */
    public int[] getData()
    {
        return getBundles().getSamples();
    }

    /**
     * The compressed samples, as getBundles() gives them.
     */
    public NMXPDataBundles getDataAsObject()
    {
        return getBundles();
    }

    public int getNumSamples()
    {
        return getBundles().getNumSamples();
    }

    public String toString()
    {
        return getInstrumentName() + "-" + getSubTypeName() + ":" + getSequenceNumber() + " " + getSampleRate()
            + "sps @ " + getPacketTimeString();
    }
}
