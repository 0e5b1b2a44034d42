package ca.syberia.field;

/**
 * Makes instrument ids from their string form, model + "_" + serial number.
 */
public class InstrumentIdFactory
{
    /**
     * @throws TokenFormatException if the string is not an instrument id.
     */
    public static InstrumentId load(String instrumentId)
        throws TokenFormatException
    {
        return new InstrumentId(instrumentId);
    }
}
