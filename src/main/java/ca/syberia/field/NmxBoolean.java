package ca.syberia.field;

/**
 * A constant field holding a boolean value.
 */
public class NmxBoolean extends ConstantField
{
    public static final NmxBoolean TRUE = new NmxBoolean(Boolean.TRUE);
    public static final NmxBoolean FALSE = new NmxBoolean(Boolean.FALSE);
    /**
     * Constructor that creates a field with the given boolean value.
     */
    public NmxBoolean(Boolean bool)
    {
        // A null value is accepted; isStringReady then reports false, while booleanValue, hashCode
        // and createString require it non-null.
        m_boolean = bool;
    }

    public NmxBoolean(boolean bool)
    {
        this(Boolean.valueOf(bool));
    }

    public static NmxBoolean get(boolean bool)
    {
        return bool ? TRUE : FALSE;
    }

    /**
     * The value of this field.
     */
    public boolean is()
    {
        return booleanValue();
    }

    public boolean isBoolean()
    {
        return true;
    }

    public boolean isLiteral()
    {
        return true;
    }

    public boolean isStringReady()
    {
        return m_boolean != null;
    }

    public boolean booleanValue()
    {
        return m_boolean.booleanValue();
    }

    protected boolean optimizedEquals(Object obj)
    {
        // A plain Boolean of the same value also counts as equal, e.g. TRUE equals Boolean.TRUE.
        if ( obj instanceof NmxBoolean)
            return this.booleanValue() == ((NmxBoolean)obj).booleanValue();
        else if ( obj instanceof Boolean)
            return this.booleanValue() == ((Boolean)obj).booleanValue();
        return false;
    }

    public int getHashCode()
    {
        return m_boolean.hashCode();
    }

     /**
     * Returns "true" for a true field, and "false" for a false field.
     */
    protected String createString()
    {
        return m_boolean.toString();
    }

    /**
     * Original boolean field
     */
    private final Boolean m_boolean;
}
