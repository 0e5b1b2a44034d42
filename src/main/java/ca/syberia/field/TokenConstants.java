package ca.syberia.field;

/**
 * Fields with a fixed meaning.
 */
public interface TokenConstants
{
    /**
     * Token number 0, the empty string.
     */
    public static final Token BLANK_TOKEN = Token.BLANK_TOKEN;

    /**
     * The instrument id whose model and serial number are both unknown.
     */
    public static final InstrumentId UNKNOWN_INSTRUMENT = InstrumentId.UNKNOWN;
}
