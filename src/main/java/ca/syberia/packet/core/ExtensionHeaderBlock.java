package ca.syberia.packet.core;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The extension headers of a header. On the wire the block is an unsigned 16-bit byte count
 * followed by that many bytes of extension headers, one encoded triple after the other.
 */
public class ExtensionHeaderBlock
{
	private final List m_extHeaders = new ArrayList();

	/**
	 * An empty block.
	 */
	public ExtensionHeaderBlock()
	{
	}

	/**
	 * Reads the extension headers of the given header that fill blockSize bytes of the stream; the
	 * stream is positioned after the block size word.
	 */
	public ExtensionHeaderBlock(NmxHeader header, DataInput stream, int blockSize)
		throws IOException
	{
		int bytesRead = 0;
		while (bytesRead < blockSize) {
			ExtensionHeader extHeader = new ExtensionHeader(header, stream);
			m_extHeaders.add(extHeader);
			bytesRead += extHeader.size();
		}
	}

	/**
	 * The number of extension headers in the block.
	 */
	public int size()
	{
		return m_extHeaders.size();
	}

	/**
	 * The extension headers themselves, not a copy: removing one through this list removes it from
	 * the block.
	 */
	public List getExtHeaders()
	{
		return m_extHeaders;
	}

	/**
	 * Adds an extension header unless an equal one is already there.
	 *
	 * @return true if it was added
	 */
	public boolean add(ExtensionHeader extHeader)
	{
		if (extHeader == null || m_extHeaders.contains(extHeader))
			return false;
		return m_extHeaders.add(extHeader);
	}

	/**
	 * The byte size of the extension headers, not counting the block size word.
	 */
	public int getByteSize()
	{
		int size = 0;
		for (Iterator it = m_extHeaders.iterator(); it.hasNext(); )
			size += ((ExtensionHeader) it.next()).size();
		return size;
	}

	/**
	 * Writes the block size word and then the extension headers.
	 */
	public void write(DataOutput stream)
		throws IOException
	{
		stream.writeShort(getByteSize());
		for (Iterator it = m_extHeaders.iterator(); it.hasNext(); )
			((ExtensionHeader) it.next()).write(stream);
	}

	public boolean equals(Object obj)
	{
		return obj instanceof ExtensionHeaderBlock
			&& m_extHeaders.equals(((ExtensionHeaderBlock) obj).m_extHeaders);
	}

	public int hashCode()
	{
		return m_extHeaders.hashCode();
	}
}
