package ca.syberia.packet.np.one;

import ca.syberia.field.BandId;
import ca.syberia.geographic.EarthLocation;
import ca.syberia.geographic.MapLocation;
import ca.syberia.geographic.Position;
import ca.syberia.packet.np.core.AbstractNpHeader;
import ca.syberia.packet.np.core.AbstractNpPacket;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpHeader;
import ca.syberia.packet.np.core.NpStructureCache;
import ca.syberia.packet.payload.core.AbstractPayloadFactory;
import ca.syberia.packet.payload.one.PayloadOneFactory;
import ca.syberia.util.ByteArray;

import java.io.DataInput;
import java.io.IOException;

/**
 * NP packet of version one ('NP'): an {@link NpOneHeader} followed by payloads with version one
 * payload headers.
 */
public class NpOnePacket extends AbstractNpPacket
{
	public static final int VERSION = NpOneHeader.VERSION;

	/**
	 * A new packet without payloads whose header copies the given one.
	 */
	public NpOnePacket(NpHeader header)
	{
		setHeader(new NpOneHeader(this, header));
	}

	/**
	 * Reads a packet from a stream positioned just after its version.
	 */
	public NpOnePacket(int version, DataInput stream)
		throws IOException
	{
		super(version, stream);
	}

	/**
	 * Reads a packet of known size from a stream positioned just after its version.
	 */
	public NpOnePacket(int version, int packetSize, DataInput stream)
		throws IOException
	{
		super(version, packetSize, stream);
	}

	/**
	 * The packet of the given size at offset in guts.
	 */
	public NpOnePacket(int size, ByteArray guts, int offset)
	{
		super(readVersion(guts, offset), size, guts, offset);
	}

	/**
	 * The packet at offset in guts, its layout learnt from the cache when given one.
	 */
	public NpOnePacket(ByteArray guts, int offset, NpStructureCache structureCache)
	{
		super(guts, offset);
		setStructure(structureCache);
	}

	/**
	 * A new packet without payloads. A location without altitude gets an unknown one.
	 */
	public NpOnePacket(int seqNo, int metaSeqNo, long time, MapLocation location, BandId bandId)
	{
		setHeader(new NpOneHeader(this, VERSION, seqNo, metaSeqNo, time, toEarthLocation(location), bandId));
	}

	/**
	 * A copy of the bytes another packet writes.
	 */
	public NpOnePacket(NPPacket packet)
	{
		super(packet);
	}

	private static MapLocation toEarthLocation(MapLocation location)
	{
		if (location == null || location instanceof EarthLocation)
			return location;
		return new EarthLocation(location, Position.NULL_POSITION.getAltitude());
	}

	protected int getCurrentVersion()
	{
		return VERSION;
	}

	protected int readSize(ByteArray buffer, int packetIndex)
	{
		return NpOneHeader.getSize(buffer, packetIndex);
	}

	protected AbstractNpHeader createHeader(ByteArray guts)
	{
		return new NpOneHeader(this, guts);
	}

	protected AbstractPayloadFactory getPayloadFactory()
	{
		return PayloadOneFactory.instance();
	}

	public NPPacket createPacket(NPPacket packet)
	{
		return new NpOnePacket(packet);
	}

	protected NPPacket createPacket(ByteArray guts, int offset)
	{
		return new NpOnePacket(guts, offset, null);
	}
}
