package ca.syberia.util.collections;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Collects elements one by one or array by array and gives them as an
 * array of the element type.
 */
public class ArrayBuilder<T>
{
    private final Class<T> m_type;
    private final List<T> m_elements;

    /**
     * @param type the element type of the array made
     * @param initialCapacity the expected number of elements
     */
    public ArrayBuilder(Class<T> type, int initialCapacity)
    {
        m_type = type;
        m_elements = new ArrayList<T>(initialCapacity);
    }

    public void add(T element)
    {
        m_elements.add(element);
    }

    public void addAll(T[] elements)
    {
        m_elements.addAll(Arrays.asList(elements));
    }

    /**
     * A new array of the elements added, in order.
     */
    @SuppressWarnings("unchecked")
    public T[] toArray()
    {
        T[] array = (T[])Array.newInstance(m_type, m_elements.size());
        return m_elements.toArray(array);
    }
}
