/*
 * Reports the running count of time-series packets processed as a channel on the system payload.
 * The count is read from the data counter of the global service locator each time the value is
 * needed. getDataTriple keeps one cached triple, created on first use and refreshed with the
 * current count afterwards, and addDataTriples adds it to the packet's system RDF payload,
 * creating that payload when the packet has none. The metadata binds the resource to the
 * controller SOH band and the system payload and makes it a typed, labelled part of the
 * controller.
 */
package ca.syberia.apollo.core.channeldata.channelserver;

import ca.syberia.apollo.core.acq.AcquisitionLocator;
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
import ca.syberia.util.GlobalServiceLocator;

import java.util.List;

/** Provides the number of time series packets processed */
public class NumPacketsChannelServer extends AbstractChannelServer {

   /**
    * Created on first request, then mutated in place on later requests.
    */
   private Triple m_triple;

   public NumPacketsChannelServer(final InstrumentId prefix) {
      super(prefix, PredefinedTokens.RESOURCE_NUM_TIMESERIAL_PACKET);
   }

   public NmxField getPayloadNameForData() {
      return PredefinedTokens.PAYLOAD_SYSTEM;
   }

   protected Triple getDataTriple() {
      // The count is re-read before returning, so the triple reflects the total at the time of
      // this request.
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
      return new Triple(getChannelName(), PredefinedTokens.RDF_VALUE, getValue(), true);
   }

   public NmxField getValue() {
      // The global service locator is cast to AcquisitionLocator, so a locator of any other type
      // throws ClassCastException here.
      final long numPacketProcessed =
            ((AcquisitionLocator)GlobalServiceLocator.getServiceLocator()).getDataCounter().getTimeSeriesPacketsProcessed();
      return NmxNumber.get(numPacketProcessed);
   }

   public void addDataTriples(final NPPacket packet) {
      RDFPayload rdfPayload = null;
      final List payloads = packet.getPayloadsByName(getPayloadNameForData());
      // Null and empty results are treated alike: a new binary RDF payload is built from the
      // packet's header and attached before the triple is added.
      if (payloads == null || payloads.size() == 0) {
         rdfPayload = NpPacketFactory.instance().createBinaryRdf(packet.getHeader(), getPayloadNameForData());
         packet.addPayload(rdfPayload);
      } else {
         rdfPayload = (RDFPayload)payloads.get(0);
      }
      rdfPayload.addTriple(getDataTriple());
   }

   protected void addMoreMetaDataTriples(MetadataPayload metadataPayload) {
      // Uses getPayloadNameForData so the metadata names the same payload the count is written
      // into.
      metadataPayload.addBandPayload(PredefinedTokens.RESOURCE_NUM_TIMESERIAL_PACKET,
                                     BandId.get(MyInstrumentId.get(), PredefinedTokens.BAND_SOH_CONTROLLER),
                                     getPayloadNameForData());

      // Declares the count as a typed, labelled part of the controller resource.
      metadataPayload.addPartOfTypeWithLabel(PredefinedTokens.RESOURCE_CONTROLLER,
                                             PredefinedTokens.RESOURCE_NUM_TIMESERIAL_PACKET,
                                             PredefinedTokens.NMX_TYPE_NUM_PACKET,
                                             PredefinedTokens.LABEL_NUM_TIMESERIES_PACKET);
   }

   public NmxField getType() {
      return PredefinedTokens.NMX_TYPE_NUM_PACKET;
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
