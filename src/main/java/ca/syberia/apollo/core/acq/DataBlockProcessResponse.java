/*
 * Adds a packet counter to the byte count kept by DataGrabResponse, so one result reports both the
 * bytes and the packets processed from a block.
 */
package ca.syberia.apollo.core.acq;

public class DataBlockProcessResponse extends DataGrabResponse {


	private final PacketCounter m_numPackets;


    public static final DataBlockProcessResponse EMPTY_RESPONSE = new DataBlockProcessResponse(0, new PacketCounter());


    public DataBlockProcessResponse() {
        super();
        m_numPackets = new PacketCounter();
    }


	/**
	 * Keeps the caller's counter itself rather than a copy, so later increments through
	 * incrementNumPackets show in it.
	 */
	public DataBlockProcessResponse(int bytes, PacketCounter packets) {
		super(bytes);
		m_numPackets = packets;
	}


    protected void incrementNumPackets(PacketCounter morePackets) {
        m_numPackets.increment(morePackets);
    }


	public PacketCounter getNumPackets() {
		return m_numPackets;
	}


	@Override public boolean equals(Object obj) {
		return super.equals(obj)
            && obj instanceof DataBlockProcessResponse
            && java.util.Objects.equals(((DataBlockProcessResponse)obj).getNumPackets(), getNumPackets());
	}


	/**
	 * Hashing only the parent's state stays consistent with equals, since equal responses already
	 * satisfy super.equals.
	 */
	@Override public int hashCode() {
		return super.hashCode();
	}


	@Override public String toString() {
		return super.toString() + " " + m_numPackets;
	}

}
