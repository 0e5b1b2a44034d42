package ca.syberia.field;

/**
 * Loads the predefined fields into the default token dictionary once, when this class is
 * first used, so that later lookups don't pay for it.
 */
public class NmxFieldCache
{
    /**
     * Says how many predefined fields were loaded.
     */
    public static final String CACHE_LOAD_MESSAGE =
        "Loaded " + Token.getDefaultDictionary().numTokens() + " predefined fields";
}
