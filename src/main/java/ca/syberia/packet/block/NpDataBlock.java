package ca.syberia.packet.block;

import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.util.ByteArray;
import ca.syberia.util.Sizable;

/**
 * A block of received bytes holding NP packets one after the other, read one packet at a time;
 * bytes that do not start a known packet are skipped. Its size in memory is the size of its bytes.
 */
public class NpDataBlock extends ca.syberia.packet.np.core.NpDataBlock implements Sizable
{
	private final ByteArray m_bytes;

	public NpDataBlock(ByteArray block)
	{
		super(block);
		m_bytes = block;
	}

	public NpDataBlock(byte[] block)
	{
		this(new ByteArray(block));
	}

	/**
	 * The next packet of the block.
	 *
	 * @throws NPException when there is none
	 */
	public NPPacket getNextNpPacket()
		throws NPException
	{
		return getNextPacket();
	}

	/**
	 * A copy of length bytes of the block from offset.
	 *
	 * @throws ArrayIndexOutOfBoundsException when the block is shorter
	 */
	public byte[] getRawBytes(int offset, int length)
	{
		return m_bytes.get(offset, offset + length);
	}

	public int sizeof()
	{
		return getLength();
	}
}
