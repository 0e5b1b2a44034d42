package ca.syberia.field;

/**
 * A field located via a lookup table.
 * This type of field can be created with a string if the field can
 * be found in a predefined dictionary for the field, or can be explicitly
 * lookup up in a dictionary.
 * It can also be created with a number directly if
 * the token number is within the bounds of a predefined token.
 *
 * @see Token#getDefaultDictionary()
 */
public class LookupToken extends Token
{
    /**
     * Constructor that creates a Token with a string and a number,
     * and whether the field is complete or not.
     */
    public LookupToken(long token, String string, boolean complete)
    {
        // Completeness is fixed here, so isComplete never consults the default dictionary for this
        // token.
        setNumber(token);
        setString(string);
        m_complete = complete;
        m_completenessKnown = true;
    }

    /**
     * Constructor that creates a Token with a number and raw stringBytes,
     * and that the field is known to be complete or incomplete.
     */
    public LookupToken(long token, byte[] stringBytes, boolean complete)
    {
        setNumber(token);
        setStringBytes(stringBytes);
        m_complete = complete;
        m_completenessKnown = true;
    }

    /**
     * Constructor that creates a Token with a string, and where the
     * token number is not yet determined, but that it is known whether or not the
     * field is complete.
     */
    public LookupToken(String string, boolean complete)
    {
        // A number of -1 means no token number yet, so isTokenReady is false until setNumber or
        // setTokens assigns one.
        this(-1, string, complete);
    }

    /**
     * Constructor that creates a Token with a token number, but including
     * whether it is complete or not, but no string yet.
     */
    public LookupToken(long token, boolean complete)
    {
        setNumber(token);
        m_complete = complete;
        m_completenessKnown = true;
    }

    /**
     * Constructor that creates a Token with a token number; completeness is looked up later.
     */
    public LookupToken(long token)
    {
        // With completeness unknown, isComplete looks the number up in the default dictionary on
        // its first call.
        m_completenessKnown = false;
        setNumber(token);
    }

    public boolean isComplete()
    {
        // If the default dictionary has no token for this number, the flag stays unknown and false
        // is returned; the lookup is repeated on each call.
        if (!m_completenessKnown)
        {
            Token token = Token.getDefaultDictionary().getToken(getNumber());
            if (token != null)
            {
                setComplete(token.isComplete());
            }
        }
        return m_complete;
    }

    public boolean isAlgorithm()
    {
        return false;
    }

    /**
     * Creates the token's string.
     * If a token number is present, it is looked up in the default dictionary;
     * token number 0 yields the empty string.
     * If the token number was not found in the default dictionary
     * this method returns a string that looks like "UnknownToken#123".
     * If no token number is present, the string is read from the raw string bytes, if any.
     *
     * @return the token's string.
     */
    protected String createString()
    {
        String result = null;
        if (isTokenReady())
        {
            long number = getNumber();
            // Token 0 gives the empty string without consulting the dictionary.
            if (number == 0) // special case: token 0 is the empty string
                return "";

            // A number missing from the default dictionary gives a placeholder, e.g. 123 gives
            // "UnknownToken#123", so a ready token never yields null here.
            result = getDefaultDictionary().get(number);
            if (result == null)
                result ="UnknownToken#"+number;
        }
        else
        {
            // Without a number or raw bytes, the result stays null.
            if (getStringBytes() != null)
                result = NmxField.readString(getStringBytes(), 0, getStringBytes().length);
        }

        return result;
    }

    /**
     * Returns the source token number of the field if set.
     * If that hasn't been set yet, returns -1. If the string is set but not
     * a predefined token, this method <em>will not</em> fill in/calculate the token.
     */
    public long getNumber()
    {
        return m_number;
    }

    /**
     * Retrieves the encoding of the token number.
     */
    public byte[] getEncoding()
    {
        return longToBytes(m_number);
    }

    /**
     * Returns true if the number/token number is present,
     * otherwise return false.
     *
     * @see ca.syberia.field.Token#getNumber()
     */
    public boolean isTokenReady()
    {
        // -1 is the only "no number" value, so a real token number of -1 cannot be told apart from
        // an unset one.
        return getNumber() != -1;
    }

    /**
     * Returns true if string is ready, otherwise return false.
     *
     * @see ca.syberia.field.Token#getString()
     */
    public boolean isStringReady()
    {
        // A predefined number counts as ready even with no string set, because createString can
        // produce it from the default dictionary.
        return getString() != null
                || getDefaultDictionary().isPredefinedToken(m_number);
    }

    /**
     * Set the given field string, <em>without</em> looking in any dictionaries
     * for the token number.
     */
    public void setString(String field)
    {
        super.setString(field);
    }

    /**
     * Set the token number and potentially other elements of the field
     * based on the given table.
     */
    public void setToken(long token, TokenDictionary tokens)
    {
        String named = (tokens == null) ? null : tokens.get(token);
        if (token != getNumber())
            setString(named);
        setNumber(token);
        // The string is looked up again when it cannot be produced, or when the given dictionary
        // names this number differently from the current string.
        if (!isStringReady()
            || (named != null && !named.equals(getString())))
            setTokens(tokens); // need to find string
    }

    /**
     * Set the tokens providing the source number or string for the field.
     * If the field has a non-empty string, this method will attempt to look up
     * the token number in the given dictionary, or in the default one if none
     * is given, and set the number and completeness.
     * Otherwise, if the field has a token number, this method will attempt
     * to load the string from the given dictionary, or from the default one if none
     * is given, and set the string and completeness.
     */
    public void setTokens(TokenDictionary tokens)
    {
        // An empty string is treated like a missing one, so the number drives the lookup.
        if (getString() == null || getString().length() <= 0)
        {
            if (isTokenReady())
            {
                // A null dictionary means the default one.
                NmxField token = (tokens == null ? getDefaultToken(getNumber()) : tokens.getToken(getNumber()));
                if (token != null)
                {
                    setString(token.getString());
                    setComplete(token.isComplete());
                }
            }
        }
        else
        {
            // A non-empty string takes precedence: the number is replaced by whatever the
            // dictionary assigns to that string.
            Token token = (tokens == null ? getDefaultToken(getString()) : tokens.getToken(getString()));
            // With no match, the number and completeness are left as they were.
            if (token != null)
            {
                setNumber(token.getNumber());
                setComplete(token.isComplete());
            }
        }
    }

    /**
     * Sets the internal completeness flag to the given parameter value
     * and marks the completeness as known.
     * @param complete
     */
    private void setComplete(boolean complete)
    {
        m_complete = complete;
        m_completenessKnown = true;
    }

    /**
     * Sets the internal number field.  Completeness is <em>not</em> changed. Typically only
     * to be used when the token number of the field is not yet assigned.
     *
     * @param token
     */
    public void setNumber(long token)
    {
        // The string and completeness are not cleared, so they can disagree with the new number.
        m_number = token;
    }

    protected boolean optimizedEquals(Object obj)
    {
        if (obj instanceof LookupToken)
        {
            LookupToken that = (LookupToken) obj;
            // When both sides have numbers, equality depends on the numbers alone and strings are
            // ignored.
            if (that.isTokenReady() && isTokenReady())
                return that.getNumber() == getNumber();
            else
            {
                // Because && binds tighter than ||, this means either the numbers match and both
                // strings are null, or the strings are equal.
                return that.getNumber() == getNumber() && that.getString() == null && getString() == null ||
                       that.getString() != null && that.getString().equals( getString() ); // can safely use string
            }
        }
        return false;
    }

    /**
     * Source token number of this field, if known.
     */
    private long m_number = -1;

    /**
     * Determines if this field is considered complete or not.
     * Completeness is not determined immediately for all fields,
     * as it requires a dictionary lookup.
     */
    private boolean m_complete;

    /**
     * Determines if isComplete() should use the field known to be correct,
     * or whether it should go look it up first.
     */
    private boolean m_completenessKnown = false;

}
