package ca.syberia.util;

/**
 * compareTo() helpers that accept null, which sorts before everything else.
 */
public class CompareHelper
{
    private CompareHelper()
    {
    }

    public static <T extends Comparable<? super T>> int compareCheckingNull(T o1, T o2)
    {
        if (o1 == null)
            return (o2 == null) ? 0 : -1;
        if (o2 == null)
            return 1;
        return o1.compareTo(o2);
    }
}
