package ca.syberia.rdf.turtle;

/**
 * The Turtle reader under its package name; see ca.syberia.rdf.TurtleReader.
 */
public class TurtleReader extends ca.syberia.rdf.TurtleReader
{
  public TurtleReader()
  {
    super();
  }

  /**
   * A reader of the given document, parsed by getTriples().
   */
  public TurtleReader(String turtle)
  {
    super(turtle);
  }
}
