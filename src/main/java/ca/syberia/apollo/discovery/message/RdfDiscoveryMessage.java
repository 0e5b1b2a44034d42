/*
 * Represents a discovery message as RDF triples, where the type is the rdf:type object drawn from
 * three predefined tokens and the id, address, HTTP port and boot time come from triple helpers.
 * Received bytes are decoded into a triple model and read field by field. getData rebuilds the
 * triples from the fields and writes them out as a binary RDF block.
 */
package ca.syberia.apollo.discovery.message;

import ca.syberia.apollo.discovery.NetworkInstrumentRdfUtil;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.IpAddressField;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.NmxTime;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.RdfSchema;
import ca.syberia.rdf.RdfException;
import ca.syberia.rdf.RdfModel;
import ca.syberia.rdf.RdfModelFactory;
import ca.syberia.rdf.RdfModelReadOnly;
import ca.syberia.rdf.TripleFactory;
import ca.syberia.rdf.brdf.block.BinaryRdfBlockOneReader;
import ca.syberia.rdf.brdf.block.BinaryRdfBlockOneWriter;

import java.io.IOException;

public class RdfDiscoveryMessage extends DiscoveryMessage
{
  private static final NmxField MESSAGE_QUERY_FIELD = PredefinedTokens.NMX_DISCOVERY_QUERY;
  private static final NmxField MESSAGE_ANNOUNCEMENT_FIELD = PredefinedTokens.NMX_DISCOVERY_ANNOUNCEMENT;
  private static final NmxField MESSAGE_REPLY_FIELD = PredefinedTokens.NMX_DISCOVERY_REPLY; 
  /**
   * The order matters: each position plus one is the numeric type, so query, announcement and
   * reply line up with MESSAGE_QUERY, MESSAGE_ANNOUNCEMENT and MESSAGE_REPLY.
   */
  protected static final NmxField[] MESSAGE_TYPE_FIELDS = new NmxField[]
  {
    MESSAGE_QUERY_FIELD,
    MESSAGE_ANNOUNCEMENT_FIELD,
    MESSAGE_REPLY_FIELD
  };
  
  public RdfDiscoveryMessage(RdfModelReadOnly triples) throws RdfException
  {
    // Every field is read from the model inside the super call; getType maps the rdf:type object
    // to 1 to 3, or to -1 if it matches none of the three tokens.
    super(getType(triples), 
        NetworkInstrumentRdfUtil.getId(triples),
        NetworkInstrumentRdfUtil.getIpAddress(triples), 
        NetworkInstrumentRdfUtil.getHttpPort(triples).intValue(),
        NetworkInstrumentRdfUtil.getBootTime(triples));
  }
  
  public RdfDiscoveryMessage(int type, InstrumentId id, IpAddressField ipAddress)
  {
    super(type, id, ipAddress);
  }
  
  public RdfDiscoveryMessage(NmxField type, InstrumentId id, IpAddressField ipAddress)
  {
    super(getTypeFromField(type), id, ipAddress);
  }
  
  public RdfDiscoveryMessage(int type, InstrumentId id, IpAddressField ipAddress, int httpPort, NmxTime bootTime)
  {
    super(type, id, ipAddress, httpPort, bootTime);
  }
  
  public RdfDiscoveryMessage(byte[] buffer) throws RdfException, IOException
  {
    // Decodes the binary RDF block into triples, then hands them to the model constructor to read
    // the fields.
    this(new BinaryRdfBlockOneReader(buffer).getTriples());
  }
  
  /**
   * getTypeField requires a type from 1 to 3. The HTTP port triple is always added, even when the
   * port is the default, while the boot time triple is added only when a boot time is set.
   */
  public RdfModel getTriples()
  {
    RdfModel result = RdfModelFactory.load(20);
    result.addTriple(TripleFactory.triple(RdfSchema.RDF_TYPE, getTypeField(getType()), false));
    InstrumentId id = getInstrumentId();
    IpAddressField localHostField = getLocalHostField();
    result.addTriples(NetworkInstrumentRdfUtil.getTriples(id, localHostField));
    if (getBootTime() != null)
      result.addTriple(TripleFactory.triple(PredefinedTokens.NMX_TERMS_BOOT_TIME, getBootTime(), true));
    result.addTriple(TripleFactory.
        triple(PredefinedTokens.NMX_TERMS_HTTP_PORT, NmxNumber.get(getHttpPort()), true));
    return result;
  }
  
  @Override
  public byte[] getData()
  {
    return new BinaryRdfBlockOneWriter().write(getTriples());
  }
  
  private static int getType(RdfModelReadOnly triples) throws RdfException
  {
    NmxField typeField = NetworkInstrumentRdfUtil.getMandatoryObject(triples, 
        RdfSchema.RDF_TYPE, "discovery message type");
    return getTypeFromField(typeField); 
  }
  
  // Message types are 1-based positions in MESSAGE_TYPE_FIELDS; -1 if unknown
  private static int getTypeFromField(NmxField type)
  {
    for (int i = 0; i < MESSAGE_TYPE_FIELDS.length; i++)
      if (type.equals(MESSAGE_TYPE_FIELDS[i]))
        return i + 1;
    return -1;
  }
  
  private static NmxField getTypeField(int type)
  {
    // This is the inverse of getTypeFromField: type 3 reads index 2, the reply token, and a type
    // outside 1 to 3 throws.
    return MESSAGE_TYPE_FIELDS[type - 1];
  }

  private IpAddressField getLocalHostField()
  {
    // A message without an address passes null on to the triple helper instead of wrapping missing
    // bytes.
    if (getIpAddress() == null)
      return null;
    return IpAddressField.get(getIpAddress());
  }
}
