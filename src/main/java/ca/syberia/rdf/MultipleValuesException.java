package ca.syberia.rdf;

/**
 * Thrown when a resource that should evaluate to a single value
 * evaluates to multiple values.
 */
public class MultipleValuesException extends RdfException
{

  /**
   * Creates a new <code>MultipleValuesException</code> instance.
   *
   * @param message the exception message
   */
  public MultipleValuesException(String message)
  {
    super(message);
  }

  /**
   * Creates a new <code>MultipleValuesException</code> instance without a
   * message
   */
  public MultipleValuesException()
  {
    // Leaves the message unset, for callers with nothing to report beyond the exception type.
    super();
  }
}
