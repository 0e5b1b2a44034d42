package ca.syberia.np.payload;

import ca.syberia.np.NPHeader;
import ca.syberia.np.exception.NPException;
import ca.syberia.np.exception.UnknownObjectTypeException;
import ca.syberia.np.tokens.NPTriple;
import ca.syberia.np.tokens.PredefinedTokens;
import ca.syberia.np.tokens.PrefixedNPTriple;
import ca.syberia.np.tokens.Token;
import ca.syberia.np.tokens.TokenDictionary;
import ca.syberia.util.ByteArray;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Payload of type <code>PredefinedTokens.TYPE_BRDF</code>.  This object provides a convenient syntax
 * for serializing and deserilizing binary NP RDF to and from
 * a <code>Payload</code>.
 * <p>
 * Internally, the triples are kept in a <code>List</code>.  As triples
 * are added, the internal storage becomes the new authority.  Whenever that
 * occurs, the underlying payload data is discarded.  Similarly, whenever
 * this object is created from a <code>Payload</code>, the underlying
 * data is not read until an API call actually requires it.
 *
 * @see Payload
 * @see NPTriple
 */
public class BinaryRDFPayload
	extends Payload
	implements RDFPayload
{
	public final static Token TYPE_STRING = PredefinedTokens.TYPE_BRDF;
	
	static final String RDF_SCHEMA = "http://www.w3.org/2000/01/rdf-schema";
	public static final String RDF_MEMBER = RDF_SCHEMA + "#member";

	// collection of NPTriple objects
	private List m_triples;	
	/**
	 * Cached body length in bytes. -1 means stale and makes sizeBody recompute it, and every
	 * successful add sets it back to -1.
	 */
	private int m_bodySize = -1;

	/**
	 * constructs an object from a DataInput stream.
	 */
	public BinaryRDFPayload(NPHeader header, DataInput stream)
	    throws UnknownObjectTypeException, IOException
	{
		super(header, stream);
	}
	
	public BinaryRDFPayload(NPHeader header, byte[] buffer)
		throws UnknownObjectTypeException, IOException
	{
		this(header, new DataInputStream(new ByteArrayInputStream(buffer)));
	}
	
	public BinaryRDFPayload(NPHeader header, String dataSourceId)
	{
		super(header, dataSourceId);
	}
	
	public BinaryRDFPayload(NPHeader header, Token dataSource)
	{
		super(header, dataSource);
	}
	
	public BinaryRDFPayload(NPHeader header, BinaryRDFPayload payload)
		throws IOException
	{
		super(header, payload);
	}
    
    /**
     * Construct a payload from a byte array. Offset specifies the offset 
     * relative to the start of the buffer, of the payload. 
     * 
     * @param header header of the payload
     * @param guts byte array.
     * @param offsetToPayload offset of the payload in the array
     */
	public BinaryRDFPayload(NPHeader header,
                   ByteArray   guts,
                   int         offsetToPayload)
        throws UnknownObjectTypeException
    {
		super(header, guts, offsetToPayload);
    }
    
	public void reset(NPHeader header, ByteArray buffer, int offsetToPayload)
	{
		super.reset(header, buffer, offsetToPayload);
		// Drops parsed triples so they are reparsed lazily from the new buffer instead of served
		// from the old one.
		clearTriples();
	}
	
	/**
	 * add a RDF triple to the collection.
	 */
	public synchronized void addTriple(String subject,
							  		   String predicate,
							  		   String object)
	{
		// A triple with any null part is ignored without error.
		if(subject != null && predicate != null && object != null)
		{
			addTriple(new PrefixedNPTriple(getDataSource(), subject, predicate, object, true));
		}
	}

	public synchronized void addTriple(PrefixedNPTriple triple)
	{
		if(m_triples == null)
		{
			// Parses the existing bytes first so the new triple is appended to them rather than
			// replacing the payload's contents.
			if(hasByteArray())
			{
		    	loadTriples();
		    }
		    else
		    {
		    	m_triples = new ArrayList();
		    }
		}

		if(m_triples.add(triple))
		{
			// The list is now the authority, so the cached size and the backing bytes, which no
			// longer match it, are discarded.
			m_bodySize = -1;
		    resetByteArray();
		}
	}
	
	public synchronized void addTriple(NPTriple triple)
	{
		addTriple(new PrefixedNPTriple(getDataSource(), triple));
	}
	
	/**
	 * returns all the triples in this RDF payload as a collection.
	 */
	public synchronized Collection getTriples()
	{
		if(m_triples == null)
		{
			// if we have no byte array then we have nothing
			// to load!
			if(!hasByteArray())
			{
				// A fresh empty list that is not kept in m_triples, so additions to it are never
				// seen by this payload.
				return new ArrayList(0);
			}
			
		    loadTriples();
		}

		// Returns the live internal list, not a copy.
		return m_triples;
	}

	private synchronized void clearTriples()
	{
		m_triples = null;
		m_bodySize = -1;
	}

	public Token getType()
	{
		return TYPE_STRING;
	}
	
	public long getEndTime()
	{
		return getTime();
	}
	
	public synchronized void writeBody(DataOutput stream)
		throws IOException
	{
		Iterator i = getTriples().iterator();
		while(i.hasNext())
		{
			((NPTriple)i.next()).write(stream);
		}
	}

	public void loadBody(DataInput stream, int bodySize)
		throws IOException
	{
		int bytesRead = 0;
		NPTriple triple;
		// Reads triples until their sizes sum to at least bodySize; each add goes through
		// addTriple and so also discards the byte array.
		while(bytesRead < bodySize)
		{
			triple = new NPTriple(stream);
			bytesRead += triple.size();
			addTriple(triple);
		}
	}
	
	/**
	 * Reached only from synchronized callers. Takes the bytes available on the body stream as the
	 * body length and parses triples until their sizes reach it.
	 */
	private void loadTriples()
	{
		if(m_triples == null)
		{
			m_triples = new ArrayList();
		}

		try
		{
			DataInputStream stream = getBodyStream();
			int bytesRead = 0;
			NPTriple triple;
			int bodySize = stream.available();
			Token dataSource = getDataSource();
			while(bytesRead < bodySize)
			{
				triple = new PrefixedNPTriple(dataSource, stream);
				bytesRead += triple.size();
				m_triples.add(triple);
			}
		}
		catch(IOException e)
		{ throw new NPException("Could not load triples", e); }
	}

	public synchronized int sizeBody()
	{
		if(m_bodySize < 0)
		{
			m_bodySize = 0;
			// Summing may first parse the byte array through getTriples.
			Iterator i = getTriples().iterator();
			while(i.hasNext())
			{
				m_bodySize += ((NPTriple)i.next()).size();
			}
		}

		return m_bodySize;
	}
	
	public synchronized void associateTokens(TokenDictionary tokens)
	{
		
		if(tokens == null)
		{
			return;
		}
		// Only triples already parsed get the dictionary; a payload whose bytes are not yet loaded
		// is left unchanged.
		if(m_triples == null)
		{
			return;
		}
		
		Iterator i = m_triples.iterator();
		Object o;
		while(i.hasNext())
		{
			o = i.next();
			if(o instanceof NPTriple)
			{
				((NPTriple)o).setTokens(tokens);
			}
		}
	}
	
	public boolean equals(Object obj)
	{
        if(!super.equals(obj))
        {
            return false;
        }
        
		if(!(obj instanceof BinaryRDFPayload))
		{
			return false;
		}
    	
		BinaryRDFPayload that = (BinaryRDFPayload)obj;
		// Either call may parse that payload's byte array.
		Collection thatTriples = that.getTriples();
		Collection thisTriples = this.getTriples();
		if(thatTriples == null && thisTriples != null)
		{
			return false;
		}
		if(thisTriples == null && thatTriples != null)
		{
			return false;
		}
		if(thatTriples == null && thisTriples == null)
		{
			return true;
		}
		// Triples are compared as an unordered collection: same count, and each of ours contained
		// in theirs.
		if(thatTriples.size() != thisTriples.size())
		{
			return false;
		}
		Iterator i = thisTriples.iterator();
		while(i.hasNext())
		{
			if(!thatTriples.contains(i.next()))
			{
				return false;
			}
		}
	
		return true;
	}
}
