package ca.syberia.rdf;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Turns a whole bundle into one output format; RdfConverter picks the Turtle, binary or DOT writer
 * by format name and uses the base-URI form.
 */
public interface RdfWriter
{
  /**
   * Write out a TriplesBundle as a byte array.
   * @param triples The TriplesBundle to format.
   * @return A byte array representation of triples in the format
   * produced by this writer.
   */
  public byte[] write(TriplesBundle triples);

  /**
   * Write out a model as a byte array.
   * @param triples The model to format.
   * @return A byte array representation of triples in the format
   * produced by this writer.
   */
  public byte[] write(RdfModelReadOnly triples);

  /**
   * Write out a TriplesBundle as a byte array.
   * @param triples The TriplesBundle to format.
   * @param baseUri The base URI for the bundle of triples.
   * @return A byte array representation of triples in the format
   * produced by this writer.
   */
  public byte[] write(TriplesBundle triples, String baseUri);

  /**
   * Write out bundle to output.
   * @param bundle the TriplesBundle to write out.
   * @param output the DataOutput to write bundle to.
   */
  public void write(TriplesBundle bundle, DataOutput output) throws IOException;
}
