/*
 * Writes controller memory and store-division metadata into a MetadataPayload. addMoreMetadata
 * first declares the controller memory resource as a part of the controller PPC resource, then
 * walks every band in the store acquisition map and declares one store division per band. The
 * store and store-division resources pass through StoreTimedNmxField via the two getTimedField
 * overloads, so the division entries use the timed form of those names. Each division also gets an
 * indexed name resource whose value is the band id. The band map is fetched again from
 * StoreAcquisitionFinder on each use rather than kept in a field.
 */
package ca.syberia.apollo.core.channeldata;

import ca.syberia.apollo.core.acq.BandAcquisitionMap;
import ca.syberia.apollo.core.acq.store.StoreAcquisitionFinder;
import ca.syberia.field.BandId;
import ca.syberia.field.IndexedToken;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.payload.core.MetadataPayload;

import java.util.Iterator;

/**
 * Adds the controller memory and store division metadata.
 */
public class SohControllerCommonMetadata extends AbstractControllerCommonMetadata {

   /**
    * The memory entries are written before the per-band division entries.
    */
   public void addMoreMetadata(final MetadataPayload metadataPayload) {
      addMemory(metadataPayload);
      addStoreDivisions(metadataPayload);
   }

   private void addMemory(final MetadataPayload metadataPayload) {
      metadataPayload.addPartOfTypeWithLabel(PredefinedTokens.RESOURCE_CONTROLLER_PPC,
                                             PredefinedTokens.RESOURCE_CONTROLLER_PPC_MEMORY,
                                             PredefinedTokens.NMX_TYPE_MEMORY,
                                             PredefinedTokens.LABEL_CONTROLLER_PPC_MEMORY);
   }

   /**
    * Both overloads delegate to StoreTimedNmxField, so every store resource built below gets the
    * same timed conversion; the indexed form takes the band's index.
    */
   protected NmxField getTimedField(final NmxField field) {
      return StoreTimedNmxField.getTimedField(field);
   }

   protected NmxField getTimedField(final NmxField field, final int index) {
      return StoreTimedNmxField.getTimedField(field, index);
   }

   private void addStoreDivisions(final MetadataPayload metadataPayload) {
      // getBands is called with null and each returned band is handled in turn; an empty band set
      // writes no division metadata at all.
      Iterator iterator = getBandAcqMap().getBands(null).iterator();
      while (iterator.hasNext()) {
         final BandId bandId = (BandId)iterator.next();
         // This one index numbers the division, its name resource and its label token, which keeps
         // the three entries for a band under the same number.
         final int index = getBandAcqMap().getBandIndex(bandId);

         final NmxField storeDivision =
            getTimedField(PredefinedTokens.RESOURCE_CONTROLLER_STORE_DIVISION, index);

         // The store resource takes no index, so every division is declared as a part of this one
         // store field.
         final NmxField store =
            getTimedField(PredefinedTokens.RESOURCE_CONTROLLER_STORE);

         metadataPayload.addPartOfTypeWithLabel(store,
                                                storeDivision,
                                                PredefinedTokens.NMX_TYPE_STORE_DIVISION,
                                                index,
                                                bandId);

         final NmxField name =
            getTimedField(PredefinedTokens.RESOURCE_CONTROLLER_STORE_DIVISION_NAME, index);

         // The name becomes a part of its division, and its label token carries the same index as
         // the division.
         metadataPayload.addPartOfTypeWithLabel(storeDivision,
                                                name,
                                                PredefinedTokens.NMX_TYPE_NAME,
                                                index,
                                                new IndexedToken(PredefinedTokens.LABEL_CONTROLLER_STORE_DIVISION_NAME,
                                                                 index));

         // The band id, in field form, is the value of the division's name, tying each division to
         // the band it was built from.
         metadataPayload.addValue(name, bandId.toField(), (byte) 12);
      }
   }

   /**
    * Looked up on every call, so each use sees whatever map StoreAcquisitionFinder returns at that
    * moment.
    */
   private BandAcquisitionMap getBandAcqMap() {
      return StoreAcquisitionFinder.get().getBandAcquisitionMap();
   }
}
