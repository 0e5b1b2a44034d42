/*
 * Serves the controller's current wall-clock time as an on-demand channel. Each data request
 * refreshes a single cached triple for the current-time resource, creating it on first use and
 * otherwise replacing its object with a newly formatted timestamp, then adds it to the packet's
 * on-demand RDF payload, creating that payload if the packet has none. The metadata ties the
 * resource to the controller's SOH band and on-demand payload, makes it a typed, labelled part of
 * the controller, and flags it as on-demand.
 */
package ca.syberia.apollo.core.channeldata.channelserver;

import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxBoolean;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpPacketFactory;
import ca.syberia.packet.payload.core.MetadataPayload;
import ca.syberia.packet.payload.core.RDFPayload;
import ca.syberia.rdf.Triple;
import ca.syberia.util.DateFormats;

import java.util.List;

public class CurrentTimeChannelServer extends AbstractChannelServer {
   /**
    * Created once and then updated in place, so every getDataTriple call returns this same object.
    */
   private Triple m_triple;

   public CurrentTimeChannelServer(final InstrumentId prefix) {
      super(prefix, PredefinedTokens.RESOURCE_CURRENT_TIME);
   }

   // The time is taken when the request comes in.
   public boolean isOnDemand() {
      return true;
   }

   public NmxField getPayloadNameForData() {
      return PredefinedTokens.PAYLOAD_SOH_TINU_ON_DEMAND;
   }

   protected Triple getDataTriple() {
      // Refreshing before returning makes the triple carry the time of this call rather than of an
      // earlier one.
      updateValue();
      return m_triple;
   }

   private void updateValue() {
      if (m_triple == null) {
         m_triple = createTriple();
      } else {
         m_triple.setObject(getValue());
      }
   }

   protected Triple createTriple() {
      // The subject is the fixed current-time resource, not getChannelName as in the other servers
      // here.
      return new Triple(PredefinedTokens.RESOURCE_CURRENT_TIME, PredefinedTokens.RDF_VALUE, getValue(), true);
   }

   public NmxField getValue() {
      // Formats the current epoch milliseconds with the zone-less ISO 8601 formatter, then loads
      // that string as a field.
      final String currentTimeString = DateFormats.getISO8601NoZone().format(System.currentTimeMillis());
      return NmxFieldFactory.load(currentTimeString);
   }

   public void addDataTriples(final NPPacket packet) {
      RDFPayload rdfPayload = null;
      // If the packet already has a payload with this name, the first one is reused; otherwise a
      // binary RDF payload built from the packet's header is created and attached, so repeated
      // calls on one packet add to a single payload.
      final List payloads = packet.getPayloadsByName(getPayloadNameForData());
      if (payloads == null || payloads.size() == 0) {
         rdfPayload = NpPacketFactory.instance().createBinaryRdf(packet.getHeader(), getPayloadNameForData());
         packet.addPayload(rdfPayload);
      } else {
         rdfPayload = (RDFPayload)payloads.get(0);
      }
      rdfPayload.addTriple(getDataTriple());
   }

   protected void addMoreMetaDataTriples(MetadataPayload metadataPayload) {
      // Binds the resource to the controller SOH band of this instrument and to the on-demand
      // payload name that getPayloadNameForData also returns.
      metadataPayload.addBandPayload(PredefinedTokens.RESOURCE_CURRENT_TIME,
                                     BandId.get(MyInstrumentId.get(), PredefinedTokens.BAND_SOH_CONTROLLER),
                                     PredefinedTokens.PAYLOAD_SOH_TINU_ON_DEMAND);

      metadataPayload.addPartOfTypeWithLabel(PredefinedTokens.RESOURCE_CONTROLLER,
                                             PredefinedTokens.RESOURCE_CURRENT_TIME,
                                             PredefinedTokens.NMX_TYPE_TIME,
                                             PredefinedTokens.LABEL_CURRENT_TIME);

      // Records in metadata the same on-demand flag that isOnDemand reports.
      metadataPayload.addTriple(PredefinedTokens.RESOURCE_CURRENT_TIME,
                                PredefinedTokens.NMX_TERMS_IS_ON_DEMAND,
                                NmxBoolean.TRUE);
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
