package ca.syberia.util;

import java.util.Arrays;

/**
 * A map key made of several values: two keys are equal when their arrays
 * hold equal elements in the same order.
 */
public final class ArrayHashKey
{
    private final Object[] m_values;
    private final int m_hashCode;

    /**
     * The array is kept, not copied, so it must not change afterwards.
     */
    public ArrayHashKey(Object[] values)
    {
        m_values = values;
        m_hashCode = Arrays.hashCode(values);
    }

    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (!(obj instanceof ArrayHashKey))
            return false;
        ArrayHashKey other = (ArrayHashKey)obj;
        return m_hashCode == other.m_hashCode && Arrays.equals(m_values, other.m_values);
    }

    public int hashCode()
    {
        return m_hashCode;
    }
}
