/*
 * Encodes triples in binary by having each Triple write itself to a DataOutput in iteration order,
 * with no count or separator added here. The byte-array form runs the same path into an in-memory
 * stream.
 */
package ca.syberia.rdf;

import ca.syberia.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

public class BinaryRdfWriter extends AbstractRdfWriter
{
    public byte[] write(TriplesBundle triples)
    {
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

            DataOutputStream stream = new DataOutputStream(byteStream);
            write(triples,stream);
            // Closing the DataOutputStream flushes it, so the byte array is taken only after
            // close.
            stream.close();
            return byteStream.toByteArray();
        } catch (IOException e)
        {
            // An encoding failure is logged and turned into a null result rather than thrown, so
            // callers of the byte-array form must check for null.
            Log.error(this, 1, "Could not encode BinaryRdf to byte array", e);
            return null;
        }
    }

    public void write(TriplesBundle triples, DataOutput output) throws IOException
    {
        write(triples.getTriples(), output);
    }

    public void write(Collection triples, DataOutput output) throws IOException
    {
        for (Iterator it = triples.iterator();it.hasNext(); )
        {
            Triple triple =(Triple)it.next();

            writeTriple(triple,output);
        }

    }

    private void writeTriple(Triple triple, DataOutput output) throws IOException
    {
        triple.write(output);
    }

}
