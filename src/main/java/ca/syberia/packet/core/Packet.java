package ca.syberia.packet.core;

import ca.syberia.field.BandId;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.util.ByteArray;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Anything that can be queued, streamed and written as one packet.
 */
public interface Packet
{
	/**
	 * The band this packet carries data for, or null when it belongs to no band.
	 */
	public BandId getBandId()
		throws NPException;

	public int getSeqNo();

	/**
	 * Time of the packet, in the unit of its format (nanoseconds since the epoch for NP).
	 */
	public long getTime();

	/**
	 * Number of bytes that write produces.
	 */
	public int getSize();

	/**
	 * The packet's bytes, or null when it holds none yet.
	 */
	public ByteArray getByteArray();

	public void write(DataOutput stream)
		throws IOException;
}
