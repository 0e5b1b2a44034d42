package ca.syberia.field;

/**
 * An integer (long) tokenized form of the RDF Sequence Item URI.
 */
public class RdfSequenceToken extends AlgorithmToken
{
    /**
     * Values above 0xFFFFFF are rejected by setIndex with TokenException.
     */
    public RdfSequenceToken(int val)
      throws TokenException
    {
        super();
        setIndex(val);
    }

    /**
     * Encode the given sequence number.
     */
    public RdfSequenceToken(long number)
    {
        super();
        // The cast happens before the mask, so only the low 24 bits are kept: 0x01000005 becomes
        // index 5. Larger numbers wrap rather than fail.
        setIndex((int)number & 0x00ffffff);
    }

    /**
     * Used by a decoder that becomes aware of a known RdfSequence item URI.
     * @param url http://www.w3.org/1999/02/22-rdf-syntax-ns#_X
     */
    public RdfSequenceToken(String url)
        throws TokenFormatException
    {
        super();
        parseToken(url);
    }

    protected String createString()
    {
        // Index 7 gives BASE followed by "7", ending in "#_7".
        return (new StringBuffer().append(BASE).append(getIndex()).toString());
    }

    public boolean isComplete()
    {
        return (true);
    }

    public long getNumber()
    {
        return (getIndex());
    }

    public byte getAlgorithmId()
    {
        return (ALGORITHM_ID);
    }

    // method required by the AlgorithmToken API
    protected void parseToken(String token)
      throws TokenFormatException
    {
        int baseSize = BASE.length();
        // Requires at least one character after BASE, so bare BASE is rejected. Non-numeric
        // suffixes and out-of-range indexes both surface as TokenFormatException.
        if ((token.length() > baseSize) && token.startsWith(BASE))
        {
            try
            {
                int i = Integer.parseInt(token.substring(baseSize));
                setIndex(i);
            }
            catch (NumberFormatException nfe)
            {
                // labeled a number but was not
                throw new TokenFormatException("Not suffixed with a number: "+token);
            }
            catch (TokenException te)
            {
                // index out of range
                throw new TokenFormatException(te.getMessage());
            }
            return;
        }
        throw new TokenFormatException("Not prefixed with "+BASE);
    }

    // Note: this is not Object.equals().
    protected boolean optimizedEquals(Object obj)
    {
        if (obj instanceof RdfSequenceToken)
        {
            return (((RdfSequenceToken)obj).getIndex() == this.getIndex());
        }
        return (false);
    }

    // Note: this is not Object.hashCode()
    public int getHashCode()
    {
        // Hashes the string form, which depends only on the index, so it agrees with
        // optimizedEquals.
        return (getString().hashCode());
    }

    // --------------static methods----------
    public static boolean couldBe(String s) {
        return (s.length()> BASE.length() && s.startsWith(BASE));
    }
    
    // ---------------member data--------------
    private static final byte ALGORITHM_ID = 0x03;
    private static final String BASE = "http://www.w3.org/1999/02/22-rdf-syntax-ns#_";

    // --------------index accessors--------------

    public int getIndex()
    {
        return (m_index);
    }

    private void setIndex(int val)
      throws TokenException
    {
        if (val > MAX_INDEX)
        {
            throw new TokenException(val+" is too big of an index");
        }
        m_index = val;
    }

    /**
     * 24-bit limit, 16777215.
     */
    private static final int MAX_INDEX = 0x00ffffff;
    // ----------------member data--------------------
    private int m_index = -1;
}
