/*
 * Reads and writes the fixed-layout header of a version-one NP packet, either straight from a
 * backing ByteArray or from field values kept by the AbstractNpHeader base. The public static
 * getters read a field at any offset into a larger buffer without building a header, and the
 * instance read methods call them with offset 0. The band name and extension-header-block offsets
 * depend on the variable-length data source, so they are computed on first use and cached until
 * resetByteArray clears them. Retransmission is recorded as an extension-header triple rather than
 * a fixed field, and calibration is not supported.
 */
package ca.syberia.packet.np.one;

import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxBoolean;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.Token;
import ca.syberia.geographic.EarthLocation;
import ca.syberia.geographic.MapLocation;
import ca.syberia.packet.core.ExtensionHeader;
import ca.syberia.packet.core.ExtensionHeaderBlock;
import ca.syberia.packet.np.core.AbstractNpHeader;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpHeader;
import ca.syberia.packet.np.core.NpStructure;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.rdf.Triple;
import ca.syberia.util.BigEndian;
import ca.syberia.util.ByteArray;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Iterator;

public class NpOneHeader extends AbstractNpHeader {

    /**
     * Equals 20048, the version number NpPacketFactory routes to the version-one code.
     */
    static final int VERSION = 0x4E50;

    /**
     * Byte layout: two-byte version at 0, two-byte unsigned size at 2, four-byte sequence number
     * at 4, four-byte meta sequence number at 8, eight-byte time at 12, ten-byte location
     * (latitude int, longitude int, altitude short) at 20, then the variable-length data source at
     * 30.
     */
    static final int OFFSET_TO_SEQUENCE = 4;
    static final int OFFSET_TO_META = 8;
    static final int OFFSET_TO_TIME = 12;
    static final int OFFSET_TO_LOCATION = 20;
    static final int OFFSET_TO_DATASOURCE = 30;

    /**
     * Cached offsets relative to the header start; -1 means not yet computed.
     */
    private int m_offsetToBandName = -1;
    private int m_offsetToExtensionHeaderBlockSize = -1;

    public NpOneHeader(NpHeader template) throws IOException {
        super(template);
    }

    public NpOneHeader(NPPacket npPacket, NpHeader copy) {
        super(npPacket, copy);
    }

    public NpOneHeader(NPPacket npPacket, ByteArray guts) {
        super(npPacket, guts);
    }

    public NpOneHeader(NPPacket parent, DataInput data) throws IOException {
        super(parent, data);
    }

    public NpOneHeader(NPPacket parent, int version, int seq, int meta, long time, MapLocation loc,
            BandId bandId) {
        super(parent, version, seq, meta, time, loc, bandId);
    }

    public NpOneHeader(NPPacket parent, int version, int seq, int meta, long time, MapLocation loc,
            InstrumentId source, Token bandName) {
        super(parent, version, seq, meta, time, loc, source, bandName);
    }

    /**
     * The cached offsets describe the previous bytes, so they must be cleared together with the
     * base state, or later reads and writes would use stale positions.
     */
    public void resetByteArray() {
        super.resetByteArray();
        m_offsetToBandName = -1;
        m_offsetToExtensionHeaderBlockSize = -1;
    }

    /**
     * A meta band exists only when the meta sequence number is positive; it shares the data source
     * and appends "/meta" to the band name, so band "x" gives "x/meta".
     */
    public BandId getMetaBandId() {
        if (getMetaSeqNo() > 0) {
            return new BandId(getDataSource(), NmxFieldFactory.load(getBandName() + "/meta"));
        }
        
        return null;
    }

    public boolean hasExtensionHeaderBlock() {
        return true;
    }

    /**
     * True only if some extension header has the retransmit predicate with a boolean object that
     * is true; no block, an empty block or a false object gives false.
     */
    public boolean isRetx() {
        ExtensionHeaderBlock block = getExtHdrBlock();

        if (block != null && block.size() > 0) {
            for (Iterator iterator = block.getExtHeaders().iterator(); iterator.hasNext();) {
                Triple triple = (Triple) iterator.next();

                if (triple.getPredicateField().equals(PredefinedTokens.NMX_NP_RETX_FLAG)
                        && triple.getObjectField().isBoolean()
                        && ((NmxBoolean) triple.getObjectField()).booleanValue())
                    return true;
            }
        }

        return false;
    }

    /**
     * Setting true appends a new flag header; clearing removes the first header carrying a true
     * flag and then returns.
     */
    public void setRetx(boolean isRetx) {
        if (isRetx) {
            addExtHeader(new ExtensionHeader(this, new Triple(PredefinedTokens.NMX_NP_RETX_FLAG,
                    NmxBoolean.TRUE, true)));
            return;
        }

        ExtensionHeaderBlock block = getExtHdrBlock();
        if (block != null && block.getExtHeaders().size() > 0) {
            for (Iterator iterator = block.getExtHeaders().iterator(); iterator.hasNext();) {
                Triple triple = (Triple) iterator.next();

                if (triple.getPredicateField().equals(PredefinedTokens.NMX_NP_RETX_FLAG)
                        && triple.getObjectField().isBoolean()
                        && ((NmxBoolean) triple.getObjectField()).booleanValue()) {
                    iterator.remove();
                    return;
                }
            }
        }
    }

    public boolean isCalibrating() {
        return false;
    }

    public void setCalibrating(boolean calibratingFlag) {
        throw new UnsupportedOperationException("NP1 does not support isCalibrating flag");
    }

    /**
     * Instance readers pass offset 0 because the header's own ByteArray begins at the version
     * field.
     */
    protected int readSeqNo(ByteArray guts) {
        return getSeqNo(guts, 0);
    }

    public static int getSeqNo(ByteArray guts, int offset) {
        return BigEndian.readInt(guts, OFFSET_TO_SEQUENCE + offset);
    }

    protected int readMetaSeqNo(ByteArray guts) {
        return getMetaSeqNo(guts, 0);
    }

    public static int getMetaSeqNo(ByteArray guts, int offset) {
        return BigEndian.readInt(guts, OFFSET_TO_META + offset);
    }

    protected long readTime(ByteArray guts) {
        return getTime(guts, 0);
    }

    public static long getTime(ByteArray guts, int offset) {
        return BigEndian.readLong(guts, OFFSET_TO_TIME + offset);
    }

    /**
     * Writers use offsets relative to the header's own ByteArray, with no base offset.
     */
    protected void writeSeqNo(int value) {
        BigEndian.writeInt(getByteArray(), OFFSET_TO_SEQUENCE, value);
    }

    protected void writeMetaSeqNo(int value) {
        BigEndian.writeInt(getByteArray(), OFFSET_TO_META, value);
    }

    protected void writeTime(long value) {
        BigEndian.writeLong(getByteArray(), OFFSET_TO_TIME, value);
    }

    protected void writeLocation(MapLocation location) {
        location.write(getByteArray(), OFFSET_TO_LOCATION);
    }

    protected void writeDataSource(InstrumentId dataSource) {
        dataSource.write(getByteArray(), OFFSET_TO_DATASOURCE);
    }

    /**
     * The band name position depends on the data source length, so the data source must already be
     * set correctly before this is called.
     */
    protected void writeBandName(NmxField bandName) {
        bandName.write(getByteArray(), getOffsetToBandName());
    }

    /**
     * Load the NPHeader from the supplied <code>DataInput</code> source.
     *
     * @param data  the <code>DataInput</code> source
     * @exception IOException   if an IOException occurs during read of the data
     * @exception NPException    if the data source states that it is a different
     *                          typeId
     */
    protected void load(DataInput data) throws IOException, NPException {

        // Reads follow the on-wire order; each read consumes bytes from the stream, so reordering
        // them would misalign every later field.
        setVersion(data.readUnsignedShort());

        // The size field is consumed and discarded; getPacketSize later derives the size from the
        // bytes or the owning packet.
        data.readUnsignedShort(); // size

        setSeqNo(data.readInt());

        byte[] meta = new byte[4];
        data.readFully(meta);

        setMetaSeqNo(BigEndian.readInt(meta, 0));

        setTime(data.readLong());

        // Consumes the full ten-byte location, altitude included.
        setLocation(EarthLocation.read(data));
        // A field of another type makes this cast throw ClassCastException.
        setDataSource((InstrumentId) NmxFieldFactory.load(data));

        setBandName(NmxFieldFactory.load(data));

        // Extension headers come right after the band name, so they are read last.
        loadExtHdrsFromStream(data);
    }

    /**
     * With bytes, a size field of 0xFFFF is reported as -1 (unknown); without bytes, the owning
     * packet's size is used, and -1 if there is no packet.
     */
    protected int getPacketSize() {
        if (getByteArray() != null) {
            int size = readSize(getByteArray());

            return (size == 0xFFFF) ? (-1) : (size);
        } else if (getPacket() != null)
            // form np packet size
            return getPacket().getSize();
        else
            // packet size unknown
            return -1;
    }

    /**
     * Write this header to the supplied <code>DataOutput</code> sink.
     *
     * @param data  the <code>DataOutput</code> sink
     * @exception IOException   if an I/O error occurrs on writing
     */
    public final void write(DataOutput data) throws IOException {

        // Without backing bytes, fields are serialized in layout order; with bytes, the first
        // getSize() bytes are copied unchanged.
        if (getByteArray() == null) {
            // packet version
            data.writeShort(getVersion());

            // packet data size
            data.writeShort(getPacketSize());

            // sequence number
            data.writeInt(getSeqNo());
            data.writeInt(getMetaSeqNo());
            data.writeLong(this.getTime());

            // location
            MapLocation mapLoc = getLocation();
            // A missing location is written as a default EarthLocation so the fixed ten-byte slot
            // is still filled.
            if (mapLoc == null) {
                mapLoc = new EarthLocation();
            }
            writeLocation(data, mapLoc);

            // source
            if (getBandId().getDataSource() == null) {
                // A blank token keeps the field present when there is no data source.
                Token.BLANK_TOKEN.write(data);
            } else {
                getBandId().getDataSource().write(data);
            }

            // channel
            if (getBandId().getBandName() == null) {
                Token.BLANK_TOKEN.write(data);
            } else {
                getBandId().getBandName().write(data);
            }

            // extension headers
            writeExtHdrs(data);
        } else {
            data.write(getByteArray().getArray(), 0, getSize());
        }
    }

    /**
     * The location must be an EarthLocation, since the cast is needed to read its altitude.
     */
    private void writeLocation(DataOutput data, MapLocation loc) throws IOException {
        data.writeInt(loc.getLatitudeMicrodegrees());
        data.writeInt(loc.getLongitudeMicrodegrees());
        data.writeShort(((EarthLocation) loc).getAltitude());
    }

    static int readSize(DataInput data) throws IOException {
        return data.readUnsignedShort();
    }

    protected int readSize(ByteArray guts) {
        return getSize(guts, 0);
    }

    /**
     * Size covers everything before the extension header block plus the block itself.
     */
    protected int calculateSize() {
        return getOffsetToExtHdrBlk() + getExtHdrBlkSize();
    }

    /**
     * Sizes in NP1 must be unsigned.
     **/

    public static int getSize(ByteArray guts, int offset) {
        // Reads bytes 2 and 3 after the version as unsigned, giving 0 to 65535.
        return BigEndian.readUShort(guts, 2 + offset);
    }

    protected MapLocation readLocation(ByteArray guts) {
        return getLocation(guts, 0);
    }

    public static MapLocation getLocation(ByteArray guts, int offset) {  
        return new EarthLocation(guts, OFFSET_TO_LOCATION + offset);
    }

    /**
     * Only a header backed by bytes loads its band id here; one built from fields already holds
     * it.
     */
    protected void loadBandId() throws NPException {
        if (getByteArray() == null) {
            return;
        }
        
        InstrumentId dataSource = loadDataSource();
        NmxField bandName = loadBandName();

        setBandId(dataSource, bandName);
    }

    private InstrumentId loadDataSource() throws NPException {
        ByteArray guts = getByteArray();
        return getDataSource(guts, 0);
    }

    /**
     * A loaded field that is not an InstrumentId is reported as an NPException carrying that
     * field's text.
     */
    public static InstrumentId getDataSource(ByteArray guts, int offset) {
        Object source = null;

        try {
            source = NmxFieldFactory.load(guts, OFFSET_TO_DATASOURCE + offset);

            return (InstrumentId) source;
        } catch (ClassCastException cce) {
            throw new NPException("DataSource is not an Instrument ID: " + ((source == null) ?
                    ("") : (((NmxField) source).getString())));
        }
    }

    private NmxField loadBandName() {
        int bandNameOffset = getOffsetToBandName();
        ByteArray guts = getByteArray();

        return getBandNameAtOffset(guts, bandNameOffset);
    }

    /**
     * The computed band name offset is relative to the header, so the header's offset is added
     * again to index into guts.
     */
    public static NmxField getBandName(ByteArray guts, int offset) {
        int bandNameOffset = getOffsetToBandName(guts, offset);

        return getBandNameAtOffset(guts, bandNameOffset + offset);
    }

    /**
     * A tokenized name that is not ready as a string has its tokens dropped before it is returned.
     */
    private static NmxField getBandNameAtOffset(ByteArray guts, int bandNameOffset) {
        if (NmxField.isTokenized(guts, bandNameOffset)) {
            NmxField bandName = NmxFieldFactory.load(guts, bandNameOffset);

            if (!bandName.isStringReady())
                // remove tokens
                bandName.setTokens(null);

            return bandName;
        }

        return NmxFieldFactory.load(guts, bandNameOffset);
    }

    /**
     * Example: a 5-byte data source puts the band name at 30 + 5 = 35.
     */
    int getOffsetToBandName() {
        if (m_offsetToBandName < 0) {
            if (getByteArray() == null) {
                m_offsetToBandName = OFFSET_TO_DATASOURCE + getDataSourceLength();
            } else {
                m_offsetToBandName = getOffsetToBandName(getByteArray(), 0);
            }
        }
        return m_offsetToBandName;
    }

    private static int getOffsetToBandName(ByteArray guts, int offset) {
        return OFFSET_TO_DATASOURCE + getDataSourceLength(guts, offset);
    }

    private static int getDataSourceLength(ByteArray guts, int offset) {
        // byte size of the data source field
        return NmxField.getByteSize(guts, offset + OFFSET_TO_DATASOURCE);
    }

    private static int getBandNameLength(ByteArray guts, int offset) {
        return NmxField.getByteSize(guts, getOffsetToBandName(guts, offset));
    }

    /**
     * Example: a 5-byte data source and a 2-byte band name put the extension header block size at
     * 30 + 5 + 2 = 37.
     */
    private static int getOffsetToExtHdrBlkSize(ByteArray guts, int offset) {

        return OFFSET_TO_DATASOURCE + getDataSourceLength(guts, offset) + getBandNameLength(guts, offset);
    }

    /**
     * Computed from the held field lengths when there are no bytes, otherwise from the bytes, then
     * cached.
     */
    public int getOffsetToExtHdrBlkSize() {        
        if (m_offsetToExtensionHeaderBlockSize < 0) {
            if (getByteArray() == null) {
                m_offsetToExtensionHeaderBlockSize = OFFSET_TO_DATASOURCE + getDataSourceLength() + getBandNameLength();
            } else {
                m_offsetToExtensionHeaderBlockSize = getOffsetToExtHdrBlkSize(getByteArray(), 0);
            }
        }

        return m_offsetToExtensionHeaderBlockSize;
    }

    /**
     * A null band name counts as a blank token, which is what write emits in its place.
     */
    private int getBandNameLength() {
        if (getBandName() == null) {
            return Token.BLANK_TOKEN.getByteSize();
        }

        return getBandName().getByteSize();
    }

    /**
     * Calling getBandId first makes sure the band id is loaded; the recorded offset and lengths
     * let NpStructure rebuild the band id from raw bytes, which it does only for a 4-byte data
     * source and a 1-byte band name.
     */
    public NpStructure getStructure(NpStructure structure) {
        // make sure the band id is loaded
        getBandId();

        // set the band id
        structure.setBandId(OFFSET_TO_DATASOURCE, getDataSourceLength(), getBandNameLength());

        return structure;
    }
}
