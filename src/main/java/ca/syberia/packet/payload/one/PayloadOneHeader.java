/*
 * Reads, measures and writes a payload header laid out as an unsigned big-endian 16-bit size, then
 * a name field at byte 2, a type field right after the name, and an extension header block right
 * after the type. The static helpers walk this layout in a raw buffer by chaining lengths: the
 * name's byte size gives the type's offset, and the type's byte size gives the block's offset. The
 * block's leading unsigned short is its size. Instance methods either parse from a stream or sum
 * sizes from the in-memory name, type and extension headers. writePayloadHeader emits the fields
 * in the same order the readers walk them.
 */
package ca.syberia.packet.payload.one;

import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.Token;
import ca.syberia.packet.core.ExtensionHeader;
import ca.syberia.packet.payload.core.AbstractPayloadHeader;
import ca.syberia.packet.payload.core.Payload;
import ca.syberia.util.BigEndian;
import ca.syberia.util.ByteArray;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class PayloadOneHeader extends AbstractPayloadHeader
{
    /**
     * Byte offsets from the payload start: the unsigned 16-bit size fills bytes 0 and 1, so the
     * name field begins at byte 2.
     */
    private static final int OFFSET_TO_SIZE = 0;
    private static final int OFFSET_TO_NAME = 2;

    public PayloadOneHeader(Payload payload, ByteArray guts,

            int offsetToPayload)
    {
        super(payload, guts, offsetToPayload);
    }

    /**
     * Leaves the stream positioned at the name field, which is the first thing loadHeader reads.
     */
    public PayloadOneHeader(Payload payload, DataInput stream)
            throws IOException
    {
        super(payload);
        setPayloadSize(stream.readUnsignedShort());
    }

    public PayloadOneHeader(Payload payload)
    {
        super(payload);
    }

    /**
     * Reads from just after the size field, which the stream constructor has already consumed, so
     * bytesRead leaves out those 2 bytes; the stored header size counts them.
     */
    protected int loadHeader(DataInput stream) throws IOException
    {
        int bytesRead = 0;

        // read name and type
        setName(NmxFieldFactory.load(stream));
        bytesRead += getName().getByteSize();
        NmxField type = NmxFieldFactory.load(stream);
        verifyType(type);
        bytesRead += type.getByteSize();

        // read extension header block
        bytesRead += loadExtensionHeaderBlock(stream);

        setPayloadHeaderSize(OFFSET_TO_NAME + bytesRead);

        return bytesRead;
    }

    /**
     * Measures a header already in a buffer by chaining field lengths. A null name is counted as
     * the size of an empty-string field. The extension block size comes from the unsigned short at
     * the block start, and 2 more bytes are added on top of it.
     */
    protected int getPayloadHeaderSize(ByteArray guts, int payloadOffset)
    {
        int size;
        int nameSize = 1;

        NmxField name = getName(guts, payloadOffset);
        if (name == null)
            nameSize = NmxField.getByteSize("");
        else
            nameSize = name.getByteSize();

        size = OFFSET_TO_NAME
                + nameSize
                + getType(guts, payloadOffset).getByteSize()
                + PayloadOneHeader.getExtHdrBlkSize(guts, payloadOffset) + 2;

        return size;
    }

    /**
     * Uses the same sum as the buffer version, but from the in-memory fields: for example, with a
     * 5-byte name, a 4-byte type and a 10-byte extension block, the header is 2 + 5 + 4 + 10 + 2 =
     * 23 bytes.
     */
    protected int calculateHeaderSize(int bodySize)
    {
        int size;
        int nameSize = 1;

        NmxField name = getName();
        if (name == null)
            nameSize = NmxField.getByteSize("");
        else
            nameSize = name.getByteSize();

        size = OFFSET_TO_NAME + nameSize + getType().getByteSize()
                + getExtensionHeaderBlockSize() + 2;

        return size;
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
        return NmxFieldFactory.load(guts, payloadOffset
                + getOffsetToType(guts, payloadOffset));
    }

    static NmxField getType(byte[] guts, int payloadOffset)
    {
        return NmxFieldFactory.load(guts, payloadOffset
                + getOffsetToType(guts, payloadOffset));
    }

    /**
     * The field order here must match what loadHeader and the offset helpers expect. writeShort
     * keeps only the low 16 bits of payloadSize. A null name goes out as the blank token, so the
     * type still follows a name field.
     */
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
        return getOffsetToExtHdrBlk(guts, offset);
    }

    /**
     * Besides the base class's bookkeeping, this grows the extension block size by the new
     * header's size.
     */
    protected void addExtensionHdrNoReset(ExtensionHeader hdr)
    {
        super.addExtensionHdrNoReset(hdr);
        incrementExtHdrBlkSize(hdr.size());
    }

    /**
     * The unsigned big-endian short at the start of the block is taken as the block size.
     */
    static int getExtHdrBlkSize(ByteArray guts, int offset)
    {
        return BigEndian.readUShort(guts, getOffsetToExtHdrBlk(guts, offset));
    }

    static int getOffsetToExtHdrBlk(ByteArray guts, int offset)
    {
        return getOffsetToType(guts, offset) + getTypeLength(guts, offset);
    }

    /**
     * Returns an absolute buffer offset. With the payload at 10 and a 5-byte name, the type starts
     * at 2 + 10 + 5 = 17; a 4-byte type then puts the extension block at 21.
     */
    static int getOffsetToType(ByteArray guts, int offset)
    {
        return OFFSET_TO_NAME + offset + getNameLength(guts, offset);
    }

    static int getOffsetToType(byte[] guts, int offset)
    {
        return OFFSET_TO_NAME + offset + getNameLength(guts, offset);
    }

    static int getNameLength(ByteArray guts, int offset)
    {
        return NmxField.getByteSize(guts, OFFSET_TO_NAME + offset);
    }

    static int getNameLength(byte[] guts, int offset)
    {
        return NmxField.getByteSize(guts, OFFSET_TO_NAME + offset);
    }

    /**
     * Measures the type field found at the absolute offset that getOffsetToType computes.
     */
    static int getTypeLength(ByteArray guts, int offset)
    {
        int typeLength = NmxField.getByteSize(guts, getOffsetToType(guts,
                offset));
        return typeLength;

    }

}
