/*
 * Holds one state-of-health record: a channel, an optional payload field, the metadata cache it
 * was built with, the latest RDF triples and the time of their last update. The time starts at
 * Long.MIN_VALUE and changes only through the timed constructor, setLastUpdateTimeInMillis or
 * setTriples, which sets triples and time together. Triples stay null until setTriples is called.
 */
package ca.syberia.apollo.core.status;

import ca.syberia.field.NmxField;
import ca.syberia.meta.MetadataCache;
import ca.syberia.rdf.RdfModel;

public class SohData {
    private final MetadataCache m_metadata; // might not be the best place to keep.
    private final NmxField m_payload; // the payload being specified by the proto file
    /**
     * Stays Long.MIN_VALUE until a time is set, so it compares lower than any set time.
     */
    private long m_lastUpdate = Long.MIN_VALUE;

    private final NmxField m_channel;
    private RdfModel m_triples;

    /**
     * Package-private; leaves channel and payload null and the update time at its initial value.
     */
    SohData(MetadataCache metadata) {
        m_metadata = metadata;
        m_channel = null;
        m_payload = null;
    }

    public SohData(MetadataCache metadata, NmxField channel, NmxField payload,
                   long timeInMillis) {
        m_metadata = metadata;
        m_channel = channel;
        m_payload = payload;
        setLastUpdateTimeInMillis(timeInMillis);
    }


    /**
     * Package-private; only the payload is left null.
     */
    SohData(MetadataCache metadata, NmxField channel) {
        m_metadata = metadata;
        m_channel = channel;
        m_payload = null;
    }

    public SohData(MetadataCache metadata, NmxField channel, NmxField payload) {
        m_metadata = metadata;
        m_channel = channel;
        m_payload = payload;
    }

    public RdfModel getTriples() {
        return m_triples;
    }

    public NmxField getChannel() {
        return m_channel;
    }

    public long getLastUpdateTimeInMillis() {
        return m_lastUpdate;
    }

    protected void setLastUpdateTimeInMillis(long timeInMillis) {
        m_lastUpdate = timeInMillis;
    }

    // set triples and the time of the update
    protected void setTriples(RdfModel triples, long timeInMillis) {
        m_triples = triples;
        setLastUpdateTimeInMillis(timeInMillis);
    }

    public NmxField getPayloadName() {
        return m_payload;
    }

    protected MetadataCache getMetadata() {
        return m_metadata;
    }
}
