package ca.syberia.packet.np.core;

import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.geographic.EarthLocation;
import ca.syberia.geographic.MapLocation;
import ca.syberia.geographic.Position;
import ca.syberia.packet.core.AbstractNmxPacket;
import ca.syberia.packet.core.ExtensionHeader;
import ca.syberia.packet.core.NmxPacket;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.packet.payload.core.Payload;
import ca.syberia.range.ContiguousPacketRange;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.PacketRange;
import ca.syberia.range.SeparatePacketRange;
import ca.syberia.range.TimeRange;
import ca.syberia.rdf.RdfModel;
import ca.syberia.rdf.Triple;
import ca.syberia.util.ByteArray;
import ca.syberia.util.EqualsHelper;

import java.io.DataInput;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * What the NP packet versions share: a version's header, then payloads. The header is read from
 * the packet bytes when first needed. A packet covers the time from its header time to the end of
 * its last payload; a packet whose payloads all end at its start is given one nanosecond.
 */
public abstract class AbstractNpPacket extends AbstractNmxPacket implements NPPacket
{
	private AbstractNpHeader m_header;
	private NPPacket m_metaPacket;

	/**
	 * Long.MIN_VALUE marks an end time not yet computed.
	 */
	private long m_endTime = Long.MIN_VALUE;

	/**
	 * The layout shared by packets of this one's size, when known; it lets the band id be read
	 * straight from the bytes.
	 */
	private NpStructure m_structure;

	/**
	 * A packet built from fields; the subclass sets the header.
	 */
	protected AbstractNpPacket()
	{
	}

	protected AbstractNpPacket(int version, DataInput stream)
		throws IOException
	{
		super(version, stream);
	}

	protected AbstractNpPacket(int version, int packetSize, DataInput stream)
		throws IOException
	{
		super(version, packetSize, stream);
	}

	protected AbstractNpPacket(ByteArray buffer, int packetIndex)
	{
		super(buffer, packetIndex);
	}

	protected AbstractNpPacket(int version, int packetSize, ByteArray buffer, int packetIndex)
	{
		super(version, packetSize, buffer, packetIndex);
	}

	/**
	 * A copy of the bytes another packet writes.
	 */
	protected AbstractNpPacket(NmxPacket packet)
	{
		super(packet);
	}

	/**
	 * The header of this version reading the given packet bytes.
	 */
	protected abstract AbstractNpHeader createHeader(ByteArray guts);

	/**
	 * A packet of this version over the packet at offset in guts.
	 */
	protected abstract NPPacket createPacket(ByteArray guts, int offset);

	protected void setHeader(AbstractNpHeader header)
	{
		m_header = header;
	}

	/**
	 * Learns the layout of this packet from the cache shared by the packets of a receiver.
	 */
	protected void setStructure(NpStructureCache structureCache)
	{
		if (structureCache != null)
			m_structure = structureCache.get(getSize(), getNpHeader());
	}

	public synchronized AbstractNpHeader getNpHeader()
	{
		if (m_header == null && getByteArray() != null)
			m_header = createHeader(getByteArray());
		return m_header;
	}

	public AbstractNpHeader getHeader()
	{
		return getNpHeader();
	}

	public int getVersion()
	{
		return getNpHeader().getVersion();
	}

	public boolean isCommandPacket()
	{
		return false;
	}

	public BandId getBandId()
	{
		return getNpHeader().getBandId(m_structure);
	}

	public BandId getDataBandId()
	{
		return getBandId();
	}

	public InstrumentId getDataSource()
	{
		return getNpHeader().getDataSource();
	}

	public int getSeqNo()
	{
		return getNpHeader().getSeqNo();
	}

	public void setSeqNo(int seqNo)
	{
		getNpHeader().setSeqNo(seqNo);
	}

	public int getMetaSeqNo()
	{
		return getNpHeader().getMetaSeqNo();
	}

	public long getTime()
	{
		return getNpHeader().getTime();
	}

	public MapLocation getLocation()
	{
		return getNpHeader().getLocation();
	}

	/**
	 * The header location as a position; the altitude is unknown unless the header holds one.
	 */
	public Position getPosition()
	{
		return toPosition(getLocation());
	}

	/**
	 * A header location as a position: the null position for no location, and an unknown altitude
	 * unless the location holds one.
	 */
	public static Position toPosition(MapLocation location)
	{
		if (location == null)
			return Position.NULL_POSITION;
		int altitude = (location instanceof EarthLocation)
			? ((EarthLocation) location).getAltitude()
			: Position.NULL_POSITION.getAltitude();
		return new Position(location.getLatitudeMicrodegrees(), location.getLongitudeMicrodegrees(), altitude);
	}

	public boolean isRetx()
	{
		return getNpHeader().isRetx();
	}

	/**
	 * The flag is read first, so that a header reading its flags from the bytes does not read
	 * them over the new value.
	 */
	public void setRetx(boolean flag)
	{
		getPayloads();
		boolean hadBytes = getNpHeader().getByteArray() != null;
		if (getNpHeader().isRetx() == flag)
			return;
		getNpHeader().setRetx(flag);
		if (hadBytes && getNpHeader().getByteArray() == null)
			resetByteArray();
	}

	public boolean isCalibrating()
	{
		return getNpHeader().isCalibrating();
	}

	public List getExtHeaders()
	{
		return getNpHeader().getExtHeaders();
	}

	/**
	 * Adds an extension header to the packet header; the payloads are read first, since the
	 * packet bytes go when the header grows.
	 */
	public void addExtHeader(ExtensionHeader extHeader)
	{
		getPayloads();
		if (getNpHeader().addExtHeader(extHeader)) {
			resetByteArray();
			resetEndTime();
		}
	}

	/**
	 * The header is written from its fields once the packet bytes go, since the packet size
	 * changes; the payloads already in the bytes are read first.
	 */
	public synchronized void addPayload(Payload payload)
	{
		if (payload == null)
			return;
		getPayloads();
		AbstractNpHeader header = getNpHeader();
		if (header != null && header.getByteArray() != null)
			header.resetByteArray();
		super.addPayload(payload);
		resetEndTime();
	}

	public NPPacket getMetaPacket()
	{
		return m_metaPacket;
	}

	/**
	 * Takes the meta packet whose tokens and triples complete this packet's. A packet that is not
	 * of a meta band is ignored.
	 */
	public void setMetaPacket(NPPacket metaPacket)
	{
		if (metaPacket == null || metaPacket.getBandId() == null || !metaPacket.getBandId().isMeta())
			return;
		m_metaPacket = metaPacket;
	}

	protected void resetEndTime()
	{
		m_endTime = Long.MIN_VALUE;
	}

	private synchronized void loadEndTime()
	{
		if (m_endTime == Long.MIN_VALUE) {
			long endTime = getTime();
			for (Iterator it = getPayloads().iterator(); it.hasNext(); )
				endTime = Math.max(endTime, ((Payload) it.next()).getEndTime());
			m_endTime = endTime;
		}
	}

	/**
	 * True if some payload ends after the packet time.
	 */
	public boolean isContiguous()
	{
		loadEndTime();
		return getTime() != m_endTime;
	}

	public long getEndTime()
	{
		loadEndTime();
		return isContiguous() ? m_endTime : m_endTime + 1;
	}

	public TimeRange getTimeRange()
	{
		return new InclusiveExclusiveTimeRange(getTime(), getEndTime());
	}

	public PacketRange getPacketRange()
	{
		int seqNo = getSeqNo();
		if (isContiguous())
			return new ContiguousPacketRange(getTime(), getEndTime(), seqNo, seqNo);
		return new SeparatePacketRange(getTime(), getEndTime(), seqNo, seqNo);
	}

	/**
	 * The triples of the RDF payloads and of the meta packet, duplicates kept.
	 */
	public Collection<Triple> getTriplesCollection()
	{
		return (Collection<Triple>) getTriplesList();
	}

	public RdfModel getTriples(RdfModel model)
	{
		model.addTriples(getTriples());
		return model;
	}

	/**
	 * The packet's size in bytes.
	 */
	public int sizeof()
	{
		return getSize();
	}

	/**
	 * Checks that the band id and the payloads can be read.
	 */
	public void validate()
		throws NPException
	{
		if (getBandId() == null)
			throw new NPException("Packet has no band id");
		if (getEndTime() <= getTime())
			throw new NPException("End time must be after start time!");
	}

	/**
	 * Reuses this packet for the packet at offset in guts when it has the same size; otherwise,
	 * or when the bytes are not a packet of this version, a new packet is returned.
	 */
	public synchronized NPPacket resetToSimilarPacket(ByteArray guts, int offset)
	{
		try {
			int size = readSize(guts, offset);
			if (getByteArray() == null || size != getByteArray().getLength())
				return createPacket(guts, offset);
			getByteArray().setArray(guts, offset, size);
			getNpHeader().reset(this, getByteArray());
			resetEndTime();
			resetPayloads();
			return this;
		}
		catch (NPException e) {
			return createPacket(guts, offset);
		}
	}

	public boolean equals(Object obj)
	{
		if (!(obj instanceof AbstractNpPacket))
			return false;
		AbstractNpPacket that = (AbstractNpPacket) obj;
		return getVersion() == that.getVersion()
			&& EqualsHelper.equalsCheckingNull(getNpHeader(), that.getNpHeader())
			&& getPayloads().equals(that.getPayloads());
	}

	public int hashCode()
	{
		return getSeqNo() ^ (int) getTime();
	}

	public String toString()
	{
		return getNpHeader() + "-" + getEndTime();
	}
}
