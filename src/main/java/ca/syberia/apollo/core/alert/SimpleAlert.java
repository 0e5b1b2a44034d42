/*
 * Base for alerts that collect their own triples in a list, which is created lazily on the first
 * addTriple call.
 */
package ca.syberia.apollo.core.alert;

import ca.syberia.rdf.Triple;

import java.util.ArrayList;
import java.util.Collection;

public abstract class SimpleAlert extends Alert {

    private Collection<Triple> m_triples;

    public SimpleAlert(long timeInMillis, Collection<Triple> triples) {
        super(timeInMillis, triples);
    }

    public SimpleAlert(long timeInMillis) {
        setTimeInMillis(timeInMillis);
    }

    @Override
    public Collection<Triple> getTriples() {
        // Returns null until addTriple has run once; triples given to the two-argument constructor
        // go to Alert, not to this list.
        return m_triples;
    }

    public void addTriple(Triple triple) {
        if (m_triples == null)
            m_triples = new ArrayList<Triple>();
        m_triples.add(triple);
    }
}
