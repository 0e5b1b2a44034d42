/*
 * Reports the JVM's free heap as a channel on the system payload. getDataTriple keeps one cached
 * triple, created on first use and afterwards given a fresh free-memory reading, and
 * addDataTriples puts it in the packet's system RDF payload, creating that payload when absent.
 * The metadata makes the channel a labelled part of the controller PPC memory resource and gives
 * it a type, the SOH controller band and the payload name.
 */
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
 * Provides Free memory in the system
 */
public class FreeMemoryChannelServer extends AbstractChannelServer {


   /**
    * One triple shared across requests; its object is overwritten on each refresh.
    */
   private Triple m_triple;
   public FreeMemoryChannelServer(final InstrumentId prefix) {
      super(prefix, PredefinedTokens.RESOURCE_CONTROLLER_PPC_MEMORY_FREE);
   }

   public NmxField getPayloadNameForData() {
      return PredefinedTokens.PAYLOAD_SYSTEM;
   }

   protected Triple getDataTriple() {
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
      // The subject comes from getChannelName, so it follows whatever name that method returns.
      return new Triple(getChannelName(), PredefinedTokens.RDF_VALUE, getValue(), true);
   }

   public NmxField getValue() {
      // Runtime.freeMemory counts free bytes in the heap currently allocated, so the value can
      // change as the heap grows or shrinks.
      return NmxNumber.get(Runtime.getRuntime().freeMemory());
   }

   public void addDataTriples(final NPPacket packet) {
      RDFPayload rdfPayload = null;
      final List payloads = packet.getPayloadsByName(getPayloadNameForData());
      // A missing or empty payload list both lead to creating a new binary RDF payload; otherwise
      // the first matching payload receives the triple.
      if (payloads == null || payloads.size() == 0) {
         rdfPayload = NpPacketFactory.instance().createBinaryRdf(packet.getHeader(), getPayloadNameForData());
         packet.addPayload(rdfPayload);
      } else {
         rdfPayload = (RDFPayload)payloads.get(0);
      }
      rdfPayload.addTriple(getDataTriple());
   }

   protected void addMoreMetaDataTriples(MetadataPayload metadataPayload) {
      // Places the free-memory resource under the controller PPC memory resource with its label.
      metadataPayload.addPartWithLabel(PredefinedTokens.RESOURCE_CONTROLLER_PPC_MEMORY,
                                            PredefinedTokens.RESOURCE_CONTROLLER_PPC_MEMORY_FREE,
                                            PredefinedTokens.LABEL_CONTROLLER_PPC_MEMORY_FREE);

      // Sets type, band and payload in one call, using the same payload name the data is written
      // to.
      metadataPayload.addTypeBandPayload(PredefinedTokens.RESOURCE_CONTROLLER_PPC_MEMORY_FREE,
                                         PredefinedTokens.NMX_TYPE_FREE_MEMORY,
                                         BandId.get(MyInstrumentId.get(), PredefinedTokens.BAND_SOH_CONTROLLER),
                                         getPayloadNameForData());
   }

   public NmxField getType() {
      return PredefinedTokens.NMX_TYPE_FREE_MEMORY;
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
