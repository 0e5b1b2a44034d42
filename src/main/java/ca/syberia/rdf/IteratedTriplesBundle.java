/*
 * Answers each subject, predicate and object query by scanning every triple and collecting matches
 * into a HashSet, which load wraps in a new bundle. No index is kept. The only cached state is the
 * subject collection. getSubjects builds it lazily, tripleAdded and tripleRemoved update it while
 * it exists, and reset drops it.
 */
package ca.syberia.rdf;

import ca.syberia.field.NmxField;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * Iterates over all triples whenever a filtered TriplesBundle is needed. This
 * may not be efficient when many interrogations are to take place.
 *
 */
public class IteratedTriplesBundle extends TriplesBundle {

    /**
     * Null until getSubjects builds it. It is returned directly to callers, so they see later
     * additions and removals made through the hooks.
     */
    Collection m_subjects;

    public IteratedTriplesBundle()
    {
        super();
    }

    public IteratedTriplesBundle(int initialCapacity)
    {
        super(initialCapacity);
    }

    public IteratedTriplesBundle(Collection triples)
    {
        super(triples);
    }

    /**
     * Clears the cached subject collection.
     */
    synchronized protected void reset()
    {
        m_subjects = null;
    }

    /**
     * @see TriplesBundle#tripleAdded(Triple)
     */
    protected void tripleAdded(Triple triple)
    {
        // While the cache is unbuilt there is nothing to update, because getSubjects will scan the
        // full list when called.
        if (m_subjects != null) {
            m_subjects.add(triple.getSubjectField());
        }
    }

    /**
     * @see TriplesBundle#tripleRemoved(Triple)
     */
    protected void tripleRemoved(Triple triple)
    {
        if (m_subjects != null) {
            NmxField subject = triple.getSubjectField();
            // A subject is kept while containsSubject still reports it, so removing one of several
            // triples with the same subject leaves it cached.
            if (!containsSubject(subject)) {
                m_subjects.remove(subject);
            }
        }
    }
    

    public synchronized Collection getSubjects()
    {
        if (m_subjects == null)
        {
            // The LinkedHashSet holds each subject once, in the order it is first seen while
            // iterating.
            m_subjects = new LinkedHashSet(size());
            for (Iterator it = this.iterator(); it.hasNext();)
            {
                m_subjects.add(((Triple) it.next()).getSubjectField());
            }
        }
        return m_subjects;
    }

    public synchronized TriplesBundle getWithSubject(NmxField subject)
    {
        HashSet result = new HashSet();
        for (Iterator it = this.iterator(); it.hasNext();)
        {
            Triple triple = (Triple) it.next();
            // Equality is called on each triple's field, so a null argument simply matches
            // nothing.
            if (triple.getSubjectField().equals(subject))
            {
                result.add(triple);
            }
        }
        return load(result);
    }

    public synchronized TriplesBundle getWithPredicate(NmxField predicate)
    {
        HashSet result = new HashSet();
        for (Iterator it = this.iterator(); it.hasNext();)
        {
            Triple triple = (Triple) it.next();
            if (triple.getPredicateField().equals(predicate))
            {
                result.add(triple);
            }
        }
        return load(result);
    }

    public synchronized TriplesBundle getWithObject(NmxField object)
    {
        HashSet result = new HashSet();
        for (Iterator it = this.iterator(); it.hasNext();)
        {
            Triple triple = (Triple) it.next();
            if (triple.getObjectField().equals(object))
            {
                result.add(triple);
            }
        }
        return load(result);
    }

    public synchronized TriplesBundle getWithSubjectPredicate(NmxField subject,
            NmxField predicate)
    {
        HashSet result = new HashSet();
        for (Iterator it = this.iterator(); it.hasNext();)
        {
            Triple triple = (Triple) it.next();
            // Both fields must be equal, and the check stops at the first field that differs.
            if (triple.getSubjectField().equals(subject)
                    && triple.getPredicateField().equals(predicate))
            {
                result.add(triple);
            }
        }
        return load(result);
    }

    public synchronized TriplesBundle getWithPredicateObject(
            NmxField predicate, NmxField object)
    {
        HashSet result = new HashSet();
        for (Iterator it = this.iterator(); it.hasNext();)
        {
            Triple triple = (Triple) it.next();
            if (triple.getPredicateField().equals(predicate)
                    && triple.getObjectField().equals(object))
            {
                result.add(triple);
            }
        }
        return load(result);

    }

    public synchronized TriplesBundle getWithSubjectPredicateObject(NmxField subject,
            NmxField predicate, NmxField object)
    {
        HashSet result = new HashSet();
        for (Iterator it = this.iterator(); it.hasNext();)
        {
            Triple triple = (Triple) it.next();
            // All three fields are compared on every triple, a full scan even when only one triple
            // can match.
            if (triple.getSubjectField().equals(subject)
                    && triple.getPredicateField().equals(predicate)
                    && triple.getObjectField().equals(object))
            {
                result.add(triple);
            }
        }
        return load(result);

    }


}
