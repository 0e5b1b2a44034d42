/*
 * Generic payload with a version one header, which PayloadOneFactory builds as the fallback when
 * no loader is registered for a payload's type. The four constructors pass their arguments
 * unchanged to AbstractGenericPayload. The three createPayloadHeader overrides each return a new
 * PayloadOneHeader built from the payload, from a DataInput, or from a ByteArray at an offset.
 */
package ca.syberia.packet.payload.one;

import ca.syberia.field.NmxField;
import ca.syberia.packet.core.NmxHeader;
import ca.syberia.packet.np.exception.UnknownPayloadTypeException;
import ca.syberia.packet.payload.core.AbstractGenericPayload;
import ca.syberia.packet.payload.core.AbstractPayload;
import ca.syberia.packet.payload.core.AbstractPayloadHeader;
import ca.syberia.util.ByteArray;

import java.io.DataInput;
import java.io.IOException;

public class GenericPayloadOne extends AbstractGenericPayload
{

  public GenericPayloadOne(NmxHeader header, byte[] buffer)
      throws UnknownPayloadTypeException, IOException {
    super(header, buffer);
  }

  /**
   * Declares no checked exception, unlike the byte[] and stream forms, so the factory can use it
   * from its ByteArray load path.
   */
  public GenericPayloadOne(NmxHeader header, ByteArray guts, int offsetToPayload)
  {
    super(header, guts, offsetToPayload);
  }

  public GenericPayloadOne(NmxHeader header, DataInput stream)
      throws UnknownPayloadTypeException, IOException {
    super(header, stream);
  }

  public GenericPayloadOne(NmxHeader header, NmxField name) {
    super(header, name);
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
    return new PayloadOneHeader(payload, buffer, offsetToPayload);
  }
}
