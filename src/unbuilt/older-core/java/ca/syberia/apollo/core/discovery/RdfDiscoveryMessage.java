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

/**
 * A message for instrument discovery that can be read to and written from an
 * RDF triples bundle and a byte array.
 *  
 */
class RdfDiscoveryMessage extends DiscoveryMessage
{
	private static final NmxField MESSAGE_QUERY_FIELD =
		PredefinedTokens.NMX_DISCOVERY_QUERY;
		
	private static final NmxField MESSAGE_ANNOUNCEMENT_FIELD =
		PredefinedTokens.NMX_DISCOVERY_ANNOUNCEMENT;
		
	private static final NmxField MESSAGE_REPLY_FIELD =
		PredefinedTokens.NMX_DISCOVERY_REPLY;
		
	/**
	 * The order fixes the int types: index + 1 gives query = 1, announcement = 2, reply = 3.
	 * Reordering changes every mapping.
	 */
	protected static final NmxField[] MESSAGE_TYPE_FIELDS =
		new NmxField[] { MESSAGE_QUERY_FIELD, MESSAGE_ANNOUNCEMENT_FIELD,
			MESSAGE_REPLY_FIELD };
	
	
	/**
	 * Creates a discovery message from the given triples.
	 * @param triples
	 *            The triples to get values from
	 * @throws RdfException
	 *             If any of the constructor parameters cannot be found in the
	 *             triples
	 */
	public RdfDiscoveryMessage(TriplesBundle triples) throws RdfException
	{
		// The static readers run before super. A missing or repeated type triple throws
		// RdfException. An unrecognized type yields -1.
		super(getType(triples), getId(triples), getIpAddress(triples));
	}
	
	/**
	 * Creates a discovery message from the given elements
	 * @param type
	 *            The type of the discovery message
	 * @param id
	 *            The id of the reporting instrument
	 * @param ipAddress
	 *            The IP address of the instrument on this board
	 */
	public RdfDiscoveryMessage(int type, InstrumentId id, IpAddressField ipAddress)
	{
		super(type, id, ipAddress);
	}
	
	/**
	 * Creates a discovery message from the given elements
	 * @param type
	 *            The type of the discovery message
	 * @param id
	 *            The id of the reporting instrument
	 * @param ipAddress
	 *            The IP address of the instrument on this board
	 */
	public RdfDiscoveryMessage(NmxField type, InstrumentId id, IpAddressField ipAddress)
	{
		super(getTypeFromField(type), id, ipAddress);
	}
	

	
	/**
	 * Gets the triples used to represent this object.
	 */
	public TriplesBundle getTriples()
	{
		TriplesBundle result = TriplesBundle.load(5);

		// Wrap the type in the triple
		result.addTriple(new Triple(RdfSchema.RDF_TYPE, 
			getTypeField(getType()), false));

		
		// Add the instrument id
		InstrumentId id = getInstrumentId();
		// The id and IP triples are written only for a known id. An IP address with an unknown id
		// is dropped, and reading the bundle back gives InstrumentId.UNKNOWN.
		if (id != null && !id.equals(InstrumentId.UNKNOWN))
		{
			// The id serves as both subject and object of its triple.
			result.addTriple(new Triple(id, PredefinedTokens.NMX_TERMS_INSTRUMENT_ID, id, false));

			// Add the localhost
			IpAddressField localHostField = getLocalHostField();
			if (localHostField != null)
				result.addTriple(new Triple(id, PredefinedTokens.NMX_TERMS_IPADDRESS,
					localHostField, false));
		}

		return result;
	}

	/**
	 * Gets the RDF encoded in binary.
	 */
	public byte[] getData()
	{
		return new BinaryRdfBlockWriter().write(getTriples());
	}
	
	/**
	 * Gets the type from the bundle.
	 */
	private static int getType(TriplesBundle triples) throws RdfException
	{
		NmxField typeField =
			getObject(triples, RdfSchema.RDF_TYPE, "discovery message type", /* Required */true);
			
		return getTypeFromField(typeField);
	}
	
	/**
	 * Gets the id from the bundle
	 * @param triples
	 *            The triples to query
	 * @return The id or InstrumentId.UNKNOWN
	 */
	private static InstrumentId getId(TriplesBundle triples) throws RdfException
	{
		NmxField id =
			getObject(triples, PredefinedTokens.NMX_TERMS_INSTRUMENT_ID, "instrument id", 
				/* Required */false);
				
		// The object must be an InstrumentId.
		if (id != null && !(id instanceof InstrumentId))
			throw new RdfException("Could not determine instrument id");
		return id == null ? InstrumentId.UNKNOWN : (InstrumentId) id;
	}
	
	/**
	 * Gets the IP address from the bundle
	 * @param triples
	 *            The triples to query
	 * @return The IP address of the instrument that the broadcaster wants to
	 *         be used. May be null if not specified.
	 * @throws RdfException
	 */
	private static IpAddressField getIpAddress(TriplesBundle triples) throws RdfException
	{
		return (IpAddressField) getObject(triples, PredefinedTokens.NMX_TERMS_IPADDRESS,
			"ip address", /* Required */false);
	}
	

	
	/**
	 * Gets the object of the single triple with the given predicate.
	 * @param triples
	 *            The triples to query
	 * @param term
	 *            The term to look for
	 * @param string
	 *            The term of the string for messages
	 * @param mustExist
	 *            True to throw an exception if the term does not exist,
	 *            false if it is allowed to not exist (i.e. optional)
	 * @return The object field of the triple, or null if mustExist is false
	 *         and the term is not found.
	 * @throws RdfException
	 *             If a required term is not found, or the term is found more
	 *             than once
	 */
	private static NmxField getObject(TriplesBundle triples, NmxField term, String string, boolean mustExist) throws RdfException
	{
		TriplesBundle result = triples.getWithPredicate(term);
		// A required term needs exactly one triple, and an optional one allows zero or one. More
		// than one always throws.
		if ((mustExist && result.size() != 1) || result.size() > 1)
			throw new RdfException("Could not determine " + string);
		// Only size 0 reaches here, since sizes above 1 have already thrown.
		if (!mustExist && result.size() != 1)
			return null;
		
		NmxField object =
			((Triple) result.iterator().next()).getObjectField();
			
		return object;
	}
	
	/**
	 * Converts the NmxField version of the type to an integer.
	 * @param type
	 *            The NmxField version of the type
	 * @return The value of the type
	 */
	private static int getTypeFromField(NmxField type)
	{
		// Returns the 1-based position, or -1 when the field is not a discovery type.
		for (int i = 0; i < RdfDiscoveryMessage.MESSAGE_TYPE_FIELDS.length; i++)
			if (type.equals(RdfDiscoveryMessage.MESSAGE_TYPE_FIELDS[i]))
				return i + 1;

		return -1;
	}

	/**
	 * Converts the int version of the type to an NmxField.
	 * @param type
	 *            The int version of the type
	 * @return The NmxField version of the type
	 */
	private static NmxField getTypeField(int type)
	{
		// Inverse of getTypeFromField. The type must lie between 1 and MESSAGE_TYPE_FIELDS.length.
		return MESSAGE_TYPE_FIELDS[type - 1];
	}
	
	/**
	 * Gets the message's IP address in IpAddressField form.
	 * @return A field representing the IP address, or null if there is none
	 */
	private IpAddressField getLocalHostField()
	{		
		// With no address, getTriples writes no IP triple.
		if (getIpAddress() == null)
			return null;
			
		return new IpAddressField(getIpAddress());
	}
}
