package ca.syberia.np.tokens;

import ca.syberia.rdf.Triple;
import ca.syberia.util.EqualsHelper;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class PrefixedNPTriple extends NPTriple
{	
	private static final String HTTP_PREFIX = "http://";
	private static final String SLASH = "/";
	
	/**
	 * Only its toString is used; null turns prefixing off.
	 */
	private Object m_prefix;
	private String m_subjectString;
	private String m_predicateString;
	private String m_objectString;
	
	private Token m_subjectToken;
	private Token m_predicateToken;
	private Object m_rdfObject;

	public PrefixedNPTriple(Object prefix, DataInput stream, TokenDictionary tokens) throws IOException
	{
		super(stream, tokens);
		
		setPrefix(prefix);
	}

	public PrefixedNPTriple(Object prefix, DataInput stream) throws IOException
	{
		super(stream);
		
		setPrefix(prefix);
	}

	public PrefixedNPTriple(Object prefix, Triple triple)
	{
		super(triple);
		
		setPrefix(prefix);
	}

	public PrefixedNPTriple(Object prefix, String aSubject, String aPredicate, String anObject, boolean isLiteral)
	{
		super(aSubject, aPredicate, anObject, isLiteral);
		
		setPrefix(prefix);
	}
	
	/**
	 * Set a prefix for this triple.
	 * 
	 * @param prefix a prefix that should be used when creating, or deliver strings through the get methods.
	 */
	public void setPrefix(Object prefix)
	{
		m_prefix = prefix;
		// Each cached string and token embeds the old prefix, so all of them must be dropped or
		// the getters would keep returning stale values.
		m_subjectString = null;
		m_predicateString = null;
		m_objectString = null;
		m_subjectToken = null;
		m_predicateToken = null;
		m_rdfObject = null;
	}
	
	public Object getPrefix()
	{
		return m_prefix;
	}

	/**
	 * NPTriple::getNPSubject implementor which will return a special Token for prefixed subject node if there
	 * is no http:// in their URI.
	 */
	public Token getNPSubject()
	{
		if (m_subjectToken == null)
		{
			Token token = super.getNPSubject();
			
			if (token.toString().startsWith(HTTP_PREFIX))
			{
				m_subjectToken = token;
			}
			else
			{
				m_subjectToken = new LookupToken(getSubject());
				
				((LookupToken)m_subjectToken).setNumber(Token.getDefaultDictionary().getNumber(m_subjectToken.getString()));
			}
		}
		
		return m_subjectToken;
	}

	/**
	 * NPTriple::getNPPredicate implementor which will return a special Token for prefixed predicate node if there
	 * is no http:// in their URI.
	 */
	public Token getNPPredicate()
	{
		if (m_predicateToken == null)
		{
			Token token = super.getNPPredicate();
			
			if (token.toString().startsWith(HTTP_PREFIX))
			{
				m_predicateToken = token;
			}
			else
			{
				m_predicateToken = new LookupToken(getPredicate());
				
				((LookupToken)m_predicateToken).setNumber(Token.getDefaultDictionary().getNumber(m_predicateToken.getString()));
			}
		}
		
		return m_predicateToken;
	}

	/**
	 * NPTriple::getRdfObject implementor which will return a special Token for prefixed object node if there
	 * is no http:// in their URI.
	 */
	public Object getRdfObject()
	{
		if (m_rdfObject == null)
		{
			// Only object type 0 is prefixed and retokenized; every other type is passed through
			// from the parent unchanged.
			if (getObjectType() == 0)
			{
				Token token = (Token)super.getRdfObject();
				
				if (token.toString().startsWith(HTTP_PREFIX))
				{
					m_rdfObject = token;
				}
				else
				{
					m_rdfObject = new LookupToken(getObject());
					
					((LookupToken)m_rdfObject).setNumber(Token.getDefaultDictionary().getNumber(((LookupToken)m_rdfObject).getString()));
				}
			}
			else
			{
				m_rdfObject = super.getRdfObject();
			}
		}
		
		return m_rdfObject;
	}
	
	public String getSubject()
	{
		if (m_subjectString == null)
		{
			String subject = super.getSubject();

			// A null subject is returned without caching, so every later call asks the parent
			// again.
			if (subject == null)
			{
				return null;
			}
			
			m_subjectString = makePrefixedField(subject);
		}
		
		return m_subjectString;
	}

	public String getPredicate()
	{
		if (m_predicateString == null)
		{
			String predicate = super.getPredicate();
			
			if (predicate == null)
			{
				return null;
			}
			
			m_predicateString = makePrefixedField(predicate);
		}
		
		return m_predicateString;
	}
	
	public String getObject()
	{
		if (m_objectString == null)
		{
			if (getObjectType() == 0)
			{
				String object = super.getObject();
				
				if (object == null)
				{
					return null;
				}
				
				m_objectString = makePrefixedField(object);
			}
			else
			{
				m_objectString = super.getObject();
			}
		}
		
		return m_objectString;
	}
	
	private String makePrefixedField(String field)
	{
		String result = null;
		
		if (!field.startsWith(HTTP_PREFIX) && m_prefix != null)
		{
			if (m_prefix.toString().endsWith(SLASH))
			{
				result = new StringBuffer().append(m_prefix).append(field).toString();
			}
			else
			{
				result = new StringBuffer().append(m_prefix).append(SLASH).append(field).toString();				
			}
		}
		else
		{
			result = field;
		}
		
		return result;
	}
	
	protected int calculateSubjectSize()
	{
		// Sizes use the parent's tokens, the same ones write emits, so the computed size matches
		// the bytes written.
		if (super.getNPSubject() != null && isSubjectPresent())
		{
			return super.getNPSubject().getByteSize();
		}
		
		return 0;
	}
    
    protected int calculatePredicateSize()
    {
        // A predicate equal to RDF_VALUE is not written at all, so it adds no bytes.
        if (super.getNPPredicate() != null && !isRdfValuePredicate())
        {
            return super.getNPPredicate().getByteSize();
        }
        
        return 0;
    }
    
    protected int calculateObjectSize()
    {
    	Object object = super.getRdfObject();
    	
    	if (object == null)
    	{
    		return 0;
    	}
    	
    	// Types 0 and 1 hold the object as a Token. The same split appears in writeObject.
    	if (getObjectType() == 0 || getObjectType() == 1)
        {
        	return ((Token)super.getRdfObject()).getByteSize();
        }
        
        return super.calculateObjectSize();
    }
    
    public boolean isSubjectPresent()
    {
    	Token npSubject = super.getNPSubject();
    	
    	// An untokenized subject with a null or empty string counts as absent and is neither
    	// written nor sized.
    	return npSubject != null && (npSubject.isTokenized() || ((npSubject.getString() != null) && npSubject.getString().length() > 0));
    }
    
    protected boolean isRdfValuePredicate()
	{
		return PredefinedTokens.RDF_VALUE.equals(super.getNPPredicate());
	}
    
	public void write(DataOutput stream) throws IOException
	{
		// The subject and predicate are each skipped under the same conditions the size methods
		// use.
		writeFirstByte(stream);
		
		if (isSubjectPresent())
		{
			super.getNPSubject().write(stream);
		}
		if (!isRdfValuePredicate())
		{
			super.getNPPredicate().write(stream);
		}
		
		writeObject(stream);
	}
	
	private void writeObject(DataOutput stream) throws IOException
	{
		if (getObjectType() == 0 || getObjectType() == 1)
		{
			((Token)super.getRdfObject()).write(stream);
		}
		else
		{
			super.writeObject(super.getRdfObject(), stream);
		}
	}
    
    public boolean equals(Object obj)
    {
        // The comparison covers the prefix, allowing nulls, and the prefixed tokens. The same raw
        // triple under two different prefixes is therefore unequal.
        if (!(obj instanceof PrefixedNPTriple))
        {
            return super.equals(obj);
        }
        
        PrefixedNPTriple that = (PrefixedNPTriple)obj;
        
        return EqualsHelper.equalsCheckingNull(getPrefix(), that.getPrefix()) && getObjectType() == that.getObjectType() && getNPSubject().equals(that.getNPSubject()) && getNPPredicate().equals(that.getNPPredicate()) && getRdfObject().equals(that.getRdfObject());
    }
    
    public String toString()
    {
        // The output shows the prefixed strings beside their token numbers; OBJECT_TYPE_LABELS is
        // indexed by getObjectType().
        return new StringBuffer()
            .append("Triple[")
            .append("{")
            .append(getSubject())
            .append(" %").append(getNPSubject().getNumber()).append("% ")
            .append("} {")
            .append(getPredicate())
            .append(" %").append(getNPPredicate().getNumber()).append("% ")
            .append("} {")
            .append(getObject())
            .append((getRdfObject() instanceof Token) ? (" %") + ((Token)getRdfObject()).getNumber() + ("% ") : "")
            .append(" [").append(OBJECT_TYPE_LABELS[getObjectType()]).append("]")
            .append("}")
            .append(isLiteral() ? " (Literal)" : "")
            .append("]")
            .append(" size: ")
            .append(size())
            .toString();
    }
}
