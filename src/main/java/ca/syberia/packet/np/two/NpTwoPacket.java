package ca.syberia.packet.np.two;

import ca.syberia.field.BandId;
import ca.syberia.field.NmxField;
import ca.syberia.geographic.EarthLocation;
import ca.syberia.geographic.MapLocation;
import ca.syberia.packet.np.core.AbstractNpHeader;
import ca.syberia.packet.np.core.AbstractNpPacket;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpHeader;
import ca.syberia.packet.np.core.NpStructureCache;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.packet.payload.core.AbstractPayloadFactory;
import ca.syberia.packet.payload.two.PayloadTwoFactory;
import ca.syberia.util.BigEndian;
import ca.syberia.util.ByteArray;

import java.io.DataInput;
import java.io.IOException;
import java.util.Arrays;

/**
 * NP packet of version two ('np'): an {@link NpTwoHeader} followed by payloads with version two
 * payload headers.
 */
public class NpTwoPacket extends AbstractNpPacket
{
	public static final int VERSION = 28272;

	/**
	 * Reads a packet of known size from a stream positioned just after its version.
	 */
	public NpTwoPacket(int version, int packetSize, DataInput stream)
		throws IOException
	{
		super(version, packetSize, stream);
	}

	/**
	 * Reads a packet from a stream positioned just after its version; the size is taken from the
	 * header.
	 */
	public NpTwoPacket(int version, DataInput stream)
		throws IOException
	{
		super(version, stream);
	}

	/**
	 * The packet of the given size at offset in guts.
	 */
	public NpTwoPacket(int size, ByteArray guts, int offset)
	{
		super(readVersion(guts, offset), size, guts, offset);
	}

	/**
	 * The packet at offset in guts, its layout learnt from the cache when given one.
	 */
	public NpTwoPacket(ByteArray guts, int offset, NpStructureCache structureCache)
	{
		super(guts, offset);
		setStructure(structureCache);
	}

	/**
	 * A new packet without payloads. An earth location loses its altitude, which this version does
	 * not carry.
	 */
	public NpTwoPacket(int seqNo, int metaSeqNo, long time, MapLocation location, BandId bandId, NmxField metaBandName)
	{
		setHeader(new NpTwoHeader(this, VERSION, seqNo, metaSeqNo, time, toMapLocation(location), bandId, metaBandName));
	}

	/**
	 * A new packet without payloads whose header copies the given one.
	 */
	public NpTwoPacket(NpHeader header)
	{
		setHeader(new NpTwoHeader(this, header));
	}

	/**
	 * A copy of the bytes another packet writes.
	 */
	public NpTwoPacket(NPPacket packet)
	{
		super(packet);
	}

	private static MapLocation toMapLocation(MapLocation location)
	{
		if (location instanceof EarthLocation)
			return new MapLocation(location.getLatitudeMicrodegrees(), location.getLongitudeMicrodegrees());
		return location;
	}

	protected int getCurrentVersion()
	{
		return VERSION;
	}

	protected int readSize(ByteArray buffer, int packetIndex)
	{
		return NpTwoHeader.getSize(buffer, packetIndex);
	}

	protected AbstractNpHeader createHeader(ByteArray guts)
	{
		return new NpTwoHeader(this, guts);
	}

	protected AbstractPayloadFactory getPayloadFactory()
	{
		return PayloadTwoFactory.instance();
	}

	public NPPacket createPacket(NPPacket packet)
	{
		return new NpTwoPacket(packet);
	}

	protected NPPacket createPacket(ByteArray guts, int offset)
	{
		return new NpTwoPacket(guts, offset, null);
	}

	/**
	 * Reads the rest of a packet whose version was read. The size word carries flags, and a size
	 * too large for its 13 bits is completed by the two bytes after the fixed header fields and a
	 * full band name.
	 */
	protected byte[] createByteArray(DataInput stream)
		throws IOException
	{
		int fixedSize = NpTwoHeader.DEFAULT_OFFSET_TO_SIZE_EXTENSION;
		byte[] fixed = new byte[fixedSize];
		stream.readFully(fixed, 2, fixedSize - 2);
		int sizeField = BigEndian.readUShort(fixed, 2);
		int size;
		int bytesRead = fixedSize;
		if (AbstractNpTwoSizeField.isSizeExtended(sizeField)) {
			int offsetToExtension = fixedSize;
			if (AbstractNpTwoSizeField.isFullBrdf(sizeField)) {
				// The extension follows a full band name, whose length 7 more bytes complete.
				fixed = readMore(stream, fixed, fixedSize + 7);
				offsetToExtension = NpTwoHeader.OFFSET_TO_BAND_NAME + NmxField.getByteSize(fixed, NpTwoHeader.OFFSET_TO_BAND_NAME);
			}
			fixed = readMore(stream, fixed, offsetToExtension + 2);
			size = AbstractNpTwoSizeField.getSize(sizeField, BigEndian.readUShort(fixed, offsetToExtension));
			bytesRead = fixed.length;
		}
		else {
			size = AbstractNpTwoSizeField.getUnextendedSize(sizeField);
		}
		if (size < bytesRead)
			throw new NPException("Invalid packet size: " + size);
		byte[] buffer = new byte[size];
		System.arraycopy(fixed, 0, buffer, 0, bytesRead);
		stream.readFully(buffer, bytesRead, size - bytesRead);
		return buffer;
	}

	/**
	 * The bytes read so far, followed by as many from the stream as make length in all.
	 */
	private static byte[] readMore(DataInput stream, byte[] bytes, int length)
		throws IOException
	{
		if (length <= bytes.length)
			return bytes;
		byte[] more = Arrays.copyOf(bytes, length);
		stream.readFully(more, bytes.length, length - bytes.length);
		return more;
	}
}
