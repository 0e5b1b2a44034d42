/*
 * Holds two possibly null values in final fields, compared and hashed element by element.
 */
package ca.syberia.apollo.workstation.util;

import ca.syberia.util.EqualsHelper;

import java.text.MessageFormat;

/**
 * Pair of elements.
 */
public class Pair<First, Second>
{
    private final First m_first;
    private final Second m_second;

    /**
     * Creates a pair with the given elements.
     *
     * @param first
     *                  the first element
     * @param second
     *                  the second element
     */
    public Pair( First first, Second second )
        {
            m_first = first;
            m_second = second;
        }

    public First getFirst()
        {
            return m_first;
        }

    public Second getSecond()
        {
            return m_second;
        }

    @SuppressWarnings( "unchecked" )
    @Override
    public boolean equals( Object obj )
        {
            // Any Pair matches regardless of type arguments or subclass, since only the two
            // elements are compared.
            if ( obj instanceof Pair ) {
                Pair<First, Second> that = (Pair<First, Second>)obj;
                return EqualsHelper.equalsCheckingNull( m_first, that.m_first ) &&
                       EqualsHelper.equalsCheckingNull( m_second, that.m_second );
            } else {
                return false;
            }
        }

    @Override
    public int hashCode()
        {
            int result = 17;
            // A null element contributes 0, so Pair(null, null) hashes to 31 * (31 * 17) = 16337.
            result = 31 * result + ( ( m_first == null ) ? 0 : m_first.hashCode() );
            result = 31 * result + ( ( m_second == null ) ? 0 : m_second.hashCode() );
            return result;
        }


    @Override
    public String toString()
        {
            // MessageFormat formats numbers with locale grouping, so a first element of 1234
            // prints as "(1,234, x)" in an English locale; null elements print as "null".
            return MessageFormat.format( "({0}, {1})", m_first, m_second );
        }
}
