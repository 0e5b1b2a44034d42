package ca.syberia.packet.np.core;

import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.geographic.EarthLocation;
import ca.syberia.geographic.MapLocation;
import ca.syberia.geographic.MyLocation;
import ca.syberia.packet.core.AbstractNmxPacket;
import ca.syberia.packet.core.NmxHeader;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.packet.np.one.NpOneHeader;
import ca.syberia.packet.np.one.NpOnePacketFactory;
import ca.syberia.packet.np.two.NpTwoHeader;
import ca.syberia.packet.np.two.NpTwoPacket;
import ca.syberia.packet.payload.core.RDFPayload;
import ca.syberia.packet.payload.two.PayloadTwoFactory;
import ca.syberia.util.BigEndian;
import ca.syberia.util.ByteArray;
import ca.syberia.rdf.RdfModelReadOnly;

import java.io.DataInput;
import java.io.IOException;

/**
 * Creates the right NPPacket instance depending on the version
 **/
public class NpPacketFactory {
    /**
     * Current np version is: 28272
     **/

    public static final int CURRENT_VERSION = 28272;

    /**
     * Largest sequence numbers of a current version packet: 24 bits, and one byte for the meta
     * sequence number.
     */
    private static final int MAX_SEQ_NO = 0xffffff;
    private static final int MAX_META_SEQ_NO = 255;

    // Offset to the version bytes in a packet 
    private static final int OFFSET_TO_VERSION = 0;

    /**
     * Prefix for unknown-version errors in the static getters. getVersionString appends the number
     * and its two bytes shown as characters.
     */
    private static final String UNKNOWN_NP_STRING = "Attempt to use unknown NP version: ";

    /**
     * Singleton instance
     **/
    private static final NpPacketFactory s_instance = new NpPacketFactory();

    /**
     * Unknown versions of a packet may contain "NP" as their version
     * number, making it look like a np packet, when it is not.  For np pkts
     * that use the NP "shorthand notation" instead of an actual version number,
     * we will check to see if those versions are supported.
     */
    private final static byte[] VERSION_ONE_BYTES = { 'N', 'P' };
    /**
     * These byte pairs must match the numbers in isKnownNp(int). 'N','P' read big-endian is 0x4E50
     * = 20048, and 'n','p' is 0x6E70 = 28272.
     */
    private final static byte[] VERSION_TWO_BYTES = { 'n', 'p' };

    /**
     * Returns the NpPacketFactory associated with the current vm.
     * @return the factory
     */
    public static NpPacketFactory instance() {
        // The factory keeps no per-instance state, so every caller can share this one instance.
        return s_instance;
    }

    /**
     * Returns true if the given version corresponds to a known np version.
     * @return true if the packet is a known np version
     */
    public static boolean isKnownNp(int versionNumber) {
        // Keep this list in step with the byte-pair check and with every version switch in this
        // class. A version accepted here but missing from a switch would pass verifyVersion and
        // then fail with NPException.
        return (versionNumber == 28272)
            || (versionNumber == 20048);
    }

    /**
     * Returns true if the given <I>first two bytes</I> of a packet
     * indicate a known np packet type.  
     * @param byte0 byte for the first character in the version number
     * @param byte1 byte for the second character in the version number 
     * @return true if the bytes indicate a known np type.
     */
    public static boolean isKnownNp(byte byte0, byte byte1) { 
        // Compares the first two raw bytes in order, byte 0 then byte 1. This matches the
        // big-endian read in getVersion, so it can be used before a version number is assembled.
        return ((byte0 == VERSION_TWO_BYTES[0]) && (byte1 == VERSION_TWO_BYTES[1]))
            || ((byte0 == VERSION_ONE_BYTES[0]) && (byte1 == VERSION_ONE_BYTES[1]));
    }

    /**
     * Factory that creates the right NPPacket instance depending on the version.
     * @param packetSize the size of the packet
     * @param data       a DataInput indicating the data source
     * @return NPPacket
     * @throws IOException if a stream error occurs 
     */
    public NPPacket create(int packetSize, DataInput data) 
        throws IOException {

        // read version
        int version = readVersion(data);

        // pass stream on depending on version
        switch (version) {
        // readVersion has already consumed the two version bytes. Each constructor therefore gets
        // the stream just past them and is handed the version value instead.
        case 20048:
            return NpOnePacketFactory.create(version, packetSize, data);
        case 28272:
            return new NpTwoPacket(version, packetSize, data);
        default:
            // Any other version fails here, after only the two version bytes have been read from
            // the stream.
            throw new NPException("Unknown NP Version: " + version);
        }
    }

    /**
     * Factory that creates the right NPPacket instance depending on the version.
     * @param data       a DataInput indicating the data source
     * @return NPPacket
     * @throws IOException if a stream error occurs 
     */
    public NPPacket create(DataInput data) 
        throws IOException {
        // read version
        int version = readVersion(data);

        // pass stream on depending on version
        switch (version) {
        case 20048:
            return NpOnePacketFactory.create(version, data);
        case 28272:
            return new NpTwoPacket(version, data);
        default:
            throw new NPException("Unknown NP Version: " + version);
        }
    }

    /**
     * Factory that creates the right NPPacket instance depending on the version.
     * @param size   the size of the packet
     * @param guts   the bytes of the data, internal structure of which cannot
     *               be known in the static context
     * @param offset the offset into the guts array that marks this NP's start
     * @return NPPacket
     */
    public NPPacket create(int size, ByteArray guts, int offset) 
        throws NPException {

        // read version first
        int version = getVersion(guts, offset);

        // pass stream on depending on version
        switch (version) {
        // getVersion only reads guts and does not move anything. The constructors receive the
        // buffer and offset unchanged, with the version bytes still at offset.
        case 20048:
            return NpOnePacketFactory.create(size, guts, offset);
        case 28272:
            return new NpTwoPacket(size, guts, offset);
        default:
            throw new NPException("Unknown NP Version: " + version);
        }
    }

    /**
     * Factory that creates the right NPPacket instance depending on the version.
     * @param guts      the bytes of the data, internal structure of which cannot
     *                  be known in the static context
     * @param offset    the offset into the guts array that marks this NP's start
     * @param structure the structural description of the np packet
     * @return NPPacket
     */
    public NPPacket create(ByteArray guts, int offset, NpStructureCache structure) 
        throws NPException {

        // read version first
        int version = getVersion(guts, offset);

        // pass stream on depending on version
        switch (version) {
        case 20048:
            // structure may be null, which is what create(ByteArray, int) passes.
            return NpOnePacketFactory.create(guts, offset, structure);
        case 28272:
            return new NpTwoPacket(guts, offset, structure);
        default:
            throw new NPException("Unknown NP Version: " + version);
        }
    }

    /**
     * Factory that creates the right NPPacket instance depending on the version.
     * @param guts      the bytes of the data, internal structure of which cannot
     *                  be known in the static context
     * @param offset    the offset into the guts array that marks this NP's start
     * @return NPPacket
     */
    public NPPacket create(ByteArray guts, int offset) {
        // No cached structure is passed, so the packet classes get null for it.
        return create(guts, offset, null);
    }

    /**
     * Always delegates to the version two payload factory, whatever the version of parent.
     */
    public RDFPayload createBinaryRdf(NmxHeader parent, NmxField text) {
        return PayloadTwoFactory.instance().createBinaryRdf(parent, text);
    }

    /**
     * Always delegates to the version two payload factory, whatever the version of parent.
     */
    public RDFPayload createBinaryRdf(NmxHeader parent, NmxField text, RdfModelReadOnly triples) {
        return PayloadTwoFactory.instance().createBinaryRdf(parent, text, triples);
    }

    /**
     * The sequence number after the given one on a band, for packets of the current version: a
     * meta band counts from 1 to 255, the one byte a data packet holds for it (0 means no meta
     * packet), and any other band from 0 to 0xffffff. Both wrap around.
     */
    public int nextSequenceNumber(BandId bandId, int sequenceNumber) {
        if (bandId != null && bandId.isMeta()) {
            return (sequenceNumber < 1 || sequenceNumber >= MAX_META_SEQ_NO) ? 1 : sequenceNumber + 1;
        }
        return (sequenceNumber < 0 || sequenceNumber >= MAX_SEQ_NO) ? 0 : sequenceNumber + 1;
    }

    /**
     * Obtains the nm packet version from the supplied ByteArray structure.
     * @param guts   the ByteArray of data
     * @param offset the offset to the start of the header
     * @return the version of the packet
     */
    public static int readVersion(ByteArray guts, int offset) {
        return AbstractNmxPacket.readVersion(guts, offset);
    }

    /**
     * Reads the nm packet version from a DataInput.  The version bytes
     * are consumed, so this call affects the state of the passed in
     * data source.
     * @param data DataInput containing the packet data
     * @return the version of the packet
     */
    public static int readVersion(DataInput data) throws IOException {
        // Reads two bytes big-endian as unsigned, so the result is 0 to 65535 and never negative.
        return data.readUnsignedShort();
    }

    public NPPacket create(NPPacket other) {
        return other.createPacket(other);
    }

    /**
     * Creates a new NPPacket with the given
     * parameters and the current typeId and current np version.
     * @param seqNo         sequence number
     * @param metaSeqNo     the meta sequence number
     * @param time          the time of the first byte in the packet
     * @param bandId        the band this packet is part of
     * @param metaBandName  the name of the meta band 
     * @return a new NPPacket
     */
    public NPPacket create(int seqNo, int metaSeqNo, long time,
        BandId bandId, NmxField metaBandName) {
        // Uses this VM's own location from MyLocation. It still goes through checkLocation in the
        // six-argument create.
        return create(seqNo, metaSeqNo, time, MyLocation.get(), bandId, metaBandName);
    }

    /**
     * Creates a new NPPacket with the given
     * parameters and the current typeId and current np version.
     * @param seqNo        sequence number
     * @param metaSeqNo    the meta sequence number
     * @param time         the time of the first byte in the packet
     * @param location     the location from which the data originated
     * @param bandId       the band this packet is part of
     * @param metaBandName  the name of the meta band 
     * @return a new NPPacket
     */
    public NPPacket create(int seqNo, int metaSeqNo, long time,
        MapLocation location, BandId bandId, NmxField metaBandName) {
        // Always builds the current version, 28272, whatever the type of the supplied location.
        return new NpTwoPacket(seqNo, metaSeqNo, time, checkLocation(location), bandId, metaBandName);
    }

    /**
     * Creates a new NPPacket with the given
     * parameters and the current typeId and current np version.  The
     * metaBandName field is set to null.
     * @param seqNo         sequence number
     * @param metaSeqNo     the meta sequence number
     * @param time          the time of the first byte in the packet
     * @param location      the location from which the data originated
     * @param bandId        the band this packet is part of
     * @return a new NPPacket
     */
    public NPPacket create(int seqNo, int metaSeqNo, long time,
        MapLocation location, BandId bandId) {
        // checkLocation runs again inside the six-argument create. The second call changes
        // nothing, since its first result is a plain MapLocation, not an EarthLocation.
        return create(seqNo, metaSeqNo, time, checkLocation(location), bandId, null);
    }

    /**
     * Creates a new NPPacket with the given
     * parameters and the current version.  Ensures the location
     * is of MapLocation type and not EarthLocation
     * @param seqNo         sequence number
     * @param metaSeqNo     the meta sequence number
     * @param time          the time of the first byte in the packet
     * @param location      the location from which the data originated
     * @param source        the instrument ID that names the data source
     * @param bandName      the name of the band 
     * @return a new NPPacket
     */
    public NPPacket create(int seqNo, int metaSeqNo, long time,
        MapLocation location, InstrumentId source, NmxField bandName) {
        // The band id is built from source and bandName, and the meta band name is left null.
        return create(seqNo, metaSeqNo, time, checkLocation(location),
            new BandId(source, bandName), null);
    }

    /**
     * Checks if the given MapLocation is an EarthLocation. If so, returns
     * a new MapLocation with the same latitude and longitude,
     * otherwise returns the given MapLocation
     */
    private MapLocation checkLocation(MapLocation location) {
        // An EarthLocation is reduced to its microdegree latitude and longitude, so its altitude
        // is dropped. null is not an instance of EarthLocation, so it passes through unchanged.
        if (location instanceof EarthLocation) {
            return new MapLocation(location.getLatitudeMicrodegrees(), location.getLongitudeMicrodegrees());
        }
        return location;
    }

    /**
     * Creates a new NPPacket with the given header.
     * @param header         the header (or base class) of the header to copy
     * @return a new NPPacket with a header copied from the
     *         supplied header.
     */
    public NPPacket create(NpHeader header) {
        // Always builds an NpTwoPacket, whichever header class is supplied.
        return new NpTwoPacket(header);
    }

    /*****************************************************************
     ** Static Methods.
     **
     ** These static methods execute the same as the NPPacket 
     ** methods, but provide access to the fields based on the version
     ** independent offsets and without going through the overhead
     ** of creating an NPPacket object.
     ******************************************************************/

    /**
     * Reads the version from the start of the packet.
     */
    public static int getVersion(ByteArray guts, int offset) throws NPException {
        // The version is an unsigned big-endian short at the very start of the packet, so it
        // ranges from 0 to 65535.
        return BigEndian.readUShort(guts, offset + OFFSET_TO_VERSION);
    }

    /**
     * Rejects anything isKnownNp(int) does not accept. It returns the version so the caller need
     * not read it again.
     */
    public int verifyVersion(ByteArray guts, int offset) throws NPException {
        int version = getVersion(guts, offset);
        if (!NpPacketFactory.isKnownNp(version)) {
            throw new NPException("Unknown NP Version: " + version);
        }
        return version;
    }

    /**
     * Each static getter reads the version again and dispatches on it. A new version needs a case
     * in every switch here, in the create methods and in isKnownNp.
     */
    public static int getSize(ByteArray guts, int offset) throws NPException {
        int version = getVersion(guts, offset);
        return getSize(guts, offset, version);
    }

    /**
     * The version is taken as given and not read back from guts. If it does not match the packet,
     * the wrong header layout is used.
     */
    public static int getSize(ByteArray guts, int offset, int version) {
        switch (version) {
        case 20048:
            return NpOneHeader.getSize(guts, offset);
        case 28272:
            return NpTwoHeader.getSize(guts, offset);
        default:
            throw new NPException(UNKNOWN_NP_STRING + getVersionString(version));
        }
    }

    public static int getSeqNo(ByteArray guts, int offset) throws NPException {
        int version = getVersion(guts, offset);
        switch (version) {
        case 20048:
            return NpOnePacketFactory.getSeqNo(guts, offset);
        case 28272:
            return NpTwoHeader.getSeqNo(guts, offset);
        default:
            throw new NPException(UNKNOWN_NP_STRING + getVersionString(version));
        }
    }

    /**
     * Formats the number, then its high and low bytes as characters in brackets. For example,
     * 16706 (0x4142) gives "16706[AB]". Bytes that are not printable appear as they are.
     */
    private static String getVersionString(int versionInt) {
        return new String(Integer.toString(versionInt) +
                new String(new char[] {
                    '[',
                    (char) (versionInt >> 8),
                    (char) (versionInt & 0xFF),
                    ']'
                            }));
    }

    static int getMetaSeqNo(ByteArray guts, int offset) throws NPException {
        int version = getVersion(guts, offset);
        switch (version) {
        case 20048:
            return NpOnePacketFactory.getMetaSeqNo(guts, offset);
        case 28272:
            return NpTwoHeader.getMetaSeqNo(guts, offset);
        default:
            throw new NPException(UNKNOWN_NP_STRING + getVersionString(version));
        }
    }

    public static long getTime(ByteArray guts, int offset) throws NPException {
        int version = getVersion(guts, offset);
        switch (version) {
        case 20048:
            return NpOneHeader.getTime(guts, offset);
        case 28272:
            return NpTwoHeader.getTime(guts, offset);
        default:
            throw new NPException(UNKNOWN_NP_STRING + getVersionString(version));
        }
    }

    static MapLocation getLocation(ByteArray guts, int offset) throws NPException {
        int version = getVersion(guts, offset);
        switch (version) {
        case 20048:
            return NpOnePacketFactory.getLocation(guts, offset);
        case 28272:
            return NpTwoHeader.getLocation(guts, offset);
        default:
            throw new NPException(UNKNOWN_NP_STRING + getVersionString(version));
        }
    }

    static NmxField getDataSource(ByteArray guts, int offset) throws NPException {
        int version = getVersion(guts, offset);
        switch (version) {
        case 20048:
            return NpOnePacketFactory.getDataSource(guts, offset);
        case 28272:
            return NpTwoHeader.getDataSource(guts, offset);
        default:
            throw new NPException(UNKNOWN_NP_STRING + getVersionString(version));
        }
    }

    static NmxField getBandName(ByteArray guts, int offset) throws NPException {
        int version = getVersion(guts, offset);
        switch (version) {
        case 20048:
            return NpOnePacketFactory.getBandName(guts, offset);
        case 28272:
            return NpTwoHeader.getBandName(guts, offset);
        default:
            throw new NPException(UNKNOWN_NP_STRING + getVersionString(version));
        }
    }
}
