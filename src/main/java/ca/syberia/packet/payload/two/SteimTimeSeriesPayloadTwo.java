/*
 * Steim time series payload laid out with the version two payload header. Each of the three header
 * factories returns a PayloadTwoHeader built from the same kind of input the factory gets: a
 * stream, nothing, or a byte buffer at an offset. The constructors pass their arguments straight
 * to the Steim base class.
 */
package ca.syberia.packet.payload.two;

import ca.syberia.packet.core.NmxHeader;
import ca.syberia.packet.np.exception.UnknownPayloadTypeException;
import ca.syberia.packet.payload.core.AbstractPayload;
import ca.syberia.packet.payload.core.AbstractPayloadHeader;
import ca.syberia.packet.payload.core.AbstractSteimTimeSeriesPayload;
import ca.syberia.util.ByteArray;

import java.io.DataInput;
import java.io.IOException;

/**
 * Steim time series payload with a version two payload header.
 */
public class SteimTimeSeriesPayloadTwo extends AbstractSteimTimeSeriesPayload
{

  public SteimTimeSeriesPayloadTwo(NmxHeader header, DataInput stream)
      throws UnknownPayloadTypeException, IOException {
    super(header, stream);
  }

  public SteimTimeSeriesPayloadTwo(NmxHeader header, byte[] buffer)
      throws UnknownPayloadTypeException, IOException {
    super(header, buffer);
  }

  public SteimTimeSeriesPayloadTwo(NmxHeader header, ByteArray guts, int offsetToPayload) {
    super(header, guts, offsetToPayload);
  }

  /**
   * A new payload of numSamples samples at sampleRate samples per second.
   */
  public SteimTimeSeriesPayloadTwo(NmxHeader header, ByteArray steimData, short sampleRate, int numSamples) {
    super(header, steimData, sampleRate, numSamples);
  }

  /**
   * Reads the 2-byte unsigned payload size at once, so the stream must sit at the payload start.
   * Name, type and extension block are left for loadHeader.
   */
  protected AbstractPayloadHeader createPayloadHeader(AbstractPayload payload,
      DataInput stream) throws IOException {
    return new PayloadTwoHeader(payload, stream);
  }

  protected AbstractPayloadHeader createPayloadHeader(AbstractPayload payload) {
    return new PayloadTwoHeader(payload);
  }

  /**
   * The header parses the variable-length name and type forward from offsetToPayload to find the
   * later fields.
   */
  protected AbstractPayloadHeader createPayloadHeader(AbstractPayload payload,
      ByteArray buffer, int offsetToPayload) {
    return new PayloadTwoHeader(payload, buffer, offsetToPayload);
  }
}
