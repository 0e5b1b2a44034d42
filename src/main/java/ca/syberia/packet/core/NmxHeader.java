package ca.syberia.packet.core;

import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.TokenDictionary;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.util.ByteArray;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Date;

/**
 * Common operations on all headers.
 */
public interface NmxHeader
{
	public int getSeqNo();

    /**
     * Returns record time in milliseconds since epoch
     * @return record time in milliseconds since epoch
     */
	public long getTime();
	public Date getDate();

	public InstrumentId getDataSource()
		throws NPException;

	public TokenDictionary getTokens();

	/**
	 * This is the header's byte length, which the packet also uses as the offset to its first
	 * payload.
	 */
	public int getSize();
	public ExtensionHeaderBlock getExtHdrBlock();

	/**
	 * True if the packet has a meta band, whose packets describe its data.
	 */
	public boolean hasMetaBand();

	/**
	 * The band of the packet's meta packets, or null when it has none.
	 */
	public BandId getMetaBandId();

	public void write (DataOutput out)
		throws IOException;

	/**
	 * The packet calls this after rebuilding its bytes, so the header reads from the new array.
	 */
	public void setByteArray(ByteArray array);
}
