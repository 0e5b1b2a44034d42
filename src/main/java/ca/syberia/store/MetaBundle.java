/*
 * Answers queries over a bundle of RDF-style triples that describe instruments, channels, groups
 * and bands, by chaining the inherited subject/predicate/object lookups. Resources form a
 * containment tree through has-part triples and a separate grouping through has-group triples.
 * Most methods walk these links recursively: downward to collect channels or copy a sub-bundle, or
 * upward to find the payload, band or group that a channel inherits from its containers. Type
 * filters use rdf:type triples plus an optional subtype triple, where a subtype of -1 turns the
 * subtype check off. Where several type or group triples disagree, the lookup logs a warning and
 * returns null instead of picking one.
 */
package ca.syberia.store;

import ca.syberia.np.InstrumentId;
import ca.syberia.np.exception.NPException;
import ca.syberia.np.tokens.BandId;
import ca.syberia.np.tokens.LookupToken;
import ca.syberia.np.tokens.NPTriple;
import ca.syberia.np.tokens.PredefinedTokens;
import ca.syberia.np.tokens.Token;
import ca.syberia.rdf.HashTriplesBundle;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Special TriplesBundle which holds metadata about channels and bands.
 */
public class MetaBundle extends HashTriplesBundle {

    /**
     * Maps unit tokens to the short labels returned by getUnitLabel, matching keys by the tokens'
     * equals and hashCode; units not listed here give a null label.
     */
    private static final HashMap UNIT_LABELS = new HashMap();

    static {
        UNIT_LABELS.put(PredefinedTokens.NMX_UNIT_VOLTS, "V");
        UNIT_LABELS.put(PredefinedTokens.NMX_UNIT_MILLIVOLTS, "mV");
        UNIT_LABELS.put(PredefinedTokens.NMX_UNIT_AMPS, "A");
        UNIT_LABELS.put(PredefinedTokens.NMX_UNIT_MILLIAMPS, "mA");
        UNIT_LABELS.put(PredefinedTokens.NMX_UNIT_CELSIUS, "C");
        UNIT_LABELS.put(PredefinedTokens.NMX_UNIT_BYTES, "B");
        UNIT_LABELS.put(PredefinedTokens.NMX_UNIT_KILOBYTES, "KB");
        UNIT_LABELS.put(PredefinedTokens.NMX_UNIT_MEGABYTES, "MB");
        UNIT_LABELS.put(PredefinedTokens.NMX_UNIT_GIGABYTES, "GB");
        UNIT_LABELS.put(PredefinedTokens.NMX_UNIT_SECONDS, "s");
        UNIT_LABELS.put(PredefinedTokens.NMX_UNIT_MILLISECONDS, "ms");
        UNIT_LABELS.put(PredefinedTokens.NMX_UNIT_MICROSECONDS, "us");
        UNIT_LABELS.put(PredefinedTokens.NMX_UNIT_NANOSECONDS, "ns");
        UNIT_LABELS.put(PredefinedTokens.NMX_UNIT_HERTZ, "Hz");
        UNIT_LABELS.put(PredefinedTokens.NMX_UNIT_METERS, "m");
        UNIT_LABELS.put(PredefinedTokens.NMX_UNIT_KILOMETERS, "km");
        UNIT_LABELS.put(PredefinedTokens.NMX_UNIT_MILLIMETERS, "mm");
        UNIT_LABELS.put(PredefinedTokens.NMX_UNIT_METERS_PER_SECOND, "m/s");
        UNIT_LABELS.put(PredefinedTokens.NMX_UNIT_METERS_PER_SECOND_SQUARED, "m/s2");
        UNIT_LABELS.put(PredefinedTokens.NMX_UNIT_VOLTS_PER_METERS_PER_SECOND, "V/m/s");
        UNIT_LABELS.put(PredefinedTokens.NMX_UNIT_VOLTS_PER_METERS_PER_SECOND_SQUARED, "v/m/s2");
        UNIT_LABELS.put(PredefinedTokens.NMX_UNIT_ANTENNA_MEASUREMENT_UNIT, "AMU");
        UNIT_LABELS.put(PredefinedTokens.NMX_UNIT_DECIBELS, "dB");
        UNIT_LABELS.put(PredefinedTokens.NMX_UNIT_DEGREES, "deg");
        UNIT_LABELS.put(PredefinedTokens.NMX_UNIT_MICRODEGREES, "udeg");
    }
    
    
    public MetaBundle() {
        super();
    }

    /**
     * Seeds the bundle with the given triples through the superclass constructor.
     */
    public MetaBundle(Collection triples) {
        super(triples);
    }

    /**
     * With subType -1 only rdf:type is checked; otherwise a subject also needs a subtype triple
     * whose object is the decimal text of subType, so 2 matches "2" but not "02". The result is a
     * new HashSet that the caller may change.
     */
    public Set getSubjectsOfType(final Object type, final int subType) {
       
        if (subType == -1) {
            return getSubjects(type);
        }
        
        return new HashSet(getSubjectsWithPredicatesAndObjects(
                PredefinedTokens.RDF_TYPE, type, 
                PredefinedTokens.NMX_TERMS_SUBTYPE, Integer.toString(subType)));
    }

    /**
     * Returns the rdf:type object of the resource, or null when it has no type triple.
     */
    public Token getTypeOfResource(final Object resource) {
        TriplesBundle typeTriples = getWithSubjectPredicate(resource, PredefinedTokens.RDF_TYPE);
        if (typeTriples == null || typeTriples.size() <= 0) {
            return null;
        }
        else if (typeTriples.size() == 1) {
            // A single type triple is answered directly, without the agreement check below.
            return (Token) ((NPTriple) typeTriples.iterator().next()).getRdfObject();
        }
        else {
            // With several type triples the answer stands only if every one names the same type;
            // the first one that differs logs a warning and yields null.
            Token type = null;
            for(Iterator it = typeTriples.iterator(); it.hasNext(); ) {
                Token next = (Token) ((NPTriple) it.next()).getRdfObject();
                if (type == null) {
                    type = next;
                } else if (!type.equals(next)) {
                    Log.warning(this, 5, "Multiple types for Resource: " + resource.toString());
                    return null;
                }
            }
            return type;
        }
    }

    /**
     * Gathers the subject of each triple typed with the given type; the set drops repeats.
     */
    private Set getSubjects(Object type) {
        TriplesBundle triples = getWithPredicateObject(PredefinedTokens.RDF_TYPE, type);
        Set subjects = new HashSet(triples.size());
        for (Iterator it = triples.iterator(); it.hasNext(); ) {
            NPTriple triple = (NPTriple) it.next();
            subjects.add(triple.getNPSubject()); 
        }
        return subjects;
    }
    
    /**
     * Builds a new bundle holding every triple of the subject, plus the has-part and has-group
     * link triples reachable below it, so the result can be queried with these same methods. For
     * descendants only the link triples are copied, not their other properties.
     */
    public MetaBundle getMetadata(Object subject) {
        MetaBundle result = new MetaBundle();
        TriplesBundle triples = getWithSubject(subject);
        result.addTriples(triples.getTriples());
        addHasPartsTriples(result, subject);
        addHasGroupTriples(result, subject);
        return result;
    }

    /**
     * True when the subject has at least one has-group triple.
     */
    public boolean isGroup(Object subject) {
        TriplesBundle groupBundle = getWithSubjectPredicate(subject, PredefinedTokens.NMX_TERMS_HASGROUP);
        return groupBundle == null || groupBundle.size() > 0;
    }

    /**
     * Unlike getMetadata, this does not follow the subject's own has-part links downward; it only
     * descends through its group members.
     */
    public MetaBundle getGroupMetadata(Object subject) {
        MetaBundle result = new MetaBundle();
        TriplesBundle triples = getWithSubject(subject);
        result.addTriples(triples.getTriples());
        addHasGroupTriples(result, subject);
        return result;
    }

    /**
     * Copies each has-part triple of the subject, then recurses into the part on both has-part and
     * has-group links, so the whole tree below the subject ends up in the result.
     */
    private void addHasPartsTriples(TriplesBundle result, Object subject) {
        TriplesBundle triples = getWithSubjectPredicate(subject, PredefinedTokens.DC_HAS_PART);
        for (Iterator it = triples.iterator(); it.hasNext();) {
            NPTriple triple = (NPTriple) it.next();
            result.addTriple(triple);
            addHasPartsTriples(result, triple.getRdfObject());
            addHasGroupTriples(result, triple.getRdfObject());
        }
    }

    /**
     * Copies each has-group triple and follows the member down its has-part links; groups nested
     * inside those parts are picked up by addHasPartsTriples.
     */
    private void addHasGroupTriples(TriplesBundle result, Object subject) {
        TriplesBundle triples = getWithSubjectPredicate(subject, PredefinedTokens.NMX_TERMS_HASGROUP);
        for (Iterator it = triples.iterator(); it.hasNext();) {
            NPTriple triple = (NPTriple) it.next();
            result.addTriple(triple);
            addHasPartsTriples(result, triple.getRdfObject());
        }
    }

    /**
     * Finds a channel's group in two hops: first each container that lists the channel as a part,
     * then the resources that list that container by has-group. For example, if p has part c and g
     * has group p, the result for c is g. Containers without a group are skipped, and the first
     * container that has one decides.
     */
    public Token getGroupForChannel(Object channel) {
        TriplesBundle parts = getWithPredicateObject(PredefinedTokens.DC_HAS_PART, channel);
        for (Iterator partsIt = parts.iterator(); partsIt.hasNext();) {
            NPTriple partTriple = (NPTriple) partsIt.next();
            Token groupPart = partTriple.getNPSubject();
            TriplesBundle groups = getWithPredicateObject(PredefinedTokens.NMX_TERMS_HASGROUP, groupPart);
            if (groups == null || groups.size() <= 0) {
                continue;
            }
            else if (groups.size() == 1) {
                // One group triple is returned at once; several must all name the same group, or a
                // warning is logged and null returned.
                return ((NPTriple) groups.iterator().next()).getNPSubject(); 
            }
            else {
                Token group = null;
                for(Iterator it = groups.iterator(); it.hasNext(); ) {
                    Token next = ((NPTriple) it.next()).getNPSubject();
                    if (group == null) {
                        group = next;
                    } else if (!group.equals(next)) {
                        Log.warning(this, 6, "Multiple groups for Channel: " + channel.toString());
                        return null;
                    }
                }
                return group;
            }
        }
        return null;
    }

    /**
     * Searches the members of each subject of the group type, and their has-part descendants, for
     * a resource of the requested type. It returns the first hit, and because the subjects come
     * from a HashSet, which group is searched first is not fixed when several match.
     */
    public Token getChannelInGroup(Token groupType, int groupSubType, Token type, int subType) {
        Set subjectsOfGroupType = getSubjectsOfType(groupType, groupSubType);
        for (Iterator it = subjectsOfGroupType.iterator(); it.hasNext();) {
            Object subjectOfGroupType = it.next();
            TriplesBundle triples = getWithSubjectPredicate(subjectOfGroupType, PredefinedTokens.NMX_TERMS_HASGROUP);
            Token possibleToken = getChannelOfType(triples, type, subType);
            if (possibleToken != null) {
                return possibleToken;
            }
        }
        return null;
    }
    
    /**
     * Same walk as getChannelInGroup, but subtypes are ignored and every match from every group is
     * gathered. A resource reachable along several paths appears more than once, since the result
     * is a list.
     */
    public List getChannelsInGroup(Token groupType, Token type) {
        Set subjectsOfGroupType = getSubjectsOfType(groupType, -1);
        List result = new ArrayList(10);
        for (Iterator it = subjectsOfGroupType.iterator(); it.hasNext();) {
            Object subjectOfGroupType = it.next();
            TriplesBundle triples = getWithSubjectPredicate(subjectOfGroupType, PredefinedTokens.NMX_TERMS_HASGROUP);
            result.addAll(getChannelsOfType(triples, type));
        }
        return result;
    }
    
    private List getChannelsOfType(TriplesBundle subjects, Token type) {
        List result = new ArrayList();
        addChannelsOfType(result, subjects, type);
        return result;
    }
    
    /**
     * Depth-first: each object is added if it has the requested rdf:type, and its has-part
     * children are then searched as well. So matches at any depth are collected, each parent
     * before its parts.
     */
    private void addChannelsOfType(Collection result, TriplesBundle subjects, Token type) {
        for (Iterator it = subjects.iterator(); it.hasNext();) {
            NPTriple triple = (NPTriple) it.next();
            TriplesBundle typedTriples = getWithSubjectPredicateObject(triple.getObject(), PredefinedTokens.RDF_TYPE, type);
            if (typedTriples != null && typedTriples.size() > 0) {
                for (Iterator triples = typedTriples.iterator(); triples.hasNext();) {
                    NPTriple t = (NPTriple) triples.next();
                    result.add(t.getNPSubject());
                }
            }
            TriplesBundle withSubject = getWithSubjectPredicate(triple.getObject(), PredefinedTokens.DC_HAS_PART);
            addChannelsOfType(result, withSubject, type);
            
        }
    }
    
    /**
     * Depth-first like addChannelsOfType, but it stops at the first typed object and never
     * searches below a match.
     */
    private Token getChannelOfType(TriplesBundle subjects, Token type, int subType) {
        for (Iterator it = subjects.iterator(); it.hasNext();) {
            NPTriple triple = (NPTriple) it.next();
            if (subType != -1) {
                return null;
            }
            else {
                TriplesBundle typedTriples = getWithSubjectPredicateObject(triple.getObject(), PredefinedTokens.RDF_TYPE, type);
                if (typedTriples != null && typedTriples.size() > 0) {
                    // The size check runs only when warnings are enabled, so the common path costs
                    // no extra work.
                    if (Log.isWarning() && typedTriples.size() > 1) {
                        Log.warning(this, 3, "Multiple subjects found for type " + type);
                    }
                    return ((NPTriple) typedTriples.iterator().next()).getNPSubject();
                }
                else {
                    TriplesBundle withSubject = getWithSubjectPredicate(triple.getObject(), PredefinedTokens.DC_HAS_PART);
                    Token token = getChannelOfType(withSubject, type, subType);
                    if (token != null) {
                        return token;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the direct parts of every parent of the parent type that also carry the child type
     * and subtype. A part shared by two parents appears twice, and the list follows the order in
     * which parents are iterated.
     */
    public List getSubjectsOfTypeAndIsPartOfType(Object parentType, int parentSubType, Object type, int subType) {
        List parentSubjects = getHasPartObjectsFromType(parentType, parentSubType);
        // Held as a set so that each candidate part costs one constant-time contains check.
        HashSet subjects = new HashSet(getSubjectsOfType(type, subType));
        List result = new ArrayList();
        for(Iterator it = parentSubjects.iterator(); it.hasNext(); ) {
            Object subject = it.next();
            if (subjects.contains(subject)) {
                result.add(subject);
            }
        }
        return result;
    }

    /**
     * Flattens the direct has-part objects of every subject of the type into one list; only one
     * level below each subject is read.
     */
    private List getHasPartObjectsFromType(Object type, int subType) {
        Set typeSubjects = getSubjectsOfType(type, subType);
        if (typeSubjects == null || typeSubjects.size() == 0) {
            return new ArrayList(0);
        }
        List result = new ArrayList();
        for(Iterator it = typeSubjects.iterator(); it.hasNext(); ) {
            Object possibleSubject = it.next();
            TriplesBundle hasPartTriples = getWithSubjectPredicate(possibleSubject, PredefinedTokens.DC_HAS_PART);
            if (hasPartTriples != null && hasPartTriples.size() != 0) {
                for(Iterator triples = hasPartTriples.iterator(); triples.hasNext(); ) {
                    NPTriple triple = (NPTriple) triples.next();
                    result.add(triple.getRdfObject());                    
                }
            }
            
        }
        return result;
    }
    
    /**
     * Uses the channel's own payload when there is exactly one payload triple. With none or
     * several, it climbs to each container that lists the channel as a part and stops at the first
     * container, or ancestor, that yields a payload.
     */
    public Token getPayloadForChannel(Object channel) {
        TriplesBundle triples =  getWithSubjectPredicate(channel, PredefinedTokens.NMX_TERMS_PAYLOAD);
        Token result = null;
        if (triples.size() == 1) {
            Triple triple = (Triple) triples.iterator().next();
            if (triple instanceof NPTriple) {
                result = (Token) ((NPTriple) triple).getRdfObject();
            }
            else {
                // Objects of plain triples are wrapped as a LookupToken built from the object
                // string.
                result = new LookupToken(triple.getObject());
            }
        }
        else {
            triples = getWithPredicateObject(PredefinedTokens.DC_HAS_PART, channel);
            Triple triple;
            for(Iterator it = triples.iterator(); it.hasNext() && (result == null); ){
                triple = (Triple) it.next();
                result = getPayloadForChannel(triple.getSubject());
            }
        }
        return result;
    }

    /**
     * Returns the band id for the specified channel. If the channel doesn't
     * have a band explicitly set for it searches for bands of groups of
     * which it is part and of parts of which it is part.
     */
    public String getBandIdForChannel(Object channel) {
        return getBandIdForChannel(channel, true);
    }
    
    /**
     * Search order is the channel's own single band triple, then its group's band (if checkGroup),
     * then each container in turn, passing the same flag along. For example, channel c with no
     * band, in group g whose band is "b", returns "b" before its containers are consulted.
     */
    private String getBandIdForChannel(Object channel, boolean checkGroup) {
        TriplesBundle triples = getWithSubjectPredicate(channel, PredefinedTokens.NMX_TERMS_BAND);
        String bandId = null;
        if (triples.size() == 1) {
            Triple triple = (Triple) triples.iterator().next();
            bandId = triple.getObject();
        }
        else {
            if (checkGroup) {
                // look for band in the group to which this channel belongs
                bandId = getBandIdForChannelInGroup(channel);
            }
            if (bandId == null) {
                // look for band in any element of which this channel is a part of
                triples = getWithPredicateObject(PredefinedTokens.DC_HAS_PART, channel);
                Triple triple;
                for(Iterator it = triples.iterator(); it.hasNext() && (bandId == null); ){
                    triple = (Triple) it.next();
                    bandId = getBandIdForChannel(triple.getSubject(), checkGroup);
                }
            }
        }
        return bandId;
    }

    /**
     * Looks for a band assigned to the group to which the specified channel
     * belongs.
     *
     * @return  the band id that was found or null if none was
     *          found.
     */
    public String getBandIdForChannelInGroup(Object channel) {
        Token group = getGroupForChannel(channel);
        if (group == null) {
            return null;
        }
        // Passing false stops the search from looking up the group's own group, while the group's
        // containers are still searched.
        return getBandIdForChannel(group, false);
    }
    
    /**
     * Reads only the channel's own single band triple and, unlike the String overload, inherits
     * nothing from groups or containers. If BandId rejects the raw value, it retries with the data
     * source text, "/" and the value; a second failure is not caught here.
     */
    public BandId getBandIdForChannel(InstrumentId dataSource, Object channel) {
        TriplesBundle triples = getWithSubjectPredicate(channel, PredefinedTokens.NMX_TERMS_BAND);
        if (triples.size() == 1) {
            Triple triple = (Triple) triples.iterator().next();
            try {
                return new BandId(triple.getObject());
            }
            catch (NPException e) {
                String band = dataSource.toString() + "/" + triple.getObject();
                return new BandId(band);
            }
        }
        return null;
    }

    /**
     * A label is returned only when exactly one label triple exists, so none or several both give
     * null.
     */
    public String getLabel(Object subject) {
        TriplesBundle triples = getWithSubjectPredicate(subject, PredefinedTokens.RDF_LABEL);
        if (triples.size() == 1) {
            Triple triple = (Triple) triples.iterator().next();
            return triple.getObject();
        }
        return null;
    }
    
    /**
     * Get the units of the channel.
     */
    public Object getUnits(Object subject) {
        // Exactly one units triple is required; otherwise null. The cast assumes the triple is an
        // NPTriple.
        TriplesBundle triples = getWithSubjectPredicate(subject, PredefinedTokens.NMX_TERMS_UNITS);
    
        if (triples.size() == 1) {
            NPTriple triple = (NPTriple) triples.iterator().next();
            return triple.getRdfObject();
        }
        return null;// if not found
    }

    /**
     * Get abbreviated text representation for the units of a channel.
     * 
     * @return the unit label, or null if not found.
     */
    public String getUnitLabel(Object subject) {
        Object units = getUnits(subject);
        if (units == null) {
        	return null;
        }

        // The lookup uses the units object itself as the key, so an unlisted unit gives null.
        return (String) UNIT_LABELS.get(units);
    }

    /**
     * Returns a channel only when exactly one matches under the parent type; zero or several
     * matches both give null.
     */
    public Token getChannel(final Token type, final int subType, 
            final Token parentType, final int parentSubType) {
        
        List subjectsOfType = 
            getSubjectsOfTypeAndIsPartOfType(parentType, parentSubType, 
                    type, subType);
        return subjectsOfType.size() != 1 ? null : (Token) subjectsOfType.iterator().next();
    }
    
    public List getChannels(final Token type, final Token parentType) {

        // Passing -1 for both subtypes turns the subtype check off for parent and child.
        return getSubjectsOfTypeAndIsPartOfType(parentType, -1, type, -1);
    }
    
    /**
     * The collection of channels found under the Taurus resources in this bundle.
     * 
     * @return Set
     */
    public Set getChannels() {
        // Collects leaf channels under every resource typed as Taurus; the set merges channels
        // reached from several roots.
        Set result = new HashSet();
        Set taurii = getSubjectsOfType(PredefinedTokens.NMX_TYPE_TAURUS, -1);
        for (Iterator it = taurii.iterator(); it.hasNext(); ) {
            // Each subject is rewrapped as a LookupToken built from its string form before the
            // walk starts.
            Token subject = new LookupToken(it.next().toString());
            addChannels(result, subject);                
        }
        return result;
    }
    
    public Set getChannels(Object root) {
        Set result = new HashSet();        
        Token subject = new LookupToken(root.toString());
        addChannels(result, subject);                
        return result;
    }
    
    public Set getChannelsInGroup(Object groupSubject) {
        Set result = new HashSet();        
        Token subject = new LookupToken(groupSubject.toString());
        addChannelsInGroup(result, subject);                
        return result;
    }
    
    /**
     * A resource with parts is walked through them. A resource without parts counts as a channel
     * only if it also has no rdf:value triple; otherwise it is dropped.
     */
    private void addChannels(Collection result, Token subject) {
        TriplesBundle parts = getWithSubjectPredicate(subject, PredefinedTokens.DC_HAS_PART);
        if (parts.size() < 1) {
            // if the resource has an value it isn't a channel
            TriplesBundle values = getWithSubjectPredicate(subject, PredefinedTokens.RDF_VALUE);
            if (values.size() < 1) {
                result.add(subject);
            }
        }
        else {
            addChannelsForResources(result, parts);
        }
    }
    
    /**
     * Reads only the first level of has-group links; each member is then walked down through
     * addChannels.
     */
    private void addChannelsInGroup(Collection result, Token subject) {
        TriplesBundle groups = getWithSubjectPredicate(subject, PredefinedTokens.NMX_TERMS_HASGROUP);
        addChannelsForResources(result, groups);
    }
    
    private void addChannelsForResources(Collection result, TriplesBundle resources) {
        for (Iterator it = resources.iterator(); it.hasNext(); ) {
            NPTriple triple = (NPTriple) it.next();
            // The cast assumes every object of these link triples is a Token.
            addChannels(result, (Token) triple.getRdfObject());
        }
    
    }
    
}
