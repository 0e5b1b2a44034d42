package ca.syberia.packet.np.one;

import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.geographic.MapLocation;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpStructureCache;
import ca.syberia.util.ByteArray;

import java.io.DataInput;
import java.io.IOException;

/**
 * Creates version one NP packets and reads their header fields straight from packet bytes.
 */
public class NpOnePacketFactory
{
	private NpOnePacketFactory()
	{
	}

	/**
	 * Reads a packet of known size from a stream positioned just after its version.
	 */
	public static NPPacket create(int version, int packetSize, DataInput stream)
		throws IOException
	{
		return new NpOnePacket(version, packetSize, stream);
	}

	/**
	 * Reads a packet from a stream positioned just after its version.
	 */
	public static NPPacket create(int version, DataInput stream)
		throws IOException
	{
		return new NpOnePacket(version, stream);
	}

	/**
	 * The packet of the given size at offset in guts.
	 */
	public static NPPacket create(int size, ByteArray guts, int offset)
	{
		return new NpOnePacket(size, guts, offset);
	}

	/**
	 * The packet at offset in guts; structureCache may be null.
	 */
	public static NPPacket create(ByteArray guts, int offset, NpStructureCache structureCache)
	{
		return new NpOnePacket(guts, offset, structureCache);
	}

	/**
	 * A new packet without payloads.
	 */
	public static NPPacket create(int seqNo, int metaSeqNo, long time, MapLocation location, BandId bandId)
	{
		return new NpOnePacket(seqNo, metaSeqNo, time, location, bandId);
	}

	public static int getSeqNo(ByteArray guts, int offset)
	{
		return NpOneHeader.getSeqNo(guts, offset);
	}

	public static int getMetaSeqNo(ByteArray guts, int offset)
	{
		return NpOneHeader.getMetaSeqNo(guts, offset);
	}

	public static MapLocation getLocation(ByteArray guts, int offset)
	{
		return NpOneHeader.getLocation(guts, offset);
	}

	public static InstrumentId getDataSource(ByteArray guts, int offset)
	{
		return NpOneHeader.getDataSource(guts, offset);
	}

	public static NmxField getBandName(ByteArray guts, int offset)
	{
		return NpOneHeader.getBandName(guts, offset);
	}
}
