/*
 * Adds acquisition statistics resources to controller metadata payloads, writing each data
 * source's structure once per Store. Every call writes the top Acquisition Statistics resource
 * under the controller. Then, for each data source in the band acquisition map that is not yet in
 * the processed set, it writes a per-data-source resource linked to that data source, plus Totals
 * and Time Series children. The processed set is cleared when the payload's model has no triple
 * whose object is this instrument's statistics resource. That case is treated as a new default
 * Store, so every data source is written again.
 */
package ca.syberia.apollo.core.acq.statistics;

import ca.syberia.apollo.core.acq.BandAcquisitionMap;
import ca.syberia.apollo.core.acq.store.StoreAcquisitionFinder;
import ca.syberia.apollo.core.channeldata.AbstractControllerMetadataFactory;
import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.payload.core.MetadataPayload;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TripleFactory;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class SohAcquisitionMetadataFactory extends AbstractControllerMetadataFactory {
    /**
     * Data sources whose metadata has already been written. The set persists across calls and is
     * emptied only by clearProcessedInstruments.
     */
    private final Set<InstrumentId> m_instruments = new HashSet<InstrumentId>();
  /** Adds statistics metadata to the MetadataPayload provided.
   *
   */
  @Override
  public void addMoreMetadata(MetadataPayload payload) {

      // Looks for triples whose object is the statistics resource prefixed with this instrument's
      // id. An empty result means the payload holds no statistics metadata yet.
      Collection<Triple> collection = payload.getRdfModel().getCollectionWithObject(NmxFieldFactory.makePrefixedField(MyInstrumentId.get(),PredefinedTokens.RESOURCE_ACQUISITION_STATISTICS));
      if (collection.isEmpty()){ // Detect a new default Store
          clearProcessedInstruments();
      }

      // Write the "Acquisition Statistics" resource
      payload.addPartOfTypeWithLabel(PredefinedTokens.RESOURCE_CONTROLLER,
                                     PredefinedTokens.RESOURCE_ACQUISITION_STATISTICS,
                                     PredefinedTokens.NMX_TYPE_ACQUISITION_STATISTICS,
                                     PredefinedTokens.LABEL_ACQUISITION_STATISTICS);

      // Go through every new data source and write its metadata (if not written already), all of them if the Store was just created
      Iterator<InstrumentId> it =  getInstruments();
      while(it.hasNext()) {
        InstrumentId storeInstrument =  it.next();
        // The data source is marked as processed before its metadata is written, so later calls
        // skip it.
        getInstrumentsProcessed().add(storeInstrument);
        // The per-data-source resource is the statistics resource with the data source appended,
        // giving one resource per data source. Its label is the fixed data source label followed
        // by the data source's long string.
        NmxField storeInstrumetName = NmxFieldFactory.addSuffixToUri(PredefinedTokens.RESOURCE_ACQUISITION_STATISTICS, storeInstrument);
        payload.addPartOfTypeWithLabel(PredefinedTokens.RESOURCE_ACQUISITION_STATISTICS,
                                     storeInstrumetName,
                                     PredefinedTokens.NMX_TYPE_ACQUISITION_STATISTICS_DATA_SOURCE,
                                     PredefinedTokens.LABEL_DATA_SOURCE_ACQUISITION_STATISTICS+storeInstrument.getLongString());

        // Links the per-data-source resource to the data source it describes.
        Triple triple = (TripleFactory.triple(storeInstrumetName,PredefinedTokens.NMX_TERMS_DESCRIBES_DATA_FROM_DATASOURCE,storeInstrument,true));
        payload.addTriple(triple);

        // Totals and Time Series are prefixed with the per-data-source resource, so each data
        // source gets its own pair of children.
        NmxField totals = NmxFieldFactory.makePrefixedField(storeInstrumetName, PredefinedTokens.RESOURCE_TOTALS);
        payload.addPartOfTypeWithLabel(storeInstrumetName,
                                       totals,
                                       PredefinedTokens.NMX_TYPE_ACQUISITION_STATISTICS_TOTALS,
                                       PredefinedTokens.LABEL_ACQUISITION_STATISTICS_TOTALS);

        NmxField timeSeries = NmxFieldFactory.makePrefixedField(storeInstrumetName, PredefinedTokens.RESOURCE_TIME_SERIES);
        payload.addPartOfTypeWithLabel(storeInstrumetName,
                                       timeSeries,
                                       PredefinedTokens.NMX_TYPE_ACQUISITION_STATISTICS_TIME_SERIES,
                                       PredefinedTokens.LABEL_ACQUISITION_STATISTICS_TIME_SERIES);

      }
  }

    private Set<InstrumentId> getInstrumentsProcessed() {
        return m_instruments;
    }

    private void clearProcessedInstruments() {
        m_instruments.clear();
    }
    
     private BandAcquisitionMap getBandAcquisitionMap() {
        return StoreAcquisitionFinder.get().getBandAcquisitionMap();
    }

    /**
     * Collects the data source of every band returned by getBands(null), skipping those already
     * processed. The set removes duplicates when several bands share a data source. Iterating this
     * fresh set means that adding to the processed set inside the caller's loop does not disturb
     * the iterator.
     */
    private Iterator<InstrumentId> getInstruments(){
        Set<InstrumentId> instruments = new HashSet<InstrumentId>();
        for (BandId bandId : getBandAcquisitionMap().getBands(null)) {
            if (!getInstrumentsProcessed().contains(bandId.getDataSource())) {
                instruments.add(bandId.getDataSource());
            }
        }
        return instruments.iterator();
    }

}
