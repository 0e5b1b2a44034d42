package ca.syberia.rdf;

import ca.syberia.rdf.brdf.block.BinaryRdfBlockOneWriter;

/**
 * Writes triples as binary RDF blocks, in the current block version (one).
 */
public class BinaryRdfBlockWriter extends BinaryRdfBlockOneWriter
{
  public BinaryRdfBlockWriter()
  {
    super();
  }
}
