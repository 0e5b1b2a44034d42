package ca.syberia.packet;

import ca.syberia.util.InvalidInputException;

/**
 * State-of-health packet made of 17-byte bundles. Its channel is always SOH_CHANNEL and its length
 * must pass isLengthOk.
 */
public class SohPacket extends NmxPacket {
    /** {@inheritDoc} */
    protected boolean isLengthOk(int pktLength) {
	// whole 17-byte bundles, more than one and at most 60
	return (pktLength > 17 && pktLength <= 1020 &&
		(pktLength % 17) == 0);
    }

    // This type
    public final static int PACKET_TYPE = 0x02;
    public final static String SUBTYPE_NAME = "Soh";
    public final static int FILE_TAG = 0x002c;
    public final static int SOH_CHANNEL = 0;

    /** {@inheritDoc} */
    public int getChannel() { return(SOH_CHANNEL); }
    /** {@inheritDoc} */
    public String getSubTypeName() { return(SUBTYPE_NAME); }

    /**
     * Create an SohPacket from a byte buffer.
     * @param b the data buffer.
     * @param oldest index of the element of b that is the start of the packet.
     * @throws InvalidInputException if packet data is invalid.
     */
    public SohPacket(byte[] b, int oldest) throws InvalidInputException {
	super(b, oldest);
    }
    /**
     * Create an SohPacket from a byte buffer.
     * @param b the data buffer.
     * @param offset index of the element of b that is the start of the packet.
     * @param length the number of bytes that are part of the packet.
     * @throws InvalidInputException if packet data is invalid.
     */
    public SohPacket(byte[] b, int offset, int length) throws InvalidInputException {
	super(b, offset, length);
    }

    /**
     * Get a byte array containing a single bundle.
     * @param n the absolute number of the bundle.
     * @return a byte array filled with the data of the bundle.
     */
    public byte[] getBundle(int n) {
	byte[] bb = new byte[17];
	// Bundle n starts n*17 bytes into guts. For example, n=2 copies guts[34] through guts[50]. n
	// is not range-checked, so it must be below packet length / 17, or the copy throws
	// ArrayIndexOutOfBoundsException.
	int oldest = n*17;
	for (int i=0; i < 17; i++)
	    bb[i] = guts[oldest+i];
	return bb;
    }

    /** {@inheritDoc} */
    public String toString() {
	return getInstrumentName() +
			  "-" + getSubTypeName() +
	    	":" + getSequenceNumber() +
	    	" bundles:" + getNumBundles() +
            	" @ " + getPacketTimeString();
    }

}
