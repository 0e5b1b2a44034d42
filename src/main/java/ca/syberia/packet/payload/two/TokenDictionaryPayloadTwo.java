/*
 * Token dictionary payload whose header factories all build a PayloadTwoHeader: from a stream,
 * with no input, or over a buffer at an offset. The constructors only forward to the token
 * dictionary base class.
 */
package ca.syberia.packet.payload.two;

import ca.syberia.packet.core.NmxHeader;
import ca.syberia.packet.np.exception.UnknownPayloadTypeException;
import ca.syberia.packet.payload.core.AbstractPayload;
import ca.syberia.packet.payload.core.AbstractPayloadHeader;
import ca.syberia.packet.payload.core.AbstractTokenDictionaryPayload;
import ca.syberia.util.ByteArray;

import java.io.DataInput;
import java.io.IOException;

/**
 * Token dictionary payload with a version two payload header.
 */
public class TokenDictionaryPayloadTwo extends AbstractTokenDictionaryPayload
{

  public TokenDictionaryPayloadTwo(NmxHeader header, DataInput stream)
      throws UnknownPayloadTypeException, IOException {
    super(header, stream);
  }

  public TokenDictionaryPayloadTwo(NmxHeader header, byte[] buffer)
      throws UnknownPayloadTypeException, IOException {
    super(header, buffer);
  }

  public TokenDictionaryPayloadTwo(NmxHeader header, ByteArray guts, int offsetToPayload) {
    super(header, guts, offsetToPayload);
  }

  /**
   * The size word is consumed here. Name, type and extension headers are read later by loadHeader.
   */
  protected AbstractPayloadHeader createPayloadHeader(AbstractPayload payload,
      DataInput stream) throws IOException {
    return new PayloadTwoHeader(payload, stream);
  }

  /**
   * Empty header for a payload made in memory. A null name is written as the blank token.
   */
  protected AbstractPayloadHeader createPayloadHeader(AbstractPayload payload) {
    return new PayloadTwoHeader(payload);
  }

  /**
   * Reads nothing up front; fields are located inside buffer on demand.
   */
  protected AbstractPayloadHeader createPayloadHeader(AbstractPayload payload,
      ByteArray buffer, int offsetToPayload) {
    return new PayloadTwoHeader(payload, buffer, offsetToPayload);
  }
}
