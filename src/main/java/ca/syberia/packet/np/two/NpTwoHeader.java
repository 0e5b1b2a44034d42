/*
 * Reads and writes the fixed-layout header of an NP version-two packet, either as a view onto a
 * packet's byte array or as fields that are serialized later. The size word at byte 2 steers the
 * layout. Its flags decide whether the band name at byte 29 is a full field or a one-byte token,
 * whether two size-extension bytes follow it, and whether an extension header block comes after
 * those. The static getters take a packet offset so that a packet inside a larger buffer can be
 * parsed, and the protected read methods call them with offset 0. Flags are loaded lazily from the
 * bytes and written back when they change.
 */
package ca.syberia.packet.np.two;

import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.LookupToken;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.Token;
import ca.syberia.geographic.EarthLocation;
import ca.syberia.geographic.MapLocation;
import ca.syberia.packet.core.AbstractNmxPacket;
import ca.syberia.packet.np.core.AbstractNpHeader;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpHeader;
import ca.syberia.packet.np.core.NpStructure;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.util.BigEndian;
import ca.syberia.util.ByteArray;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class NpTwoHeader
		extends AbstractNpHeader {
	/**
	 * Bytes 0-1 hold the version and 2-3 the size word, so the 3-byte sequence sits at 4, flags at
	 * 7, the 8-byte time at 8, the 8-byte location at 16, model at 24, the 2-byte serial at 25,
	 * meta band at 27, meta sequence at 28, band name at 29 and the size extension at 30.
	 */
	static final int OFFSET_TO_SEQUENCE = 4;
	static final int OFFSET_TO_FLAGS = OFFSET_TO_SEQUENCE + 3;
	static final int OFFSET_TO_TIME = OFFSET_TO_FLAGS + 1;
	static final int OFFSET_TO_LOCATION = OFFSET_TO_TIME + 8;
	static final int OFFSET_TO_MODEL = OFFSET_TO_LOCATION + 8;
	static final int OFFSET_TO_SERIALNUMBER = OFFSET_TO_MODEL + 1;
	static final int OFFSET_TO_META_BAND = OFFSET_TO_SERIALNUMBER + 2;
	static final int OFFSET_TO_META_SEQ_NO = OFFSET_TO_META_BAND + 1;
	static final int OFFSET_TO_BAND_NAME = OFFSET_TO_META_SEQ_NO + 1;
	static final int DEFAULT_OFFSET_TO_SIZE_EXTENSION = OFFSET_TO_BAND_NAME + 1;
	static final int DEFAULT_OFFSET_TO_EXTENSION_HEADERS =
		DEFAULT_OFFSET_TO_SIZE_EXTENSION;

	private static final byte FLAG_IS_RETX = 1;
	private static final byte FLAG_IS_CALIBRATING = 2;

	/**
	 * With a one-byte band name and no optional parts the header is 30 bytes.
	 */
	private static final int DEFAULT_HEADER_SIZE = DEFAULT_OFFSET_TO_SIZE_EXTENSION;

	private static final int MAX_META_SEQ_NO = 255;
	private static final int MAX_SEQ_NO = 0xffffff;

	/**
	 * Decoded by load or built on demand by getSizeField(); once set, this class never clears it.
	 */
	private NpPacketSizeField m_sizeField;
	private BandId m_metaBandId;
	private NmxField m_metaBandName;
	/**
	 * Tells whether the retransmission and calibration bits have been taken from the byte array
	 * yet; until then checkFlags reads them on first access.
	 */
	private boolean m_flagsSet = false;
	private boolean m_isRetx;
	private boolean m_isCalibrating;

	public NpTwoHeader(
			NpHeader header)
			throws IOException {
		super(header);
	}

	public NpTwoHeader(
			NPPacket packet,
			ByteArray wholePacket) {
		super(packet, wholePacket);
	}

	public NpTwoHeader(
			NPPacket packet,
			DataInput stream)
			throws IOException {
		super(packet, stream);
	}

	public NpTwoHeader(
			NPPacket packet,
			int version,
			int seq,
			int meta,
			long time,
			MapLocation loc,
			BandId bandId,
			NmxField metaBandName) {
		super(packet, version, seq, meta, time, loc, bandId);
		setMetaBandName(metaBandName);
	}
	
	public NpTwoHeader(
		NPPacket parent, 
		NpHeader header) {
		super(parent, header);
	}
	
	public BandId getMetaBandId() {
		// Built lazily and cached; null comes back while the meta sequence number is 0 or below or
		// no meta band name is set.
		if (m_metaBandId == null && m_metaBandName != null && getMetaSeqNo() > 0) {
			m_metaBandId = new BandId(getDataSource(), m_metaBandName);
		}
		
		return m_metaBandId;
	}

	/**
	 * Set the meta sequence number. Values above 255 are rejected.
	 */
	public void setMetaSeqNo(
		int seqNo) {
		// Only the upper bound is checked here, so 255 itself is accepted.
		if (seqNo > MAX_META_SEQ_NO)
			throw new IllegalArgumentException(
				"Meta sequence number must be less than " + MAX_META_SEQ_NO);

		super.setMetaSeqNo(seqNo);
	}

	public void setSeqNo(
		int seqNo) {
		// Accepts -1 through 0xffffff, the range of the 3-byte field, and stores -1 as 0.
		if (seqNo > MAX_SEQ_NO || seqNo < -1)
			throw new IllegalArgumentException(
					"Sequence number must be positive and less than " + MAX_SEQ_NO);
		
		super.setSeqNo(seqNo == -1 ? 0 : seqNo);
	}

	public void setLocation(
		MapLocation location) {
		if (location instanceof EarthLocation)
			throw new IllegalArgumentException("Cannot be EarthLocation");

		super.setLocation(location);
	}

	public boolean setBandName(
		NmxField newBandName) {
		return super.setBandName(newBandName);
	}

	/**
	 * Set the meta band name.
	 */
	public void setMetaBandName(
		NmxField bandName) {
		m_metaBandName = bandName;
		// Clears the cached meta band id so the next getMetaBandId rebuilds it from this name.
		m_metaBandId = null;
	}

	/**
	 * Set the retransmission flag.
	 */
	public void setRetx(
		boolean isRetx) {
		// Loads the stored flags first, so the comparison below is made against the packet's real
		// bit rather than the default false.
		checkFlags();
		if (isRetx != m_isRetx) {
			m_isRetx = isRetx;

			// With a byte array the flag byte at offset 7 is rewritten at once; otherwise the
			// value is kept for write().
			if (getByteArray() != null) {
				writeFlags();
			}
		}
	}

	public boolean isRetx() {
		checkFlags();
		return m_isRetx;
	}

	/**
	 * Sets the calibration flag.
	 */
	public void setCalibrating(
		boolean isCalibrating) {
		checkFlags();
		if (isCalibrating != m_isCalibrating) {
			m_isCalibrating = isCalibrating;

			if (getByteArray() != null) {
				writeFlags();
			}
		}
	}

	public boolean isCalibrating() {
		checkFlags();
		return m_isCalibrating;
	}

	int getOffsetToBandName() {
		return OFFSET_TO_BAND_NAME;
	}

	int getOffsetToLocation() {
		return OFFSET_TO_LOCATION;
	}

	int getOffsetToMetaSequenceNumber() {
		return OFFSET_TO_META_SEQ_NO;
	}

	int getOffsetToSequenceNumber() {
		return OFFSET_TO_SEQUENCE;
	}

	int getOffsetToTime() {
		return OFFSET_TO_TIME;
	}

	/**
	 * Sets band name and data source for this header.
	 */
	protected void loadBandId()
		throws NPException {
		// A header with no byte array has no stored band id to load.
		if (getByteArray() == null) {
			return;
		}

		InstrumentId dataSource = loadDataSource();
		NmxField bandName = loadBandName();
		setBandId(dataSource, bandName);
	}

	private NmxField loadBandName() {
		return getBandName(getByteArray(), 0);
	}
	
	public static NmxField getBandName(
		ByteArray guts,
		int packetOffset) {
		
		// The size word's full-name bit decides how the name is encoded, because the name itself
		// isn't known yet.
		boolean fullBrdfName = getSizeField(guts, packetOffset).isFullBrdfName();
		
		return getBandName(guts, packetOffset, fullBrdfName);
	}
	
	/*
	 * Reads the band name either as a full field or as a one-byte token.
	 */
	private static NmxField getBandName(
		ByteArray guts,
		int packetOffset,
		boolean fullBrdfName) {
			
		if (fullBrdfName) {
			return NmxFieldFactory.load(guts, OFFSET_TO_BAND_NAME + packetOffset);
		}
		
		int token = BigEndian.readUByte(guts, OFFSET_TO_BAND_NAME + packetOffset);
		
		return loadShortBandName(token);
	}
		
	private static NmxField loadShortBandName(
		int token) {
		
		// Token numbers the factory does not know are kept as a LookupToken so the number
		// survives.
		NmxField bandName = NmxFieldFactory.loadToken(token);

		if (bandName == null) {
			bandName = new LookupToken(token);
		}
		
		return bandName;
	}
	
	private InstrumentId loadDataSource() {
		return getDataSource(getByteArray(), 0);
	}
	
	public static InstrumentId getDataSource(
		ByteArray guts,
		int packetOffset) {
		
		int model = BigEndian.readUByte(guts, OFFSET_TO_MODEL + packetOffset);
		int serial = BigEndian.readUShort(guts, OFFSET_TO_SERIALNUMBER + packetOffset);
		
		return new InstrumentId(model, serial);
	}

	protected int readSeqNo(
		ByteArray guts) {
		return getSeqNo(guts, 0);
	}
	
	public static int getSeqNo(
		ByteArray guts,
		int packetOffset) {
		
		return BigEndian.readInt24(guts, OFFSET_TO_SEQUENCE + packetOffset);
	}

	protected int readMetaSeqNo(
		ByteArray guts) {
		return getMetaSeqNo(guts, 0);
	}
	
	public static int getMetaSeqNo(
		ByteArray guts,
		int packetOffset) {
		
		return BigEndian.readUByte(guts, OFFSET_TO_META_SEQ_NO + packetOffset);
	}
	
	protected long readTime(
		ByteArray guts) {
		return getTime(guts, 0);
	}
	
	protected void writeSeqNo(
		int seqNo) {
		BigEndian.writeInt24(getByteArray(), OFFSET_TO_SEQUENCE, seqNo);
	}

	protected void writeMetaSeqNo(
		int seqNo) {
		getByteArray().set((byte)seqNo, OFFSET_TO_META_SEQ_NO);
	}
	
	protected void writeTime(
		long time) {
		BigEndian.writeLong(getByteArray(), OFFSET_TO_TIME, time);
	}

	protected void writeLocation(
		MapLocation location) {
		location.write(getByteArray(), OFFSET_TO_LOCATION);
	}

	protected void writeDataSource(
		InstrumentId dataSource) {
		getByteArray().set((byte) dataSource.getModel(), OFFSET_TO_MODEL);
		BigEndian.writeShort(getByteArray(), OFFSET_TO_SERIALNUMBER, (short) dataSource
			.getSerial());
	}

	protected void writeBandName(
		NmxField bandName) {
		// Only the low byte of the band number is stored, which is the one-byte token form.
		getByteArray().set((byte) bandName.getNumber(), OFFSET_TO_BAND_NAME);
	}

	void writeFlags() {
		getByteArray().set(getFlags(), getOffsetToFlags());
	}

	private int getOffsetToFlags() {
		return OFFSET_TO_FLAGS;
	}

	private byte getFlags() {
		byte flags = 0;
		// isRetx and isCalibrating go through checkFlags, so this byte reflects the stored bits
		// even if neither flag was touched.
		if (isRetx()) {
			flags |= FLAG_IS_RETX;
		}
		if (isCalibrating()) {
			flags |= FLAG_IS_CALIBRATING;
		}
		return flags;
	}

	private void checkFlags() {
		if (!m_flagsSet && getByteArray() != null) {
			setFlags(getByteArray().get(getOffsetToFlags()));
		}
	}

	private void setFlags(
		byte b) {
		// Marked before the setters run because they call checkFlags, which would otherwise read
		// the byte again and recurse; this way they compare against the defaults.
		m_flagsSet = true;
		setRetx((b & FLAG_IS_RETX) == FLAG_IS_RETX);
		setCalibrating((b & FLAG_IS_CALIBRATING) == FLAG_IS_CALIBRATING);
	}
	
	public static long getTime(
		ByteArray guts,
		int packetOffset) {
		
		return BigEndian.readLong(guts, OFFSET_TO_TIME + packetOffset);
	}

	protected MapLocation readLocation(
		ByteArray guts) {
		return getLocation(guts, 0);
	}
	
	public static MapLocation getLocation(
		ByteArray guts,
		int packetOffset) {
		
		return new MapLocation(guts, packetOffset + OFFSET_TO_LOCATION);
	}

	protected int readSize(
		ByteArray guts) {
		return getSize(guts, 0);
	}
	
	protected int calculateSize() {
		// A full band name adds its byte size minus the one byte already counted. The extended
		// size adds 2: when backed by bytes the size word flag decides (the payloads are found
		// from this size), otherwise the payloads and the header without it passing the size
		// word's 13 bits. Example: a 4-byte name with no other options gives 30 + 3 = 33.
		int size = DEFAULT_HEADER_SIZE;

		if (hasExtensionHeaderBlock()) {
			// The block adds its reported size plus two more bytes.
			size += getExtHdrBlkSize() + 2;
		}

		if (isFullBrdfName()) {
			size += getBandName().getByteSize() - 1;
		}

		if (getByteArray() != null ? getSizeField(getByteArray(), 0).isSizeExtended()
			: AbstractNpTwoSizeField.doesNeedSizeExtended(size + ((AbstractNmxPacket) getPacket()).getPayloadsSize())) {
			size += 2;
		}

		return size;
	}

	public List getExtHeaders() {
		// With bytes the size word's bit decides, and an unset bit yields an empty list without
		// asking the superclass.
		if (getByteArray() != null && !hasExtensionHeaderBlock()) {
			return Collections.EMPTY_LIST;
		}

		return super.getExtHeaders();
	}

	public boolean hasExtensionHeaderBlock() {
		// Without bytes the answer is whether the superclass holds any extension headers; in that
		// case getExtHeaders goes straight to the superclass, so the two methods don't loop.
		if (getByteArray() == null) {
			return getExtHeaders() != null && getExtHeaders().size() > 0;
		}
		
		return getSizeField(getByteArray(), 0).hasExtensionHeaders();
	}
	
	public static int getSize(
		ByteArray guts,
		int offset) {

		AbstractNpTwoSizeField sizeField = getSizeField(guts, offset);
		return sizeField.getSize(guts, offset);
	}
	
	public short getExtendedPacketSizeBytes() {
		return BigEndian.readShort(getByteArray(), getOffsetToSizeExtension());
	}
	
	private int getOffsetToSizeExtension() {
		// Example: a full band name of 4 bytes moves the extension from 30 to 33.
		if (isFullBrdfName()) {
			return DEFAULT_OFFSET_TO_SIZE_EXTENSION + getBandName().getByteSize() - 1;
		}
		
		return DEFAULT_OFFSET_TO_SIZE_EXTENSION;
	}

	private static AbstractNpTwoSizeField getSizeField(
		ByteArray guts,
		int packetOffset) {

		// the size field follows the two-byte version
		return new NpPacketSizeField(BigEndian.readUShort(guts, packetOffset + 2));
	}
	
	protected void load(
		DataInput stream)
		throws IOException, NPException {
		// Fields are read in wire order; the size word comes before the band name because its
		// full-name bit chooses how the name is read, and its other bits decide the trailing
		// parts.
		setVersion(stream.readUnsignedShort());
		m_sizeField = new NpPacketSizeField(stream.readUnsignedShort());

		byte[] seqNo = new byte[3];
		stream.readFully(seqNo);
		setSeqNo(BigEndian.readInt24(seqNo, 0));

		setFlags(stream.readByte());
		setTime(stream.readLong());

		int latitude = stream.readInt();
		int longitude = stream.readInt();
		setLocation(new MapLocation(latitude, longitude));

		int model = stream.readUnsignedByte();
		int serial = stream.readUnsignedShort();
		setDataSource(new InstrumentId(model, serial));

		int metaBandName = stream.readUnsignedByte();
		// The meta band is always a one-byte token, even when the band name uses the full form.
		setMetaBandName(loadShortBandName(metaBandName));

		setMetaSeqNo(stream.readUnsignedByte());

		if (m_sizeField.isFullBrdfName()) {
			setBandName(NmxFieldFactory.load(stream));
		} else {
			int bandName = stream.readUnsignedByte();
			setBandName(loadShortBandName(bandName));
		}

		if (m_sizeField.isSizeExtended()) {
			// we don't use it but we do care about current stream location
			// so just skip the bytes
			stream.skipBytes(2);
		}

		if (m_sizeField.hasExtensionHeaders()) {
			loadExtHdrsFromStream(stream);
		}
	}

	int getPacketSize() {
		if (getByteArray() != null) {
			// The size is rebuilt from the size word and, if flagged, its extension bytes; 0xffff
			// is mapped to -1, as is a header with neither bytes nor packet.
			int size = readSize(getByteArray());
			
			if (size == 0xffff) {
				return -1;
			}
			
			return size;
		}

		if (getPacket() != null) {
			return getPacket().getSize();
		}

		return -1;
	}

	AbstractNpTwoSizeField getSizeField() {
		if (m_sizeField == null) {
			// Built once from the current size and flags; write() refreshes its bits through
			// AbstractNpTwoSizeField.write, so a stale cache doesn't reach the output.
			m_sizeField = new NpPacketSizeField(getSize(), hasExtensionHeaderBlock(), isFullBrdfName());
		}
		return m_sizeField;
	}

	public void write(
		DataOutput stream)
		throws IOException {
		// Without bytes, each field is serialized in the order load reads them; with bytes, the
		// first getSize() bytes are copied as they are.
		if (getByteArray() == null) {
			stream.writeShort(getVersion());
			
			int packetSize = getPacketSize();
			boolean hasExtHdrBlock = hasExtensionHeaderBlock();
			// The returned extension is nonzero exactly when the extended-size bit is set, so it
			// is written below under the same condition that makes load skip two bytes.
			short packetSizeExtendedBytes = getSizeField().write(stream, packetSize, hasExtHdrBlock, isFullBrdfName());
			
			byte[] seqNo = new byte[3];
			BigEndian.writeInt24(seqNo, 0, getSeqNo());
			stream.write(seqNo);

			stream.write(getFlags());
			stream.writeLong(getTime());

			// A missing location, data source or meta band name is written as a default value so
			// the fixed layout stays intact.
			MapLocation location = getLocation();
			if (location == null) {
				location = new MapLocation();
			}
			stream.writeInt(location.getLatitudeMicrodegrees());
			stream.writeInt(location.getLongitudeMicrodegrees());
			
			InstrumentId dataSource = getBandId().getDataSource();
			if (dataSource == null) {
				dataSource = InstrumentId.UNKNOWN;
			}
			stream.write((byte) dataSource.getModel());
			stream.writeShort((short) dataSource.getSerial());

			NmxField metaBandName = m_metaBandName;
			if (metaBandName == null) {
				metaBandName = Token.BLANK_TOKEN;
			}
			stream.write((byte) metaBandName.getNumber());
			
			// DataOutput.write(int) keeps only the low 8 bits of the meta sequence number.
			stream.write(getMetaSeqNo());
			
			writeBandName(stream);

			if (packetSizeExtendedBytes != 0) {
				stream.writeShort(packetSizeExtendedBytes);
			}
			
			if (hasExtHdrBlock) {
				writeExtHdrs(stream);
			}
		} else {
			stream.write(getByteArray().getArray(), 0, getSize());
		}
	}
	
	private void writeBandName(
		DataOutput stream) throws IOException {
		NmxField bandName = getBandId().getBandName(); 
		
		// A missing band name still fills the one-byte slot with a zero.
		if (bandName == null) {
			stream.write(0);
		} else {
			if (isFullBrdfName()) {
				bandName.write(stream);
			} else {
				stream.write((byte)bandName.getNumber());
			}
		}
	}

	private boolean isFullBrdfName() {
		return AbstractNpTwoSizeField.isFullBrdf(getBandName());
	}

	public int getOffsetToExtHdrBlkSize() {
		boolean fullBrdfName = isFullBrdfName();
		// The extension is decided from the packet size, not the size word's bit; for example, a
		// 9000-byte packet with a 4-byte band name puts the block size at 30 + 2 + 3 = 35.
		boolean sizeExtended = AbstractNpTwoSizeField.doesNeedSizeExtended(getPacketSize());
		
		if (!fullBrdfName && !sizeExtended) {
			return DEFAULT_OFFSET_TO_EXTENSION_HEADERS;
		} 
		
		int offset = DEFAULT_OFFSET_TO_EXTENSION_HEADERS;
		
		if (sizeExtended) {
			offset += 2;
		}
		
		if (fullBrdfName) {
			offset += getBandName().getByteSize() - 1;
		}
		
		return offset;
	}
	
	public NpStructure getStructure(
		NpStructure structure) {
		return null;
	}
	
	static class NpPacketSizeField
		extends AbstractNpTwoSizeField {

		NpPacketSizeField(
			int sizeField) {
			super(sizeField);
		}

		public NpPacketSizeField(
			int size,
			boolean hasExtensionHeaderBlock,
			boolean fullBrdfName) {
				super(size, hasExtensionHeaderBlock, fullBrdfName);
		}

		public int getExtendedSizeBytes(
			ByteArray guts,
			int packetOffset) {
			
			// Reads at offset 30 from the packet start, shifted by a full band name.
			int offset = packetOffset + DEFAULT_OFFSET_TO_SIZE_EXTENSION;
			if (isFullBrdfName()) {
				// The band name is decoded only to learn its length; the flag has already shown
				// the full form, so true is passed rather than rereading the size word.
				offset += NpTwoHeader.getBandName(guts, packetOffset, true).getByteSize() - 1;
			}
			return BigEndian.readUShort(guts, offset);
		}
		
	}
	
}
