package ca.syberia.rdf;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads Rdf streams into a TriplesBundle.
 */
public interface RdfReader
{
  /**
   * Reads in an Rdf stream from an array of bytes.
   * @param input The Rdf stream to read in.
   * @return A TriplesBundle containing the Triples in input.
   */
  public TriplesBundle read(byte[] input) throws IOException;

  /**
   * Reads in an Rdf stream from an input stream.
   * @param input The Rdf stream to read in.
   * @return A TriplesBundle containing the Triples in input.
   */
  public TriplesBundle read(InputStream input) throws IOException;

  /**
   * Reads in an Rdf stream from an input stream.
   * @param input The Rdf stream to read in.
   * @param baseUri the base URI for the triples in the bundle.
   * @return A TriplesBundle containing the Triples in input.
   */
  public TriplesBundle read(InputStream input, String baseUri) throws IOException;
}
