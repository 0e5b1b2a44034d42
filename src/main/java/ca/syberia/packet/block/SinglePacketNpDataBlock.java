/*
 * Presents one already-decoded packet as a block: its bytes are the packet's own byte array or,
 * when it has none, what the packet writes, and the packet is handed out once, with the next
 * offset jumping from 0 to the block's full length.
 */
package ca.syberia.packet.block;

import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.util.ByteArray;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A block of one packet already decoded: the packet itself is handed out, and the block's bytes
 * are the ones it writes.
 */
public class SinglePacketNpDataBlock extends NpDataBlock
{
	private final NPPacket m_packet;
	private boolean m_taken = false;

	public SinglePacketNpDataBlock(NPPacket packet)
	{
		super(getBytes(packet));
		m_packet = packet;
	}

	/**
	 * Static because it runs inside the super call, before this block's fields exist.
	 */
	private static ByteArray getBytes(NPPacket packet)
	{
		if (packet.getByteArray() != null)
			return packet.getByteArray();
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream(packet.getSize());
			DataOutputStream stream = new DataOutputStream(bytes);
			packet.write(stream);
			stream.flush();
			return new ByteArray(bytes.toByteArray());
		}
		catch (IOException e) {
			// An IOException here surfaces as NPException from the constructor.
			throw new NPException("Could not write packet", e);
		}
	}

	public boolean hasNextPacket()
	{
		return !m_taken;
	}

	public NPPacket getNextPacket()
		throws NPException
	{
		if (m_taken)
			throw new NPException("No more packets in block");
		m_taken = true;
		return m_packet;
	}

	public int getNextOffset()
	{
		// 0 before the packet is taken and the whole length after; there is no offset in between.
		return m_taken ? getLength() : 0;
	}

	public int getOffsetToEndOfLastValidPacket()
	{
		return getLength();
	}
}
