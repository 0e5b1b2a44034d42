/*
 * Adds one packet-stream description per band to the common controller metadata, using the bands
 * held in the store's band acquisition map. For each band, the band's index from the map is used
 * to build indexed tokens. These tokens link, in a chain, a packet stream, its name, its oldest
 * sequence number and that number's details. The last two are tied to the instrument's NAQS info
 * band and to the SOH packet-stream payload at the same index. If the map returns no bands, only
 * the inherited controller and store metadata is written.
 */
package ca.syberia.apollo.core.channeldata;

import ca.syberia.apollo.core.acq.BandAcquisitionMap;
import ca.syberia.apollo.core.acq.store.StoreAcquisitionFinder;
import ca.syberia.field.BandId;
import ca.syberia.field.IndexedToken;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.payload.core.MetadataPayload;

import java.util.Iterator;

public class NaqsInfoCommonMetadata extends AbstractControllerCommonMetadata {

    /* (non-Javadoc)
     * @see ca.syberia.apollo.core.channeldata.AbstractControllerCommonMetadata#addMoreMetadata(ca.syberia.packet.payload.core.MetadataPayload)
     */
    public void addMoreMetadata(MetadataPayload payload) {
        addPacketStreams(payload);
    }

    private void addPacketStreams(MetadataPayload payload) {
        Iterator it = getBandAcqMap().getBands(null).iterator();

        // for each band
        while (it.hasNext()) {
            // The map's index for this band is reused for every token below, so a band with index
            // 2 gets stream, name, sequence-number and details tokens all indexed 2, keeping each
            // band's resources together and apart from other bands.
            BandId bandId = (BandId) it.next();
            // get a name index for each band
            int index = getBandAcqMap().getBandIndex(bandId);
            
            // add label for packet stream NmxField
            IndexedToken psToken = new IndexedToken(PredefinedTokens.RESOURCE_CONTROLLER_PACKETSTREAM, index);
            // The packet stream is attached under the controller resource and labelled with the
            // band id.
            payload.addPartOfTypeWithLabel(PredefinedTokens.RESOURCE_CONTROLLER, 
                    psToken, 
                    PredefinedTokens.NMX_TYPE_PACKETSTREAM, 
                    index, 
                    bandId);
            
            // add a band name for packet stream
            IndexedToken nameToken = new IndexedToken(PredefinedTokens.RESOURCE_CONTROLLER_PACKETSTREAM_NAME, index);
            payload.addPartOfType(psToken, nameToken, PredefinedTokens.NMX_TYPE_NAME,
                    index);
            // The name resource holds the band id's field form as its value.
            payload.addValue(nameToken, bandId.toField(), (byte) 12);
            
            // add oldest seq no
            IndexedToken sohToken = new IndexedToken(PredefinedTokens.PAYLOAD_SOH_PACKETSTREAM, index);
            IndexedToken seqNoToken = new IndexedToken(PredefinedTokens.RESOURCE_CONTROLLER_PACKETSTREAM_OLDESTSEQNO, index);
            // The label is prefixed with the band id and ": ", so each stream's entry can be told
            // apart.
            payload.addPartWithLabel(psToken, seqNoToken, bandId + ": " + PredefinedTokens.LABEL_CONTROLLER_PACKETSTREAM_OLDESTSEQNO);
            // The band given here is the instrument's NAQS info band, not the band being
            // described; only the index and the SOH token tie it to this stream.
            payload.addTypeBandPayload(seqNoToken, PredefinedTokens.NMX_TYPE_OLDESTSEQNUM, index, BandId.get(MyInstrumentId.get(), PredefinedTokens.BAND_NAQSINFO), sohToken);
            
            // add oldest seq no details
            IndexedToken seqDetailsToken = new IndexedToken(PredefinedTokens.RESOURCE_CONTROLLER_PACKETSTREAM_OLDESTSEQNO_DETAILS, index);
            payload.addGroupOfTypeWithLabel(seqNoToken, seqDetailsToken, PredefinedTokens.NMX_TYPE_OLDESTSEQNUM_DETAILS, index,
                    PredefinedTokens.LABEL_CONTROLLER_PACKETSTREAM_OLDESTSEQNO_DETAILS);
            // The details group repeats the NAQS info band and SOH token links of its parent
            // sequence-number resource.
            payload.addBandPayload(seqDetailsToken, BandId.get(MyInstrumentId.get(), PredefinedTokens.BAND_NAQSINFO), sohToken);
        }
    }
    
    private BandAcquisitionMap getBandAcqMap() {
        // The map is looked up through StoreAcquisitionFinder on every call instead of being
        // cached in a field.
        return StoreAcquisitionFinder.get().getBandAcquisitionMap();
    }
}
