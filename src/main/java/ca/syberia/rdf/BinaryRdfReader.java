package ca.syberia.rdf;

import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Reads what BinaryRdfWriter writes: triples back to back, each in Triple's binary form, with no
 * count or separator, up to the end of the input. An input that ends inside a triple throws an
 * EOFException.
 */
public class BinaryRdfReader implements RdfReader
{
    public TriplesBundle read(byte[] input) throws IOException
    {
        return read(new ByteArrayInputStream(input));
    }

    public TriplesBundle read(InputStream input) throws IOException
    {
        return read(input, null);
    }

    /**
     * With a base URI the triples are PrefixedTriples, so relative subjects, predicates and URI
     * objects are resolved against it, undoing the base that a writer took off.
     */
    public TriplesBundle read(InputStream input, String baseUri) throws IOException
    {
        NmxField prefix = baseUri == null || baseUri.length() == 0 ? null : NmxFieldFactory.load(baseUri);
        PushbackInputStream pushback = new PushbackInputStream(input);
        DataInput stream = new DataInputStream(pushback);
        Collection triples = new ArrayList();
        for (int next = pushback.read(); next >= 0; next = pushback.read())
        {
            pushback.unread(next);
            triples.add(prefix == null ? new Triple(stream) : new PrefixedTriple(prefix, stream));
        }
        return TriplesBundle.load(triples);
    }
}
