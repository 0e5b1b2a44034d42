package ca.syberia.field;

/**
 * An NmxNumber is a field that has the following characteristics:
 * It is a Literal.
 * It holds a java Number, and its string representation is that number's.
 * Whole numbers compare by their long value, others by their double value.
 *
 **/
public class NmxNumber extends ConstantField
{
    /**
     * Prepare a field holding the given number.
     */
    public NmxNumber(Number number)
    {
        m_number = number;
    }

    public NmxNumber(long number)
    {
        this(new Long(number));
    }

    public NmxNumber(double number)
    {
        this(new Double(number));
    }

    /**
     * A field holding the given whole number.
     */
    public static NmxNumber get(long number)
    {
        return (new NmxNumber(number));
    }

    /**
     * A field holding the given number.
     */
    public static NmxNumber get(double number)
    {
        return (new NmxNumber(number));
    }

    public boolean isLiteral()
    {
        return (true);
    }

    public boolean isNumber()
    {
        return (true);
    }

    public boolean isStringReady()
    {
        return (m_number != null);
    }

    protected String createString()
    {
        return (m_number.toString());
    }

    // -------------NmxNumber methods--------------------
    public byte byteValue()
    {
        return (m_number.byteValue());
    }

    public short shortValue()
    {
        return (m_number.shortValue());
    }

    public int intValue()
    {
        return (m_number.intValue());
    }

    public long longValue()
    {
        return (m_number.longValue());
    }

    public float floatValue()
    {
        return (m_number.floatValue());
    }

    public double doubleValue()
    {
        return (m_number.doubleValue());
    }

    /**
     * A number of the value times the multiplier plus the offset.
     */
    public NmxNumber applyMultiplierOffset(double multiplier, double offset)
    {
        return (new NmxNumber(doubleValue() * multiplier + offset));
    }

    /**
     * True if the value is a whole number that fits in a byte.
     */
    public boolean isNumberByte()
    {
        return (isWhole() && longValue() >= Byte.MIN_VALUE && longValue() <= Byte.MAX_VALUE);
    }

    public boolean isNumberShort()
    {
        return (isWhole() && longValue() >= Short.MIN_VALUE && longValue() <= Short.MAX_VALUE);
    }

    public boolean isNumberInteger()
    {
        return (isWhole() && longValue() >= Integer.MIN_VALUE && longValue() <= Integer.MAX_VALUE);
    }

    public boolean isNumberLong()
    {
        return (isWhole());
    }

    /**
     * True if the value is held exactly by a float.
     */
    public boolean isNumberFloat()
    {
        double value = doubleValue();
        return (Double.isNaN(value) || (double)(float)value == value);
    }

    /**
     * True if the number has no fraction part.
     */
    private boolean isWhole()
    {
        return (m_number instanceof Long || m_number instanceof Integer
                || m_number instanceof Short || m_number instanceof Byte);
    }

    // Note: this is not Object.equals().
    protected boolean optimizedEquals(Object obj)
    {
        // Equal to another NmxNumber of the same value, whatever the java type that holds it.
        if (obj instanceof NmxNumber)
        {
            NmxNumber that = (NmxNumber)obj;
            if (isWhole() && that.isWhole())
            {
                return (longValue() == that.longValue());
            }
            return (Double.compare(doubleValue(), that.doubleValue()) == 0);
        }
        return (false);
    }

    // Note: this is not Object.hashCode()
    public int getHashCode()
    {
        // A whole double hashes like the long of the same value, so equal numbers share a hash.
        double value = doubleValue();
        if (isWhole() || value == Math.rint(value) && !Double.isInfinite(value))
        {
            long l = isWhole() ? longValue() : (long)value;
            return ((int)(l ^ (l >>> 32)));
        }
        long bits = Double.doubleToLongBits(value);
        return ((int)(bits ^ (bits >>> 32)));
    }

    // ----------------member data-----------------
    private final Number m_number;
}
