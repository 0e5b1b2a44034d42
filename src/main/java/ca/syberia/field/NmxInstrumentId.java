package ca.syberia.field;

/**
 * Makes instrument ids from their encoded number, their model and serial number, or their
 * string form.
 */
public class NmxInstrumentId
{
    public static final String[] MODEL_NAMES = InstrumentId.MODEL_NAMES;

    public static InstrumentId get(int idValue)
    {
        return new InstrumentId(idValue);
    }

    public static InstrumentId get(int model, int serial)
    {
        return new InstrumentId(model, serial);
    }

    /**
     * @throws TokenFormatException if the string is not an instrument id.
     */
    public static InstrumentId parseId(String idString)
        throws TokenFormatException
    {
        return new InstrumentId(idString);
    }

    public static String getModelString(int model)
    {
        return InstrumentId.getModelString(model);
    }
}
