package ca.syberia.cfg.templates;

import ca.syberia.cfg.ResourceInfo;
import ca.syberia.cfg.notification.ResourceValueObserver;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.rdf.RdfModelReadOnly;
import ca.syberia.rdf.TriplesBundle;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the configuration values of one templated entry, by the types of the entry's parts, and
 * keeps them until they change. Once init has run, an accepted change of a value of the entry
 * drops what was kept, and so does setEntryRdf. Subclasses build their instance and then call
 * init.
 */
public abstract class AbstractCachedTemplatedResourceHelper extends AbstractResourceHelper
    implements TemplatedResourceHelper {

    private final NmxField m_entry;

    /** The entry's RDF given by setEntryRdf, or null to read the configuration service. */
    private volatile ResourceInfo m_entryRdf;

    /**
     * Guards what is kept. It is never held while the configuration is read, since the
     * configuration service tells its observers while it holds its own lock.
     */
    private final Object m_lock = new Object();

    /** The resources and values found, by the list of types that leads to them. */
    private final Map<List<NmxField>, NmxField> m_resources = new HashMap<List<NmxField>, NmxField>();
    private final Map<List<NmxField>, NmxField> m_values = new HashMap<List<NmxField>, NmxField>();

    /** Counts the resets, so that what was read before a reset is not kept after it. */
    private int m_generation;

    private final ResourceValueObserver m_changeObserver = new ResourceValueObserver() {
        public void resourceValueChanged(NmxField resource, NmxField oldValue, NmxField newValue) {
            resetAll();
        }
    };

    protected AbstractCachedTemplatedResourceHelper(InstrumentId instrumentId, NmxField entry) {
        super(instrumentId);
        m_entry = entry;
    }

    /**
     * Starts following the changes of the entry's values.
     */
    protected void init() {
        getConfigService().addSynchronousAcceptObserver(m_entry, m_changeObserver);
        resetAll();
    }

    /**
     * Drops the values kept, so that they are read again on next use.
     */
    protected void resetAll() {
        synchronized (m_lock) {
            m_resources.clear();
            m_values.clear();
            m_generation++;
        }
    }

    /**
     * @return the entry whose values this helper reads.
     */
    public NmxField getEntry() {
        return m_entry;
    }

    public void registerObserver(ResourceValueObserver observer) {
        getConfigService().addAsynchronousAcceptObserver(m_entry, observer);
    }

    public void unregisterObserver(ResourceValueObserver observer) {
        getConfigService().removeObserver(m_entry, observer);
    }

    public void setEntryRdf(RdfModelReadOnly entryRdf) {
        m_entryRdf = entryRdf == null ? null : new ResourceInfo(TriplesBundle.load(entryRdf.getTriples()));
        resetAll();
    }

    /**
     * @return the nearest part of the entry, at any depth, that has the given type, or null if
     *   there is none.
     */
    protected NmxField getResource(NmxField type) {
        return getResource(Arrays.asList(type));
    }

    /**
     * @return the value of the first part of the entry that has the given type, or null.
     */
    protected NmxField getResourceValueWithType(NmxField type) {
        return getValue(Arrays.asList(type));
    }

    /**
     * @return the value of the first part of the entry that has the given type, or the default
     *   if it has no value.
     */
    protected NmxField getResourceValueWithType(NmxField type, NmxField defaultValue) {
        NmxField value = getResourceValueWithType(type);
        return value == null ? defaultValue : value;
    }

    /**
     * @return the value of the first part of the given type within the first part of the entry
     *   of the parent type, or null.
     */
    protected NmxField getResourceValue(NmxField parentType, NmxField type) {
        return getValue(Arrays.asList(parentType, type));
    }

    private NmxField getValue(List<NmxField> types) {
        int generation;
        synchronized (m_lock) {
            if (m_values.containsKey(types)) {
                return m_values.get(types);
            }
            generation = m_generation;
        }
        NmxField resource = getResource(types);
        NmxField value = null;
        if (resource != null) {
            ResourceInfo entryRdf = m_entryRdf;
            value = entryRdf != null ? entryRdf.getValue(resource) : getConfigService().getValue(resource);
        }
        synchronized (m_lock) {
            if (generation == m_generation) {
                m_values.put(types, value);
            }
        }
        return value;
    }

    private NmxField getResource(List<NmxField> types) {
        int generation;
        synchronized (m_lock) {
            if (m_resources.containsKey(types)) {
                return m_resources.get(types);
            }
            generation = m_generation;
        }
        ResourceInfo entryRdf = m_entryRdf;
        ResourceInfo rdf = entryRdf != null ? entryRdf : getConfigService().getRdf();
        NmxField resource = m_entry;
        for (NmxField type : types) {
            List parts = rdf.getDeepPartsOfType(resource, type);
            if (parts.isEmpty()) {
                resource = null;
                break;
            }
            resource = (NmxField) parts.get(0);
        }
        synchronized (m_lock) {
            if (generation == m_generation) {
                m_resources.put(types, resource);
            }
        }
        return resource;
    }
}
