/*
 * Reports metadata as changed only while getTriples() finds no triples, either held or in the
 * store; all other packets count as unchanged.
 */
package ca.syberia.apollo.acq;

import ca.syberia.np.NPPacket;
import ca.syberia.np.tokens.BandId;

public class NeverChangingMetadataSequencer extends MetadataSequencer {

    public NeverChangingMetadataSequencer(BandId metadataBandId) {
        super(metadataBandId);
    }

    @Override
    protected boolean hasChanged(NPPacket metaPacket_ignore) {
        return getTriples() == null;
    }
}
