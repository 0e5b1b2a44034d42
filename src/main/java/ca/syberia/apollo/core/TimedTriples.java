/*
 * Immutable holder pairing an RDF model with the time, in milliseconds, at which it was updated;
 * the model reference is stored as given.
 */
package ca.syberia.apollo.core;

import ca.syberia.rdf.RdfModel;

public class TimedTriples {

    private final long m_updateTime;
    private final RdfModel m_triples;

    public TimedTriples(RdfModel collection, long timeInMillis) {
        m_triples = collection;
        m_updateTime = timeInMillis;
    }

    public long getUpdateTime() {
        return m_updateTime;
    }

    public RdfModel getTriples() {
        return m_triples;
    }
}
