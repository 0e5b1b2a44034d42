package ca.syberia.field;

/**
 * A Token is a field that has the following characteristics:
 * It is a Literal.
 * It can be fully represented using a nonNegative long, where
 * no bit overlaps are permissible (so that reserved types can be defined
 * unambiguously).
 * It may be represented by a well-known string (if present it can be used in
 * as a lookup key in a hash map).
 * Is it possible for a token to have an untokenized string and byte array
 * representation.
 *
 *
 **/
public abstract class Token extends NmxField
{
    Token(byte[] stringBytes)
    {
        super();
        setStringBytes(stringBytes);
    }

    Token()
    {
        super();
    }

    /**
     * This implementation doesn't use the TokenDictionary.
     */
    public void setTokens(TokenDictionary td)
    {
    }

    /**
     * The default set of tokens.
     */
    public static TokenDictionary getDefaultDictionary()
    {
        // Created on first use and shared by every later call.
        if (DEFAULT_TOKENS == null)
        {
            DEFAULT_TOKENS = new TokenDictionary();
        }
        return (DEFAULT_TOKENS);
    }

    protected static Token getDefaultToken(long tokenValue)
    {
        return (getDefaultDictionary().getToken(tokenValue));
    }

    public static Token getDefaultToken(String tokenValue)
    {
        return (getDefaultDictionary().getToken(tokenValue));
    }

    // Note: this is not Object.hashCode()
    public int getHashCode()
    {
        if (isTokenReady())
        {
            // Truncates the token number to int. Falls back to the string hash, then to
            // super.hashCode() when neither is available.
            return ((int)getNumber());
        }
        if (getString() != null)
        {
            return (getString().hashCode());
        }
        return (super.hashCode());
    }

    // ---------------- member data ---------------------
    public static final
    Token BLANK_TOKEN = new LookupToken(0x0000000000000000L,"",false);
    /**
     * Null until getDefaultDictionary first runs, so read it only through that method.
     */
    private static TokenDictionary DEFAULT_TOKENS = null;
}
