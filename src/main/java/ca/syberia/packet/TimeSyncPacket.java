package ca.syberia.packet;

import ca.syberia.util.InvalidInputException;
import ca.syberia.util.LittleEndian;

import java.util.Arrays;

public class TimeSyncPacket extends NmxPacket {
    // This type
    public final static int PACKET_TYPE = 0x04;
    public final static String SUBTYPE_NAME = "TimeSync";

    /**
     * Create a TimeSyncPacket from a byte buffer.
     * @param b the data buffer.
     * @param oldest index of the element of b that is the start of the packet.
     * @throws InvalidInputException if packet data is invalid.
     */
    public TimeSyncPacket(byte[] b, int oldest) throws InvalidInputException {
        super(b, oldest);
    }
    /**
     * Create a TimeSyncPacket from a byte buffer.
     * @param b the data buffer.
     * @param offset index of the element of b that is the start of the packet.
     * @param length the number of bytes that are part of the packet.
     * @throws InvalidInputException if packet data is invalid.
     */
    public TimeSyncPacket(byte[] b, int offset, int length) throws InvalidInputException {
        super(b, offset, length);
    }

    /**
     * Construct a TimeSync packet for an instrument and time.
     * @param instID the instrument id.
     * @param time  The time to set
     * @param nBundles the number of bundles for the packet.  If this amount is
     *  less then 1 then 1 bundle is assumed.
     * @throws InvalidInputException if packet data is invalid.
     */
    public TimeSyncPacket(int instID, double time, int nBundles)
                    throws InvalidInputException {
        super(createTimeSync(instID, time, nBundles), 0);
    }
    protected static byte[] createTimeSync(int instID, double time, int nBundles) {
      // min of 1 bundle
        if (nBundles < 1)
            nBundles = 1;
        // One header bundle plus nBundles data bundles, 17 bytes each. nBundles=1 gives 34 bytes.
        byte [] buffer = new byte[17*(nBundles+1)];
        Arrays.fill(buffer, (byte)0);
        buffer[0] = (byte)PACKET_TYPE;
        // time in ten-thousandths of a second, rounded
        long time10kths = (long)(time*10000 + 0.5);
        // For example, 12.34567 s becomes 123457, so 12 is written at byte 1 and 3457 at byte 5.
        // For non-negative times the fraction stays within 0..9999, so it fits the short.
        long timesec = time10kths/10000;
        long timefrac = time10kths - 10000*timesec;
        LittleEndian.writeInt(buffer, 1, (int)timesec);
        LittleEndian.writeShort(buffer, 5, (short)timefrac);
        // Only the low 16 bits of instID are kept.
        LittleEndian.writeShort(buffer, 7, (short)instID);
        // The first data bundle begins with 9. Every other bundle byte stays zero.
        buffer[17] = (byte)9;
        return buffer;
    }

    /**
     * Get the fractional seconds of the time.
     */
    public int getTimeFraction() {
	// Ten-thousandths of a second, as stored at byte 5 by createTimeSync.
	return LittleEndian.readShort(guts, 5);
    }
    /** {@inheritDoc} */
    public String getSubTypeName() { return(SUBTYPE_NAME); }

    /** {@inheritDoc} */
    public String toString() {
	return getInstrumentName() +
	    "-" + getSubTypeName() +	
	    " @ " + getPacketTimeString();
    }
}
