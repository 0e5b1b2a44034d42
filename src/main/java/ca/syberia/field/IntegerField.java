package ca.syberia.field;

/**
 * A whole number used as a part of a resource name, such as the index of a table entry.
 * It is written as its decimal string and reads back as an equal NmxNumber.
 */
public class IntegerField extends NmxNumber
{
    private IntegerField(long value)
    {
        super(value);
    }

    public static IntegerField get(long value)
    {
        return new IntegerField(value);
    }

    /**
     * @throws NumberFormatException if the string is not a whole number.
     */
    public static IntegerField get(String value)
    {
        return new IntegerField(Long.parseLong(value.trim()));
    }
}
