/*
 * Answers subject, predicate and object queries on a triple bundle from five hash indexes. Three
 * are keyed by a single field, and two by DoubleKey pairs of subject with predicate and predicate
 * with object. buildMaps builds the indexes lazily on the first query. Once built, the tripleAdded
 * and tripleRemoved hooks keep them current, and reset discards them so the next query rebuilds
 * them from the full triple list. Queries are synchronized and copy the matching index entry into
 * a HashSet, so equal triples collapse, before wrapping it with load.
 */
package ca.syberia.rdf;

import ca.syberia.field.NmxField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Uses HashMaps to facilitate access to the Triple list based on subject,
 * predicate and object.
 * 
 */
public class HashTriplesBundle extends TriplesBundle {
   
    /**
     * Null means no index is built, and only this field is tested as that marker, so all five maps
     * must be created and cleared together. Being a LinkedHashMap, it keeps subjects in the order
     * their keys were first inserted.
     */
    private LinkedHashMap /*<NmxField,Collection<Triple>>*/ m_subjectMap;
    private HashMap /*<NmxField,Collection<Triple>>*/ m_predicateMap;
    private HashMap /*<NmxField,Collection<Triple>>*/ m_objectMap;
    /**
     * Keyed by subject then predicate, while the next map is keyed by predicate then object; there
     * is no subject-object index.
     */
    private HashMap /*<DoubleKey,Collection<Triple>>*/ m_subjectPredicateMap;
    private HashMap /*<DoubleKey,Collection<Triple>>*/ m_predicateObjectMap;

    public HashTriplesBundle()
    {
        super();
    }
    
    public HashTriplesBundle(int initialCapacity)
    {
        super(initialCapacity);
    }

    public HashTriplesBundle(Collection triples)
    {
        super(triples);
    }

    public synchronized TriplesBundle getWithSubject(NmxField subject)
    {
        buildMaps();
        HashSet result = new HashSet();
        // A key with no list gives null here, which yields an empty bundle.
        Collection triples = get(m_subjectMap, subject);
        if (triples != null)
        {
            result.addAll(triples);
        }
        return load(result);
    }

    public synchronized TriplesBundle getWithPredicate(NmxField predicate)
    {
        buildMaps();
        HashSet result = new HashSet();
        Collection triples = get(m_predicateMap, predicate);
        if (triples != null)
        {
            result.addAll(triples);
        }
        return load(result);
    }

    public synchronized TriplesBundle getWithObject(NmxField object)
    {
        buildMaps();
        HashSet result = new HashSet();
        Collection triples = get(m_objectMap, object);
        if (triples != null)
        {
            result.addAll(triples);
        }
        return load(result);
    }

    public synchronized TriplesBundle getWithSubjectPredicate(NmxField subject, NmxField predicate)
    {
        buildMaps();
        HashSet result = new HashSet();
        Collection triples = get(m_subjectPredicateMap,
                new DoubleKey(subject, predicate));
        if (triples != null)
        {
            result.addAll(triples);
        }
        return load(result);
    }

    public synchronized TriplesBundle getWithPredicateObject(NmxField predicate, NmxField object)
    {
        buildMaps();
        HashSet result = new HashSet();
        Collection triples = get(m_predicateObjectMap,
                new DoubleKey(predicate, object));
        if (triples != null)
        {
            result.addAll(triples);
        }
        return load(result);
    }

    public synchronized TriplesBundle getWithSubjectPredicateObject(NmxField subject,
            NmxField predicate, NmxField object)
    {
        buildMaps();
        // Narrows through the predicate-object index first, then scans only that smaller set for
        // the subject. For example, three triples sharing predicate and object but carrying two
        // subjects leave just those with the requested subject.
        TriplesBundle po = getWithPredicateObject(predicate, object);
        if (po.size() == 0)
        {
            return TriplesBundle.load(0);
        }
        TriplesBundle result = TriplesBundle.load(po.size());
        for (Iterator it = po.iterator(); it.hasNext();)
        {
            Triple triple = (Triple)it.next();
            // The subject argument's equals is called, so it must not be null.
            if (subject.equals(triple.getSubjectField()))
            {
                result.addTriple(triple);
            }
        }
        return result;
    }

    public synchronized Collection getSubjects()
    {
        buildMaps();
        // This is the live key set. A subject whose triples were all removed drops out of it,
        // because removal unmaps an emptied list.
        return m_subjectMap.keySet(); 
    }

    private void buildMaps()
    {
        // When the subject map is null, all five maps are created and filled from every current
        // triple in one pass.
        if (m_subjectMap == null)
        {
            initMaps();

            for (Iterator it = iterator(); it.hasNext();) {
                Triple triple = (Triple) it.next();
                updateLists(triple);
            }
        }
    }

    private void updateLists(Triple triple)
    {
        updateMappedList(m_subjectMap, triple.getSubjectField(), triple);
        updateMappedList(m_predicateMap, triple.getPredicateField(), triple);
        updateMappedList(m_objectMap, triple.getObjectField(), triple);
        updateMappedList(m_subjectPredicateMap,
                new DoubleKey(triple.getSubjectField(), triple.getPredicateField()), triple);
        updateMappedList(m_predicateObjectMap,
                new DoubleKey(triple.getPredicateField(), triple.getObjectField()), triple);
    }

    private void initMaps()
    {
        // Each map starts with capacity of the triple count plus one, or 1 when the triple list is
        // null.
        int size = getTriples() == null ? 1 : size() + 1;
        m_subjectMap = new LinkedHashMap(size);
        m_predicateMap = new HashMap(size);
        m_objectMap = new HashMap(size);
        m_subjectPredicateMap = new HashMap(size);
        m_predicateObjectMap = new HashMap(size);
    }

    /**
     * Drops the lookup maps so they are rebuilt on next access.
     */
    synchronized protected void reset()
    {
        m_subjectMap = null;
        m_predicateMap = null;
        m_objectMap = null;
        m_subjectPredicateMap = null;
        m_predicateObjectMap = null;
    }

    protected void tripleAdded(Triple triple)
    {
        // Before the indexes exist there is nothing to update, and the later buildMaps pass will
        // pick this triple up from the full list.
        if (m_subjectMap != null)
        {
            updateLists(triple);
        }
    }

    protected void tripleRemoved(Triple triple)
    {
        if (m_subjectMap != null)
        {
            removeMappedTriple(m_subjectMap, triple.getSubjectField(), triple);
            removeMappedTriple(m_predicateMap, triple.getPredicateField(), triple);
            removeMappedTriple(m_objectMap, triple.getObjectField(), triple);
            removeMappedTriple(m_subjectPredicateMap,
                    new DoubleKey(triple.getSubjectField(), triple.getPredicateField()), triple);
            removeMappedTriple(m_predicateObjectMap,
                    new DoubleKey(triple.getPredicateField(), triple.getObjectField()), triple);
        }
    }

    /**
     * Each key holds an ArrayList, so a triple added twice is listed twice, and the HashSet in
     * each query merges such repeats.
     */
    private void updateMappedList(Map map, Object key, Triple triple)
    {
        Collection list = (Collection)map.get(key);
        if (list == null)
        {
            list = new ArrayList();
            map.put(key, list);
        }
        list.add(triple);
    }

    private void removeMappedTriple(Map map, Object key, Triple triple)
    {
        Collection list = (Collection)map.get(key);
        if (list != null)
        {
            // Collection.remove drops one occurrence per call, so a triple listed twice stays
            // once.
            list.remove(triple);
            if (list.isEmpty())
            {
                map.remove(key);
            }
        }
    }


}
