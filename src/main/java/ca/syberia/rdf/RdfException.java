package ca.syberia.rdf;

/**
 * Thrown when RDF triples do not hold what a caller expects of them, for example when a
 * resource has no value or more than one value where exactly one is needed. It is unchecked, so
 * queries can be made where the triples are known to be well formed; callers that cannot be sure
 * catch it.
 */
public class RdfException extends RuntimeException
{

  /**
   * Creates a new <code>RdfException</code> instance without a message.
   */
  public RdfException()
  {
    super();
  }

  /**
   * Creates a new <code>RdfException</code> instance.
   *
   * @param message the exception message
   */
  public RdfException(String message)
  {
    super(message);
  }
}
