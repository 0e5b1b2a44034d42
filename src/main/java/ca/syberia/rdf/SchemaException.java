package ca.syberia.rdf;

/**
 * Thrown when triples break the structure that the schema gives them, for example a resource
 * holding more than one ordered sequence of parts.
 */
public class SchemaException extends RdfException
{

  /**
   * Creates a new <code>SchemaException</code> instance without a message.
   */
  public SchemaException()
  {
    super();
  }

  /**
   * Creates a new <code>SchemaException</code> instance.
   *
   * @param message the exception message
   */
  public SchemaException(String message)
  {
    super(message);
  }
}
