package ca.syberia.rdf;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

/**
 * Creates models. Plain models are TriplesBundles, sized as TriplesBundle.load sizes them, and
 * NMX models are MetaBundles. A model built from triples holds a copy of them.
 */
public final class RdfModelFactory
{
  private RdfModelFactory()
  {
  }

  /**
   * @param size the number of triples expected
   * @return an empty model
   */
  public static RdfModel load(int size)
  {
    return TriplesBundle.load(size);
  }

  public static RdfModel load(Collection<Triple> triples)
  {
    return TriplesBundle.load(triples);
  }

  /**
   * Reads a model from the stream in the format of the reader.
   */
  public static RdfModel load(RdfReader reader, InputStream stream) throws IOException
  {
    return reader.read(stream);
  }

  public static RdfModelReadOnly loadReadOnly(Collection<Triple> triples)
  {
    return TriplesBundle.load(triples);
  }

  /**
   * @param size the number of triples expected
   * @return an empty NMX model
   */
  public static NmxRdfModel loadNmxRdfModel(int size)
  {
    return new MetaBundle(size);
  }

  public static NmxRdfModel loadNmxRdfModel(RdfModelReadOnly triples)
  {
    return new MetaBundle(triples.getTriples());
  }
}
