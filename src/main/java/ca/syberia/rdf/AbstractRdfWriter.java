/*
 * Provides the shared entry points of an RDF writer. Any read-only model is turned into a
 * TriplesBundle and passed to the subclass's write(TriplesBundle) or write(TriplesBundle,
 * DataOutput). An optional base string can also be stripped from every subject, predicate and
 * object before writing.
 */
package ca.syberia.rdf;

import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Iterator;

public abstract class AbstractRdfWriter 
implements RdfWriter
{
    
    public byte[] write(TriplesBundle triples, String base)
    {
        // A null or empty base means nothing is stripped, so the bundle goes straight to the
        // subclass writer.
        if (base == null || base.length() == 0) return write(triples);
        // The stripped triples go into a new bundle sized to the input, and each new Triple keeps
        // the literal flag of the one it replaces.
        TriplesBundle newTriples = TriplesBundle.load(triples.size());
        for (Iterator it = triples.iterator(); it.hasNext();)
        {
            Triple triple = (Triple)it.next();
            NmxField subject = unprefix(base, triple.getSubjectField());
            NmxField predicate = unprefix(base, triple.getPredicateField());
            NmxField object = unprefix(base, triple.getObjectField());
            Triple newTriple = new Triple(subject, predicate, object, triple.isLiteral());
            newTriples.addTriple(newTriple);
        }
        return write(newTriples);
    }

    /**
     * A model that is not a TriplesBundle is copied into one first.
     */
    public byte[] write(RdfModelReadOnly triples)
    {
        return write(toBundle(triples));
    }

    public void write(RdfModelReadOnly triples, DataOutput output) throws IOException
    {
        write(toBundle(triples), output);
    }

    private static TriplesBundle toBundle(RdfModelReadOnly triples)
    {
        if (triples instanceof TriplesBundle)
        {
            return (TriplesBundle) triples;
        }
        return TriplesBundle.load(triples.getTriples());
    }

    private NmxField unprefix(String base, NmxField field)
    {
        // Only the base followed by a slash is stripped, and the +1 also skips the slash: with
        // base "ns", field "ns/item" becomes "item" while "nsitem" is returned unchanged.
        if (field.getString().startsWith(base + '/'))
        {
            return NmxFieldFactory.load(field.getString().substring(base.length() + 1));
        }
        return field;
    }
}
