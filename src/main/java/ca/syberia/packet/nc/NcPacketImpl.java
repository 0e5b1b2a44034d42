package ca.syberia.packet.nc;

import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.util.BigEndian;
import ca.syberia.util.ByteArray;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The NC packet, seen through {@link NcPacket}.
 */
public class NcPacketImpl extends NCPacket implements NcPacket
{
	/**
	 * The packet at the start of buffer.
	 */
	public NcPacketImpl(ByteArray buffer)
	{
		super(buffer);
	}

	/**
	 * The packet of at most length bytes at offset in buffer.
	 */
	public NcPacketImpl(byte[] buffer, int offset, int length)
	{
		super(buffer, offset, length);
	}

	/**
	 * A new packet without payloads.
	 */
	public NcPacketImpl(int seqNo, long time, short httpCode, NmxField command, InstrumentId source)
	{
		super(seqNo, time, httpCode, command, source);
	}

	public NmxField getNcCommand()
	{
		return getCommand();
	}

	public boolean isNcResponse()
	{
		return isResponse();
	}

	public void validateAsResponse()
		throws NPException
	{
		validate();
		if (!isResponse())
			throw new NPException("NC packet is not a response: HTTP code " + getHttpCode());
	}

	public byte[] getCopyOfPacketAsBytes()
		throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(getSize());
		DataOutputStream stream = new DataOutputStream(bytes);
		write(stream);
		stream.flush();
		return bytes.toByteArray();
	}

	/**
	 * The size of the NC packet at offset in guts, read from its size field.
	 */
	public static int getSize(byte[] guts, int offset)
	{
		int version = BigEndian.readUShort(guts, offset);
		return BigEndian.readUShort(guts, offset + NCHeader.getOffsetToSize(version));
	}
}
