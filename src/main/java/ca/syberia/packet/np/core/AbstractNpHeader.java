/*
 * Holds an NP header's version, sequence numbers, time, location and band ID, either as cached
 * fields or backed by a ByteArray of the serialized header. Getters treat a sentinel (-1,
 * Long.MIN_VALUE, null) as "not read yet", read the field through a subclass read method and then
 * cache it. When a byte array is attached, setters update the cache and also patch the bytes
 * through the subclass write methods. If a band ID change alters the byte size, the bytes cannot
 * be patched. In that case every field is first loaded into the cache, then the byte array is
 * dropped, and getSize recomputes from the fields.
 */
package ca.syberia.packet.np.core;

import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.Token;
import ca.syberia.field.TokenDictionary;
import ca.syberia.geographic.MapLocation;
import ca.syberia.packet.core.AbstractNmxHeader;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.util.ByteArray;
import ca.syberia.util.EqualsHelper;
import ca.syberia.util.Time;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

public abstract class AbstractNpHeader extends AbstractNmxHeader implements NpHeader {

    /**
     * A value of -1 means "not read yet". While a byte array is attached, a stored negative value
     * is re-read on every get.
     */
    private int m_version = -1;
    private int m_seqNo = -1;
    private int m_metaSeqNo = -1;
    /**
     * Long.MIN_VALUE marks an unread time, so a real time equal to it would be re-read from the
     * bytes on each getTime call.
     */
    private long m_time = Long.MIN_VALUE;
    private MapLocation m_location;
    private BandId m_bandId;

    /**
     * Cached by getSize. It is set back to -1 whenever the byte array is replaced or dropped, so
     * that calculateSize runs again.
     */
    private int m_size = -1;

    private NPPacket m_packet;
    /**
     * When non-null, getters read missing fields from these bytes and setters write through to
     * them.
     */
    private ByteArray m_guts;


    /**
     * Create NP header based on an existing header
     *
     * @param src
     */
    protected AbstractNpHeader(NPPacket parent, NpHeader src) {
        m_packet = parent;

        // m_guts is still null here, so each setter only caches its value and no write method
        // runs.
        setVersion(src.getVersion());
        setSeqNo(src.getSeqNo());
        setMetaSeqNo(src.getMetaSeqNo());
        setTime(src.getTime());

        // The location is cloned so the two headers do not share one mutable MapLocation. The
        // source must have a non-null location.
        setLocation( (MapLocation)src.getLocation().clone());
        setBandId(src.getBandId());
        copyExtHdrs(src);
    }


    /**
     * Create header based on the given parameter list.
     */
    protected AbstractNpHeader(NPPacket packet, int version, int seqNo, int metaSeqNo, long time, MapLocation location, BandId bandId) {
        m_packet = packet;

        setVersion(version);
        setSeqNo(seqNo);
        setMetaSeqNo(metaSeqNo);
        setTime(time);
        setLocation(location);
        setBandId(bandId);
    }

    /**
     * Create header based on the given parameter list, building the band ID from data source and band name.
     */
    protected AbstractNpHeader(NPPacket packet, int version, int seqNo, int metaSeqNo, long time, MapLocation location, InstrumentId src, Token tokenBandName) {
        m_packet = packet;

        setVersion(version);
        setSeqNo(seqNo);
        setMetaSeqNo(metaSeqNo);
        setTime(time);
        setLocation(location);
        // The protected overload builds the BandId directly; a null band name gives a BandId
        // holding only the data source.
        setBandId(src, tokenBandName);
    }

    protected AbstractNpHeader(NPPacket packet, DataInput stream)
            throws IOException {
        m_packet = packet;

        // initialize
        load(stream);
    }


    /**
     * Copies the given header by serializing it into a new byte array.
     *
     * @param other
     * @throws java.io.IOException
     */
    protected AbstractNpHeader(NpHeader other) throws IOException {
        m_packet = other.getPacket();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        // The other header serializes itself, and the resulting bytes become this header's backing
        // array. All caches stay at their sentinels, so each field is read lazily from the copy.
        other.write(dos);
        dos.close();
        byte[] bytes = bos.toByteArray();
        setByteArray(new ByteArray(bytes, 0, bytes.length));
    }


    /**
     * Lazy loading constructor. Fields are read from the byte array on demand.
     *
     * @param guts
     */
    protected AbstractNpHeader(NPPacket packet, ByteArray guts) {
        m_packet = packet;
        // Nothing is parsed here; each getter reads its field on first use.
        setByteArray(guts);
    }


    protected abstract int readSize(ByteArray guts);

    protected abstract int readSeqNo(ByteArray guts);

    protected abstract int readMetaSeqNo(ByteArray guts);

    protected abstract long readTime(ByteArray guts);

    protected abstract MapLocation readLocation(ByteArray guts);

    protected abstract void writeSeqNo(int seqNo);

    protected abstract void writeMetaSeqNo(int metaSeqNo);

    protected abstract void writeTime(long time);

    protected abstract void writeLocation(MapLocation location);

    protected abstract void writeDataSource(InstrumentId dataSource);

    protected abstract void writeBandName(NmxField bandName);


    public void reset(NPPacket packet, ByteArray guts) {
        m_packet = packet;
        setByteArray(guts);

        // BandId lazy loaded, version never changes
        m_bandId = null;

        // clear packet internals
        m_seqNo = -1;
        m_metaSeqNo = -1;
        // The location object is kept and reset in place rather than set to null; getLocation
        // re-reads it when it reports isNullLocation.
        if (m_location != null)
            m_location.reset();
        m_time = Long.MIN_VALUE;
        m_size = -1;

        resetExtHdrs(guts);
    }


    public final ByteArray getByteArray() {
        return m_guts;
    }

    public final void setByteArray(ByteArray guts) {
        m_guts = guts;
    }

    public NPPacket getPacket() {
        return m_packet;
    }

    public void resetByteArray() {
        // load missing data
        try {
            // Pulls every field from the current bytes into the caches, so the values survive once
            // the bytes are dropped.
            load();
        } catch (IOException e) {
        }

        // reset ByteArray
        m_guts = null;
        // With no bytes, getSize must recompute from the cached fields.
        m_size = -1;
    }


    protected void setVersion(int version) {
        m_version = version;
    }

    public void setSeqNo(int seqNo) {
        m_seqNo = seqNo;
        // This keeps the serialized bytes consistent with the cached value without rebuilding the
        // array.
        if (getByteArray() != null)
            writeSeqNo(seqNo);
    }


    public void setMetaSeqNo(int metaSeqNo) {
        m_metaSeqNo = metaSeqNo;
        if (getByteArray() != null)
            writeMetaSeqNo(metaSeqNo);
    }


    /**
     * The time is in epoch nanoseconds; getDate converts it to milliseconds.
     */
    public final void setTime(long epochNanos) {
        m_time = epochNanos;
        if (getByteArray() != null)
            writeTime(epochNanos);
    }


    public void setLocation(MapLocation location) {
        m_location = location;
        if (getByteArray() != null)
            writeLocation(location);
    }


    /**
     * Without a byte array (or for a null ID) the first call just stores the ID. Otherwise both
     * setters run, using |= so both always run. The result is true if either dropped the byte array.
     */
    public final boolean setBandId(BandId bandId) {
        // For example, a header built from parameters has no byte array, so its first setBandId
        // stores the ID and returns true.
        if (m_bandId == null && (getByteArray() == null || bandId == null)) {
            m_bandId = bandId;
            return true;
        }
        boolean hasChanged = false;
        // The data source is set first: setBandName throws when no band ID exists, and
        // setDataSource creates one when it is missing.
        hasChanged |= setDataSource(bandId.getDataSource());
        hasChanged |= setBandName(bandId.getBandName());
        return hasChanged;
    }


    public final boolean setDataSource(InstrumentId dataSource) {
        if (dataSource == null) return false;

        BandId bandId = getBandId();
        if (bandId == null) {
            // no band ID yet: build one from the data source
            setBandId(dataSource, null);

            updateDataSourceInExtHdrs(dataSource);

            return false;
        }

        InstrumentId currentDataSource = bandId.getDataSource();
        boolean isPresizeSizeChanged = false;
        if (currentDataSource == null || !currentDataSource.equals(dataSource)) {
            // Equal byte sizes allow an in-place overwrite: an 8-byte source replaced by another
            // 8-byte source is written into the bytes. An 8-byte source replaced by a 10-byte one
            // instead drops the bytes and returns true.
            if (getByteArray() != null && currentDataSource != null && dataSource.getByteSize() == currentDataSource.getByteSize()) {
                // stream present and the old and new data sources are same size, safe to write
                m_bandId = new BandId(dataSource, bandId.getBandName());
                writeDataSource(dataSource);
            } else {
                // base data loaded already reset completely
                resetByteArray();
                // This is assigned after the reset, so the new ID replaces whatever load() cached
                // from the old bytes.
                m_bandId = new BandId(dataSource, bandId.getBandName());
                isPresizeSizeChanged = true;
            }

            // This runs in both branches, so the extension headers always follow the new data
            // source.
            updateDataSourceInExtHdrs(dataSource);

        }
        return isPresizeSizeChanged;
    }


    public boolean setBandName(NmxField bandName) {
        if (bandName == null) return false;

        BandId bandId = getBandId();
        if (bandId == null) {
            throw new NPException("Call to setBandName before band ID is initialized");
        }

        NmxField currentBandName = bandId.getBandName();
        if (currentBandName == null || !currentBandName.equals(bandName)) {
            // The same size rule as setDataSource: write in place when the sizes match, otherwise
            // drop the bytes and report true.
            if (getByteArray() != null && currentBandName != null && bandName.getByteSize() == currentBandName.getByteSize()) {
                // stream present and the old and new bandnames are same size, safe to write
                m_bandId = new BandId(bandId.getDataSource(), bandName);
                writeBandName(bandName);
            } else {
                // base data loaded already reset completely
                resetByteArray();
                m_bandId = new BandId(bandId.getDataSource(), bandName);
                return true;
            }
        }
        return false;
    }


    public int getVersion() {
        if (m_version < 0 && getByteArray() != null) {
            // internal state will only have version if packet was set with setVersion
            setVersion(NpPacketFactory.getVersion(getByteArray(), 0));
        }
        return m_version;
    }

    public int getSeqNo() {
        if (m_seqNo < 0 && getByteArray() != null)
            m_seqNo = readSeqNo(getByteArray());  // Load from packet and assign
        return m_seqNo;
    }


    public int getMetaSeqNo() {
        if (m_metaSeqNo < 0 && getByteArray() != null)
            m_metaSeqNo = readMetaSeqNo(getByteArray());
        return m_metaSeqNo;
    }


    public final long getTime() {
        if (m_time == Long.MIN_VALUE && getByteArray() != null) {
            m_time = readTime(getByteArray());
        }
        return m_time;
    }

    /**
     * @return packet timestamp (UTC) as a java Date object
     */
    public Date getDate() {
        return new Date(Time.nanosToMillis(getTime()));
    }


    public MapLocation getLocation() {
        // The location is also re-read when the cached one reports isNullLocation, for example
        // after reset.
        if ((m_location == null || m_location.isNullLocation()) && getByteArray() != null) {
            if (m_location == null) {
                m_location = readLocation(getByteArray());
            } else {
                m_location = readLocation(getByteArray());
            }
        }
        return m_location;
    }

    public final InstrumentId getDataSource() throws NPException {
        if (m_bandId == null) {
            loadBandId();
        }
        InstrumentId is = m_bandId.getDataSource();
        // A source that cannot yet render as a string but has tokens is first tried with no
        // dictionary, then with the packet's dictionary. If it still cannot render, null is
        // returned.
        if (!is.isStringReady() && is.isTokenReady()) {
            is.setTokens(null);
            if (!is.isStringReady() && m_packet != null) {
                TokenDictionary tokens = m_packet.getTokens();
                if (tokens != null) {
                    is.setTokens(tokens);
                }
            }
        }
        if (is.isStringReady())
            return is;
        else
            return null;
    }


    public final BandId getBandId() throws NPException {
        if (m_bandId == null)
            loadBandId();

        return m_bandId;
    }

    public final BandId getBandId(NpStructure structure) {
        if (m_bandId != null)
            return m_bandId;

        // try reading the band ID through the known structure first
        if (structure != null) {
            // An ID read through the given structure is returned but not cached; only the fallback
            // getBandId fills m_bandId.
            BandId bandId = structure.getBandId(getByteArray());
            if (bandId != null) {
                return bandId;
            }
        }

        return getBandId();
    }

    protected final NmxField getBandName() {
        BandId bandId = getBandId();
        if (bandId == null)
            return null;
        return bandId.getBandName();
    }


    protected void setBandId(InstrumentId dataSource, NmxField bandName) {
        if (bandName == null)
            m_bandId = new BandId(dataSource);
        else
            m_bandId = new BandId(dataSource, bandName);
    }

    protected abstract void loadBandId() throws NPException;

    public TokenDictionary getTokens() {
        return m_packet == null ? null : m_packet.getTokens();
    }

    public abstract void write(DataOutput stream) throws IOException;

    protected abstract void load(DataInput stream) throws IOException, NPException;

    private void load() throws IOException {
        if (getByteArray() != null) {
            // Without a byte array there is nothing to load, and the call does nothing.
            load(new DataInputStream(getByteArray().getInputStream()));
        }
    }

    public int getSize() {
        if (m_size < 0) m_size = calculateSize();
        return m_size;
    }

    protected abstract int calculateSize();

    protected int getDataSourceLength() {
        // The check also throws when getDataSource returns null because its tokens could not be
        // resolved.
        if (getDataSource() == null) {
            throw new NPException("Attempt to get data source length from null data source");
        }
        return getDataSource().getByteSize();
    }


    //
    // Helper routines for URI localization in NP header
    //

    /**
     * Make a relative URI absolute
     */
    public static String makeAbsolute(final String uri, final String base) {
        if (uri == null) return null;
        if (isAbsolute(uri)) return uri;
        if (base == null) return uri;
        if (uri.length() == 0) return base;
        if (base.endsWith("/") || uri.startsWith("/"))
            return base + uri;
        StringBuffer buf = new StringBuffer(base);
        buf.append('/');
        buf.append(uri);
        return buf.toString();
    }


    /**
     * Make the absolute uri relative to the base uri
     */
    protected static String makeRelative(final String uri, final String base) {
        if (uri == null) return null;
        if (uri.startsWith(base) && (base.endsWith("/") || uri.length() == base.length() || uri.charAt(base.length()) == '/')) {
            String result = uri.substring(base.length());
            return result.startsWith("/") ? result.substring(1) : result;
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

    //
    // equals & toString
    //


    public boolean equals(final Object obj) {
        // identity tests
        if (this == obj)
            return true;

        // 'instanceof' question: if we know null is not instance then no need for null check
        if (!(obj instanceof AbstractNpHeader))
            return false;

        // casts
        AbstractNpHeader that = (AbstractNpHeader) obj;

        // test of int before Object
        if (getVersion() != that.getVersion())
            return false;
        // Each getter may read from the header's bytes, so comparing two lazily loaded headers
        // loads the compared fields from both.
        if (getSize() != that.getSize())
            return false;
        if (getSeqNo() != that.getSeqNo())
            return false;
        if (getMetaSeqNo() != that.getMetaSeqNo())
            return false;
        if (getTime() != that.getTime())
            return false;
        if (!EqualsHelper.equalsCheckingNull(this.getLocation(), that.getLocation()))
            return false;
        if (!EqualsHelper.equalsCheckingNull(this.getBandId(), that.getBandId()))
            return false;
        // last object comparison
        if (!EqualsHelper.equalsListWithNullAsEmpty(getExtHeaders(), that.getExtHeaders()))
            return false;

        return true;
    }


    public String toString() {
        StringBuffer buff = new StringBuffer();
        buff.append("#");
        buff.append(getSeqNo());
        buff.append(":");
        // getBandId may trigger loadBandId, so printing a header can parse its band ID.
        buff.append(getBandId().toString());
        buff.append(" @");
        buff.append(getLocation());
        buff.append(" Meta:");
        buff.append(getMetaSeqNo());
        buff.append(" time: ");
        buff.append(getTime());
        return buff.toString();
    }
}
