/*
 * Picks the decoder for a received datagram. Buffers recognised as a binary RDF block become an
 * RdfDiscoveryMessage, and anything else goes to the fixed binary layout, which returns null for
 * short buffers or unknown types.
 */
package ca.syberia.apollo.discovery.message;

import ca.syberia.rdf.RdfException;
import ca.syberia.rdf.brdf.block.BinaryRdfBlockFactory;

import java.io.IOException;
import java.net.InetAddress;

public class DiscoveryMessageFactory
{
  private DiscoveryMessageFactory() 
  {
  }

  public static DiscoveryMessage parse(byte[] buffer, InetAddress address)
  throws RdfException, IOException
  {
    if (BinaryRdfBlockFactory.isBinaryRdfBlock(buffer))
      return new RdfDiscoveryMessage(buffer);
    return BinaryDiscoveryMessage.parse(buffer, address);
  }
}
