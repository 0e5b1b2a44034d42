package ca.syberia.rdf.brdf.block;

import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.rdf.PrefixedTriple;
import ca.syberia.rdf.RdfReader;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TriplesBundle;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Reads a binary RDF block of version one, as BinaryRdfBlockOneWriter writes it. Only the block is
 * read from a stream; bytes after it are left unread.
 */
public class BinaryRdfBlockOneReader implements RdfReader
{
  private final byte[] m_buffer;

  /**
   * A reader for the read methods.
   */
  public BinaryRdfBlockOneReader()
  {
    this(null);
  }

  /**
   * A reader of the block in buffer, decoded by getTriples().
   */
  public BinaryRdfBlockOneReader(byte[] buffer)
  {
    m_buffer = buffer;
  }

  /**
   * Decodes the block given to the constructor.
   */
  public TriplesBundle getTriples() throws IOException
  {
    if (m_buffer == null)
    {
      throw new IOException("No binary RDF block to read");
    }
    return read(m_buffer);
  }

  public TriplesBundle read(byte[] input) throws IOException
  {
    return read(new ByteArrayInputStream(input));
  }

  public TriplesBundle read(InputStream input) throws IOException
  {
    return read(input, null);
  }

  /**
   * With a base URI the triples are PrefixedTriples, so relative fields are resolved against it.
   * @throws IOException if the header is not that of a version one block, or the block ends
   *   early
   */
  public TriplesBundle read(InputStream input, String baseUri) throws IOException
  {
    DataInputStream stream = new DataInputStream(input);
    byte marker = stream.readByte();
    byte version = stream.readByte();
    if (marker != BinaryRdfBlockFactory.MARKER || version != BinaryRdfBlockFactory.VERSION_ONE)
    {
      throw new IOException("Not a binary RDF block of version one");
    }
    int length = stream.readInt();
    if (length < 0)
    {
      throw new IOException("Invalid binary RDF block length: " + length);
    }
    byte[] body = new byte[length];
    stream.readFully(body);

    NmxField prefix = baseUri == null || baseUri.length() == 0 ? null : NmxFieldFactory.load(baseUri);
    ByteArrayInputStream bodyBytes = new ByteArrayInputStream(body);
    DataInputStream bodyStream = new DataInputStream(bodyBytes);
    Collection triples = new ArrayList();
    while (bodyBytes.available() > 0)
    {
      triples.add(prefix == null ? new Triple(bodyStream) : new PrefixedTriple(prefix, bodyStream));
    }
    return TriplesBundle.load(triples);
  }
}
