package ca.syberia.np;

import ca.syberia.geographic.EarthLocation;
import ca.syberia.np.exception.NPException;
import ca.syberia.np.tokens.BandId;
import ca.syberia.np.tokens.LookupToken;
import ca.syberia.np.tokens.Token;
import ca.syberia.np.tokens.TokenDictionary;
import ca.syberia.util.BigEndian;
import ca.syberia.util.ByteArray;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Representation of a Syberia Packet Record's header
 * portion.
 *
 * Instances of this class are typically created from an
 * <CODE>NPPacket</CODE> object.  They represent the
 * header fields of a single packet, but do not contain
 * any of the payload portion of that packet.
 */
public class NPHeader {

	/**
	 * The current packet version value.
	 */
	static final int CURRENT_VERSION = 0x4E50; // Ascii 'N','P'

	/**
	 * version offset starts at beginning of version field.
	 */
	static final int OFFSET_TO_VERSION = 0;

	/**
	 * packet size offset starts at beginning of packet size field.
	 */
	static final int OFFSET_TO_SIZE_1 = 2;

	/**
	 * Sequence #1 starts at beginning of SeqNo field.
	 * (SeqNo is first of two) for version 1
	 */
	static final int OFFSET_TO_SEQUENCE_1 = 4;

	/**
	 * Metadata #1 starts at beginning of Metadata field. 
	 * (Metadata is second of two).  For version 1
	 */
	static final int OFFSET_TO_META_1 = 8;

	/**
	 * Time #1 starts at beginning of Time field for version 1
	 */
	static final int OFFSET_TO_TIME_1 = 12;

	/**
	 * Location #1 starts at beginning of Location information 
	 * for version 1. This corresponds to OFFSET_TO_TIME_1 + 8(Time).
	 */
	static final int OFFSET_TO_LOCATION_1 = 20;

	/**
	 * Data Source #1 starts at beginning of DataSource field. 
	 * For version 1 this is:
	 * 2(Version) + 2(PktSize) + 4(Sequence) + 4(Meta) + 8(Time) + 10(Location)
	 */
	static final int OFFSET_TO_DATASOURCE_1 = 30;

	/**
	 * Owning packet; may be null when the header was built from another header's bytes.
	 */
	private NPPacket m_packet;

	/**
	 * Raw bytes of the whole packet. While set, setters write through to it and getters read from
	 * it lazily; once null, the header is built from its fields alone.
	 */
	private ByteArray m_guts;

	private int m_version = -1;

	private int m_seqNo = -1;

	private int m_metaSeqNo = -1;

	private long m_time = Long.MIN_VALUE; // not initialized

	private EarthLocation m_location;

	private BandId m_bandId;

	private InstrumentId m_dataSource;

	private Token m_bandName;

	private int m_offsetToBandName = -1;

	private int m_offsetToExtensionHeaderBlockSize = -1;

	private int m_extHdrBlkSize = -1;

	private List m_extHeaders;

	private int m_size = -1;

	/**
	 * Copies field values into a header with no byte array, so each setter only stores its field.
	 * The location is copied into a new EarthLocation so the two headers do not share one mutable
	 * object.
	 */
	NPHeader(NPPacket parent,
	NPHeader header) {
		this.m_packet = parent;
		this.setVersion(header.getVersion());
		this.setSeqNo(header.getSeqNo());
		this.setMetaSeqNo(header.getMetaSeqNo());
		this.setTime(header.getTime());
		EarthLocation loc = header.getLocation();
		setLocation(new EarthLocation(loc.getLatitudeMicrodegrees(), loc
				.getLongitudeMicrodegrees(), loc.getAltitude()));

		setDataSource(header.getDataSource());
		setBandId(header.getBandId());
	}

	NPHeader(NPPacket packet, int version, int seq, int meta, long time,
			EarthLocation loc, BandId bandId) {
		this.m_packet = packet;
		setVersion(version);
		setSeqNo(seq);
		setMetaSeqNo(meta);
		setTime(time);
		setLocation(loc);
		setBandId(bandId);
	}

	NPHeader(NPPacket packet, int version, int seq, int meta, long time,
			EarthLocation loc, InstrumentId src, Token bandName) {
		this.m_packet = packet;
		setVersion(version);
		setSeqNo(seq);
		setMetaSeqNo(meta);
		setTime(time);
		setLocation(loc);
		setBandId(new BandId(src, bandName));
	}

	NPHeader(NPPacket packet, DataInput stream) throws IOException {
		this.m_packet = packet;
		this.load(stream);
	}

	/**
	 * Serialises the given header and keeps its own copy of those bytes; no parent packet is set.
	 */
	NPHeader(NPHeader header) throws IOException {
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream stream = new DataOutputStream(byteStream);
		header.write(stream);
		stream.close();

		byte[] bytes = byteStream.toByteArray();
		setByteArray(new ByteArray(bytes, 0, bytes.length));

		byteStream = null;
		stream = null;
	}

	/**
	 * Fields are not parsed here; each getter reads its field from the bytes on first use.
	 */
	NPHeader(NPPacket packet, ByteArray wholePacket) {
		this.m_packet = packet;
		setByteArray(wholePacket);
	}

	/**
	 * Returns the header information of the packet as a
	 * <CODE>Collection</CODE>.
	 * Currently this method returns an empty <CODE>Collection</CODE>.
	 * @return a <CODE>Collection</CODE> derived from header information.
	 */
	Collection getTriples() {
		return new ArrayList();
	}

	/**
	 * Since Headers may be immutable and loaded from persistent storage,
	 * the <CODE>reset</CODE> method allows client code to reuse instances
	 * of <CODE>NPHeader</CODE> when building collections.
	 *
	 * @param packet Host packet
	 * @param wholePacket <CODE>ByteArray</CODE> containing bytes of entire packet from which to reset
	 */
	void reset(NPPacket packet, ByteArray wholePacket) {
		// The version and the cached offsets to band name and extension block size are kept, so
		// the new bytes are read with the old header's layout.
		this.m_packet = packet;
		setByteArray(wholePacket);

		// reset internal fields
		this.m_seqNo = -1;
		this.m_metaSeqNo = -1;

		// The location object is reused; after reset() getLocation re-reads it from the new bytes.
		if (m_location != null) {
			m_location.reset();
		}
		m_time = Long.MIN_VALUE;

		// A known extension block size is kept across reuse, so a packet whose block size differs
		// is rejected rather than read with the old size.
		if (this.m_extHdrBlkSize != -1) {
			int newExtHdrBlkSize = BigEndian.readUShort(wholePacket,
					getOffsetToExtHdrBlkSize());

			if (this.m_extHdrBlkSize != newExtHdrBlkSize) {

				throw new NPException("ExtensionHeader sizes are not the same");
			}
		}
		m_extHeaders = null;

	}

	ByteArray getByteArray() {
		return m_guts;
	}

	void setByteArray(ByteArray wholePacket) {
		m_guts = wholePacket;
	}

	/**
	 * Reads every field from the bytes before dropping them, so no value is lost. Afterwards the
	 * size is recomputed from the fields.
	 */
	void resetByteArray() {
		try {
			load();
		} catch (IOException e) {
		}
		m_guts = null;
		m_size = -1;
	}

	private void setVersion(int version) {
		this.m_version = version;
	}

	/**
	 * Writes through at the fixed version-1 offset when bytes are present.
	 */
	void setSeqNo(int seqNo) {
		this.m_seqNo = seqNo;
		if (getByteArray() != null) {
			BigEndian.writeInt(this.getByteArray(), OFFSET_TO_SEQUENCE_1,
					seqNo);
		}
	}

	void setMetaSeqNo(int seqNo) {
		this.m_metaSeqNo = seqNo;
		if (getByteArray() != null) {
			BigEndian
					.writeInt(this.getByteArray(), OFFSET_TO_META_1, seqNo);
		}
	}

	public void setTime(long time) {
		this.m_time = time;
		if (getByteArray() != null) {
			BigEndian.writeLong(this.getByteArray(), OFFSET_TO_TIME_1, time);
		}
	}

	/**
	 * location must not be null while a byte array is present.
	 */
	void setLocation(EarthLocation location) {
		m_location = location;
		if (getByteArray() != null) {
			location.write(getByteArray(), OFFSET_TO_LOCATION_1);
		}
	}

	/**
	 * Returns true if setting either part dropped the byte array.
	 */
	boolean setBandId(BandId id) {
		boolean changed = false;
		this.m_bandId = id;
		changed |= setDataSource(id.getDataSource());
		changed |= setBandName(id.getBandName());
		return changed;
	}

	/**
	 * Returns true only when the byte array was dropped and fields were reloaded; an in-place
	 * write returns false. Setting the current source again does nothing.
	 */
	boolean setDataSource(InstrumentId src) {

		// if no change, no reason to instantiate new array
		if (m_dataSource == null || !(m_dataSource.equals(src))) {
			this.m_dataSource = src;
			this.m_bandName = null;

			if (getByteArray() == null
					|| this.m_dataSource.getByteSize() != getDataSourceLength(getByteArray())) {
				resetByteArray();

				// load() inside resetByteArray can overwrite m_dataSource from the old bytes, so
				// src is assigned again after it.
				this.m_dataSource = src;
				if (m_bandId == null) {
					this.m_bandId = new BandId(this.m_dataSource);
				} else {
					this.m_bandId.setDataSource(this.m_dataSource);
				}

				return true;
			} else {
				this.m_dataSource.write(getByteArray(),
						getOffsetToDataSource(getByteArray()));
			}
		}

		return false;
	}

	boolean setBandName(Token newBandName) {
		// A null band name leaves the current one unchanged.
		if (newBandName == null) {
			return false;
		}

		// if no change, no reason to instantiate new array
		if (m_bandName == null || !(m_bandName.equals(newBandName))) {
			this.m_bandName = newBandName;
			// A name of the same byte size is written in place; any other size shifts later
			// offsets, so the bytes are dropped.
			if (getByteArray() == null
					|| newBandName.getByteSize() != getBandNameLength(getByteArray())) {

				resetByteArray();

				// load() inside resetByteArray can overwrite the band name and band id from the
				// old bytes, so the new name is assigned again after it.
				this.m_bandName = newBandName;
				if (m_bandId == null) {
					this.m_bandId = new BandId(this.m_dataSource, newBandName);
				} else {
					this.m_bandId.setBandName(newBandName);
				}
				return true;
			} else {

				m_bandName.write(getByteArray(), getOffsetToBandName());
				return false;
			}
		}
		return false;
	}

	boolean setBandName(String id) {
		return this.setBandName(new LookupToken(id));
	}

	/**
	 * Adding a header not already in the list drops the byte array and grows the block size by
	 * that header's size. Duplicates, by equals, and null are ignored and return false.
	 */
	synchronized boolean addExtHeader(ExtensionHeader extHeader) {
		if (extHeader == null) {
			return false;
		}
		if (getExtHeaders() == null) {
			m_extHeaders = new ArrayList();
		}

		extHeader.setHeader(this);
		if (m_extHeaders == null) {
			m_extHeaders = new ArrayList();
		}
		if (!m_extHeaders.contains(extHeader)) {
			resetByteArray();
			// -1 means the block size is unknown, so counting starts from 0.
			if (m_extHdrBlkSize == -1) {
				m_extHdrBlkSize = 0;
			}
			m_extHdrBlkSize += extHeader.size();

			m_extHeaders.add(extHeader);
			return true;

		} else {
			return false;
		}
	}

	/**
	 * Get the <CODE>version</CODE> representation
	 * for this <CODE>NPHeader</CODE> object.
	 *
	 * @return the version of a packet representing
	 * this <CODE>NPHeader</CODE>.
	 */
	public int getVersion() {
		if (m_version < 0 && getByteArray() != null) {
			setVersion(BigEndian.readUShort(getByteArray(), OFFSET_TO_VERSION));
		}

		return m_version;
	}

	/**
	 * Get the <CODE>packetSize</CODE> representation
	 * for this <CODE>NPHeader</CODE> object.
	 *
	 * @return the size of a packet representing
	 * this <CODE>NPHeader</CODE>.
	 */
	int getPacketSize() {
		// Read from the bytes if present, else asked of the packet; -1 if neither exists.
		if (getByteArray() != null) {
			return BigEndian.readUShort(getByteArray(), OFFSET_TO_SIZE_1);
		} else if (this.m_packet != null) {
			return m_packet.getSize();
		}
		return -1;
	}

	/**
	 * Get the <CODE>seqNo</CODE> representation
	 * for this <CODE>NPHeader</CODE> object.
	 *
	 * @return the Sequence Number of a packet representing
	 * this <CODE>NPHeader</CODE>.
	 */
	public int getSeqNo() {
		// A negative value counts as not yet read, so a negative sequence number is read from the
		// bytes again on every call.
		if (this.m_seqNo < 0 && getByteArray() != null) {
			this.m_seqNo = BigEndian.readInt(getByteArray(),
					OFFSET_TO_SEQUENCE_1);
		}

		return this.m_seqNo;
	}

	/**
	 * Get the <CODE>metadata</CODE> representation
	 * for this <CODE>NPHeader</CODE> object.
	 *
	 * @return the Metadata reference of a packet representing
	 * this <CODE>NPHeader</CODE>.
	 */
	public int getMetaSeqNo() {
		if (this.m_metaSeqNo < 0 && getByteArray() != null) {
			this.m_metaSeqNo = BigEndian.readInt(getByteArray(),
					OFFSET_TO_META_1);
		}

		return m_metaSeqNo;
	}

	/**
	 * Get the <CODE>time</CODE> representation
	 * for this <CODE>NPHeader</CODE> object.
	 *
	 * @return the time of a packet representing
	 * this <CODE>NPHeader</CODE>.
	 */
	public long getTime() {
		// Long.MIN_VALUE marks the time as not yet read.
		if (m_time == Long.MIN_VALUE && getByteArray() != null) {
			m_time = BigEndian.readLong(getByteArray(), OFFSET_TO_TIME_1);
		}

		return m_time;
	}

	/**
	 * Get the <CODE>date</CODE> representation
	 * for this <CODE>NPHeader</CODE> object.
	 *
	 * @return the time of a packet representing
	 * this <CODE>NPHeader</CODE> as a Java <CODE>Date</CODE> object.
	 */
	public Date getDate() {
		// Dividing by 1,000,000 turns nanoseconds into the milliseconds Date expects; e.g.
		// 1,500,000,000 gives 1500 ms.
		return new Date(getTime() / 1000000);
	}

	/**
	 * Get the <CODE>location</CODE> representation
	 * for this <CODE>NPHeader</CODE> object.
	 *
	 * @return the observation location of a packet representing
	 * this <CODE>NPHeader</CODE> as an <CODE>EarthLocation</CODE> object.
	 */
	public EarthLocation getLocation() {
		// A null location, or one reported as a null location, is filled from the bytes; an
		// existing object is reused rather than replaced.
		if ((m_location == null || m_location.isNullLocation())
				&& (getByteArray() != null)) {
			if (m_location == null) {
				m_location = getLocation(getByteArray());
			} else {
				m_location.reset(getByteArray(), OFFSET_TO_LOCATION_1);
			}
		}
		return m_location;
	}

	/**
	 * Get the <CODE>dataSource</CODE> representation
	 * for this <CODE>NPHeader</CODE> object.
	 *
	 * @return the <CODE>InstrumentId</CODE> of the instrument that
	 * provided this packet.
	 */
	public InstrumentId getDataSource() throws NPException {
		if (this.m_bandId == null) {
			loadBandId();
		}

		// A tokenized source is first resolved with no dictionary and only then with the packet's
		// dictionary.
		if (!m_dataSource.isReady() && m_dataSource.isTokenized()) {
			m_dataSource.setTokens(null);
			if (!m_dataSource.isReady()) {
				TokenDictionary dictionary = m_packet == null ? null
						: m_packet.getTokens();
				if (dictionary != null) {
					m_dataSource.setTokens(dictionary);
				}
			}
		}

		// If the source still cannot be resolved, the band id's data source is returned instead.
		if (m_dataSource.isReady()) {
			return m_dataSource;
		} else {
			return m_bandId.getDataSource();
		}
	}

	/**
	 * Get the <CODE>bandId</CODE> representation
	 * for this <CODE>NPHeader</CODE> object.
	 *
	 * @return the <CODE>BandId</CODE> object, or <CODE>null</CODE>
	 * if none exists.
	 */
	public BandId getBandId() throws NPException {
		if (this.m_bandId == null) {
			loadBandId();
		}
		return this.m_bandId;
	}

	/**
	 * Get the <CODE>bandName</CODE> representation
	 * for this <CODE>NPHeader</CODE> object.
	 *
	 * @return bandName token for this packet or <CODE>null</CODE>
	 */
	Token getBandName() {

		BandId bandId = getBandId();
		if (bandId == null) {
			return null;
		}

		return bandId.getBandName();
	}

	/**
	 * Get the size of the Extension Header block for this packet
	 *
	 * @return the Extension Header block size in bytes
	 */
	int getExtHdrBlkSize() {
		// Without bytes the size is the sum of the extension headers' sizes; with no headers 0 is
		// returned but not cached.
		if (m_extHdrBlkSize < 0) {
			if (getByteArray() == null) {
				if (this.getExtHeaders() == null) {
					return 0;
				}
				m_extHdrBlkSize = 0;
				Iterator it = getExtHeaders().iterator();
				while (it.hasNext()) {
					ExtensionHeader header = (ExtensionHeader) it.next();
					m_extHdrBlkSize += header.size();
				}
				return m_extHdrBlkSize;
			}
			m_extHdrBlkSize = getExtHdrBlkSize(getByteArray());
		}
		return m_extHdrBlkSize;
	}

	/**
	 * Get the <CODE>List</CODE> of
	 * <CODE>ExtensionHeader</CODE> objects embedded in this packet
	 *
	 * @return <CODE>List</CODE> of <CODE>ExtensionHeader</CODE> objects
	 * in this packet, or <CODE>null</CODE> if there are none and no bytes
	 * to load them from
	 */
	synchronized List getExtHeaders() {
		if (m_extHeaders == null) {
			if (getByteArray() == null) {
				return null;
			}
			loadExtHeaders();
		}
		return m_extHeaders;
	}

	private void loadBandId() throws NPException {
		// Without bytes there is nothing to load and the band id stays null.
		if (getByteArray() == null) {
			return;
		}

		loadDataSource();
		loadBandName();

		m_bandId = new BandId(m_dataSource, m_bandName);
	}

	private void loadDataSource() throws NPException {
		int offsetToDataSource = getOffsetToDataSource(getVersion());

		Token id = null;
		try {
			id = Token.load(getByteArray(), offsetToDataSource);
			m_dataSource = ((InstrumentId) id);
			return;
		} catch (ClassCastException e) {
			throw new NPException(
					"DataSource is not an Instrument ID: "
							+ (id == null ? "" : id.getString()));
		}

	}

	private void loadBandName() {

		int offsetToBandName = getOffsetToBandName();

		// Tokenized band names are resolved with no dictionary first, then with the packet's
		// dictionary.
		if (Token.isTokenized(getByteArray(), offsetToBandName)) {
			Token token = Token.load(getByteArray(), offsetToBandName);
			if (!token.isReady()) {
				token.setTokens(null);
				if (!token.isReady()) {
					token.setTokens(getTokens());
				}
			}
			m_bandName = token;
		} else {
			m_bandName = Token.load(getByteArray(), offsetToBandName);
		}
	}

	private synchronized void loadExtHeaders() {

		m_extHeaders = new ArrayList();
		int offsetToExtHdrBlk = getOffsetToExtHdrBlk();
		int extHdrBlkSize = getExtHdrBlkSize();
		int bytesRead = 0;
		try {
			ByteArrayInputStream byteStream = getByteArray().getInputStream(
					offsetToExtHdrBlk, extHdrBlkSize);
			DataInput stream = new DataInputStream(byteStream);

			// Headers are read until their sizes add up to the block size taken from the bytes.
			while (bytesRead < extHdrBlkSize) {
				ExtensionHeader header = new ExtensionHeader(this, stream);
				m_extHeaders.add(header);
				bytesRead += header.size();
			}

		} catch (IOException e) {
			throw new NPException("Could not read all ExtensionHeaders!", e);
		}
	}

	private int getOffsetToBandName() {
		// Cached on first use, so it is only valid while the byte array in use has the same
		// layout.
		if (this.m_offsetToBandName < 0) {
			this.m_offsetToBandName = getOffsetToBandName(this.m_guts);
		}
		return this.m_offsetToBandName;
	}

	// the extension header block starts after the 2-byte extension
	// block size field.
	private int getOffsetToExtHdrBlk() {
		return getOffsetToExtHdrBlkSize() + 2;
	}

	int getOffsetToExtHdrBlkSize() {
		if (m_offsetToExtensionHeaderBlockSize < 0) {
			m_offsetToExtensionHeaderBlockSize = getOffsetToExtHdrBlkSize(getByteArray());
		}
		return m_offsetToExtensionHeaderBlockSize;
	}

	public TokenDictionary getTokens() {
		return this.m_packet == null ? null : this.m_packet.getTokens();
	}

	/**
	 * Writes this header in the packet format, either from its
	 * fields or from the underlying bytes.
	 */
	final void write(DataOutput stream) throws IOException {
		// Fields are written in the layout order the offset constants assume. A missing location
		// or token is written as a default location or blank token so later fields keep their
		// positions.
		if (this.getByteArray() == null) {
			stream.writeShort(this.getVersion());
			stream.writeShort(this.getPacketSize());
			stream.writeInt(this.getSeqNo());
			stream.writeInt(this.getMetaSeqNo());

			stream.writeLong(this.getTime());
			if (this.getLocation() == null) {
				new EarthLocation().write(stream);
			} else {
				this.getLocation().write(stream);
			}

			if (this.m_dataSource == null) {
				Token.BLANK_TOKEN.write(stream);
			} else {
				this.m_dataSource.write(stream);
			}

			if (this.m_bandName == null) {
				Token.BLANK_TOKEN.write(stream);
			} else {
				this.m_bandName.write(stream);
			}

			stream.writeShort(getExtHdrBlkSize());
			if (getExtHeaders() != null) {
				Iterator headers = getExtHeaders().iterator();
				while (headers.hasNext()) {
					ExtensionHeader header = (ExtensionHeader) headers.next();
					header.write(stream);
				}
			}

		} else {
			getByteArray().write(stream);
		}
	}

	private void load() throws IOException {
		if (getByteArray() != null) {
			this.load(new DataInputStream(this.getByteArray().getInputStream()));
		}
	}

	/**
	 * Fields must be read in layout order. The packet size is read only to skip past it.
	 */
	protected void load(DataInput stream) throws IOException, NPException {
		TokenDictionary tokens = this.m_packet == null ? null
				: this.m_packet.getTokens();

		this.setVersion(stream.readUnsignedShort());
		stream.readUnsignedShort();	// packet size, not kept
		this.setSeqNo(stream.readInt());
		byte[] buffer = new byte[4];
		stream.readFully(buffer);
		this.setMetaSeqNo(BigEndian.readInt(buffer, 0));
		this.setTime(stream.readLong());
		this.setLocation((EarthLocation) EarthLocation.read(stream));

		// must set tokenized values;
		this.setDataSource((InstrumentId) Token.load(stream));
		this.setBandName(Token.load(stream));
		this.loadBandId();

		int extHdrBlkSize = stream.readUnsignedShort();
		int bytesRead = 0;
		while (bytesRead < extHdrBlkSize) {
			ExtensionHeader header = new ExtensionHeader(stream, tokens);
			this.addExtHeader(header);
			bytesRead += header.size();
		}
	}

	int getSize() {
		if (m_size < 0) {
			if (getByteArray() == null) {
				// Built from fields, e.g. a 6-byte data source, a 5-byte band name and no
				// extension headers give 30 + 6 + 5 + 2 + 0 = 43.
				m_size = getOffsetToDataSource(getVersion())
						+ getDataSourceLength() + getBandNameLength()
						+ 2
						+ getExtHdrBlkSize();
			} else {
				// From bytes, the size is the offset to the block size field, the 2-byte field
				// itself and the block.
				m_size = getOffsetToExtHdrBlkSize()
						+ 2
						+ getExtHdrBlkSize();

			}
		}

		return this.m_size;
	}

	int getDataSourceLength() {
		return getDataSource().getByteSize();
	}

	static int getDataSourceLength(byte guts[]) {
		int dataSourceOffset = getOffsetToDataSource(getVersion(guts));
		return Token.getByteSize(guts, dataSourceOffset);
	}

	private int getBandNameLength() {
		if (getBandName() == null) {
			return 0;
		} else {
			return getBandName().getByteSize();
		}
	}

	static int getBandNameLength(byte guts[]) {
		int bandNameOffset = getOffsetToBandName(guts);
		return Token.getByteSize(guts, bandNameOffset);
	}

	static int getVersion(byte guts[]) {
		return BigEndian.readUShort(guts, OFFSET_TO_VERSION);
	}

	/**
	 * Only a version field equal to CURRENT_VERSION selects the version-1 layout; any other value
	 * yields -1.
	 */
	static int getOffsetToDataSource(int version) {
		switch (version) {
			case CURRENT_VERSION : {
				return NPHeader.OFFSET_TO_DATASOURCE_1;
			}

			default : {
				return -1;
			}
		}
	}

	static int getSize(byte guts[]) {
		return BigEndian.readUShort(guts, getOffsetToSize(getVersion(guts)));
	}

	static int getSeqNo(byte guts[]) {
		return BigEndian.readInt(guts, getOffsetToSeqNo(getVersion(guts)));
	}

	static int getSeqNo(ByteArray guts) {
		return BigEndian.readInt(guts, getOffsetToSeqNo(getVersion(guts)));
	}

	static int getMetaSeqNo(byte guts[]) {
		return BigEndian.readInt(guts, getOffsetToMetaSeqNo(getVersion(guts)));
	}

	static int getMetaSeqNo(ByteArray guts) {
		return BigEndian.readInt(guts, getOffsetToMetaSeqNo(getVersion(guts)));
	}

	static long getTime(byte guts[]) {
		return BigEndian.readLong(guts, getOffsetToTime(getVersion(guts)));
	}

	static long getTime(ByteArray guts) {
		return BigEndian.readLong(guts, getOffsetToTime(getVersion(guts)));
	}

	static EarthLocation getLocation(byte guts[]) {
		return new EarthLocation(guts, getOffsetToLocation(getVersion(guts)));
	}

	static EarthLocation getLocation(ByteArray guts) {
		return new EarthLocation(guts, getOffsetToLocation(getVersion(guts)));
	}

	static Token getDataSource(byte guts[]) {
		return Token.load(guts, getOffsetToDataSource(getVersion(guts)));
	}

	static Token getDataSource(ByteArray guts) {
		return Token.load(guts, getOffsetToDataSource(getVersion(guts)));
	}

	static Token getBandName(byte guts[]) {
		return Token.load(guts, getOffsetToBandName(guts));
	}

	static Token getBandName(ByteArray guts) {
		return Token.load(guts, getOffsetToBandName(guts));
	}

	static int getExtHdrBlkSize(byte guts[]) {
		return BigEndian.readUShort(guts, getOffsetToExtHdrBlkSize(guts));
	}

	protected static int getOffsetToSize(int ver) {
		switch (ver) {
			case CURRENT_VERSION : {
				return NPHeader.OFFSET_TO_SIZE_1;
			}
			default : {
				return -1;
			}
		}
	}

	protected static int getOffsetToSeqNo(int ver) {
		switch (ver) {
			case CURRENT_VERSION : {
				return NPHeader.OFFSET_TO_SEQUENCE_1;
			}
			default : {
				return -1;
			}
		}
	}

	protected static int getOffsetToMetaSeqNo(int ver) {
		switch (ver) {
			case CURRENT_VERSION : {
				return NPHeader.OFFSET_TO_META_1;
			}
			default : {
				return -1;
			}
		}
	}

	protected static int getOffsetToTime(int ver) {
		switch (ver) {
			case CURRENT_VERSION : {
				return NPHeader.OFFSET_TO_TIME_1;
			}
			default : {
				return -1;
			}
		}
	}

	protected static int getOffsetToLocation(int ver) {
		switch (ver) {
			case CURRENT_VERSION : {
				return NPHeader.OFFSET_TO_LOCATION_1;
			}
			default : {
				return -1;
			}
		}
	}

	/**
	 * In version 1, The band name is preceded by the
	 * data source field.
	 */
	protected static int getOffsetToBandName(byte guts[]) {
		// The offset follows the data source token, whose length is read from the bytes.
		return getOffsetToDataSource(getVersion(guts))
				+ getDataSourceLength(guts);
	}

	/**
	 * In version 1, the ext header block size is preceded by the
	 * data source and band name fields.
	 */
	protected static int getOffsetToExtHdrBlkSize(byte guts[]) {
		return getOffsetToDataSource(getVersion(guts))
				+ getDataSourceLength(guts) + getBandNameLength(guts);
	}

	protected static int getOffsetToExtHdrBlk(byte guts[]) {
		return NPHeader.getOffsetToExtHdrBlkSize(guts) + 2;
	}

	private static int getOffsetToBandName(ByteArray guts) {
		return getOffsetToDataSource(guts) + getDataSourceLength(guts);
	}

	private static int getDataSourceLength(ByteArray guts) {
		return Token.getByteSize(guts, getOffsetToDataSource(guts));
	}

	private static int getBandNameLength(ByteArray guts) {
		return Token.getByteSize(guts, getOffsetToBandName(guts));
	}

	private static int getOffsetToDataSource(ByteArray guts) {
		switch (getVersion(guts)) {
			case CURRENT_VERSION : {
				return NPHeader.OFFSET_TO_DATASOURCE_1;
			}
			default : {
				return -1;
			}
		}
	}

	private static int getOffsetToExtHdrBlkSize(ByteArray guts) {
		int offsetToExtensionHeaderBlockSize = getOffsetToDataSource(guts)
				+ getDataSourceLength(guts) + getBandNameLength(guts);

		return offsetToExtensionHeaderBlockSize;
	}

	private static int getExtHdrBlkSize(ByteArray guts) {
		return BigEndian.readUShort(guts, getOffsetToExtHdrBlkSize(guts));
	}

	static int getVersion(ByteArray guts) {
		return BigEndian.readUShort(guts, OFFSET_TO_VERSION);
	}

	/**
	 * Given a relative URI and a base, return an absolute one.
	 * This will replace the base if the uri is absolute.
	 *
	 * @param uri a relative URI to append to the base. If absolute, this will be returned.
	 * @param base the base to which to append a relative URI
	 * @return a absolute URI
	 */
	public static String makeAbsolute(String uri, String base) {
		if (uri == null) {
			return null;
		}
		if (NPHeader.isAbsolute(uri)) {
			return uri;
		}
		if (base == null) {
			return uri;
		}
		if (uri.length() == 0) {
			return base;
		}
		// A slash is added only when neither side has one, e.g. base "a" and uri "b" give "a/b";
		// if both have one, both are kept.
		if (base.endsWith("/") || uri.startsWith("/")) {
			StringBuffer buf = new StringBuffer(base);
			buf.append(uri);
			return buf.toString();
		}
		StringBuffer buf = new StringBuffer(base);
		buf.append("/");
		buf.append(uri);
		return buf.toString();
	}

	/**
	 * Given some kind of URI, return an appropriate relative one.
	 * @param uri the URI to make relative to the base
	 * @param base the base to strip from the URI
	 * @return the URI relative to the base, or <CODE>uri</CODE> unchanged
	 * if it does not start with the base
	 */
	protected static String makeRelative(String uri, String base) {
		if (uri == null) {
			return null;
		}
		if (uri.startsWith(base) && (base.endsWith("/") || uri.length() == base.length() || uri.charAt(base.length()) == '/')) {
			String result = uri.substring(base.length());
			if (result.startsWith("/")) {
				return result.substring(1);
			} else {
				return result;
			}
		} else {
			return uri;
		}
	}

	protected static boolean isRelative(String uri) {
		return !isAbsolute(uri);
	}

	protected static boolean isAbsolute(String uri) {
		return uri.startsWith("http://") || uri.startsWith("https://");
	}

	/**
	 * Determine if the values of this <CODE>NPHeader</CODE>
	 * equals those of another.
	 *
	 * @param obj another object whose values may match this <CODE>NPHeader</CODE>
	 * @return <CODE>true</CODE> if <CODE>obj</CODE> is an <CODE>Object</CODE>
	 * whose values match those of this <CODE>NPHeader</CODE>
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof NPHeader)) {
			return false;
		}
		NPHeader that = (NPHeader) obj;

		// getSize and the getters may load fields from each header's bytes, and getDataSource and
		// getBandId may throw NPException.
		return (this.getSize() == that.getSize())
				&& (this.getSeqNo() == that.getSeqNo())
				&& (this.getMetaSeqNo() == that.getMetaSeqNo())
				&& (this.getTime() == that.getTime())
				&& NPPacket.equalsCheckingNull(this.getLocation(), that
						.getLocation())
				&& NPPacket.equalsCheckingNull(this.getDataSource(), that
						.getDataSource())
				&& NPPacket.equalsCheckingNull(this.getBandId(), that
						.getBandId());

	}

	/**
	 * Get a generic string representation of this
	 * <CODE>NPHeader</CODE> object.
	 *
	 * @return a string representing the important characteristics of this
	 * <CODE>NPHeader</CODE>
	 */
	public String toString() {

		return "#" + this.getSeqNo() + ":" + this.getBandId().toString()
				+ " @" + this.getLocation() + " Meta:" + this.getMetaSeqNo()
				+ " time: " + this.getTime();
	}
}
