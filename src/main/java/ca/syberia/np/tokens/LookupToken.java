package ca.syberia.np.tokens;

import ca.syberia.util.ByteArray;

import java.io.DataInput;
import java.io.IOException;

/**
 * A generic implementation of a Token that uses dictionary
 * lookups. The created objects will lookup their String
 * or numeric values in a dictionary in order to function.
 * 
 */
public class LookupToken extends Token {
	private long m_number = -1;
	private String m_string;
	
    /**
     * Instantiate from the raw bytes of the String.
     * 
     * @param stringBytes  the String bytes
     */
    LookupToken(byte[] stringBytes) {
        super(stringBytes);
    }
    
    /**
     * Instantiate from a token number and String.
     * 
     * @param token  the token for this object, or -1 if it doesn't have one
     * @param string  the String to use for this object
     */
    public LookupToken(long token, String string) {
    	setNumber(token);
    	setString(string);
    }
    
    /**
     * Instantiate from a token number and the bytes of the String.
     * 
     * @param token  the token for this object, or -1 if it doesn't have one
     * @param stringBytes  the String to use for this object
     */
    public LookupToken(long token, byte[] stringBytes) {
    	setNumber(token);
    	setStringBytes(stringBytes);
    }
    
    
    /**
     * Instantiate from String information, without a token number.
     * 
     * @param string  the String to use for this object
     */
    public LookupToken(String string) {
        this(-1, string);
    }
    

    
    /**
     * Instantiate from numeric information. The String value
     * is looked up in the default dictionary when needed.
     * 
     * @param token  the numeric token value
     */
    public LookupToken(long token) {
    	setNumber(token);
    }
    
    /**
     * Instantiate from data on an input source.
     * 
     * @param stream  the source from which this object can be read
     */
    LookupToken(byte firstByte, DataInput stream) throws IOException {
    	loadLookup(firstByte, stream);
    }
    
    /**
     * Instantiate a LookupToken from raw information in a ByteArray"guts"
     * @param guts The gut's to separate LookupTokens from
     * @param index The index to start pulling out information from
     */
     LookupToken(ByteArray guts, int index) {
     	loadLookup(guts, index);
     }
  
    /**
     * Instantiate a LookupToken from raw information in a byte[] "guts"
     * @param guts The gut's to separate LookupTokens from
     * @param index The index to start pulling out information from
     */
     LookupToken(byte[] guts, int index) {
     	loadLookup(guts, index);
     }
    

    public boolean isAlgorithm() {
		return false;
	}
    
    /**
     * Retrieve the String for this Object.
     * 
     * @return the String value of this Object
     */
    public String getString() {
    	if (m_string == null || m_string.length() == 0) {
    	    if(isTokenized())
    	    {
	    		long number = getNumber();
	    		if (number == 0) return "";
    	        m_string = getDefaultDictionary().get(number);
    	    }
    	    else if(getStringBytes() != null)
    	    {
    	        m_string = readString(getStringBytes(), 0, getStringBytes().length);
    	    }
    	}
    	return m_string;
    }
    
    public long getNumber()
    {
    	return m_number;
    }
    

    
    public boolean isTokenized() {
		return getNumber() != -1;
	}
    
    public boolean isReady() {    	
        return getString() != null
        	|| getDefaultDictionary().isPredefinedToken(m_number);
    }
	
    
    /**
     * Sets the String.
     * 
     * @param field  the String to set for this object
     */
    public void setString(String field) {
    	m_string = field;
    }


    
    /**
     * Resets the numeric value using the given <CODE>TokenDictionary</CODE>
     * for reference.
     * 
     * @param token the token number to set for this object
     * @param tokens  the <CODE>TokenDictionary</CODE> to use
     */
    public void setToken(long token, TokenDictionary tokens) {
    	String named = (tokens == null) ? null : tokens.get(token);
    	if (token != getNumber()) {
    		setString(named);
    	}
    	setNumber(token);
    	if (!isReady() || (named != null && !named.equals(getString()))) {
    		setTokens(tokens);
    	}
    }
    

   /**
    * Resets the String or numeric values using the given <CODE>TokenDictionary</CODE>
    * for reference, or the default tokens if it is null.
    * 
    * @param tokens  the <CODE>TokenDictionary</CODE> to use
    */
   public void setTokens(TokenDictionary tokens) {
	   if (getString() != null && getString().length() > 0) {
		   Token token = tokens==null ? getDefaultToken(getString()) : tokens.getToken(getString());
	   		if (token != null) {
	   			setNumber(token.getNumber());
	   		}
	   	}
		else if(isTokenized()) {
	        Token token = tokens==null ? getDefaultToken(getNumber()) : tokens.getToken(getNumber());
	        if (token != null) {
	                setString(token.getString());
	        }
	    }
   }

    protected void setNumber(long token) {
    	m_number = token;
    }

	private void loadLookup(byte firstByte, DataInput stream) throws IOException
	{
		long npInt = readNPInt(firstByte, stream);
		
		if (isTokenized(firstByte)) {
    		setNumber(npInt);
		}
		else {
			setStringBytes(getStringBytes(stream, (int)npInt));
		}
	}

	private void loadLookup(byte[] guts, int index)
	{
	    long npInt = readNPInt(guts, index);
	    
	    if (isTokenized(guts[index])) {
	    	setNumber(npInt);
	    }
	    else {
    	    byte[] stringBytes = getStringBytes(guts, index + getByteSize(npInt), (int)npInt);
    	    setStringBytes(stringBytes);
	    }
	}

	private void loadLookup(ByteArray guts, int index)
	{
	    long npInt = readNPInt(guts, index);
	    
	    if (isTokenized(guts.get(index))) {
	    	setNumber(npInt);
	    }
	    else {
	        String string = readString(guts, index + getByteSize(npInt), (int)npInt);
    	    setString(string);
	    }
	}
	

}
