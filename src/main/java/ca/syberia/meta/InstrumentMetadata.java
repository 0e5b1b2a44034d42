package ca.syberia.meta;

import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.rdf.TriplesBundle;

/**
 * The metadata of one instrument: the union of the most recent packets of each of its metadata
 * bands.
 */
public interface InstrumentMetadata extends MetadataCache {

    /**
     * @return the instrument whose metadata this is.
     */
    InstrumentId getInstrument();

    /**
     * @return the triples of the most recent packet of the metadata band, or null if there is no
     *   packet of that band.
     */
    TriplesBundle getMostRecentMetadata(BandId metaBand);

    /**
     * @return the metadata packet that describes the given data packet, or null if the packet
     *   refers to no metadata or none is found.
     * @throws MetadataException if the metadata source cannot be read
     */
    NPPacket getMetadataPacketFor(NPPacket packet) throws MetadataException;

    /**
     * @return true if a packet of every metadata band of this instrument in the metadata source
     *   is held.
     */
    boolean isComplete();
}
