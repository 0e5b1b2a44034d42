package ca.syberia.packet.nc;

import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.packet.core.AbstractNmxPacket;
import ca.syberia.packet.core.ExtensionHeader;
import ca.syberia.packet.core.NmxHeader;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.packet.payload.core.AbstractPayloadFactory;
import ca.syberia.packet.payload.two.PayloadTwoFactory;
import ca.syberia.util.BigEndian;
import ca.syberia.util.ByteArray;
import ca.syberia.util.EqualsHelper;

import java.io.DataInput;
import java.io.IOException;
import java.util.Date;
import java.util.List;

/** Implement the Syberia Command Packet (NC)

See {@link ca.syberia.packet.nc.NCHeader NCHeader} for details of the packet format.
@see ca.syberia.packet.nc.NCHeader
*/
public class NCPacket extends AbstractNmxPacket {
    /**
     * The version is the first two bytes of the packet, read as an unsigned big-endian short (see
     * getVersion(byte[])).
     */
    public static final int VERSION = 0x4E43; // version 20035
    public static final int MINIMUM_HEADER_SIZE = 20;

    /// NC header, built lazily from the byte array when null
    private NCHeader m_header;

    /// Get factory for NC packets
    @Override
    protected AbstractPayloadFactory getPayloadFactory() { return PayloadTwoFactory.instance(); }

    /** Get the current version of this packet type */
    @Override
    protected int getCurrentVersion() { return VERSION; }

    /// Read form a data stream
    public NCPacket(DataInput stream)
            throws IOException {
        // A constructor must call super first, so the version is read from the stream inside the
        // argument list. The stream is then positioned just past the version field when the
        // superclass starts reading.
        super(readVersion(stream), stream);
    }

    /** Read from a byte buffer, starting at the beginning.
        @param buffer the buffer; must be zero-offset.
    */
    public NCPacket(ByteArray buffer) {
        this(buffer, 0);
    }

    /** Read from a byte buffer, starting at the given place in the buffer.
        @param buffer the buffer
        @param packetIndex index to start
    */
    public NCPacket(ByteArray buffer, int packetIndex) {
        super(buffer, packetIndex);
    }

    /** Read from a byte array, starting at the given offset for the given length.
        @param buffer the buffer
        @param offset the offset to start
        @param length maximum length of the packet
    */
    public NCPacket(byte[] buffer, int offset, int length) {
        super(buffer, offset, length);
    }

    /** Make a copy */
    public NCPacket(NCPacket packet) {
        super(packet);
    }
    
    /** Make a packet from an NCHeader */
    public NCPacket(NCHeader header) {
    	// Only the header is set here, with no byte array. getNcHeader returns this header instead
    	// of null.
    	m_header = new NCHeader(this, header);
    }
    
    /**
     * Creates an instance of a Syberia Command packet.
     * @param seqno sequence number
     * @param time time stamp
     * @param httpCode command code for request, return code for response
     * @param command defines the command or type of response
     * @param source instrument ID of the packet source
     */
    public NCPacket(final int seqno, final long time, final short httpCode, final NmxField command, final InstrumentId source) {
        // Always stamped with VERSION. The byte array stays empty until the packet is written, so
        // every getter reads this header object.
        m_header = new NCHeader(this, VERSION, seqno, time, httpCode, command, source);
    }

    /** Make sure the packet is valid.
        <br>Checks each payload also.
    */
    public void validate()
            throws NPException {
        getNcHeader().validate();
        // decoding the payloads checks them
        getPayloads();
    }

    /** Get the NC specific header, null if there is no byte array to read it from. */
    public NCHeader getNcHeader() {
    	// The header is parsed from the byte array once and cached. Later setters change this
    	// cached object, not the bytes.
    	if(m_header == null) {
    		// Returning null here makes every delegating getter and setter below throw a
    		// NullPointerException.
    		if(getByteArray() == null) return null;
    		m_header = new NCHeader(this, getByteArray());
    	}
        return m_header;
    }

    /** Get the NC specific header, null if there is no byte array to read it from. */
    public NmxHeader getHeader() {
        return getNcHeader();
    }

    /// Get packet version
    public int getVersion() {
        return getNcHeader().getVersion();
    }

    /// Get the sequence number
    public int getSeqNo() {
        return getNcHeader().getSeqNo();
    }

    /// Get the packet time, UTC in ms
    public long getTime() {
        return getNcHeader().getTime();
    }

    /// Nothing to reset
    @Override
    protected void resetEndTime() { }

    /// Get the packet time as a date object.
    public Date getDate() {
        return getNcHeader().getDate();
    }

    /// Get the HttpCode
    public short getHttpCode() {
        return getNcHeader().getHttpCode();
    }
    
    public boolean isCommand() {
        return getNcHeader().isCommand();
    }
    
    public boolean isResponse() {
        return getNcHeader().isResponse();
    }

    /// Get the NmxField command string
    public NmxField getCommand() {
        return getNcHeader().getCommand();
    }

    /// Get the data source field
    public NmxField getDataSource() {
    	return getNcHeader().getDataSource();
    }

    /// Get the extension header block size
    public int getExtHdrBlkSize() { return getNcHeader().getExtHdrBlkSize(); }

    /// An NC packet is a command packet
    public boolean isCommandPacket() {
        return true;
    }

    /// An NC packet belongs to no band: any band it concerns is named in its payload
    public BandId getBandId() {
        return null;
    }

    /// An NC packet carries no data, so it has no data band
    public BandId getDataBandId() {
        return null;
    }

    /// Get the list of extension headers
    public List getExtHeaders() {
        return getNcHeader().getExtHeaders();
    }

    /// Set seqno
    public void setSeqNo(int seqNo) {
    	getNcHeader().setSeqNo(seqNo);
    }

    /// Set time
    public void setTime(long time) {
        getNcHeader().setTime(time);
    }

    /// Set HttpCode
    public void setHttpCode(short code) {
        getNcHeader().setHttpCode(code);
    }

    public void setCommand(NmxField cmd) {
        // The cached byte array is dropped only when the header returns true. setSeqNo, setTime
        // and setHttpCode never drop it.
        if(getNcHeader().setCommand(cmd)) resetByteArray();
    }

    /// Set data source
    public void setDataSource(InstrumentId source) {
        if(getNcHeader().setDataSource(source)) resetByteArray();
    }

    /// Add an extension header
    public void addExtHeader(ExtensionHeader header) {
        if(getNcHeader().addExtHeader(header)) resetByteArray();
    }

    /** Peek at packet version
        @param buf buffer to read
        @param pos offset into buffer
        @return version
    */
    public static int readVersion(ByteArray buf, int pos) {
    	return AbstractNmxPacket.readVersion(buf, pos);
    }

    /** Read just the size field; avoid reading the whole packet off the wire.
        @param stream input stream to read
        @return size of the packet
        @exception IOException for io errors
    */
    public int readSize(DataInput stream)
            throws IOException {
        // This consumes four bytes (version, then size), so it is not a peek. The caller must not
        // expect the stream to still be at the packet start.
        stream.skipBytes(2);
        // The size is an unsigned 16-bit big-endian value at offset 2, so it ranges from 0 to
        // 65535.
        return stream.readUnsignedShort();
    }

    /** Read just the size field; avoid reading the whole packet off the wire.
        @param buf input buffer to read
        @param pos offset into buffer
        @return size of the packet
    */
    public int readSize(ByteArray buf, int pos) {
        return ca.syberia.util.BigEndian.readUShort(buf, pos+2);
    }

    /** Read just the SeqNo field (optional field); avoid reading the whole packet off the wire.
        @param stream input stream to read
        @return sequence number of the packet
        @exception IOException for io errors
    */
    public static int readSeqNo(DataInput stream)
            throws IOException {
        // Skips the 2-byte version and the 2-byte size. The sequence number is a signed 32-bit
        // value at offset 4, and the stream is advanced past it.
        stream.skipBytes(4);
        return stream.readInt();
    }

    /** Read just the SeqNo field (optional field); avoid reading the whole packet off the wire.
        @param buf input buffer to read
        @param pos offset into buffer
        @return sequence number of the packet
    */
    public static int readSeqNo(ByteArray buf, int pos) {
        return ca.syberia.util.BigEndian.readInt(buf, pos+4);
    }

    /** Read just the Time field (optional field); avoid reading the whole packet off the wire.
        @param stream input stream to read
        @return time of the packet
        @exception IOException for io errors
    */
    public static long readTime(DataInput stream)
            throws IOException {
        // Skips version (2), size (2) and sequence number (4). The time is a 64-bit value at
        // offset 8. Like the other fixed offsets here, it does not depend on the version.
        stream.skipBytes(8);
        return stream.readLong();
    }

    /** Read just the Time field (optional field); avoid reading the whole packet off the wire.
        @param buf input buffer to read
        @param pos offset into buffer
        @return time of the packet
    */
    public static long readTime(ByteArray buf, int pos) {
        return ca.syberia.util.BigEndian.readLong(buf, pos+8);
    }

    /** Get the given field without a going through instance.
        Will throw an out of bounds exception if data is too short.

        @param guts data buffer to read
        @return field value
    */
    public static int getVersion(byte[] guts) {
            // Unsigned read, so VERSION 0x4E43 comes back as 20035, not as a negative number.
            return ca.syberia.util.BigEndian.readUShort(guts, 0);
    }

    /** Get the given field without a going through instance.
        Will throw an out of bounds exception if data is too short.

        @param guts data buffer to read
        @return field value
    */
    public static int getSize(byte[] guts) {
        return NCHeader.getSize(guts);
    }

    /** Get the given field without a going through instance.
        Will throw an out of bounds exception if data is too short.

        @param guts data buffer to read
        @return field value
    */
    public static int getSeqNo(byte[] guts) {
        return NCHeader.getSeqNo(guts);
    }

    /** Get the given field without a going through instance.
        Will throw an out of bounds exception if data is too short.

        @param guts data buffer to read
        @return field value
    */
    public static long getTime(byte[] guts) {
        return NCHeader.getTime(guts);
    }

    /** Get the given field without a going through instance.
        Will throw an out of bounds exception if data is too short.

        @param guts data buffer to read
        @return field value
    */
    public static short getHttpCode(byte[] guts) {
        return NCHeader.getHttpCode(guts);
    }

    /** Get the given field without a going through instance.
        Will throw an out of bounds exception if data is too short.

        @param guts data buffer to read
        @return field value
    */
    public static NmxField getCommand(byte[] guts) {
        return NCHeader.getCommand(guts);
    }

    /** Get the given field without a going through instance.
        Will throw an out of bounds exception if data is too short.

        @param guts data buffer to read
        @return field value
    */
    public static NmxField getDataSource(byte[] guts) {
    	return NCHeader.getDataSource(guts);
    }
    
    @Override
	public NPPacket getMetaPacket() {
    	// NC packets never carry a meta packet.
    	return null;
    }

    /** Get the given field without a going through instance.
        Will throw an out of bounds exception if data is too short.

        @param guts data buffer to read
        @return field value
    */
    public static int getExtHdrBlkSize(byte[] guts) {
        return NCHeader.getExtHdrBlkSize(guts);
    }

    /** Get the SeqNo field start offset given the version.
        @param ver the NC packet version
        @return field offset
    */
    public static int getOffsetToSeqNo(int ver) {
    	return NCHeader.getOffsetToSeqNo(ver);
    }

    /** Get the time field start offset give the version.
        @param ver the NC packet version
        @return field offset
    */
    public static int getOffsetToTime(int ver) {
        return NCHeader.getOffsetToTime(ver);
    }

    /** Get the field start offset.
        @param guts the packet data
        @return field offset
    */
    public static int getOffsetToExtHdrBlkSize(byte[] guts) {
        return NCHeader.getOffsetToExtHdrBlkSize(guts);
    }

    /** Get the field start offset.
        @param guts the packet data
        @return field offset
    */
    public static int getOffsetToExtHdrBlk(byte[] guts) {
        return NCHeader.getOffsetToExtHdrBlk(guts);
    }

    /** Get the field start offset.
        @param guts the packet data
        @return field offset
    */
    public static int getOffsetToFirstPayload(byte[] guts) {
        // Payloads start right after the extension header block. For example, a block at offset 30
        // with size 12 puts the first payload at 42. A zero block size makes the two offsets
        // equal.
        return getOffsetToExtHdrBlk(guts) + getExtHdrBlkSize(guts);
    }

    /** Do the packets have the same data?
        <br>Compares version, header and payloads.
        @param obj
        @return boolean
    */
    public boolean equals(Object obj) {
        // instanceof is false for null, so equals(null) returns false without dereferencing
        // anything.
        if(!(obj instanceof NCPacket)) return false;
        NCPacket p = (NCPacket) obj;
        // The version is compared first, as a quick mismatch before the full header comparison.
        if(getVersion() != p.getVersion()) return false;
        if(!getNcHeader().equals(p.getNcHeader())) return false;
        // Two packets whose payload lists are both null compare equal here.
        if(!EqualsHelper.equalsCheckingNull(getPayloads(), p.getPayloads())) return false;
        return true;
    }

    public String toString() {
        // Header and payloads are decoded lazily, so printing a malformed packet can throw. Any
        // exception is turned into a descriptive string instead.
        try {
            return getHeader().toString() + " payloads: " + getPayloads().size();
        } catch(Exception e) {
            return "Invalid NC packet: " + e.toString();
        }
    }
}
