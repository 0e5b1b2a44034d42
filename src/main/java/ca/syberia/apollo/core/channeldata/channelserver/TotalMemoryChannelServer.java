package ca.syberia.apollo.core.channeldata.channelserver;

import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpPacketFactory;
import ca.syberia.packet.payload.core.MetadataPayload;
import ca.syberia.packet.payload.core.RDFPayload;
import ca.syberia.rdf.Triple;

import java.util.List;

/**
 * Serves the total memory of the Java runtime.
 */
public class TotalMemoryChannelServer extends AbstractChannelServer {

    /**
     * Created on first use; later reads only replace its object with a fresh memory reading.
     */
    private Triple m_triple;

    /**
     * Default constructor.
     * 
     * @param serverName
     *            Name of server.
     */
    public TotalMemoryChannelServer(InstrumentId serverName) {
        super(serverName, PredefinedTokens.RESOURCE_CONTROLLER_PPC_MEMORY_TOTAL);
    }

    /**
     * (non-Javadoc)
     * 
     * @see ca.syberia.apollo.core.channeldata.channelserver.ChannelServer#getPayloadNameForData()
     */
    public NmxField getPayloadNameForData() {
        // A fixed name shared with any other server on the system payload, so their triples are
        // gathered into one payload.
        return PredefinedTokens.PAYLOAD_SYSTEM;
    }

    /**
     * (non-Javadoc)
     * 
     * @see ca.syberia.apollo.core.channeldata.channelserver.ChannelServer#getPayloadNameForMeta()
     */
    public NmxField getPayloadNameForMeta() {
        return PredefinedTokens.PAYLOAD_META;
    }

    protected Triple getDataTriple() {
        updateValue();

        return m_triple;
    }

    /**
     * The value is read again on every call, so each packet holds the total memory at the moment
     * it was built.
     */
    private void updateValue() {
        // if we don't have a triple, make one
        if (m_triple == null) {
            m_triple = createTriple();
        } else {
            // update the value
            m_triple.setObject(getValue());
        }
    }

    protected Triple createTriple() {
        return new Triple(getChannelName(), PredefinedTokens.RDF_VALUE, getValue(), true);
    }

    /**
     * Get the value of this object, which is the total memory of the Java runtime.
     * 
     * @return the total memory as an NmxField.
     */
    public NmxField getValue() {
        // Runtime.totalMemory() is in bytes and can change between calls as the heap grows or
        // shrinks.
        return NmxNumber.get(Runtime.getRuntime().totalMemory());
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
        // A new payload gets no extension header here, unlike the packet-stream servers; a null or
        // empty list both create one.
        if (payloads == null || payloads.size() == 0) {
            payload = NpPacketFactory.instance()
                    .createBinaryRdf(packet.getHeader(), getPayloadNameForData());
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
     *            The metadata payload to add to.
     */
    protected void addMoreMetaDataTriples(MetadataPayload metadataPayload) {

        // Two entries are added: the total-memory part under the memory resource with its label,
        // then its type, its band (this instrument's controller SOH band) and the payload that
        // carries it.
        metadataPayload.addPartWithLabel(PredefinedTokens.RESOURCE_CONTROLLER_PPC_MEMORY,
                PredefinedTokens.RESOURCE_CONTROLLER_PPC_MEMORY_TOTAL,
                PredefinedTokens.LABEL_CONTROLLER_PPC_MEMORY_TOTAL);

        metadataPayload.addTypeBandPayload(PredefinedTokens.RESOURCE_CONTROLLER_PPC_MEMORY_TOTAL,
                PredefinedTokens.NMX_TYPE_TOTAL_MEMORY, BandId.get(MyInstrumentId.get(),
                        PredefinedTokens.BAND_SOH_CONTROLLER), getPayloadNameForData());
    }

    public NmxField getType() {
        return PredefinedTokens.NMX_TYPE_TOTAL_MEMORY;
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
