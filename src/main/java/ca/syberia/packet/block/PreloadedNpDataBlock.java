package ca.syberia.packet.block;

import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpStructureCache;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.util.ByteArray;

import java.util.ArrayList;
import java.util.List;

/**
 * A block whose packets are all read when it is made, so where its last valid packet ends is
 * known before any packet is taken from it. Bytes that do not decode are skipped as in any block.
 */
public class PreloadedNpDataBlock extends NpDataBlock
{
	private final List<NPPacket> m_packets = new ArrayList<NPPacket>();

	/**
	 * For each packet, the offset just after it.
	 */
	private final List<Integer> m_offsetsAfter = new ArrayList<Integer>();

	private final int m_offsetToEndOfLastValidPacket;

	private int m_index = 0;

	/**
	 * False while the constructor reads the packets through the scanning of the block.
	 */
	private boolean m_loaded = false;

	public PreloadedNpDataBlock(ByteArray block, NpStructureCache structureCache)
	{
		super(block);
		setStructureCache(structureCache);
		int endOfLastValidPacket = 0;
		try {
			while (hasNextPacket()) {
				NPPacket packet = getNextPacket();
				m_packets.add(packet);
				endOfLastValidPacket = super.getNextOffset();
				m_offsetsAfter.add(Integer.valueOf(endOfLastValidPacket));
			}
		}
		catch (NPException e) {
			// the packets read so far are kept
		}
		m_offsetToEndOfLastValidPacket = endOfLastValidPacket;
		m_loaded = true;
	}

	public boolean hasNextPacket()
	{
		if (!m_loaded)
			return super.hasNextPacket();
		return m_index < m_packets.size();
	}

	public NPPacket getNextPacket()
		throws NPException
	{
		if (!m_loaded)
			return super.getNextPacket();
		if (!hasNextPacket())
			throw new NPException("No more packets in block");
		return m_packets.get(m_index++);
	}

	/**
	 * The offset just after the packets taken so far.
	 */
	public int getNextOffset()
	{
		if (!m_loaded)
			return super.getNextOffset();
		return m_index == 0 ? 0 : m_offsetsAfter.get(m_index - 1).intValue();
	}

	public int getOffsetToEndOfLastValidPacket()
	{
		return m_offsetToEndOfLastValidPacket;
	}
}
