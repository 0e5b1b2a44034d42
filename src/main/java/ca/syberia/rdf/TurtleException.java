package ca.syberia.rdf;

import java.io.IOException;

/**
 * Thrown when a Turtle document cannot be parsed. It is an IOException, so readers can report a
 * bad document through the RdfReader methods.
 */
public class TurtleException extends IOException
{

  /**
   * Creates a new <code>TurtleException</code> instance.
   *
   * @param message the exception message
   */
  public TurtleException(String message)
  {
    super(message);
  }

  /**
   * Creates a new <code>TurtleException</code> for a token that the parser could not accept.
   *
   * @param state the parser state that rejected the token
   * @param token the token that was rejected
   * @param lastTriple the last triple parsed before the error, or null if there was none
   */
  public TurtleException(int state, String token, Triple lastTriple)
  {
    super("Unexpected token '" + token + "' in parser state " + state
          + (lastTriple == null ? " before any triple" : " after triple " + lastTriple));
  }
}
