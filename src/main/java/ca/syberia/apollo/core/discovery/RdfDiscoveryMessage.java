/*
 * Discovery message carried as RDF triples. The triples constructor reads a required type triple
 * plus optional id and address through NetworkInstrumentRdfUtil. getTriples writes them back the
 * same way, and getData serializes that bundle with BinaryRdfBlockWriter. Message types are int
 * codes mapped to and from token fields through MESSAGE_TYPE_FIELDS.
 */
package ca.syberia.apollo.core.discovery;

import ca.syberia.field.InstrumentId;
import ca.syberia.field.IpAddressField;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.RdfSchema;
import ca.syberia.rdf.BinaryRdfBlockWriter;
import ca.syberia.rdf.RdfException;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TriplesBundle;

class RdfDiscoveryMessage extends DiscoveryMessage
{
	public RdfDiscoveryMessage(TriplesBundle triples)
		throws RdfException 
	{
		// getType throws unless exactly one type triple is present; a missing id becomes UNKNOWN
		// and a missing address null.
		super (getType(triples), 
			   NetworkInstrumentRdfUtil.getId(triples), 
			   NetworkInstrumentRdfUtil.getIpAddress(triples));
	}

	
	public RdfDiscoveryMessage(int type, InstrumentId id, IpAddressField ipAddress) 
	{
		super (type, id, ipAddress);
	}

	
	public RdfDiscoveryMessage(NmxField type, InstrumentId id, IpAddressField ipAddress) 
	{
		super (getTypeFromField(type), id, ipAddress);
	}

	
	public TriplesBundle getTriples() 
	{
		TriplesBundle result = TriplesBundle.load(5);
		// type
		result.addTriple(new Triple(RdfSchema.RDF_TYPE, getTypeField (getType ()), false));
		
		// ID
		InstrumentId id = getInstrumentId();
		
		// IP
		IpAddressField localHostField = getLocalHostField ();
		// When the id is null or UNKNOWN this adds nothing, leaving only the type triple.
		result.addTriples (NetworkInstrumentRdfUtil.getTriples(id, localHostField).getTriples());
		return result;
	}
	
	
	public byte[] getData()
	{
		return new BinaryRdfBlockWriter().write(getTriples());
	}

	
	private static final NmxField MESSAGE_QUERY_FIELD =  PredefinedTokens.NMX_DISCOVERY_QUERY;
	private static final NmxField MESSAGE_ANNOUNCEMENT_FIELD =  PredefinedTokens.NMX_DISCOVERY_ANNOUNCEMENT;
	private static final NmxField MESSAGE_REPLY_FIELD =  PredefinedTokens.NMX_DISCOVERY_REPLY;
	/**
	 * Codes are the array position plus one: query 1, announcement 2, reply 3, so reordering this
	 * array changes every code.
	 */
	protected static final NmxField[] MESSAGE_TYPE_FIELDS = {MESSAGE_QUERY_FIELD, MESSAGE_ANNOUNCEMENT_FIELD, MESSAGE_REPLY_FIELD};
	
	
	private static int getType (TriplesBundle triples)
		throws RdfException
	{
		NmxField typeField = NetworkInstrumentRdfUtil.getObject(triples, RdfSchema.RDF_TYPE, "discovery message type", true);
		return getTypeFromField (typeField);
	}
	
	
	private static int getTypeFromField (NmxField type)
	{
		for (int i=0; i < MESSAGE_TYPE_FIELDS.length; i++)
			if (type.equals(MESSAGE_TYPE_FIELDS[i]))
				return i+1;
		// -1 marks a type field outside the array.
		return -1;
	}

	
	private static NmxField getTypeField (int type)
	{
		// Expects a code from 1 to 3.
		return MESSAGE_TYPE_FIELDS[type-1];
	}

	
	private IpAddressField getLocalHostField()
	{
		if (getIpAddress () == null)
			return null;
		return new IpAddressField (getIpAddress ());
	}
}
