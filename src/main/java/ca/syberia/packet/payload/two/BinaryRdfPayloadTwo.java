/*
 * Ties the binary RDF payload to the version two payload header: its five constructors, covering a
 * copy, a stream, a byte buffer, bytes at an offset and a bare name, all forward to
 * AbstractBinaryRdfPayload, and each createPayloadHeader overload returns a PayloadTwoHeader over
 * the same arguments.
 */
package ca.syberia.packet.payload.two;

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
 * Binary RDF payload with a version two payload header.
 */
public class BinaryRdfPayloadTwo extends AbstractBinaryRdfPayload
{

  /**
   * A copy of another binary RDF payload under the given header.
   */
  public BinaryRdfPayloadTwo(NmxHeader header, AbstractBinaryRdfPayload payload)
      throws IOException {
    // Declares IOException, which propagates from the copy in the super constructor.
    super(header, payload);
  }

  public BinaryRdfPayloadTwo(NmxHeader header, DataInput stream)
      throws UnknownPayloadTypeException, IOException {
    super(header, stream);
  }

  public BinaryRdfPayloadTwo(NmxHeader header, byte[] buffer)
      throws UnknownPayloadTypeException, IOException {
    super(header, buffer);
  }

  /**
   * This form declares UnknownPayloadTypeException, which the ByteArray constructors of the other
   * payload classes here do not.
   */
  public BinaryRdfPayloadTwo(NmxHeader header, ByteArray guts, int offsetToPayload)
      throws UnknownPayloadTypeException {
    super(header, guts, offsetToPayload);
  }

  /**
   * Takes the same header and name as PayloadFactory.createBinaryRdf without triples, and declares
   * no checked exceptions.
   */
  public BinaryRdfPayloadTwo(NmxHeader header, NmxField name) {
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
    return new PayloadTwoHeader(payload, buffer, offsetToPayload);
  }
}
