/*
 * Ties the generic payload to the version two payload header: constructors from a stream, a byte
 * buffer, bytes at an offset or a name pass straight to AbstractGenericPayload, and each
 * createPayloadHeader overload returns a PayloadTwoHeader built from the same arguments.
 */
package ca.syberia.packet.payload.two;

import ca.syberia.field.NmxField;
import ca.syberia.packet.core.NmxHeader;
import ca.syberia.packet.np.exception.UnknownPayloadTypeException;
import ca.syberia.packet.payload.core.AbstractGenericPayload;
import ca.syberia.packet.payload.core.AbstractPayload;
import ca.syberia.packet.payload.core.AbstractPayloadHeader;
import ca.syberia.util.ByteArray;

import java.io.DataInput;
import java.io.IOException;

/**
 * Payload of any type with no registered loader, with a version two payload header; the factory
 * sets the type read from the bytes.
 */
public class GenericPayloadTwo extends AbstractGenericPayload
{

  public GenericPayloadTwo(NmxHeader header, DataInput stream)
      throws UnknownPayloadTypeException, IOException {
    super(header, stream);
  }

  public GenericPayloadTwo(NmxHeader header, byte[] buffer)
      throws UnknownPayloadTypeException, IOException {
    super(header, buffer);
  }

  public GenericPayloadTwo(NmxHeader header, ByteArray guts, int offsetToPayload) {
    super(header, guts, offsetToPayload);
  }

  /**
   * Builds the payload from a name rather than from bytes, so no type is read here.
   */
  public GenericPayloadTwo(NmxHeader header, NmxField name) {
    super(header, name);
  }

  protected AbstractPayloadHeader createPayloadHeader(AbstractPayload payload,
      DataInput stream) throws IOException {
    return new PayloadTwoHeader(payload, stream);
  }

  protected AbstractPayloadHeader createPayloadHeader(AbstractPayload payload) {
    return new PayloadTwoHeader(payload);
  }

  protected AbstractPayloadHeader createPayloadHeader(AbstractPayload payload,
      ByteArray buffer, int offsetToPayload) {
    // The offset is the position of the payload inside buffer, the same offset the ByteArray
    // constructor takes.
    return new PayloadTwoHeader(payload, buffer, offsetToPayload);
  }
}
