/*
 * Writes the controller's RDF metadata into a MetadataPayload. The packet-level addMetadata finds
 * or creates the payload, then hands it to the payload-level addMetadata. That method writes, in a
 * fixed order, the instrument and controller triples, then the store resource, then whatever the
 * subclass adds through addMoreMetadata. Both addMetadata methods are final, so subclasses can
 * only extend the output through that hook and the protected timed-field helpers.
 */
package ca.syberia.apollo.core.channeldata;

import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.Token;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.payload.core.MetadataPayload;
import ca.syberia.rdf.Triple;

import java.util.List;

public abstract class AbstractControllerCommonMetadata implements CommonMetadata, MetadataFactory {

    protected static final String HTTP_PREFIX = "http://";

    protected static final String SLASH = "/";

    protected abstract void addMoreMetadata(MetadataPayload payload);
    
    public final void addMetadata(NPPacket packet, NmxField payloadName) {
        
        List payloads = packet.getPayloadsByName(payloadName);
        
        MetadataPayload payload = null;
        // With no payload of this name yet, a new zipped one is built from the packet header and
        // attached before it is filled; otherwise the first existing one is reused, so repeated
        // calls add to one payload instead of creating duplicates.
        if (payloads == null || payloads.size() == 0) {
           payload = new MetadataPayload (packet.getHeader(), payloadName);
           payload.setZipped();
           packet.addPayload(payload);
        } else {
            // Assumes any payload under this name is a MetadataPayload; a payload of another type
            // here throws ClassCastException.
            payload = (MetadataPayload)payloads.get(0);
        }
        
        addMetadata(payload);
        
    }

    /**
     * The controller triples go in first because the store and subclass entries hang off the
     * controller resource they define.
     */
    public final void addMetadata(MetadataPayload payload) {
        addControllerMeta(payload);
        addStoreCommon(payload);
        
        addMoreMetadata(payload);
    }
    
    /**
     * Builds a chain rooted at a blank node for this instrument: the node gets the instrument type
     * and id, the controller is attached as its part, and the PPC processor as the controller's
     * part.
     */
    private void addControllerMeta(MetadataPayload payload) {
        NmxField blankNode = Token.BLANK_TOKEN;
        payload.addType(blankNode,           MyInstrumentId.get().getInstrumentType());   
        payload.addTriple(new Triple(blankNode,
                                  PredefinedTokens.NMX_TERMS_INSTRUMENT_ID,
                                  MyInstrumentId.get(), true));
        
        payload.addPartOfTypeWithLabel(blankNode,
                                       PredefinedTokens.RESOURCE_CONTROLLER,
                                       PredefinedTokens.NMX_TYPE_CONTROLLER,
                                       PredefinedTokens.LABEL_CONTROLLER);
        payload.addPartOfTypeWithLabel(PredefinedTokens.RESOURCE_CONTROLLER,
                PredefinedTokens.RESOURCE_CONTROLLER_PPC,
                PredefinedTokens.NMX_TYPE_PROCESSOR,
                PredefinedTokens.LABEL_CONTROLLER_PPC);
        
        
    }
    /**
     * The store is named through getTimedField rather than the plain token and is attached under
     * the controller resource.
     */
    private void addStoreCommon(MetadataPayload payload) {

        NmxField storeTimedField = getTimedField(PredefinedTokens.RESOURCE_CONTROLLER_STORE)  ;
        payload.addPartOfTypeWithLabel(PredefinedTokens.RESOURCE_CONTROLLER,
                storeTimedField,               
                PredefinedTokens.NMX_TYPE_STORE,
                PredefinedTokens.LABEL_CONTROLLER_STORE);
        
    }
    
    /**
     * Both overloads delegate to StoreTimedNmxField, and they are protected so subclasses name
     * store resources the same way.
     */
    protected NmxField getTimedField(NmxField field) {
        return StoreTimedNmxField.getTimedField(field);
    }
    
    protected NmxField getTimedField(NmxField field, int index) {
        return StoreTimedNmxField.getTimedField(field,index);
    }
    
}
