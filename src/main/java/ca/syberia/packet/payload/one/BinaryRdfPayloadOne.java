/*
 * Ties the binary RDF payload to the version one payload header. Each of the five constructors
 * hands its arguments unchanged to AbstractBinaryRdfPayload. The three createPayloadHeader
 * overrides decide which header class gets built: each returns a new PayloadOneHeader made from
 * the payload alone, read from a DataInput, or located in a ByteArray at a given offset.
 */
package ca.syberia.packet.payload.one;

import ca.syberia.field.NmxField;
import ca.syberia.packet.core.NmxHeader;
import ca.syberia.packet.np.exception.UnknownPayloadTypeException;
import ca.syberia.packet.payload.core.AbstractBinaryRdfPayload;
import ca.syberia.packet.payload.core.AbstractPayload;
import ca.syberia.packet.payload.core.AbstractPayloadHeader;
import ca.syberia.util.ByteArray;

import java.io.DataInput;
import java.io.IOException;

/**
 * Binary RDF payload with a version one payload header.
 */
public class BinaryRdfPayloadOne extends AbstractBinaryRdfPayload
{

  public BinaryRdfPayloadOne(NmxHeader header, AbstractBinaryRdfPayload payload)
      throws IOException {
    super(header, payload);
  }

  public BinaryRdfPayloadOne(NmxHeader header, byte[] buffer)
      throws UnknownPayloadTypeException, IOException {
    super(header, buffer);
  }

  public BinaryRdfPayloadOne(NmxHeader header, ByteArray guts,
      int offsetToPayload) throws UnknownPayloadTypeException {
    super(header, guts, offsetToPayload);
  }

  public BinaryRdfPayloadOne(NmxHeader header, DataInput stream)
      throws UnknownPayloadTypeException, IOException {
    super(header, stream);
  }

  /**
   * Built from a name alone, with no bytes to parse, so neither IOException nor
   * UnknownPayloadTypeException is declared.
   */
  public BinaryRdfPayloadOne(NmxHeader header, NmxField name) {
    super(header, name);
  }

  /**
   * Any IOException raised while PayloadOneHeader reads the stream propagates to the caller.
   */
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
