package ca.syberia.util.collections;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A thread-safe map for maps that are read far more often than changed:
 * each change copies the map, so reads never lock and iterations go over
 * the map as it was when they began.  Changes lock a mutex, which the
 * owner may share to make its own check-then-change steps atomic.
 */
public class CopyOnAddMap<K, V> extends AbstractMap<K, V>
{
    private final Object m_mutex;
    private volatile Map<K, V> m_map = new HashMap<K, V>();

    public CopyOnAddMap()
    {
        m_mutex = new Object();
    }

    /**
     * @param mutex the lock held while the map is changed
     */
    public CopyOnAddMap(Object mutex)
    {
        m_mutex = mutex;
    }

    public V put(K key, V value)
    {
        synchronized (m_mutex)
        {
            Map<K, V> copy = new HashMap<K, V>(m_map);
            V old = copy.put(key, value);
            m_map = copy;
            return old;
        }
    }

    public V remove(Object key)
    {
        synchronized (m_mutex)
        {
            if (!m_map.containsKey(key))
                return null;
            Map<K, V> copy = new HashMap<K, V>(m_map);
            V old = copy.remove(key);
            m_map = copy;
            return old;
        }
    }

    public void clear()
    {
        synchronized (m_mutex)
        {
            m_map = new HashMap<K, V>();
        }
    }

    public V get(Object key)
    {
        return m_map.get(key);
    }

    public boolean containsKey(Object key)
    {
        return m_map.containsKey(key);
    }

    public int size()
    {
        return m_map.size();
    }

    /**
     * The entries as they are now; the set does not change with the map and
     * cannot be changed.
     */
    public Set<Map.Entry<K, V>> entrySet()
    {
        return Collections.unmodifiableMap(m_map).entrySet();
    }
}
