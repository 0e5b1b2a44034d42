package ca.syberia.packet.payload.two;

import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.Token;
import ca.syberia.packet.payload.core.AbstractPayloadHeader;
import ca.syberia.packet.payload.core.Payload;
import ca.syberia.util.BigEndian;
import ca.syberia.util.ByteArray;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Header of the payloads of version two packets. From the payload start: a 2-byte unsigned size
 * of the whole payload, the name field, the type field, then the extension header block, whose
 * leading unsigned short holds its byte size. The body follows. Name and type vary in length, so
 * each later offset is found by parsing the fields before it.
 */
public class PayloadTwoHeader extends AbstractPayloadHeader
{
	private static final int OFFSET_TO_SIZE = 0;
	private static final int OFFSET_TO_NAME = 2;

	public PayloadTwoHeader(Payload payload, ByteArray guts, int offsetToPayload)
	{
		super(payload, guts, offsetToPayload);
	}

	/**
	 * Reads the size word from the stream.
	 */
	public PayloadTwoHeader(Payload payload, DataInput stream)
		throws IOException
	{
		super(payload);
		setPayloadSize(stream.readUnsignedShort());
	}

	public PayloadTwoHeader(Payload payload)
	{
		super(payload);
	}

	/**
	 * Reads name, type and extension header block from just after the size word.
	 *
	 * @return the bytes read, the size word not included
	 */
	protected int loadHeader(DataInput stream)
		throws IOException
	{
		setName(NmxFieldFactory.load(stream));
		int bytesRead = getName().getByteSize();
		NmxField type = NmxFieldFactory.load(stream);
		verifyType(type);
		bytesRead += type.getByteSize();
		bytesRead += loadExtensionHeaderBlock(stream);
		setPayloadHeaderSize(OFFSET_TO_NAME + bytesRead);
		return bytesRead;
	}

	protected int getPayloadHeaderSize(ByteArray guts, int payloadOffset)
	{
		int offsetToBlockSize = getOffsetToExtHdrBlkSize(guts, payloadOffset);
		return offsetToBlockSize + 2 + BigEndian.readUShort(guts, offsetToBlockSize) - payloadOffset;
	}

	protected int calculateHeaderSize(int bodySize)
	{
		NmxField name = getName();
		int nameSize = (name == null) ? Token.BLANK_TOKEN.getByteSize() : name.getByteSize();
		return OFFSET_TO_NAME + nameSize + getType().getByteSize() + 2 + getExtensionHeaderBlockSize();
	}

	protected int getSize(ByteArray guts, int payloadOffset)
	{
		return BigEndian.readUShort(guts, payloadOffset + OFFSET_TO_SIZE);
	}

	protected NmxField getName(ByteArray guts, int payloadOffset)
	{
		return NmxFieldFactory.load(guts, payloadOffset + OFFSET_TO_NAME);
	}

	protected NmxField getType(ByteArray guts, int payloadOffset)
	{
		return readType(guts, payloadOffset);
	}

	protected void writePayloadHeader(int payloadSize, DataOutput stream)
		throws IOException
	{
		stream.writeShort(payloadSize);
		if (getName() == null)
			Token.BLANK_TOKEN.write(stream);
		else
			getName().write(stream);
		getType().write(stream);
		writeExtensionHeaders(stream);
	}

	protected int getOffsetToExtensionHeaderBlock(ByteArray guts, int offset)
	{
		return getOffsetToExtHdrBlkSize(guts, offset);
	}

	/**
	 * The type of the payload at offset in guts.
	 */
	public static NmxField readType(ByteArray guts, int offset)
	{
		return NmxFieldFactory.load(guts, getOffsetToType(guts, offset));
	}

	/**
	 * The type of the payload at offset in guts.
	 */
	public static NmxField readType(byte[] guts, int offset)
	{
		return readType(new ByteArray(guts), offset);
	}

	/**
	 * Offset in guts of the type field: after the size word and the name.
	 */
	private static int getOffsetToType(ByteArray guts, int offset)
	{
		return offset + OFFSET_TO_NAME + NmxField.getByteSize(guts, offset + OFFSET_TO_NAME);
	}

	/**
	 * Offset in guts of the extension header block's size word: after the type.
	 */
	private static int getOffsetToExtHdrBlkSize(ByteArray guts, int offset)
	{
		int offsetToType = getOffsetToType(guts, offset);
		return offsetToType + NmxField.getByteSize(guts, offsetToType);
	}
}
