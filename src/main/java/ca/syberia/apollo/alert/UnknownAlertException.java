package ca.syberia.apollo.alert;

/**
 * Checked exception; the constructors taking a Throwable keep it as the cause for getCause.
 */
public class UnknownAlertException extends Exception
{
  /** Creates a new instance of <code>UnknownAlertException</code> without detail message. */
  public UnknownAlertException()
  {
  }


  /** Constructs an instance of <code>UnknownAlertException</code> with the specified detail message.
   * @param msg the detail message.
   */
  public UnknownAlertException(String msg)
  {
    super(msg);
  }
  
  public UnknownAlertException(Throwable t)
  {
    super(t);
  }

  public UnknownAlertException(String s, Throwable t)
  {
    super(s, t);
  }
   
}
