package ca.syberia.meta;

import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.packet.np.core.NPPacket;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Where metadata packets are read from, a store for example.
 */
public interface MetadataSource {

    /**
     * @return the id that tells this source apart from the others.
     */
    String getId();

    boolean isReady();

    boolean hasBand(BandId band);

    /**
     * @return the metadata bands that the source holds packets of.
     */
    Collection<BandId> getMetadataBandIds();

    /**
     * @return the instruments that the source holds packets of.
     */
    Set<InstrumentId> getDataSources() throws Exception;

    /**
     * @return the metadata packet that describes the given data packet, or null.
     */
    NPPacket getMetadataPacket(NPPacket packet) throws IOException;

    /**
     * @return the most recent packet of the band, or null if it has none.
     */
    NPPacket getMostRecentPacket(BandId band) throws IOException;
}
