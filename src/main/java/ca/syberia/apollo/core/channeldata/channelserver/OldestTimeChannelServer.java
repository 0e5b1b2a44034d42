package ca.syberia.apollo.core.channeldata.channelserver;

import ca.syberia.apollo.core.acq.BandAcquisitionMap;
import ca.syberia.field.BandId;
import ca.syberia.field.IndexedToken;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.core.ExtensionHeader;
import ca.syberia.packet.core.NmxHeader;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpPacketFactory;
import ca.syberia.packet.payload.core.MetadataPayload;
import ca.syberia.packet.payload.core.Payload;
import ca.syberia.packet.payload.core.RDFPayload;
import ca.syberia.rdf.Triple;

import java.util.List;

/**
 * Serves the time of the oldest sequence number that can be obtained from a given band.
 */
public class OldestTimeChannelServer extends AbstractChannelServer {
    /**
     * Created on first use and then reused; later reads only replace its object, so every packet
     * gets the same Triple instance with a refreshed value.
     */
    private Triple m_triple;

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
    public OldestTimeChannelServer(final InstrumentId serverName, final int numberInList, final BandId bandId) {
        // Indexed by numberInList like the seqno server, but on the time details token, so both
        // servers for one band can share an index without sharing a channel name.
        super(serverName, new IndexedToken(PredefinedTokens.RESOURCE_CONTROLLER_PACKETSTREAM_OLDESTSEQNO_DETAILS_TIME,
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
        // Built on first use and cached. It uses the same packet-stream payload name as the seqno
        // server at this index, so both servers' triples can land in one payload.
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

    protected final Triple getDataTriple() {
        updateValue();
        return m_triple;
    }

    /**
     * update the value of this channel if it needs to, or create one if one hasn't been
     * created.
     */
    private void updateValue() {
        // The first call builds the whole triple; later calls change only its object. This method
        // and the ones around it are final, so subclasses cannot change how the value is
        // refreshed.
        if (m_triple == null) {
            m_triple = createTriple();
        } else {
            m_triple.setObject(getValue());
        }
    }

    /**
     * Create the triple associated with this object, which is the ChannelName, RDFValue
     * and the Value of this object.
     */
    protected final Triple createTriple() {
        return new Triple(getChannelName(), PredefinedTokens.RDF_VALUE, getValue(), true);
    }

    /**
     * Get the time of the oldest sequence number of this server's band, looked up in the
     * BandAcquisitionMap.
     * 
     * @return the NmxField value.
     */
    public final NmxField getValue() {
        return getTimeOfOldestSequenceNumber(getBandAcquistionMap(), getBandId());
    }

    /**
     * The map's value is returned unchanged; unlike the seqno server, Long.MAX_VALUE is not
     * replaced by 0.
     */
    private NmxNumber getTimeOfOldestSequenceNumber(BandAcquisitionMap bandAcquisitionMap, final BandId bandId) {
        NmxNumber oldestTime = bandAcquisitionMap.getTimeOfOldestSequenceNumber(bandId);

        return oldestTime;
    }

    private void addExtendHeader(final NmxHeader header, final Payload payload) {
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
    public final void addDataTriples(NPPacket packet) {

        // A null or empty list both lead to a new payload, with an extension header naming the
        // oldest-seqno packet stream at this index. Otherwise the first payload with this name is
        // reused, and no second header is added.
        final List payloads = packet.getPayloadsByName(getPayloadNameForData());
        RDFPayload payload = null;
        if (payloads == null || payloads.size() == 0) {
            payload = NpPacketFactory.instance()
                    .createBinaryRdf(packet.getHeader(), getPayloadNameForData());
            addExtendHeader(packet.getHeader(), payload);
            packet.addPayload(payload);
        } else {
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

        // The label is the band id followed by the time label, e.g. "<band>: <label>".
        metadataPayload.addPartOfTypeWithLabel(
                new IndexedToken(PredefinedTokens.RESOURCE_CONTROLLER_PACKETSTREAM_OLDESTSEQNO_DETAILS,
                        getIndex()), getChannelName(), PredefinedTokens.NMX_TYPE_TIME,
                new StringBuffer().append(getBandId()).append(": ")
                        .append(PredefinedTokens.LABEL_CONTROLLER_PACKETSTREAM_OLDESTSEQNO_DETAILS_TIME).toString());
    }

    public NmxField getType() {
        return PredefinedTokens.NMX_TYPE_TIME;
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
