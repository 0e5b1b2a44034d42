/*
 * A BinaryRDFPayload that builds metadata from RDF triples; every constructor only forwards to the
 * superclass. Each helper makes an NPTriple from a subject, a predefined predicate token and an
 * object, then adds it through the inherited addTriple. That call wraps the triple with the
 * payload's data source. If triples are still only in byte form, it loads them first, so new
 * triples are appended to existing ones. It then discards the cached byte form and body size.
 * Composite helpers call the simpler ones in a fixed order, so triples are stored in that order.
 */
package ca.syberia.np.payload;

import ca.syberia.np.NPHeader;
import ca.syberia.np.exception.UnknownObjectTypeException;
import ca.syberia.np.tokens.BandId;
import ca.syberia.np.tokens.LookupToken;
import ca.syberia.np.tokens.NPTriple;
import ca.syberia.np.tokens.PredefinedTokens;
import ca.syberia.np.tokens.Token;
import ca.syberia.util.ByteArray;

import java.io.DataInput;
import java.io.IOException;

/**
 * Holds an NP payload which itself contains RDF triples.
 *
 */
public class MetadataPayload
	extends BinaryRDFPayload
{
	public MetadataPayload(NPHeader header, DataInput stream)
		throws UnknownObjectTypeException, IOException
	{
		super(header, stream);
	}
	
	public MetadataPayload(NPHeader header, byte[] buffer)
		throws UnknownObjectTypeException, IOException
	{
		super(header, buffer);
	}
	
	public MetadataPayload(NPHeader header, String dataSource)
	{
		super(header, dataSource);
	}
	
	public MetadataPayload(NPHeader header, Token dataSource)
	{
		super(header, dataSource);
	}
	
	public MetadataPayload(NPHeader header, BinaryRDFPayload basePayload)
		throws IOException
	{
		super(header, basePayload);
	}
    
    /**
     * Construct a payload from a byte array. Offset specifies the offset 
     * relative to the start of the buffer, of the payload. 
     * 
     * @param header header of the payload
     * @param guts byte array.
     * @param offsetToPayload offset of the payload in the array
     */
	public MetadataPayload(NPHeader header,
                   ByteArray   guts,
                   int         offsetToPayload)
        throws UnknownObjectTypeException
    {
		super(header, guts, offsetToPayload);
    }

	/**
	 * Adds three triples in order: the rdf type of id, then its band, then tid as its payload.
	 */
	public void addTypeBandPayload(Token id, Token type, String bandId, Token tid)
	{
		addType(id, type);
		addBandPayload(id, bandId, tid);
	}
	
	public void addBandPayload(Token id, String bandId, Token tid)
	{
		// The bandId string is wrapped in a LookupToken before use as the object, and the band
		// triple always precedes the payload triple.
		this.addTriple(new NPTriple(id, PredefinedTokens.NMX_TERMS_BAND, new LookupToken(bandId), true));
		this.addTriple(new NPTriple(id, PredefinedTokens.NMX_TERMS_PAYLOAD, tid, true));
	}
	
	public void addType(Token NPId, Token obj)
	{
		addTriple(new NPTriple(NPId, PredefinedTokens.RDF_TYPE, obj, true));
	}
	
	/**
	 * Part and group links are built with false as NPTriple's last argument; every other helper
	 * here passes true.
	 */
	public void addPart(Token NPId, Token obj)
	{
		addTriple(new NPTriple(NPId, PredefinedTokens.DC_HAS_PART, obj, false));
	}

	public void addGroup(Token NPId, Token obj)
	{
		addTriple(new NPTriple(NPId, PredefinedTokens.NMX_TERMS_HASGROUP, obj, false));
	}
	
	/**
	 * The label triple is attached to obj, the part, not to NPId.
	 */
	public void addPartWithLabel(Token NPId, Token obj, Token label)
	{
		addPart(NPId, obj);
		addLabel(obj, label);
	}
	
	/**
	 * BandId and String labels both end here after toString and then LookupToken conversion.
	 */
	public void addPartWithLabel(Token NPId, Token obj, BandId label)
	{
		addPartWithLabel(NPId, obj, label.toString());
	}
	
	public void addPartWithLabel(Token NPId, Token obj, String label)
	{
		addPartWithLabel(NPId, obj, new LookupToken(label));
	}
	
	public void addPartOfType(Token NPId, Token obj, Token subIdType)
	{
		addPart(NPId, obj);
		addType(obj, subIdType);
	}
	
	/**
	 * Adds "NPId has part obj", then "obj has type subIdType", then "obj has label label".
	 */
	public void addPartOfTypeWithLabel(Token NPId, Token obj, Token subIdType, Token label)
	{
		addPart(NPId, obj);
		addType(obj, subIdType);
		addLabel(obj, label);
	}
	
	/**
	 * The same sequence as addPartOfTypeWithLabel, except that obj is linked through the group
	 * predicate instead of the part predicate.
	 */
	public void addGroupOfTypeWithLabel(Token NPId, Token obj, Token subIdType, Token label)
	{
		addGroup(NPId, obj);
		addType(obj, subIdType);
		addLabel(obj, label);
	}
	
	public void addPartOfTypeWithLabel(Token NPId, Token obj, Token subIdType, String label)
	{
		addPartOfTypeWithLabel(NPId, obj, subIdType, new LookupToken(label));
	}

	public void addPartOfTypeWithLabel(Token NPId, Token obj, Token subIdType, BandId label)
	{
		addPartOfTypeWithLabel(NPId, obj, subIdType, label.toString());
	}

	public void addValue(Token Id, Object value)
	{
		addTriple(new NPTriple(Id, PredefinedTokens.RDF_VALUE, value, true));
	}
	
	public void addLabel(Token Id, Token label)
	{
		addTriple(new NPTriple(Id, PredefinedTokens.RDF_LABEL, label, true));
	}
}
