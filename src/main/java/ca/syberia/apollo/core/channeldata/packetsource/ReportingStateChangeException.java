/*
 * Checked exception carrying only a message string, with no cause or other state.
 */
package ca.syberia.apollo.core.channeldata.packetsource;

public class ReportingStateChangeException extends Exception
{
   public ReportingStateChangeException(String message)
   {
      super(message);
   }
}
