/*
 * Combines a directory of per-instrument configuration services with a facade over one of them,
 * the one passed to the constructor. Services are kept in a synchronized, insertion-ordered map
 * keyed by instrument id. Lookups, readiness, init, commit and the global registry all walk a
 * snapshot of its values, so the constructor's service always comes first. Consistency rules sit
 * in a copy-on-write list, and every rule runs on each check. Notifications run on one lazily
 * created daemon thread, while the per-instrument methods at the end forward unchanged to the
 * constructor's service.
 */
package ca.syberia.cfg;

import ca.syberia.cfg.notification.ConfigurationNotification;
import ca.syberia.cfg.notification.ProposeObserver;
import ca.syberia.cfg.notification.ResourceValueObserver;
import ca.syberia.cfg.rules.AbstractConfigRule;
import ca.syberia.cfg.saver.ConfigValueSaver;
import ca.syberia.cfg.templates.TemplateOwnerObserver;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.rdf.RdfModelReadOnly;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.util.Log;
import ca.syberia.util.progress.ProgressMonitor;
import ca.syberia.util.thread.DaemonThreadFactory;

import java.io.InputStream;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The application's configuration service: it keeps the configuration service of every
 * instrument, the consistency rules, and a thread that delivers configuration notifications in
 * order. As an instrument configuration service it is the service it was created with, the one
 * of this instrument.
 */
public class GlobalConfigServiceImpl implements GlobalConfigService {

    /**
     * The service every single-instrument method forwards to; it is fixed, even if a later service
     * registers under the same instrument id.
     */
    private final InstrumentConfigService m_local;
    /**
     * Locked on its own: this object's monitor is the finder's, which start-up and commitChanges
     * take before an instrument service's, and services are looked up under the latter.
     */
    private final Map m_services = Collections.synchronizedMap(new LinkedHashMap());
    /**
     * Copy-on-write, so a rule added during a check does not disturb it: the loop sees the list as
     * it was when the loop started.
     */
    private final List m_rules = new CopyOnWriteArrayList();
    /**
     * Holds no resources of its own; each call goes to the registries of the services present at
     * that moment.
     */
    private final ResourceRegistry m_globalRegistry = new GlobalResourceRegistry();
    /**
     * Null until the first notification is queued; only getNotifier sets it, under this object's
     * monitor.
     */
    private ExecutorService m_notifier;

    public GlobalConfigServiceImpl(InstrumentConfigService local) {
        m_local = local;
        // Registering here lets the local service be found by its own id and makes it the first
        // entry in every walk over the services.
        addConfigService(local);
    }

    // ------------------------------------------------------------------------------------------
    // instruments
    // ------------------------------------------------------------------------------------------

    public void addConfigService(InstrumentConfigService service) {
        // A later service with the same id replaces the earlier one, but LinkedHashMap keeps the
        // key's first position in the iteration order.
        m_services.put(service.getInstrumentId(), service);
    }

    public InstrumentConfigService getConfigService(InstrumentId id) {
        // Null for an instrument with no registered service; the three getters below pass that
        // null on.
        return (InstrumentConfigService) m_services.get(id);
    }

    private List getConfigServices() {
        // The ArrayList constructor copies the values under the map's lock, so callers iterate
        // without holding it and without failing if addConfigService runs meanwhile.
        return new ArrayList(m_services.values());
    }

    public InstrumentResourceRegistry getResourceRegistry(InstrumentId id) {
        InstrumentConfigService service = getConfigService(id);
        return service == null ? null : service.getResourceRegistry();
    }

    public ConfigSaver getSaver(InstrumentId id) {
        InstrumentConfigService service = getConfigService(id);
        return service == null ? null : service.getSaver();
    }

    public ResourceOwnerFactory getResourceOwnerFactory(InstrumentId id) {
        InstrumentConfigService service = getConfigService(id);
        return service == null ? null : service.getResourceOwnerFactory();
    }

    /**
     * Services without a view guru are skipped, so the result can be shorter than the number of
     * services.
     */
    public Collection getViewGurus() {
        List result = new ArrayList();
        for (Iterator it = getConfigServices().iterator(); it.hasNext();) {
            ViewGuru guru = ((InstrumentConfigService) it.next()).getViewGuru();
            if (guru != null) {
                result.add(guru);
            }
        }
        return result;
    }

    public ResourceRegistry getGlobalResourceRegistry() {
        return m_globalRegistry;
    }

    /**
     * The instrument whose uris start the resource's uri.
     */
    public InstrumentId getInstrument(NmxField resource) {
        // Plain prefix test, first match in insertion order wins: with ids "p" and "pq" and the
        // resource "pq/x", the result is whichever of the two was added first.
        String uri = resource.getString();
        for (Iterator it = getConfigServices().iterator(); it.hasNext();) {
            InstrumentId id = ((InstrumentConfigService) it.next()).getInstrumentId();
            if (uri.startsWith(id.getString())) {
                return id;
            }
        }
        return null;
    }

    /**
     * Ready once every instrument's service is.
     */
    public boolean isReady() {
        // Never empty, since the constructor registers the local service; false as soon as one
        // service is not ready.
        for (Iterator it = getConfigServices().iterator(); it.hasNext();) {
            if (!((InstrumentConfigService) it.next()).isReady()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Initialises every instrument's service.
     */
    public void init() {
        // Services are initialised in insertion order, so the local service is initialised first.
        for (Iterator it = getConfigServices().iterator(); it.hasNext();) {
            ((InstrumentConfigService) it.next()).init();
        }
    }

    /**
     * Initialises every instrument's service, reporting progress as a share of the services done.
     */
    public void init(ProgressMonitor monitor) {
        // One snapshot serves as both loop and denominator, so the percentage stays consistent if
        // a service is added meanwhile.
        List services = getConfigServices();
        int done = 0;
        try {
            for (Iterator it = services.iterator(); it.hasNext();) {
                InstrumentConfigService service = (InstrumentConfigService) it.next();
                monitor.setMessage("Initializing " + service.getServiceName());
                service.init();
                done++;
                // Multiplying before dividing keeps integer steps meaningful: with three services
                // the monitor gets 33, 66, then 100.
                monitor.setPercentDone(this, 100 * done / services.size());
            }
        } finally {
            // Runs even when a service's init throws; the services after it are then left
            // uninitialised.
            monitor.setDone(this);
        }
    }

    /**
     * Commits every instrument's configuration.
     */
    public void commit() throws CommitException {
        // The first CommitException ends the loop, so services after the failing one are not
        // committed.
        for (Iterator it = getConfigServices().iterator(); it.hasNext();) {
            ((InstrumentConfigService) it.next()).commit();
        }
    }

    // ------------------------------------------------------------------------------------------
    // rules and notifications
    // ------------------------------------------------------------------------------------------

    public void addRule(AbstractConfigRule rule) {
        m_rules.add(rule);
    }

    /**
     * Every rule is checked, so all the problems are reported at once. The error messages make
     * up the exception's text; the other messages go to messages.
     */
    public void doConsistencyCheck(TriplesBundle theChanges, List messages) throws ValidationException {
        // Collects the messages of all rules before they are split between the exception text and
        // the caller's list.
        List found = new ArrayList();
        boolean consistent = true;
        for (Iterator it = m_rules.iterator(); it.hasNext();) {
            // The non-short-circuit &= still calls check on every rule after one has reported an
            // inconsistency.
            consistent &= ((AbstractConfigRule) it.next()).check(theChanges, found);
        }
        StringBuffer errors = new StringBuffer();
        for (Iterator it = found.iterator(); it.hasNext();) {
            Object message = it.next();
            // The split runs before the throw, so the caller's list receives the non-error
            // messages even when the check fails.
            if (message instanceof ConfigResponse
                    && ((ConfigResponse) message).getType() == ConfigResponse.MessageType.ERROR) {
                errors.append(message.toString()).append('\n');
            } else {
                messages.add(message);
            }
        }
        // The default text covers rules that report an inconsistency without adding any error
        // response.
        if (!consistent) {
            throw new ValidationException(errors.length() > 0 ? errors.toString().trim()
                    : "The configuration would not be consistent");
        }
    }

    public void addConfigurationNotification(final ConfigurationNotification notification) {
        // With a single worker thread, notifications run one at a time, in the order this method
        // was called.
        getNotifier().execute(new Runnable() {
            public void run() {
                try {
                    notification.notifyObservers();
                } catch (RuntimeException e) {
                    Log.error(GlobalConfigServiceImpl.this, 1, "Configuration notification failed", e);
                }
            }
        });
    }

    /**
     * One daemon thread delivers the notifications in the order they were added.
     */
    private synchronized ExecutorService getNotifier() {
        // Synchronized so that concurrent first callers share one executor instead of each
        // starting a thread.
        if (m_notifier == null) {
            m_notifier = Executors.newSingleThreadExecutor(new DaemonThreadFactory("Configuration notifier"));
        }
        return m_notifier;
    }

    // ------------------------------------------------------------------------------------------
    // this instrument's service
    // ------------------------------------------------------------------------------------------

    public ResourceInfo getRdf() {
        // From here on, every method forwards to the constructor's service, whatever services are
        // registered later.
        return m_local.getRdf();
    }

    public InstrumentId getInstrumentId() {
        return m_local.getInstrumentId();
    }

    public String getServiceName() {
        return m_local.getServiceName();
    }

    public String getUriBase() {
        return m_local.getUriBase();
    }

    public InstrumentResourceRegistry getResourceRegistry() {
        return m_local.getResourceRegistry();
    }

    public ResourceOwnerFactory getResourceOwnerFactory() {
        return m_local.getResourceOwnerFactory();
    }

    public Collection getAllResourceOwners() {
        return m_local.getAllResourceOwners();
    }

    public ResourceOwner getRoot() {
        return m_local.getRoot();
    }

    public ViewGuru getViewGuru() {
        return m_local.getViewGuru();
    }

    public ConfigSaver getSaver() {
        return m_local.getSaver();
    }

    public String submitChanges(TriplesBundle theChanges) throws ValidationException {
        return m_local.submitChanges(theChanges);
    }

    public String submitEquivalentChanges(ResourceInfo theChanges) throws ValidationException {
        return m_local.submitEquivalentChanges(theChanges);
    }

    public String submitEquivalentChanges(InputStream stream) throws ValidationException {
        return m_local.submitEquivalentChanges(stream);
    }

    public String commitChanges() throws CommitException {
        return m_local.commitChanges();
    }

    public String commitChanges(Resource root) throws CommitException {
        return m_local.commitChanges(root);
    }

    public void apply(RdfModelReadOnly proposal) throws ProposeException, AcceptException {
        m_local.apply(proposal);
    }

    public NmxField getValue(NmxField resource) {
        return m_local.getValue(resource);
    }

    public NmxField getValueByName(NmxField name) {
        return m_local.getValueByName(name);
    }

    public NmxField getResourceByName(NmxField name) {
        return m_local.getResourceByName(name);
    }

    public void setValue(NmxField resource, NmxField value) throws ProposeException, AcceptException {
        m_local.setValue(resource, value);
    }

    public void setValueByName(NmxField name, NmxField value) throws ProposeException, AcceptException {
        m_local.setValueByName(name, value);
    }

    public NmxField addEntry(NmxField templateOwner) throws ConfigurationException {
        return m_local.addEntry(templateOwner);
    }

    public void deleteEntry(NmxField entry) throws ConfigurationException {
        m_local.deleteEntry(entry);
    }

    public void addRdf(ConfigurationRdfModelReadOnly document) {
        m_local.addRdf(document);
    }

    public void removeDocument(NmxField subject) {
        m_local.removeDocument(subject);
    }

    public boolean isUncommitted() {
        return m_local.isUncommitted();
    }

    public void addConfigEventListener(ConfigEventListener listener) {
        m_local.addConfigEventListener(listener);
    }

    public void addAsynchronousAcceptObserver(NmxField resource, ResourceValueObserver observer) {
        m_local.addAsynchronousAcceptObserver(resource, observer);
    }

    public void addAsynchronousAcceptObserverByName(NmxField name, ResourceValueObserver observer) {
        m_local.addAsynchronousAcceptObserverByName(name, observer);
    }

    public void addSynchronousAcceptObserver(NmxField resource, ResourceValueObserver observer) {
        m_local.addSynchronousAcceptObserver(resource, observer);
    }

    public void removeObserver(NmxField resource, ResourceValueObserver observer) {
        m_local.removeObserver(resource, observer);
    }

    public void addProposeObserver(NmxField resource, ProposeObserver observer) {
        m_local.addProposeObserver(resource, observer);
    }

    public void addTemplateOwnerObserver(NmxField owner, TemplateOwnerObserver observer, boolean notifyExisting) {
        m_local.addTemplateOwnerObserver(owner, observer, notifyExisting);
    }

    public void addConfigSaver(ConfigValueSaver saver) {
        m_local.addConfigSaver(saver);
    }

    /**
     * The resources of every instrument: each is registered with, and found in, its own
     * instrument's registry.
     */
    private class GlobalResourceRegistry implements ResourceRegistry {

        public void registerResource(Resource resource) {
            // The resource's own instrument id picks the registry; an instrument with no service
            // is an IllegalArgumentException, not a silent drop.
            InstrumentResourceRegistry registry = getResourceRegistry(resource.getInstrumentId());
            if (registry == null) {
                throw new IllegalArgumentException("No configuration service for " + resource.getInstrumentId());
            }
            registry.registerResource(resource);
        }

        public Resource getResource(NmxField uri) {
            // Registries are asked in insertion order, and the first one holding the uri wins.
            for (Iterator it = getConfigServices().iterator(); it.hasNext();) {
                Resource resource = ((InstrumentConfigService) it.next()).getResourceRegistry().getResource(uri);
                if (resource != null) {
                    return resource;
                }
            }
            return null;
        }

        public Collection getAllResources() {
            // A live view: every call recomputes from the current services, so it reflects
            // services registered after it was obtained.
            return new AbstractCollection() {
                public Iterator iterator() {
                    // Iteration runs over a fresh combined copy, so removing through the iterator
                    // changes only that copy, not any registry.
                    List all = new ArrayList();
                    for (Iterator it = getConfigServices().iterator(); it.hasNext();) {
                        all.addAll(((InstrumentConfigService) it.next()).getResourceRegistry().getAllResources());
                    }
                    return all.iterator();
                }

                public int size() {
                    // The size is summed from each registry's count rather than built from the
                    // combined list.
                    int size = 0;
                    for (Iterator it = getConfigServices().iterator(); it.hasNext();) {
                        size += ((InstrumentConfigService) it.next()).getResourceRegistry().getAllResources().size();
                    }
                    return size;
                }

                // Checks each registry in turn and stops at the first that holds the object,
                // without building the combined list.
                public boolean contains(Object o) {
                    for (Iterator it = getConfigServices().iterator(); it.hasNext();) {
                        if (((InstrumentConfigService) it.next()).getResourceRegistry().getAllResources().contains(o)) {
                            return true;
                        }
                    }
                    return false;
                }
            };
        }
    }
}
