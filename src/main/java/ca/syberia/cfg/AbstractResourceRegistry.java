package ca.syberia.cfg;

import ca.syberia.field.NmxField;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Registry that keeps resources by uri in registration order.
 */
public abstract class AbstractResourceRegistry implements InstrumentResourceRegistry {

    private final Map m_resources = new LinkedHashMap();

    public synchronized void registerResource(Resource resource) {
        m_resources.put(resource.getUri(), resource);
    }

    public synchronized Resource getResource(NmxField uri) {
        return (Resource) m_resources.get(uri);
    }

    /**
     * A live view in registration order. Besides the resources themselves, contains() accepts a
     * resource uri, so callers can ask whether the configuration has a resource of that uri.
     */
    public Collection getAllResources() {
        return new AbstractCollection() {
            public Iterator iterator() {
                return m_resources.values().iterator();
            }

            public int size() {
                return m_resources.size();
            }

            public boolean contains(Object o) {
                if (o instanceof NmxField) {
                    return m_resources.containsKey(o);
                }
                return m_resources.containsValue(o);
            }
        };
    }
}
