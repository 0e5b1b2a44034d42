package ca.syberia.rdf.brdf.block;

/**
 * Recognises binary RDF blocks and gives the reader for their version.
 * <p>
 * A block starts with a header: the marker byte 0xFE, the block version (1 for
 * BinaryRdfBlockOneWriter), then the length in bytes of the body as a big-endian int. The body
 * holds triples back to back in their binary form. The marker never starts a UTF-8 Turtle document
 * or a binary discovery message, so a buffer holding either is told apart from a block.
 */
public final class BinaryRdfBlockFactory
{
  /**
   * The first byte of every block.
   */
  static final byte MARKER = (byte) 0xFE;

  /**
   * The version written by BinaryRdfBlockOneWriter.
   */
  static final byte VERSION_ONE = 1;

  /**
   * Marker, version and body length.
   */
  static final int HEADER_SIZE = 1 + 1 + 4;

  private BinaryRdfBlockFactory()
  {
  }

  /**
   * @return true if the buffer starts with the header of a block of a known version.
   */
  public static boolean isBinaryRdfBlock(byte[] buffer)
  {
    return buffer != null
      && buffer.length >= HEADER_SIZE
      && buffer[0] == MARKER
      && buffer[1] == VERSION_ONE;
  }

  /**
   * Gets the reader for the version of the block in buffer.
   * @throws IllegalArgumentException if buffer does not start with a known block header
   */
  public static BinaryRdfBlockOneReader getReader(byte[] buffer)
  {
    if (!isBinaryRdfBlock(buffer))
    {
      throw new IllegalArgumentException("Not a binary RDF block");
    }
    return new BinaryRdfBlockOneReader(buffer);
  }
}
