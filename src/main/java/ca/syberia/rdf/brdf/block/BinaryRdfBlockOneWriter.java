package ca.syberia.rdf.brdf.block;

import ca.syberia.rdf.AbstractRdfWriter;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TriplesBundle;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;

/**
 * Writes triples as one binary RDF block of version one: the header described in
 * BinaryRdfBlockFactory, then the triples back to back.
 */
public class BinaryRdfBlockOneWriter extends AbstractRdfWriter
{
  public byte[] write(TriplesBundle triples)
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream(BinaryRdfBlockFactory.HEADER_SIZE + 32 * triples.size());
    try
    {
      write(triples, new DataOutputStream(bytes));
    }
    catch (IOException e)
    {
      // A ByteArrayOutputStream does not fail.
      throw new IllegalStateException(e.toString());
    }
    return bytes.toByteArray();
  }

  /**
   * The body is built first so that its length can go in the header.
   */
  public void write(TriplesBundle triples, DataOutput output) throws IOException
  {
    ByteArrayOutputStream body = new ByteArrayOutputStream(32 * triples.size());
    DataOutputStream bodyStream = new DataOutputStream(body);
    for (Iterator it = triples.iterator(); it.hasNext();)
    {
      ((Triple) it.next()).write(bodyStream);
    }
    bodyStream.flush();
    output.writeByte(BinaryRdfBlockFactory.MARKER);
    output.writeByte(BinaryRdfBlockFactory.VERSION_ONE);
    output.writeInt(body.size());
    output.write(body.toByteArray());
  }
}
