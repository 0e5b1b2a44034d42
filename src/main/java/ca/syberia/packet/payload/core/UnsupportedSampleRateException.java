/*
 * Unchecked exception whose two constructors pass a message, and optionally a cause, straight to
 * RuntimeException, so callers need not declare it.
 */
package ca.syberia.packet.payload.core;

public class UnsupportedSampleRateException extends RuntimeException
{

   /**
    * Constructor for UnsupportedSampleRateException.
    */
   public UnsupportedSampleRateException(String message)
   {
      super(message);
   }

   /**
    * Constructor for UnsupportedSampleRateException.
    */
   public UnsupportedSampleRateException(String message, Throwable cause)
   {
      super(message, cause);
   }
}
