/*
 * Keeps one InstrumentMetadataImpl per instrument, created on first need by
 * getInstrumentMetadataImpl, and routes every lookup, packet and reload to it. getMetaBundle
 * merges the instruments' bundles into one. It rebuilds only when the set of instruments, or any
 * instrument's modification time, differs from the snapshot taken at the last build.
 * getModificationTime calls getMetaBundle first, so the time it returns reflects that check.
 * loadCache collects the source's instruments plus those already known, reloads each one outside
 * this object's lock, then marks the source instruments as found.
 */
package ca.syberia.meta;

import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.meta.source.MetadataSourceGetter;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.rdf.MetaBundle;
import ca.syberia.util.Log;
import ca.syberia.util.progress.ProgressMonitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The metadata of all instruments of a metadata source: the metadata of each instrument, and as
 * metadata the union of them. The instruments are those of the source's metadata bands, found on
 * first use and on loadCache, and those asked for or given metadata packets since.
 */
public class GlobalMetadataImpl extends AbstractMetadata implements GlobalMetadata {

    private final MetadataSourceGetter m_getter;
    /**
     * Entries are only ever added, never removed, and insertion order fixes the order in which
     * triples are merged into the bundle.
     */
    private final Map<InstrumentId, InstrumentMetadataImpl> m_instruments =
        new LinkedHashMap<InstrumentId, InstrumentMetadataImpl>();

    /** Whether the instruments of the source have been looked up. */
    private boolean m_sourceInstrumentsFound;

    private MetaBundle m_metaBundle = new MetaBundle();

    /** The modification time of each instrument's metadata when the bundle was built. */
    private Map<InstrumentId, Long> m_bundleTimes = new HashMap<InstrumentId, Long>();

    /**
     * Stays 0 while there are no instruments, because the empty times map then equals the empty
     * m_bundleTimes and no rebuild happens.
     */
    private long m_modificationTime;

    public GlobalMetadataImpl(MetadataSourceGetter getter) {
        m_getter = getter;
    }

    public InstrumentMetadata getInstrumentMetadata(InstrumentId instrumentId) {
        if (instrumentId == null) {
            return null;
        }
        return getInstrumentMetadataImpl(instrumentId);
    }

    public InstrumentMetadata getInstrumentMetadata(NmxField instrumentId) {
        if (instrumentId instanceof InstrumentId) {
            return getInstrumentMetadata((InstrumentId) instrumentId);
        }
        if (instrumentId == null) {
            return null;
        }
        // instanceof is false for null, so a null field still reaches the check above; any other
        // field is parsed from its text.
        return getInstrumentMetadata(InstrumentId.parseId(instrumentId.toString()));
    }

    public NPPacket getMetadataPacketFor(NPPacket packet) throws MetadataException {
        if (packet == null) {
            return null;
        }
        // Asking for a packet's metadata registers its instrument, which then joins the union on
        // the next getMetaBundle.
        return getInstrumentMetadataImpl(packet.getBandId().getDataSource()).getMetadataPacketFor(packet);
    }

    /**
     * Gives the metadata packet to the metadata of its instrument.
     */
    public void setMostRecentMetaPacket(NPPacket packet) {
        BandId bandId = packet.getBandId();
        // Unnamed bands and data bands are dropped here; the instrument itself also ignores bands
        // of other instruments.
        if (bandId == null || bandId.getBandName() == null || !bandId.isMeta()) {
            return;
        }
        getInstrumentMetadataImpl(bandId.getDataSource()).setMostRecentMetaPacket(packet);
    }

    public void loadCache(ProgressMonitor monitor) {
        List<InstrumentMetadataImpl> instruments = new ArrayList<InstrumentMetadataImpl>();
        for (InstrumentId instrumentId : getSourceInstruments()) {
            instruments.add(getInstrumentMetadataImpl(instrumentId));
        }
        // Adds instruments known only from earlier lookups or packets; contains compares by
        // identity, since InstrumentMetadataImpl does not override equals.
        synchronized (this) {
            for (InstrumentMetadataImpl instrument : m_instruments.values()) {
                if (!instruments.contains(instrument)) {
                    instruments.add(instrument);
                }
            }
        }
        if (monitor != null) {
            monitor.setNumIncrements(instruments.size());
        }
        // Each reload reads the source while holding only that instrument's lock, so callers of
        // this object are not blocked meanwhile.
        for (InstrumentMetadataImpl instrument : instruments) {
            instrument.loadMetadata();
            if (monitor != null) {
                monitor.increment(this, false);
            }
        }
        synchronized (this) {
            m_sourceInstrumentsFound = true;
        }
        if (monitor != null) {
            monitor.setDone(this);
        }
        Log.verbose(this, 1, "Loaded the metadata of " + instruments.size() + " instruments");
    }

    public synchronized MetaBundle getMetaBundle() {
        // If the source is unavailable, the flag stays false and the lookup is retried on a later
        // call.
        if (!m_sourceInstrumentsFound && m_getter.isMetadataSourceAvailable()) {
            for (InstrumentId instrumentId : getSourceInstruments()) {
                getInstrumentMetadataImpl(instrumentId);
            }
            m_sourceInstrumentsFound = true;
        }
        // Calling getModificationTime loads an instrument's metadata the first time, so this
        // snapshot also triggers first loads.
        Map<InstrumentId, Long> times = new HashMap<InstrumentId, Long>();
        for (InstrumentMetadataImpl instrument : m_instruments.values()) {
            times.put(instrument.getInstrument(), Long.valueOf(instrument.getModificationTime()));
        }
        // For example, {A=5, B=7} against a stored {A=5} differs because B is new, so the union is
        // rebuilt.
        if (!times.equals(m_bundleTimes)) {
            MetaBundle bundle = new MetaBundle();
            for (InstrumentMetadataImpl instrument : m_instruments.values()) {
                bundle.addTriples(instrument.getMetaBundle().getTriples());
            }
            m_metaBundle = bundle;
            m_bundleTimes = times;
            // Keeps the time strictly increasing even if the clock has not moved: last 1000 and
            // clock 1000 give 1001.
            m_modificationTime = Math.max(System.currentTimeMillis(), m_modificationTime + 1);
        }
        return m_metaBundle;
    }

    public synchronized long getModificationTime() {
        getMetaBundle();
        return m_modificationTime;
    }

    /**
     * Reentrant from getMetaBundle and loadCache's callers, so entries are created under the same
     * lock that guards the map.
     */
    private synchronized InstrumentMetadataImpl getInstrumentMetadataImpl(InstrumentId instrumentId) {
        InstrumentMetadataImpl instrument = m_instruments.get(instrumentId);
        if (instrument == null) {
            instrument = new InstrumentMetadataImpl(instrumentId, m_getter);
            m_instruments.put(instrumentId, instrument);
        }
        return instrument;
    }

    /**
     * @return the instruments of the metadata bands of the source, none if there is no source.
     */
    private Set<InstrumentId> getSourceInstruments() {
        Set<InstrumentId> result = new LinkedHashSet<InstrumentId>();
        // No source gives an empty set; on an error, the instruments of bands read before the
        // failure are kept.
        if (!m_getter.isMetadataSourceAvailable()) {
            return result;
        }
        try {
            for (BandId metaBand : m_getter.getMetadataSource().getMetadataBandIds()) {
                result.add(metaBand.getDataSource());
            }
        } catch (NoMetadataSourceException e) {
            Log.verbose(this, 2, "No metadata source: " + e.getMessage());
        } catch (RuntimeException e) {
            Log.error(this, 3, "Could not get the metadata bands of the metadata source", e);
        }
        return result;
    }
}
