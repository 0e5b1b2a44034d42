package ca.syberia.packet.nc;

import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.Token;
import ca.syberia.field.TokenDictionary;
import ca.syberia.packet.core.NmxHeader;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.packet.payload.core.AbstractBinaryRdfPayload;
import ca.syberia.packet.payload.core.Payload;
import ca.syberia.packet.payload.core.RDFPayload;
import ca.syberia.packet.payload.two.BinaryRdfPayloadTwo;
import ca.syberia.range.SequenceRange;
import ca.syberia.range.TimeRange;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.util.ByteArray;
import ca.syberia.util.Time;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/** provide some methods to make it easy use NCPacket as retransmit request or response.
*/
public class ReTxNCPacket implements NcPacket {

    /**
     * Every accessor delegates to this packet. No state is kept in the wrapper.
     */
    private final NCPacket m_packet;

    /** Sequence number of the next packet this side creates. */
    private static int s_nextSeqNo = 0;

    /** Read an incoming packet.
    */
    public ReTxNCPacket(byte[] buffer) {
        m_packet = new NCPacket(buffer,0, buffer.length);
    }

    public ReTxNCPacket(ByteArray buffer) {
        m_packet = new NCPacket(buffer);
    }

    public ReTxNCPacket(NCPacket packet) {
        // The given packet is stored as is, not copied, so changes through either reference are
        // seen by both.
        m_packet = packet;
    }

    /** Build a ReTx packet. See static wrappers below.
        @param sequenceNumberOfNC seq no of the NC
        @param timeOfNC UTC time in ms of when the NC was generated
        @param httpCodeOfNC command code for request, return code for response
        @param senderOfNC is the client or server who triggered this packet
        @param bandIdOfGap is the band ID interested
        @param sequenceNumberRangeOfGap is the sequence no range interested
        @param timeRangeOfGap is the time range interested
    */
    private ReTxNCPacket(int sequenceNumberOfNC, long timeOfNC, short httpCodeOfNC, InstrumentId senderOfNC, BandId bandIdOfGap, SequenceRange sequenceNumberRangeOfGap, TimeRange timeRangeOfGap) {
        // Requests and responses both use the retransmit-request command, and validate insists on
        // it. Only the HTTP code tells them apart.
        m_packet    = new NCPacket(sequenceNumberOfNC, timeOfNC, httpCodeOfNC, PredefinedTokens.NMX_TYPE_RETRANSMIT_REQUEST, senderOfNC);
        // The payload is bound to this packet's own header and added as the single payload that
        // validate requires.
        AbstractBinaryRdfPayload payload = new BinaryRdfPayloadTwo(m_packet.getNcHeader(), Token.BLANK_TOKEN);
        NmxField subject = PredefinedTokens.NMX_MESSAGE;
        payload.addTriple(new Triple(subject, PredefinedTokens.NMX_TERMS_BAND, bandIdOfGap.toField(), (byte) 12));
        // Both range ends are stored as given, with time before sequence number. No check is made
        // that start does not exceed end.
        payload.addTriple(subject, PredefinedTokens.NMX_DATA_START_TIME, new NmxNumber(timeRangeOfGap.getStart()));
        payload.addTriple(subject, PredefinedTokens.NMX_DATA_END_TIME, new NmxNumber(timeRangeOfGap.getEnd()));
        payload.addTriple(subject, PredefinedTokens.NMX_DATA_START_SEQ_NO, new NmxNumber(sequenceNumberRangeOfGap.getStart()));
        payload.addTriple(subject, PredefinedTokens.NMX_DATA_END_SEQ_NO, new NmxNumber(sequenceNumberRangeOfGap.getEnd()));
        m_packet.addPayload(payload);
    }

    /** Create a retransmission request.
        @param sequenceNumberOfNC seq no of the NC
        @param timeOfNC UTC time in ms of when the NC was generated
        @param senderOfNC is the client who triggered this packet
        @param bandIdOfGap is the band ID interested
        @param sequenceNumberRangeOfGap is the sequence no range interested
        @param timeRangeOfGap is the time range interested
    */
    public static ReTxNCPacket createReTxNCCommand(int sequenceNumberOfNC, long timeOfNC, InstrumentId senderOfNC, BandId bandIdOfGap, SequenceRange sequenceNumberRangeOfGap, TimeRange timeRangeOfGap) {
        // Requests always use code 71. validateAsCommand accepts 71 or 79, so a command built here
        // passes that check.
        return new ReTxNCPacket(sequenceNumberOfNC, timeOfNC, (short) 71, senderOfNC, bandIdOfGap, sequenceNumberRangeOfGap, timeRangeOfGap);
    }

    /** Create a retransmission response.
        @param sequenceNumberOfNC seq no of the NC
        @param timeOfNC UTC time in ms of when the NC was generated
        @param httpCodeOfNC response code
        @param senderOfNC is the client who the replies to
        @param bandIdOfGap is the band ID interested
        @param sequenceNumberRangeOfGap is the sequence no range interested
        @param timeRangeOfGap is the time range interested
    */
    public static ReTxNCPacket createReTxNCResponse(int sequenceNumberOfNC, long timeOfNC, short httpCodeOfNC, InstrumentId senderOfNC, BandId bandIdOfGap, SequenceRange sequenceNumberRangeOfGap, TimeRange timeRangeOfGap) {
        return new ReTxNCPacket(sequenceNumberOfNC, timeOfNC, httpCodeOfNC, senderOfNC, bandIdOfGap, sequenceNumberRangeOfGap, timeRangeOfGap);
    }

    /** Create a retransmission request from this instrument, numbered and stamped now.
        @param bandIdOfGap is the band ID interested
        @param sequenceNumberRangeOfGap is the sequence no range interested
        @param timeRangeOfGap is the time range interested
    */
    public static ReTxNCPacket createReTxNCCommand(BandId bandIdOfGap, SequenceRange sequenceNumberRangeOfGap, TimeRange timeRangeOfGap) {
        return createReTxNCCommand(nextSeqNo(), Time.nowNanos(), MyInstrumentId.get(), bandIdOfGap, sequenceNumberRangeOfGap, timeRangeOfGap);
    }

    /** Create a retransmission response from this instrument, numbered and stamped now.
        @param httpCodeOfNC response code
        @param bandIdOfGap is the band ID of the request
        @param sequenceNumberRangeOfGap is the sequence no range of the request
        @param timeRangeOfGap is the time range of the request
    */
    public static ReTxNCPacket createReTxNCResponse(short httpCodeOfNC, BandId bandIdOfGap, SequenceRange sequenceNumberRangeOfGap, TimeRange timeRangeOfGap) {
        return createReTxNCResponse(nextSeqNo(), Time.nowNanos(), httpCodeOfNC, MyInstrumentId.get(), bandIdOfGap, sequenceNumberRangeOfGap, timeRangeOfGap);
    }

    private static synchronized int nextSeqNo() {
        return s_nextSeqNo++;
    }

    /** True if the packet is a retransmission request. */
    public static boolean isReTxCommand(NcPacket packet) {
        return packet instanceof ReTxNCPacket && ((ReTxNCPacket) packet).m_packet.isCommand();
    }

    /** True if the packet is a retransmission response. */
    public static boolean isReTxResponse(NcPacket packet) {
        return packet instanceof ReTxNCPacket && ((ReTxNCPacket) packet).m_packet.isResponse();
    }

    /** Will check if the received packet is a valid ReTx. Can be either request or response. If the packet is invalid, it will throw an NPException.
    */
    public void validate() {
        // Base header and payload decoding errors surface first, before the ReTx-specific rules.
        m_packet.validate();
        if(!m_packet.getCommand().equals(PredefinedTokens.NMX_TYPE_RETRANSMIT_REQUEST)) {
            throw new NPException("NC packet is not a ReTx request or response; command is " + m_packet.getCommand());
        }
        List extHeaders = m_packet.getExtHeaders();
        // A null list and an empty list are both accepted as "no extension headers".
        if(extHeaders != null && !extHeaders.isEmpty()) {
            throw new NPException("NC ReTx contains extension headers");
        }
        List payloads = m_packet.getPayloads();
        if(payloads==null || payloads.size()!=1) {
            throw new NPException("NC ReTx has other than one payload (" + (payloads==null?"null":""+payloads.size()) + " payloads");
        }
        if(!(payloads.get(0) instanceof RDFPayload)) {
            throw new NPException("NC ReTx has wrong payload type: " + payloads.get(0));
        }
    }

    /** Will check if the received packet is a valid ReTx command. This will also check the HTTP method. If the packet is invalid, it will throw an NPException.
    */
    public void validateAsCommand() {
        validate();
        short method = m_packet.getHttpCode();
        // Only these two codes are accepted. A response built with any other code fails
        // validateAsCommand.
        if(method != 71
           && method != 79) {
            throw new NPException("NC ReTx command has incorrect HTTP method of " + method);
        }
    }

    /** Will check if the received packet is a valid ReTx response. If the packet is invalid, it will throw an NPException.
    */
    public void validateAsResponse() {
        validate();
        // Whether the packet is a response is decided by the header, not by a code list here.
        if(!m_packet.isResponse()) {
            throw new NPException("NC ReTx is not a response");
        }
    }

    /** Convenient method to get the payload, turning the RDFPayload to triples
    */
    public TriplesBundle getReTxParameters() {
        try {
            return m_packet.getTriples();
        } catch(Exception e) {
            // Any failure while extracting triples is rethrown as an NPException that keeps the
            // original cause.
            throw new NPException("Invalid triples in packet", e);
        }
    }

    /** The band of the request, or null when the payload names none. */
    public BandId getRequestBandId() {
        NmxField band = getRequestParameter(PredefinedTokens.NMX_TERMS_BAND);
        return band == null ? null : BandId.get(band);
    }

    /** Start of the time range of the request. */
    public long getRequestStartTime() {
        return getRequestNumber(PredefinedTokens.NMX_DATA_START_TIME).longValue();
    }

    /** End of the time range of the request. */
    public long getRequestEndTime() {
        return getRequestNumber(PredefinedTokens.NMX_DATA_END_TIME).longValue();
    }

    /** First sequence number of the request. */
    public int getRequestFirstSeqNo() {
        return getRequestNumber(PredefinedTokens.NMX_DATA_START_SEQ_NO).intValue();
    }

    /** Last sequence number of the request. */
    public int getRequestLastSeqNo() {
        return getRequestNumber(PredefinedTokens.NMX_DATA_END_SEQ_NO).intValue();
    }

    private NmxNumber getRequestNumber(NmxField predicate) {
        NmxField value = getRequestParameter(predicate);
        if (!(value instanceof NmxNumber)) {
            throw new NPException("NC ReTx has no number for " + predicate);
        }
        return (NmxNumber) value;
    }

    /** The object of the payload triple with the given predicate, or null. */
    private NmxField getRequestParameter(NmxField predicate) {
        for (Iterator it = getReTxParameters().iterator(); it.hasNext(); ) {
            Triple triple = (Triple) it.next();
            if (predicate.equals(triple.getPredicateField())) {
                return triple.getObjectField();
            }
        }
        return null;
    }

    /** The HTTP status of a response, or the method code of a request. */
    public int getHttpStatusCode() {
        return m_packet.getHttpCode();
    }

    /** Get the packet HTTP code */
    public short getHttpCode() {
        return m_packet.getHttpCode();
    }

    /** Get the sequence number */
    public int getSeqNo() {
        return m_packet.getSeqNo();
    }

    /** Get the packet time, UTC in ms */
    public long getTime() {
        return m_packet.getTime();
    }

    /** Get the abstracted data buffer. */
    public ByteArray getByteArray() {
        return m_packet.getByteArray();
    }

    /** Get the BandID for this packet; always null.
    */
    public BandId getBandId() {
        // The band of interest travels in the payload triples, not in a header field.
        return null;
    }

    public void write(DataOutput stream) throws IOException {
        m_packet.write(stream);
    }

    /** Get the size in bytes of the wrapped packet. */
    public int getSize() {
        return m_packet.getSize();
    }

    public byte[] getCopyOfPacketAsBytes() throws IOException {
		// getSize only sets the initial capacity, and the stream grows if more is written. Each
		// call returns a new array that does not share the packet's buffer.
		ByteArrayOutputStream outByteStream = new ByteArrayOutputStream(m_packet.getSize());
		DataOutputStream nmxOutStream = new DataOutputStream(outByteStream);
		m_packet.write(nmxOutStream);
		return outByteStream.toByteArray();
	}

    public NmxField getNcCommand() {
        return m_packet.getCommand();
    }

    public boolean isNcResponse() {
        return m_packet.isResponse();
    }

    public NmxHeader getHeader() {
        return m_packet.getHeader();
    }

    /** An NC packet is a command packet. */
    public boolean isCommandPacket() {
        return true;
    }

    public BandId getDataBandId() {
        return m_packet.getDataBandId();
    }

    public List getPayloads() {
        return m_packet.getPayloads();
    }

    public List getTypes() {
        return m_packet.getTypes();
    }

    public List getPayloadNames() {
        return m_packet.getPayloadNames();
    }

    public List getPayloadsByName(NmxField name) {
        return m_packet.getPayloadsByName(name);
    }

    public List getPayloadsByType(NmxField type) {
        return m_packet.getPayloadsByType(type);
    }

    public void addPayload(Payload payload) {
        m_packet.addPayload(payload);
    }

    public void resetPayloads() {
        m_packet.resetPayloads();
    }

    public boolean isMultiplexed() {
        return m_packet.isMultiplexed();
    }

    public TriplesBundle getTriples() {
        return m_packet.getTriples();
    }

    public List getTriplesList() {
        return m_packet.getTriplesList();
    }

    public TokenDictionary getTokens() {
        return m_packet.getTokens();
    }

    public int getHeaderSize() {
        return m_packet.getHeaderSize();
    }

    public int getPayloadsSize() {
        return m_packet.getPayloadsSize();
    }
}
