package ca.syberia.util;

import java.util.Collections;
import java.util.List;

/**
 * equals() helpers that accept null.
 */
public class EqualsHelper
{
    private EqualsHelper()
    {
    }

    /**
     * True if both are null or both are equal.
     */
    public static boolean equalsCheckingNull(Object o1, Object o2)
    {
        if (o1 == null)
            return o2 == null;
        return o1.equals(o2);
    }

    /**
     * Compares two lists, taking null as the empty list.
     */
    public static boolean equalsListWithNullAsEmpty(List list1, List list2)
    {
        List l1 = (list1 == null) ? Collections.EMPTY_LIST : list1;
        List l2 = (list2 == null) ? Collections.EMPTY_LIST : list2;
        return l1.equals(l2);
    }

    /**
     * True only for Boolean.TRUE; null is false.
     */
    public static boolean isTrue(Boolean value)
    {
        return value != null && value.booleanValue();
    }
}
