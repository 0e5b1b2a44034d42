package ca.syberia.np.tokens;

import ca.syberia.np.exception.NPException;
import ca.syberia.util.ByteArray;

import java.io.DataOutput;
import java.io.IOException;

/**
 * A ChannelToken with an index appended to it. Indexed tokens algorithmically
 * generate their Strings as they are built up from an underlying ChannelToken
 * and a two character index value. Since this suffix is simply tacked on, this
 * class uses ChannelTokens that not more than 61439 if present.
 * <P>
 * A note about Strings. The name of the object is built up from the name of the
 * underlying ChannelToken and the index value. The two are separated by the
 * string "#_". The index value is at least two decimal digits and the string is
 * terminated by a "/".
 * <P>
 * An example would be "TPC_MASS_REDUCTION#_01/". The index of this token would be 1 and
 * a call to <CODE>getToken()</CODE> would return the ChannelToken whose name is 
 * "TPC_MASS_REDUCTION". The call <CODE>getString()</CODE> would return "TPC_MASS_REDUCTION#_01/"
 * 
 * @see ChannelToken
 */
public class IndexedToken extends AlgorithmToken {

	private static final byte ALGORITHM_ID = 2;
	private static final String SEPARATOR = "#_";	
	private static final String SLASH = "/";	
	private static final int MAX_TOKEN_NUMBER = 0x0000F000 - 1;	
	private static final int MAX_INDEX = 255;
	
	private Token m_token;
	private long m_encoding = -1;
	private int m_index = -1;
	private String m_string = null;

	/**
	 * Instantiate an IndexedToken. 
	 * @param token The token to be indexed. If no indexing were to take 
	 * place, this would be the object used by the program.
	 * @param index The index to use with the ChannelToken for this object
	 * @throws TokenException Something went wrong
	 */
	public IndexedToken(Token token, int index) throws TokenException {
		// Maybe this should copy the name if the token is a LookupToken.
		setToken(token);
		setIndex(index);
	}

    /* Builds the token from its encoded token number and index. */
    public IndexedToken(long number)
    {
    	setNumber(number); 
    }

	public IndexedToken(String string) {
        parseToken(string);
    }

    public byte getAlgorithmId()
	{
	    return ALGORITHM_ID;
	}
	
    public int getNumBytesToUse(long number)
	{
	    return 4;
	}
	
    public String getString()
	{
	    return toString();
	}
	
	public int getIndex() {
		if (m_index == -1 && m_encoding != -1) {
			m_index = (int)(m_encoding & 0x000000FFL);
		}
		return m_index;
	}
	
    public Token getToken()
	{
		if (m_token == null && m_encoding != -1) {
			long tokenNumber = (m_encoding & 0x00FFFF00L) >>> 8;
			m_token = Token.getDefaultToken(tokenNumber);
		}
	    return m_token;
	}
	
    public long getNumber()
	{
		return getToken().getNumber();
	}
	
    private long getEncoding()
	{
		if (m_encoding == -1) {
			m_encoding = getToken().getNumber() << 8;
			m_encoding |= (long)getIndex();
		}
	    return m_encoding;
	}

	
    public void setToken(Token token) throws TokenException
	{
    	if (token.getNumber() > MAX_TOKEN_NUMBER) {
    		throw new TokenException(token.getNumber() + " is too big for a IndexedToken.");
    	}

		getIndex();
		m_token = token;
		m_encoding = -1;
		m_string = null;
	}
	
    public void setIndex(int index) throws TokenException
	{
    	if (index < 0) {
    		throw new TokenException(index + " is a negative index");
    	}
    	if (index > MAX_INDEX) {
    		throw new TokenException(index + " is too big of an index");
    	}

	    m_index = index;
	    
	    // reset the number encoding so as to implicitly force its calculation
	    m_encoding = -1;
	    m_string = null;
	}

    /**
     * Writes the encoded token number and index of this object.
     * @param guts
     * @param offset
     * @param token
     * @throws NPException
     */
    protected void writeToken(ByteArray guts, int offset, long token)
    {
        if(!writeNPInt(guts, offset, getEncoding(), true, isAlgorithm(), getAlgorithmId()))
        {
            throw new NPException("Token too big: "+getEncoding());
        }
    }
    
    protected void writeToken(DataOutput stream, long number) throws IOException
    {
        if(!writeNPInt(stream, getEncoding(), true, isAlgorithm(), getAlgorithmId()))
        {
            throw new NPException("Token too big: "+getEncoding());
        }
    }
    
	private void setNumber(long number) {
    	m_encoding = number & 0x00FFFFFF;
    }
	
    private void parseToken(String string)
    {
        int i = string.indexOf(SEPARATOR);
        if (i != -1) {
        	String tokenString = string.substring(0, i);
        	int index = Integer.parseInt(string.substring(i+SEPARATOR.length(), string.length()-1));
        	setIndex(index);
        	
        	Token token = Token.getDefaultToken(tokenString);
        	if (token == null) {
        		token = new LookupToken(tokenString);
        	}
        	setToken(token);
        }
    }
	
	public String toString() {
		if (m_string == null) {
			StringBuffer buffer = new StringBuffer(getToken().toString());
			buffer.append(SEPARATOR);
			if (getIndex() < 10) {
				buffer.append("0");
			}
			buffer.append(getIndex());
			buffer.append(SLASH);
			m_string = buffer.toString();
		}
		return m_string;
	}
	
	/**
	 * Two IndexedToken's are evaluated as equal if they have the same index
	 * and contain the same token.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof IndexedToken) {
			return ((IndexedToken)obj).getIndex() == getIndex() && super.equals(obj);
		}
		return super.equals(obj);
		
	}
}
