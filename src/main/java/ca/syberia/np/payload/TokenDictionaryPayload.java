package ca.syberia.np.payload;

import ca.syberia.np.NPHeader;
import ca.syberia.np.exception.NPException;
import ca.syberia.np.exception.UnknownObjectTypeException;
import ca.syberia.np.tokens.PredefinedTokens;
import ca.syberia.np.tokens.Token;
import ca.syberia.np.tokens.TokenDictionary;
import ca.syberia.util.ByteArray;
import ca.syberia.util.Log;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;

/**
 * A payload of type TokenDictionaryPayload.
 */
public class TokenDictionaryPayload extends Payload
{
    public static final Token TYPE_STRING = PredefinedTokens.TYPE_TOKENS;

    private static final String NMX_NS_BASE_URI = "http://vendor.example/04/";
    public static final String  FIXED_PACKET_LENGTH =
        NMX_NS_BASE_URI + "type/data/packetslength/fixed";
    public static final String  VARIABLE_PACKET_LENGTH =
        NMX_NS_BASE_URI + "type/data/packetslength/variable";

    private static final String RDF_SYNTAX =
        "http://www.w3.org/1999/02/22-rdf-syntax-ns";
    private static final String RDF_SCHEMA =
        "http://www.w3.org/2000/01/rdf-schema";
    public static final String RDF_TYPE =
        RDF_SYNTAX + "#type";
    public static final String RDF_MEMBER =
        RDF_SCHEMA + "#member";

    private TokenDictionary m_tokens;

    /**
     * Create a TokenDictionaryPayload to be populated from a stream
     * @param hdr Packet Header
     * @param in data stream to read
     * @throws IOException if it cannot read the data stream
     */
    public TokenDictionaryPayload(NPHeader hdr, DataInput in)
            throws UnknownObjectTypeException, IOException
    {
        super(hdr, in);
    }

    /**
     * Create a TokenDictionaryPayload
     * @param hdr Packet Header
     * @param td the token dictionary
     */
    public TokenDictionaryPayload(NPHeader hdr, TokenDictionary td)
    {
        // getType returns TYPE_STRING whatever type is passed here.
        super(hdr, "");
        m_tokens = td;
    }


    /**
     * Create a TokenDictionaryPayload from a byte array
     * @param hdr Header
     * @param data storage for payload data
     * @throws IOException if it cannot read the data
     */
    public TokenDictionaryPayload(NPHeader hdr, byte[] data)
            throws UnknownObjectTypeException, IOException
    {
        this(hdr, new DataInputStream(new ByteArrayInputStream(data)));
    }

    /**
     * Read the payload body from a ByteArray, and creates a TokenDictionaryPayload
     * @param hdr Header
     * @param data storage of payload data
     * @param start offset in data to begin of payload body
     * @param length size of the payload body
     * @throws IOException if it cannot read the data
     */
    public TokenDictionaryPayload(NPHeader hdr,
                          ByteArray data,
                          int start,
                          int length)
            throws UnknownObjectTypeException, IOException
    {
        // Only the length bytes from start are read, through the stream constructor.
        this(hdr, new DataInputStream(data.getInputStream(start, length)));
    }

    /**
     * Create an empty TokenDictionaryPayload
     * @param hdr Header
     * @param type payload type
     */
    public TokenDictionaryPayload(NPHeader hdr, String type)
    {
        super(hdr, type);
    }

    /**
     * Create an empty TokenDictionaryPayload
     * @param hdr Header
     * @param type payload type
     */
    public TokenDictionaryPayload(NPHeader hdr, Token type)
    {
        super(hdr, type);
    }

    /**
     * Create a TokenDictionaryPayload on a ByteArray
     * @param hdr Header
     * @param data storage for payload data
     * @param offset offset in data to begin of payload
     */
    public TokenDictionaryPayload(NPHeader hdr, ByteArray data, int offset)
    {
        super(hdr, data, offset);
    }

    /**
     * @return the payload name
    **/
    public Token getType()
    {
        return TYPE_STRING;
    }

    /**
     * time of dictionary doesn't mean that much,
     * @return dictionary time -- report time
    -**/
    public long getEndTime()
    {
        // A dictionary has no time span, so its end time is its report time.
        return getTime();
    }

    /**
     * Write the data to an output stream.
     * @param out Stream to write to
     * @throws IOException if it cannot write to the output stream
     */
    public void writeBody(DataOutput out) throws IOException
    {
        // Nothing is written when there is no dictionary.
        if (getTokens() != null)
        {
            getTokens().write(out);
        }
    }

    /**
      * Load the data part of this payload.
      * @param in       DataInput from which to obtain the data.
      * @param bodySize Size of the payload.
      * @throws IOException if it cannot read the DataInput.
      */
    public void loadBody(DataInput in, int bodySize)
            throws IOException
    {
        try
        {
            // A body size of 0 or less leaves any existing dictionary untouched rather than
            // clearing it.
            if (bodySize > 0)
            {
                if (m_tokens == null)
                {
                    m_tokens = new TokenDictionary(in, bodySize);
                }
                else
                {
                    // An existing dictionary object is cleared and refilled in place, so other
                    // holders of the same reference see the new contents.
                    m_tokens.clear();
                    m_tokens.read(in, bodySize);
                }
            }
        }
        catch (EOFException e)
        {
            // A truncated body is reported to the caller: EOFException is logged in verbose
            // mode and rethrown. If the constructor threw, m_tokens stays null.
            if ( Log.isVerbose() )
            {
                Log.verbose(this, 5,
                   "Could not read TokenDictionary.");
            }
            throw e;
        }
    }

    /**
     * length of dictionary
     * @return length of dictionary in bytes
     */
    public int sizeBody()
    {
        if (getTokens() == null)
            return 0;
        // Dictionary size in bytes; 0 when there is no dictionary.
        return getTokens().size();
    }

    /**
     * Get the token dictionary of this payload, loading it if needed
     * @return dictinoary
     */
    public TokenDictionary getTokens()
    {
        if (m_tokens == null && hasByteArray())
        {
            try
            {
                // Lazily loads from the byte array. Any failure becomes an unchecked NPException,
                // so callers such as equals, sizeBody and writeBody can throw it.
                load();
            }
            catch (Exception e)
            {
                throw new NPException("Could not load tokens!", e);
            }
        }
        return m_tokens;
    }

    /**
     * Add a token value to the dictionary
     * @param value a token value
     */
    public void addToken(String value)
    {
        if (m_tokens == null)
        {
            m_tokens = new TokenDictionary();
        }

        if (value != null)
        {
            m_tokens.put(value);
        }

        // Resets the byte array after every call, even for a null value, so the old encoding is
        // not reused after the dictionary changes.
        resetByteArray();
    }

    /**
     * compare contents of this with obj, or return false.
     * @param obj
     * @return true if the payloads (or subclass) is equal
     */
    public boolean equals(Object obj)
    {
        if ( !(obj instanceof TokenDictionaryPayload))
        {
            return false;
        }
        
        TokenDictionaryPayload tdPayload = (TokenDictionaryPayload)obj;
        
        // Tokens are fetched through getTokens, so comparing can load either dictionary from its
        // bytes.
        return super.equals(tdPayload)
            && equalsCheckingNull(tdPayload.getTokens(), getTokens());
    }
    
    /**
     * Two nulls are equal; exactly one null is not.
     */
    private boolean equalsCheckingNull(Object obj1, Object obj2)
    {
        if ( obj1 == null && obj2 == null )
        {
            return true;
        }
        
        if ( (obj1 != null) && (obj2 == null) )
        {
            return false;
        }
        
        if ( (obj1 == null) && (obj2 != null) )
        {
            return false;
        }
        
        return obj1.equals(obj2);
    }

}
