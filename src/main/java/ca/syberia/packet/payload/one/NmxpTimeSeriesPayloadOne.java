/*
 * NMXP time series payload tied to the version one payload header. Unlike the binary RDF and
 * generic variants, every constructor takes an NpHeader, so PayloadOneFactory casts the packet
 * header before calling them. The constructors pass their arguments unchanged to
 * AbstractNmxpTimeSeriesPayload. The three createPayloadHeader overrides each return a new
 * PayloadOneHeader from the payload, from a DataInput, or from a ByteArray at an offset.
 */
package ca.syberia.packet.payload.one;

import ca.syberia.field.NmxField;
import ca.syberia.packet.np.core.NpHeader;
import ca.syberia.packet.np.exception.UnknownPayloadTypeException;
import ca.syberia.packet.payload.core.AbstractNmxpTimeSeriesPayload;
import ca.syberia.packet.payload.core.AbstractPayload;
import ca.syberia.packet.payload.core.AbstractPayloadHeader;
import ca.syberia.packet.payload.core.Payload;
import ca.syberia.util.ByteArray;

import java.io.DataInput;
import java.io.IOException;

/**
 * NMXP time series payload with a version one payload header.
 */
public class NmxpTimeSeriesPayloadOne extends AbstractNmxpTimeSeriesPayload
{

  /**
   * Accepts any Payload, not only another NMXP one, and declares IOException.
   */
  public NmxpTimeSeriesPayloadOne(NpHeader header, Payload payload)
      throws IOException {
    super(header, payload);
  }

  public NmxpTimeSeriesPayloadOne(NpHeader header, byte[] buffer)
      throws UnknownPayloadTypeException, IOException {
    super(header, buffer);
  }

  /**
   * Declares no checked exception, unlike the byte[] and stream forms.
   */
  public NmxpTimeSeriesPayloadOne(NpHeader header, ByteArray guts,
      int offsetToPayload) {
    super(header, guts, offsetToPayload);
  }

  public NmxpTimeSeriesPayloadOne(NpHeader header, DataInput stream)
      throws UnknownPayloadTypeException, IOException {
    super(header, stream);
  }

  public NmxpTimeSeriesPayloadOne(NpHeader header, NmxField name) {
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
