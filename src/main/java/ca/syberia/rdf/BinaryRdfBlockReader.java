package ca.syberia.rdf;

import ca.syberia.rdf.brdf.block.BinaryRdfBlockOneReader;

/**
 * Reads binary RDF blocks written by BinaryRdfBlockWriter.
 */
public class BinaryRdfBlockReader extends BinaryRdfBlockOneReader
{
  public BinaryRdfBlockReader()
  {
    super();
  }
}
