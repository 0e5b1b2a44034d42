package ca.syberia.packet.core;

import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.util.BigEndian;
import ca.syberia.util.ByteArray;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * What the NP and NC headers share: the extension header block. The block is read from the
 * header's bytes on first use, and once headers are added the in-memory block is the authority
 * until the header is written and rebound to new bytes.
 */
public abstract class AbstractNmxHeader implements NmxHeader
{
	/**
	 * Null until loaded from the bytes or first changed.
	 */
	private ExtensionHeaderBlock m_extHdrBlock;

	/**
	 * -1 means not yet known.
	 */
	private int m_extHdrBlkSize = -1;

	public abstract ByteArray getByteArray();

	public abstract void setByteArray(ByteArray guts);

	/**
	 * Copies every field out of the bytes, then drops them, so the header is written from its
	 * fields from then on.
	 */
	public abstract void resetByteArray();

	public abstract int getSize();

	/**
	 * True if the header's layout holds an extension header block.
	 */
	public abstract boolean hasExtensionHeaderBlock();

	/**
	 * Offset, from the header start, of the block size word.
	 */
	public abstract int getOffsetToExtHdrBlkSize();

	/**
	 * The band of the packet's meta packets; null for a packet that has none, like a command.
	 */
	public BandId getMetaBandId()
	{
		return null;
	}

	public boolean hasMetaBand()
	{
		return getMetaBandId() != null;
	}

	/**
	 * Checks that the fields can be decoded; the extension headers are parsed here.
	 */
	public void validate()
		throws NPException
	{
		getExtHeaders();
	}

	/**
	 * Offset, from the header start, of the first extension header: just after the size word.
	 */
	protected int getOffsetToExtHdrBlk()
	{
		return getOffsetToExtHdrBlkSize() + 2;
	}

	/**
	 * The byte size of the extension headers, not counting the block size word.
	 */
	public int getExtHdrBlkSize()
	{
		if (m_extHdrBlkSize < 0) {
			if (m_extHdrBlock != null)
				m_extHdrBlkSize = m_extHdrBlock.getByteSize();
			else if (getByteArray() != null && hasExtensionHeaderBlock())
				m_extHdrBlkSize = BigEndian.readUShort(getByteArray(), getOffsetToExtHdrBlkSize());
			else
				m_extHdrBlkSize = 0;
		}
		return m_extHdrBlkSize;
	}

	/**
	 * The extension header block, read from the bytes if need be. Never null.
	 */
	public synchronized ExtensionHeaderBlock getExtHdrBlock()
	{
		if (m_extHdrBlock == null) {
			if (getByteArray() != null && hasExtensionHeaderBlock()) {
				int blockSize = getExtHdrBlkSize();
				DataInputStream stream = new DataInputStream(
					getByteArray().getInputStream(getOffsetToExtHdrBlk(), blockSize));
				try {
					m_extHdrBlock = new ExtensionHeaderBlock(this, stream, blockSize);
				}
				catch (IOException e) {
					throw new NPException("Could not read all ExtensionHeaders!", e);
				}
			}
			else {
				m_extHdrBlock = new ExtensionHeaderBlock();
			}
		}
		return m_extHdrBlock;
	}

	/**
	 * The extension headers, in block order. Never null.
	 */
	public List getExtHeaders()
	{
		return getExtHdrBlock().getExtHeaders();
	}

	/**
	 * Adds an extension header unless an equal one is present. The header's bytes are dropped,
	 * since the block changes size.
	 *
	 * @return true if the header was changed, so the packet must drop its bytes too
	 */
	public synchronized boolean addExtHeader(ExtensionHeader extHeader)
	{
		if (extHeader == null)
			return false;
		extHeader.setHeader(this);
		if (getExtHeaders().contains(extHeader))
			return false;
		if (getByteArray() != null)
			resetByteArray();
		getExtHdrBlock().add(extHeader);
		m_extHdrBlkSize = -1;
		return true;
	}

	/**
	 * Copies the extension headers of another header into this one, relative to this header's
	 * data source.
	 */
	protected void copyExtHdrs(NmxHeader source)
	{
		ExtensionHeaderBlock block = new ExtensionHeaderBlock();
		for (Iterator it = source.getExtHdrBlock().getExtHeaders().iterator(); it.hasNext(); )
			block.add(new ExtensionHeader(this, (ExtensionHeader) it.next()));
		m_extHdrBlock = block;
		m_extHdrBlkSize = -1;
	}

	/**
	 * Forgets the extension headers read from earlier bytes, so they are read again from the new
	 * ones.
	 */
	protected void resetExtHdrs(ByteArray guts)
	{
		m_extHdrBlock = null;
		m_extHdrBlkSize = -1;
	}

	/**
	 * Extension headers are relative to the data source, so a new data source becomes their
	 * prefix.
	 */
	protected void updateDataSourceInExtHdrs(InstrumentId dataSource)
	{
		if (m_extHdrBlock == null || dataSource == null)
			return;
		for (Iterator it = m_extHdrBlock.getExtHeaders().iterator(); it.hasNext(); )
			((ExtensionHeader) it.next()).setPrefix(dataSource);
	}

	/**
	 * Reads the block size word and the extension headers that follow it, replacing those held.
	 */
	protected void loadExtHdrsFromStream(DataInput stream)
		throws IOException
	{
		int blockSize = stream.readUnsignedShort();
		m_extHdrBlock = new ExtensionHeaderBlock(this, stream, blockSize);
		m_extHdrBlkSize = blockSize;
	}

	/**
	 * Writes the block size word and the extension headers.
	 */
	protected void writeExtHdrs(DataOutput stream)
		throws IOException
	{
		getExtHdrBlock().write(stream);
	}
}
