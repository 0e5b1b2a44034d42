package ca.syberia.rdf.turtle;

/**
 * The Turtle writer under its package name; see ca.syberia.rdf.TurtleWriter.
 */
public class TurtleWriter extends ca.syberia.rdf.TurtleWriter
{
  public TurtleWriter()
  {
    super();
  }

  /**
   * @param usePrefixes false to write every IRI in full, with no @prefix declarations.
   */
  public TurtleWriter(boolean usePrefixes)
  {
    super(usePrefixes);
  }
}
