/*
 * Ties the Turtle payload to the version one payload header: each constructor passes its arguments
 * to AbstractTurtlePayload unchanged, and each createPayloadHeader overload returns a
 * PayloadOneHeader built from the same arguments it was given.
 */
package ca.syberia.packet.payload.one;

import ca.syberia.packet.core.NmxHeader;
import ca.syberia.packet.np.exception.UnknownPayloadTypeException;
import ca.syberia.packet.payload.core.AbstractPayload;
import ca.syberia.packet.payload.core.AbstractPayloadHeader;
import ca.syberia.packet.payload.core.AbstractTurtlePayload;
import ca.syberia.util.ByteArray;

import java.io.DataInput;
import java.io.IOException;

/**
 * Turtle payload with a version one payload header.
 */
public class TurtlePayloadOne extends AbstractTurtlePayload
{

  public TurtlePayloadOne(NmxHeader header, DataInput stream)
      throws UnknownPayloadTypeException, IOException {
    super(header, stream);
  }

  public TurtlePayloadOne(NmxHeader header, byte[] buffer)
      throws UnknownPayloadTypeException, IOException {
    super(header, buffer);
  }

  /**
   * Unlike the stream and byte[] forms, this one declares no checked exceptions.
   */
  public TurtlePayloadOne(NmxHeader header, ByteArray guts, int offsetToPayload) {
    super(header, guts, offsetToPayload);
  }

  protected AbstractPayloadHeader createPayloadHeader(AbstractPayload payload,
      DataInput stream) throws IOException {
    return new PayloadOneHeader(payload, stream);
  }

  protected AbstractPayloadHeader createPayloadHeader(AbstractPayload payload) {
    return new PayloadOneHeader(payload);
  }

  protected AbstractPayloadHeader createPayloadHeader(AbstractPayload payload,
      ByteArray buffer, int offsetToPayload) {
    // The offset is where the payload starts inside buffer, as passed to the ByteArray
    // constructor.
    return new PayloadOneHeader(payload, buffer, offsetToPayload);
  }
}
