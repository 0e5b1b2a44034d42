package ca.syberia.rdf;

import ca.syberia.field.NmxField;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * A bundle that keeps no state besides its triples: no lookup maps and no cached subjects. Every
 * query scans the triples, so it suits small models that are filled, read a few times and dropped.
 */
public class LightWeightTriplesBundle extends TriplesBundle {

    public LightWeightTriplesBundle()
    {
        super();
    }

    public LightWeightTriplesBundle(int initialCapacity)
    {
        super(initialCapacity);
    }

    public LightWeightTriplesBundle(Collection triples)
    {
        super(triples);
    }

    /**
     * Nothing is cached, so there is nothing to reset.
     */
    protected void reset()
    {
    }

    protected void tripleAdded(Triple triple)
    {
    }

    protected void tripleRemoved(Triple triple)
    {
    }

    /**
     * Collected on every call, in order of first appearance.
     */
    public synchronized Collection getSubjects()
    {
        Collection subjects = new LinkedHashSet();
        for (Iterator it = iterator(); it.hasNext();)
        {
            subjects.add(((Triple) it.next()).getSubjectField());
        }
        return subjects;
    }

    public TriplesBundle getWithSubject(NmxField subject)
    {
        return getMatching(subject, null, null);
    }

    public TriplesBundle getWithPredicate(NmxField predicate)
    {
        return getMatching(null, predicate, null);
    }

    public TriplesBundle getWithObject(NmxField object)
    {
        return getMatching(null, null, object);
    }

    public TriplesBundle getWithSubjectPredicate(NmxField subject, NmxField predicate)
    {
        return getMatching(subject, predicate, null);
    }

    public TriplesBundle getWithPredicateObject(NmxField predicate, NmxField object)
    {
        return getMatching(null, predicate, object);
    }

    public TriplesBundle getWithSubjectPredicateObject(NmxField subject, NmxField predicate, NmxField object)
    {
        return getMatching(subject, predicate, object);
    }

    /**
     * A null criterion matches any field. The result is a new bundle of the same kind.
     */
    private synchronized TriplesBundle getMatching(NmxField subject, NmxField predicate, NmxField object)
    {
        LightWeightTriplesBundle result = new LightWeightTriplesBundle();
        for (Iterator it = iterator(); it.hasNext();)
        {
            Triple triple = (Triple) it.next();
            if ((subject == null || subject.equals(triple.getSubjectField()))
                    && (predicate == null || predicate.equals(triple.getPredicateField()))
                    && (object == null || object.equals(triple.getObjectField())))
            {
                result.addTriple(triple);
            }
        }
        return result;
    }
}
