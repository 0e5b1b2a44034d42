/*
 * Publishes, as one RDF triple, the oldest sequence number that the band acquisition map holds for
 * one band, reporting 0 when the map answers Long.MAX_VALUE. addDataTriples finds or creates the
 * packet-stream payload named by this server's index and appends the triple to it. getDataTriple
 * builds the triple once and afterwards only replaces its object with a freshly read value, so
 * each call hands out the same Triple instance. The metadata describes the channel as a
 * sequence-number part, labelled with the band id.
 */
package ca.syberia.apollo.core.channeldata.channelserver;

import ca.syberia.apollo.core.acq.BandAcquisitionMap;
import ca.syberia.field.BandId;
import ca.syberia.field.IndexedToken;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.core.ExtensionHeader;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpHeader;
import ca.syberia.packet.np.core.NpPacketFactory;
import ca.syberia.packet.payload.core.MetadataPayload;
import ca.syberia.packet.payload.core.Payload;
import ca.syberia.packet.payload.core.RDFPayload;
import ca.syberia.rdf.Triple;

import java.util.List;

/**
 * Serves the oldest sequence number that can be obtained from a given band.
 */
public class OldestSeqNoChannelServer extends AbstractChannelServer {
    /**
     * Built by the first getDataTriple call; later calls only overwrite its object.
     */
    private Triple m_triple;

    /**
     * Position in the resource request items; it indexes the channel name, the data payload name,
     * the extension header and the metadata part, so servers with different positions stay apart.
     */
    private final int m_index;

    private final BandId m_bandId;

    private NmxField m_payloadName;

    /**
     * Default constructor.
     * 
     * @param serverName
     *            Name of server.
     * @param numberInList
     *            The position of the associated channel name in the "Resource
     *            Request Items.
     */
    public OldestSeqNoChannelServer(final InstrumentId serverName, final int numberInList, final BandId bandId) {
        // The channel name is the sequence-number details token indexed by numberInList; position
        // 3, for example, gives that token indexed by 3.
        super(serverName, new IndexedToken(PredefinedTokens.RESOURCE_CONTROLLER_PACKETSTREAM_OLDESTSEQNO_DETAILS_SEQNUM,
                numberInList));
        m_index = numberInList;
        m_bandId = bandId;
    }

    /**
     * (non-Javadoc)
     * 
     * @see ca.syberia.apollo.core.channeldata.channelserver.ChannelServer#getPayloadNameForMeta()
     */
    public NmxField getPayloadNameForMeta() {
        return PredefinedTokens.PAYLOAD_META;
    }

    /**
     * (non-Javadoc)
     * 
     * @see ca.syberia.apollo.core.channeldata.channelserver.ChannelServer#getPayloadNameForData()
     */
    public NmxField getPayloadNameForData() {
        // Built on first use and cached; m_index is final, so every later call returns the same
        // name.
        if (m_payloadName == null) {
            m_payloadName = new IndexedToken(PredefinedTokens.PAYLOAD_SOH_PACKETSTREAM, getIndex());
        }
        return m_payloadName;
    }

    protected int getIndex() {
        return m_index;
    }

    protected BandId getBandId() {
        return m_bandId;
    }

    protected Triple getDataTriple() {
        updateValue();
        return m_triple;
    }

    /**
     * Because an existing triple is changed in place, any holder of a triple returned earlier sees
     * the new value too.
     */
    private void updateValue() {
        if (m_triple == null) {
            m_triple = createTriple();
        } else {
            m_triple.setObject(getValue());
        }
    }

    protected Triple createTriple() {
        return new Triple(getChannelName(), PredefinedTokens.RDF_VALUE, getValue(), true);
    }

    /**
     * Get the oldest sequence number of this server's band, looked up in the
     * BandAcquisitionMap.
     * 
     * @return the NmxField value.
     */
    public NmxField getValue() {
        // Read from the band acquisition map on every call, so each packet carries the value
        // current at that moment.
        return getOldestSequenceNumber(getBandAcquistionMap(), getBandId());
    }

    private NmxNumber getOldestSequenceNumber(BandAcquisitionMap bandAcquisitionMap, final BandId bandId) {
        NmxNumber oldestSeqNum = bandAcquisitionMap.getOldestSequenceNumber(bandId);
        // A result of Long.MAX_VALUE is replaced by 0; any other number passes through unchanged.
        if (oldestSeqNum.longValue() == Long.MAX_VALUE) {
            oldestSeqNum = NmxNumber.get(0L);
        }

        return oldestSeqNum;
    }

    /**
     * Names the indexed oldest-sequence-number packet stream as the channel name in the new
     * payload's extension header.
     */
    private void addExtendHeader(final NpHeader header, final Payload payload) {
        final NmxField packetStream = new IndexedToken(
                PredefinedTokens.RESOURCE_CONTROLLER_PACKETSTREAM_OLDESTSEQNO, getIndex());
        payload.addExtensionHeader(new ExtensionHeader(header, new Triple(
                PredefinedTokens.NMX_TERMS_CHANNEL_NAME, packetStream, false) ));
    }

    /**
     * (non-Javadoc)
     * 
     * @see ca.syberia.apollo.core.channeldata.channelserver.ChannelServer#addDataTriples(
     *      ca.syberia.packet.np.core.NPPacket)
     */
    public void addDataTriples(NPPacket packet) {

        final List payloads = packet.getPayloadsByName(getPayloadNameForData());
        RDFPayload payload = null;
        // A null or empty list both mean no payload of this name exists yet; only then is one
        // created, given the extension header and added, so later calls with the same name reuse
        // the first match.
        if (payloads == null || payloads.size() == 0) {
            payload = NpPacketFactory.instance()
                    .createBinaryRdf(packet.getHeader(), getPayloadNameForData());
            addExtendHeader(packet.getNpHeader(), payload);
            packet.addPayload(payload);
        } else {
            // The cast requires that the payload found under this name is an RDFPayload.
            payload = (RDFPayload) payloads.get(0);
        }
        payload.addTriple(getDataTriple());
    }

    /**
     * Add the metadata relevant to this server.
     * 
     * @param metadataPayload
     *            MetadataPayload to which metadata should be added.
     */
    protected void addMoreMetaDataTriples(MetadataPayload metadataPayload) {

        // Declares the indexed details part with the sequence-number type at this index, labelled
        // as the band id, ": " and the label token.
        metadataPayload.addPartOfTypeWithLabel(
                new IndexedToken(PredefinedTokens.RESOURCE_CONTROLLER_PACKETSTREAM_OLDESTSEQNO_DETAILS,
                        getIndex()), getChannelId(), PredefinedTokens.NMX_TYPE_SEQNUM, getIndex(),
                new StringBuffer().append(getBandId()).append(": ")
                        .append(PredefinedTokens.LABEL_CONTROLLER_PACKETSTREAM_OLDESTSEQNO_DETAILS_SEQNUM).toString());
    }

    public NmxField getType() {
        return PredefinedTokens.NMX_TYPE_SEQNUM;
    }

    /**
     * None here: the part and the label are declared by addMoreMetaDataTriples.
     */
    protected NmxField getParentName() {
        return null;
    }

    protected NmxField getLabel() {
        return null;
    }
}
