package ca.syberia.meta;

import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.util.progress.ProgressMonitor;

/**
 * The metadata of all instruments of a metadata source. As metadata it is the union of the
 * metadata of every instrument.
 */
public interface GlobalMetadata extends MetadataCache {

    /**
     * @return the metadata of the instrument, empty if the source has none for it, or null for a
     *   null id.
     */
    InstrumentMetadata getInstrumentMetadata(InstrumentId instrumentId);

    /**
     * @param instrumentId the field naming the instrument
     * @return the metadata of the instrument, or null if the field names no instrument.
     */
    InstrumentMetadata getInstrumentMetadata(NmxField instrumentId);

    /**
     * @return the metadata packet that describes the given data packet, or null if the packet
     *   refers to no metadata or none is found.
     * @throws MetadataException if the metadata source cannot be read
     */
    NPPacket getMetadataPacketFor(NPPacket packet) throws MetadataException;

    /**
     * Reads the metadata of every instrument of the metadata source again.
     * @param monitor follows the loading, one increment an instrument; may be null
     */
    void loadCache(ProgressMonitor monitor);
}
