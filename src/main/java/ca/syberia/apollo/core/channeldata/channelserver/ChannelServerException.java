package ca.syberia.apollo.core.channeldata.channelserver;

/** Exception used when an error occurs modifying an NpPacket to add
 *  meta data and time series channel data.
 *
 */
public class ChannelServerException extends Exception {

  /** Creates a new instance of ChannelServerException
   */
  public ChannelServerException() {
    // With no message and no cause, getMessage() returns null.
    super();
  }

  /** Creates a new instance of ChannelServerException. Populates the detail
   *  message with the message parameter.
   *
   * @param message the detail message to use
   */
  public ChannelServerException(final String message) {
    super(message);
  }

  /** Creates a new instance of ChannelServerException. Populates the detail
   *  message and initializes the cause with the parameters passed in.
   *
   * @param message the detail message to use
   * @param cause the cause of this exception
   */
  public ChannelServerException(final String message, final Throwable cause) {
    super(message, cause);
  }

  /** Creates a new instance of ChannelServerException. Initializes the cause
   *  with the parameter passed in.
   *
   * @param cause the cause of this exception
   */
  public ChannelServerException(final Throwable cause) {
    // With only a cause, Throwable fills the message from cause.toString().
    super(cause);
  }
}
