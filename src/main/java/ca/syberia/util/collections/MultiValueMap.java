package ca.syberia.util.collections;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A thread-safe map that holds any number of values per key, in the order
 * they were put; keys keep the order they were first put in.
 */
public class MultiValueMap<K, V>
{
    private final Map<K, List<V>> m_map = new LinkedHashMap<K, List<V>>();

    public MultiValueMap()
    {
    }

    /**
     * Adds a value to those of the key.
     */
    public synchronized void put(K key, V value)
    {
        List<V> values = m_map.get(key);
        if (values == null)
        {
            values = new ArrayList<V>(2);
            m_map.put(key, values);
        }
        values.add(value);
    }

    /**
     * A copy of the values of the key, or null if it has none.
     */
    public synchronized List<V> get(K key)
    {
        List<V> values = m_map.get(key);
        return (values == null) ? null : new ArrayList<V>(values);
    }

    /**
     * The values of the key as they are now; empty if it has none.
     */
    public synchronized Iterator<V> getValues(K key)
    {
        List<V> values = m_map.get(key);
        if (values == null)
            return Collections.<V>emptyList().iterator();
        return new ArrayList<V>(values).iterator();
    }

    /**
     * Removes the key with all its values.
     * @return the values removed, or null if it had none
     */
    public synchronized List<V> remove(K key)
    {
        return m_map.remove(key);
    }

    /**
     * Removes one value of the key, and the key if that was its last value.
     * @return true if the value was there
     */
    public synchronized boolean remove(K key, V value)
    {
        List<V> values = m_map.get(key);
        if (values == null || !values.remove(value))
            return false;
        if (values.isEmpty())
            m_map.remove(key);
        return true;
    }

    /**
     * A copy of the keys that have values.
     */
    public synchronized Set<K> keySet()
    {
        return new LinkedHashSet<K>(m_map.keySet());
    }

    public synchronized boolean isEmpty()
    {
        return m_map.isEmpty();
    }

    public synchronized void clear()
    {
        m_map.clear();
    }
}
