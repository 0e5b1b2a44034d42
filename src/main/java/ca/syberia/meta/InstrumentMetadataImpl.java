package ca.syberia.meta;

import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.meta.source.MetadataSourceGetter;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.rdf.MetaBundle;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The metadata of one instrument: the triples of the most recent packet of each metadata band of
 * the instrument. They are read from the metadata source on first use and on loadMetadata, and
 * follow the metadata packets given to setMostRecentMetaPacket.
 */
public class InstrumentMetadataImpl extends AbstractMetadata implements InstrumentMetadata {

    private final InstrumentId m_instrument;
    private final MetadataSourceGetter m_getter;

    /** The most recent packet of each metadata band of the instrument. */
    private final Map<BandId, NPPacket> m_mostRecentMetaPackets = new HashMap<BandId, NPPacket>();

    /** The metadata packet last found for the data packets of each metadata band. */
    private final Map<BandId, NPPacket> m_metaPacketsForData = new HashMap<BandId, NPPacket>();

    /** Null until the metadata is first loaded. */
    private volatile MetaBundle m_metaBundle;

    /** The metadata bands whose packets gave triples to the bundle. */
    private Set<BandId> m_bandsInBundle = new HashSet<BandId>();

    private volatile long m_modificationTime;

    public InstrumentMetadataImpl(InstrumentId instrument, MetadataSourceGetter getter) {
        m_instrument = instrument;
        m_getter = getter;
    }

    public InstrumentId getInstrument() {
        return m_instrument;
    }

    public MetaBundle getMetaBundle() {
        MetaBundle bundle = m_metaBundle;
        if (bundle == null) {
            synchronized (this) {
                if (m_metaBundle == null) {
                    loadMetadata();
                }
                bundle = m_metaBundle;
            }
        }
        return bundle;
    }

    public long getModificationTime() {
        getMetaBundle();
        return m_modificationTime;
    }

    /**
     * Reads the most recent packet of every metadata band of the instrument from the metadata
     * source, and rebuilds the metadata from them. Bands that cannot be read keep the packet held
     * before, if any.
     */
    public synchronized void loadMetadata() {
        MetadataSource source = getSource();
        if (source != null) {
            for (BandId metaBand : source.getMetadataBandIds()) {
                if (isManaged(metaBand)) {
                    NPPacket packet = readMostRecentPacket(source, metaBand);
                    if (packet != null) {
                        m_mostRecentMetaPackets.put(metaBand, packet);
                    }
                }
            }
        }
        rebuild();
    }

    /**
     * Takes the packet as the most recent of its metadata band. A packet of another instrument or
     * of a data band is ignored, and so is the packet already held.
     */
    public synchronized void setMostRecentMetaPacket(NPPacket metaPacket) {
        BandId bandId = metaPacket.getBandId();
        if (!isManaged(bandId)) {
            return;
        }
        if (m_metaBundle == null) {
            loadMetadata();
        }
        NPPacket previous = m_mostRecentMetaPackets.put(bandId, metaPacket);
        if (previous == null || isDifferent(previous, metaPacket)) {
            if (Log.isDebug()) {
                Log.debug(this, 1, "New metadata #" + metaPacket.getSeqNo() + " " + bandId);
            }
            rebuild();
        }
    }

    public synchronized TriplesBundle getMostRecentMetadata(BandId metaBand) {
        getMetaBundle();
        NPPacket packet = m_mostRecentMetaPackets.get(metaBand);
        if (packet == null) {
            MetadataSource source = getSource();
            if (source != null) {
                packet = readMostRecentPacket(source, metaBand);
            }
        }
        if (packet == null || packet.getTriples() == null) {
            return null;
        }
        return TriplesBundle.load(packet.getTriples().getTriples());
    }

    public NPPacket getMetadataPacketFor(NPPacket packet) throws MetadataException {
        if (packet == null || packet.getMetaSeqNo() <= 0) {
            return null;
        }
        BandId metaBand = packet.getNpHeader().getMetaBandId();
        if (metaBand == null) {
            return null;
        }
        synchronized (this) {
            NPPacket metaPacket = m_metaPacketsForData.get(metaBand);
            if (metaPacket != null && metaPacket.getSeqNo() == packet.getMetaSeqNo()) {
                return metaPacket;
            }
        }
        MetadataSource source = m_getter.getMetadataSource();
        NPPacket metaPacket;
        try {
            metaPacket = source.getMetadataPacket(packet);
        } catch (IOException e) {
            throw new MetadataException("Could not read the metadata of " + packet, e);
        }
        if (metaPacket != null) {
            synchronized (this) {
                m_metaPacketsForData.put(metaBand, metaPacket);
            }
        }
        return metaPacket;
    }

    public synchronized boolean isComplete() {
        getMetaBundle();
        MetadataSource source = getSource();
        if (source == null) {
            return false;
        }
        for (BandId metaBand : source.getMetadataBandIds()) {
            if (isManaged(metaBand) && !m_bandsInBundle.contains(metaBand)) {
                return false;
            }
        }
        return true;
    }

    public String toString() {
        return "metadata of " + m_instrument;
    }

    private boolean isManaged(BandId bandId) {
        return bandId != null && bandId.getBandName() != null && bandId.isMeta()
            && m_instrument.equals(bandId.getDataSource());
    }

    private static boolean isDifferent(NPPacket previous, NPPacket packet) {
        return previous.getSeqNo() != packet.getSeqNo() || previous.getTime() != packet.getTime();
    }

    /**
     * @return the metadata source, or null if there is none now.
     */
    private MetadataSource getSource() {
        if (!m_getter.isMetadataSourceAvailable()) {
            return null;
        }
        try {
            return m_getter.getMetadataSource();
        } catch (NoMetadataSourceException e) {
            return null;
        }
    }

    private NPPacket readMostRecentPacket(MetadataSource source, BandId metaBand) {
        try {
            return source.getMostRecentPacket(metaBand);
        } catch (IOException e) {
            Log.error(this, 2, "Could not get metadata for " + metaBand, e);
        } catch (RuntimeException e) {
            Log.error(this, 3, "Could not get metadata for " + metaBand, e);
        }
        return null;
    }

    /**
     * Builds a new bundle from the packets held, and makes it the metadata.
     */
    private void rebuild() {
        MetaBundle bundle = new MetaBundle();
        Set<BandId> bands = new HashSet<BandId>();
        for (Map.Entry<BandId, NPPacket> entry : m_mostRecentMetaPackets.entrySet()) {
            TriplesBundle triples = entry.getValue().getTriples();
            if (triples != null && !triples.isEmpty()) {
                bundle.addTriples(triples.getTriples());
                bands.add(entry.getKey());
            }
        }
        m_bandsInBundle = bands;
        m_metaBundle = bundle;
        m_modificationTime = Math.max(System.currentTimeMillis(), m_modificationTime + 1);
        if (Log.isDebug()) {
            Log.debug(this, 4, "Rebuilt " + this + " (" + bundle.size() + " triples)");
        }
    }
}
