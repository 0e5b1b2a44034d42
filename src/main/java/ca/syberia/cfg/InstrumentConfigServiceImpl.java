package ca.syberia.cfg;

import ca.syberia.cfg.generate.ConfigurationGenerator;
import ca.syberia.cfg.generate.java.AbstractResourceLibrary;
import ca.syberia.cfg.notification.AbstractSynchronousResourceValueObserver;
import ca.syberia.cfg.notification.ProposeObserver;
import ca.syberia.cfg.notification.ResourceValueObserver;
import ca.syberia.cfg.saver.ConfigValueSaver;
import ca.syberia.cfg.templates.TemplateOwnerObserver;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.RdfSchema;
import ca.syberia.rdf.RdfModelReadOnly;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.util.Log;
import ca.syberia.util.thread.DaemonThreadFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Configuration service of one instrument, built from a ConfigurationGenerator. On top of the
 * propose, check, accept and commit cycle of AbstractInstrumentConfigService it keeps:
 * <ul>
 * <li>observers of proposed values, told before a change is accepted; an error message from one
 * rejects the change;</li>
 * <li>observers of accepted values, told synchronously (their messages join the result) or
 * asynchronously on the service's notification thread;</li>
 * <li>observers of template owners (library tables), told of added and deleted entries and of
 * entries that some resource has started to refer to;</li>
 * <li>listeners of the ready, apply and commit events;</li>
 * <li>savers that save some values themselves, and RDF documents shown with the configuration
 * but not saved.</li>
 * </ul>
 * The subclass creates the root resource owner.
 *
 * @param <F> the type of the resource owner factory
 */
public abstract class InstrumentConfigServiceImpl<F extends ResourceOwnerFactory> extends AbstractInstrumentConfigService {

    private final ViewGuru m_viewGuru;
    private final ValueSavingConfigSaver m_valueSavingSaver;

    private final List m_initBehaviours = new CopyOnWriteArrayList();
    private final List m_listeners = new CopyOnWriteArrayList();
    private final Map m_synchronousObservers = new HashMap();
    private final Map m_asynchronousObservers = new HashMap();
    private final Map m_proposeObservers = new HashMap();
    private final List m_templateObservers = new CopyOnWriteArrayList();
    private final List m_documents = new CopyOnWriteArrayList();

    private volatile boolean m_uncommitted = false;
    private ExecutorService m_notifier;

    public InstrumentConfigServiceImpl(InstrumentId id, ConfigurationGenerator generator, ConfigSaver saver,
            ViewGuru viewGuru) {
        super(id, generator.createResourceRegistry(), generator.getResourceOwnerFactory(),
                new ValueSavingConfigSaver(saver), viewGuru != null);
        m_viewGuru = viewGuru;
        m_valueSavingSaver = (ValueSavingConfigSaver) getSaver();
        m_valueSavingSaver.setService(this);
    }

    public ViewGuru getViewGuru() {
        return m_viewGuru;
    }

    protected void addInitBehaviour(ConfigServiceInitBehaviour behaviour) {
        m_initBehaviours.add(behaviour);
    }

    /**
     * Builds the owners, loads the saved configuration and then tells the listeners that it is
     * ready.
     */
    public void init() {
        super.init();
        for (Iterator it = m_listeners.iterator(); it.hasNext();) {
            ((ConfigEventListener) it.next()).configReadyEvent();
        }
    }

    /**
     * Runs the init behaviours that wait for the whole system to be started.
     *
     * @return true if every behaviour has done its work
     */
    public boolean initAfterSystemStartupComplete() {
        boolean done = true;
        for (Iterator it = m_initBehaviours.iterator(); it.hasNext();) {
            ConfigServiceInitBehaviour behaviour = (ConfigServiceInitBehaviour) it.next();
            if (!behaviour.isInitAfterSystemStartupComplete(this)) {
                done &= behaviour.initAfterSystemStartupComplete(this);
            }
        }
        return done;
    }

    /**
     * Builds the configuration RDF now, so that the first reader does not wait for it.
     */
    public void cache() {
        getRdf();
    }

    public boolean isUncommitted() {
        return m_uncommitted;
    }

    /**
     * The listeners are told of the apply by submitChanges, after the accept observers.
     */
    protected void applyEvent() {
        m_uncommitted = true;
    }

    /**
     * Tells the listeners of an apply on the notifier, after the asynchronous accept observers of
     * the same changes, so that a listener sees the changes that those observers were told of.
     */
    private void notifyApplyListeners() {
        getNotifier().execute(new Runnable() {
            public void run() {
                for (Iterator it = m_listeners.iterator(); it.hasNext();) {
                    try {
                        ((ConfigEventListener) it.next()).configApplyEvent();
                    } catch (RuntimeException e) {
                        Log.error(InstrumentConfigServiceImpl.this, 32, "Listener of the apply failed", e);
                    }
                }
            }
        });
    }

    protected void commitEvent() {
        m_uncommitted = false;
        for (Iterator it = m_listeners.iterator(); it.hasNext();) {
            ((ConfigEventListener) it.next()).configCommitEvent();
        }
    }

    public void addConfigEventListener(ConfigEventListener listener) {
        m_listeners.add(listener);
    }

    // ------------------------------------------------------------------------------------------
    // changes
    // ------------------------------------------------------------------------------------------

    /**
     * Proposed values are shown to the propose observers first; an error from one of them rejects
     * the whole change. After the change is accepted the accept observers and template owner
     * observers are told, and the messages of the synchronous observers are added to the result.
     * The template owner observers are told after this service's monitor is released: the services
     * of the entries put to use register with the service locator, whose lock start-up holds while
     * its services read the configuration.
     */
    public String submitChanges(TriplesBundle theChanges) throws ValidationException {
        String answer = acceptChanges(theChanges);
        notifyEntriesInUse();
        return answer;
    }

    private synchronized String acceptChanges(TriplesBundle theChanges) throws ValidationException {
        Map before = getValues();
        ResourceInfo proposal = new ResourceInfo(theChanges);
        ConfigResponseList responses = new ConfigResponseList();
        notifyProposeObservers(proposal, before, responses);
        StringBuffer errors = new StringBuffer();
        for (Iterator it = responses.iterator(); it.hasNext();) {
            ConfigResponse response = (ConfigResponse) it.next();
            if (response.getType() == ConfigResponse.MessageType.ERROR) {
                errors.append(response.getMessage()).append('\n');
            }
        }
        if (errors.length() > 0) {
            throw new ValidationException(errors.toString().trim());
        }

        StringBuffer answer = new StringBuffer(super.submitChanges(theChanges));

        Map after = getValues();
        List messages = new ArrayList(responses);
        notifyAcceptObservers(before, after, messages);
        notifyApplyListeners();
        for (Iterator it = messages.iterator(); it.hasNext();) {
            answer.append('\n').append(it.next().toString());
        }
        return answer.toString();
    }

    /**
     * Lets the listeners see the externally expressed changes before and after they are applied.
     */
    public synchronized String submitEquivalentChanges(ResourceInfo theChanges) throws ValidationException {
        for (Iterator it = m_listeners.iterator(); it.hasNext();) {
            ((ConfigEventListener) it.next()).preprocessInternalizedApply(this, theChanges);
        }
        String answer = super.submitEquivalentChanges(theChanges);
        for (Iterator it = m_listeners.iterator(); it.hasNext();) {
            ((ConfigEventListener) it.next()).postprocessInternalizedApply(this, theChanges);
        }
        return answer;
    }

    /**
     * The proposal must hold triples (be a TriplesBundle).
     */
    public void apply(RdfModelReadOnly proposal) throws ProposeException, AcceptException {
        submit((TriplesBundle) proposal);
    }

    public void setValue(NmxField resource, NmxField value) throws ProposeException, AcceptException {
        ResourceInfo proposal = new ResourceInfo(1);
        proposal.setValue(resource, value);
        submit(proposal);
    }

    public void setValueByName(NmxField name, NmxField value) throws ProposeException, AcceptException {
        setValue(getResourceByName(name), value);
    }

    /**
     * A rejected value is a ProposeException; a failure while making the change is an
     * AcceptException.
     */
    private void submit(TriplesBundle changes) throws ProposeException, AcceptException {
        try {
            submitChanges(changes);
        } catch (ValidationException e) {
            throw new ProposeException(e.getMessage(), e);
        } catch (RuntimeException e) {
            throw new AcceptException("Could not accept the configuration change", e);
        }
    }

    public void commit() throws CommitException {
        commitChanges();
    }

    public NmxField getValue(NmxField resource) {
        return getRdf().getValue(resource);
    }

    public NmxField getValueByName(NmxField name) {
        return getValue(getResourceByName(name));
    }

    public NmxField getResourceByName(NmxField name) {
        return ConfigResource.convertToDeviceSpecific(getInstrumentId(), name);
    }

    public NmxField addEntry(NmxField templateOwner) throws ConfigurationException {
        // Callers may name the table's template rather than the table that owns it.
        ResourceInfo rdf = getRdf();
        NmxField ownerOfTemplate = rdf.getOwnerOfTemplate(templateOwner);
        ResourceOwner owner = getTemplateOwner(ownerOfTemplate != null ? ownerOfTemplate : templateOwner);
        TemplatedEntry entry = owner.addTemplatedEntry(null);
        if (entry == null) {
            throw new ConfigurationException("Could not add an entry to " + templateOwner);
        }
        // Callers that got the RDF before adding read the new entry's parts from it.
        try {
            entry.addRdf(rdf, owner.getUri());
        } catch (Exception e) {
            throw new ConfigurationException("Could not describe the entry added to " + templateOwner, e);
        }
        dumpCache();
        return entry.getUri();
    }

    public void deleteEntry(NmxField entry) throws ConfigurationException {
        NmxField ownerUri = getRdf().getParent(entry);
        if (ownerUri == null) {
            throw new ConfigurationException("No template owner holds " + entry);
        }
        ConfigResponse response = getTemplateOwner(ownerUri).deleteTemplatedEntry(entry);
        dumpCache();
        if (response == null || response.getType() == ConfigResponse.MessageType.ERROR) {
            throw new ConfigurationException(response == null ? "Could not delete " + entry : response.getMessage());
        }
    }

    private ResourceOwner getTemplateOwner(NmxField uri) throws ConfigurationException {
        Resource resource = getResourceRegistry().getResource(uri);
        if (!(resource instanceof ResourceOwner) || !((ResourceOwner) resource).hasTemplate()) {
            throw new ConfigurationException(uri + " is not a template owner");
        }
        return (ResourceOwner) resource;
    }

    // ------------------------------------------------------------------------------------------
    // documents
    // ------------------------------------------------------------------------------------------

    public void addRdf(ConfigurationRdfModelReadOnly document) {
        m_documents.add(document);
        dumpCache();
    }

    public void removeDocument(NmxField subject) {
        for (Iterator it = m_documents.iterator(); it.hasNext();) {
            ConfigurationRdfModelReadOnly document = (ConfigurationRdfModelReadOnly) it.next();
            if (document.getSubjects().contains(subject)) {
                m_documents.remove(document);
            }
        }
        dumpCache();
    }

    /**
     * The owners' RDF followed by the documents added with addRdf.
     */
    protected FreshRdfResult getFreshRdf() {
        FreshRdfResult fresh = super.getFreshRdf();
        for (Iterator it = m_documents.iterator(); it.hasNext();) {
            ConfigurationRdfModelReadOnly document = (ConfigurationRdfModelReadOnly) it.next();
            fresh.getRdf().addTriples(document.getMetadataAsCollection());
            fresh.getRdf().addTriples(document.getDataAsCollection());
        }
        return fresh;
    }

    // ------------------------------------------------------------------------------------------
    // observers
    // ------------------------------------------------------------------------------------------

    public void addAsynchronousAcceptObserver(NmxField resource, ResourceValueObserver observer) {
        addObserver(m_asynchronousObservers, resource, observer);
    }

    public void addAsynchronousAcceptObserverByName(NmxField name, ResourceValueObserver observer) {
        addAsynchronousAcceptObserver(getResourceByName(name), observer);
    }

    public void addSynchronousAcceptObserver(NmxField resource, ResourceValueObserver observer) {
        addObserver(m_synchronousObservers, resource, observer);
    }

    public void removeObserver(NmxField resource, ResourceValueObserver observer) {
        removeObserver(m_asynchronousObservers, resource, observer);
        removeObserver(m_synchronousObservers, resource, observer);
    }

    public void addProposeObserver(NmxField resource, ProposeObserver observer) {
        addObserver(m_proposeObservers, resource, observer);
    }

    private static void addObserver(Map observers, NmxField resource, Object observer) {
        synchronized (observers) {
            List list = (List) observers.get(resource);
            if (list == null) {
                list = new CopyOnWriteArrayList();
                observers.put(resource, list);
            }
            list.add(observer);
        }
    }

    private static void removeObserver(Map observers, NmxField resource, Object observer) {
        synchronized (observers) {
            List list = (List) observers.get(resource);
            if (list != null) {
                list.remove(observer);
                if (list.isEmpty()) {
                    observers.remove(resource);
                }
            }
        }
    }

    /**
     * The observers of the resource itself and of the owners it is a part of, at any depth.
     */
    private List getObservers(Map observers, ResourceInfo rdf, NmxField resource) {
        List result = new ArrayList();
        synchronized (observers) {
            addObservers(observers, rdf, resource, result, new HashSet());
        }
        return result;
    }

    private void addObservers(Map observers, ResourceInfo rdf, NmxField resource, List result, Set visited) {
        if (!visited.add(resource)) {
            return;
        }
        List own = (List) observers.get(resource);
        if (own != null) {
            result.addAll(own);
        }
        Collection parents = rdf.getParents(resource);
        if (parents != null) {
            for (Iterator it = parents.iterator(); it.hasNext();) {
                addObservers(observers, rdf, (NmxField) it.next(), result, visited);
            }
        }
    }

    /**
     * Every current value, by resource uri.
     */
    private Map getValues() {
        Map values = new HashMap();
        for (Iterator it = getRdf().getDataTriples().iterator(); it.hasNext();) {
            Triple triple = (Triple) it.next();
            values.put(triple.getSubjectField(), triple.getObjectField());
        }
        return values;
    }

    private void notifyProposeObservers(ResourceInfo proposal, Map current, ConfigResponseList responses) {
        if (m_proposeObservers.isEmpty()) {
            return;
        }
        ResourceInfo rdf = getRdf();
        for (Iterator it = proposal.getWithPredicate(RdfSchema.RDF_VALUE).iterator(); it.hasNext();) {
            Triple triple = (Triple) it.next();
            NmxField resource = triple.getSubjectField();
            NmxField oldValue = (NmxField) current.get(resource);
            NmxField newValue = triple.getObjectField();
            if (newValue.equals(oldValue)) {
                continue;
            }
            for (Iterator o = getObservers(m_proposeObservers, rdf, resource).iterator(); o.hasNext();) {
                ((ProposeObserver) o.next()).valueProposed(proposal, resource, oldValue, newValue, responses);
            }
        }
    }

    private void notifyAcceptObservers(Map before, Map after, List messages) {
        Set changed = new HashSet();
        for (Iterator it = after.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            if (!entry.getValue().equals(before.get(entry.getKey()))) {
                changed.add(entry.getKey());
            }
        }
        if (changed.isEmpty()) {
            return;
        }
        ResourceInfo rdf = getRdf();
        for (Iterator it = changed.iterator(); it.hasNext();) {
            final NmxField resource = (NmxField) it.next();
            final NmxField oldValue = (NmxField) before.get(resource);
            final NmxField newValue = (NmxField) after.get(resource);
            for (Iterator o = getObservers(m_synchronousObservers, rdf, resource).iterator(); o.hasNext();) {
                ResourceValueObserver observer = (ResourceValueObserver) o.next();
                if (observer instanceof AbstractSynchronousResourceValueObserver) {
                    ((AbstractSynchronousResourceValueObserver) observer).notifyValueChanged(resource, oldValue,
                            newValue, messages);
                } else {
                    observer.resourceValueChanged(resource, oldValue, newValue);
                }
            }
            for (Iterator o = getObservers(m_asynchronousObservers, rdf, resource).iterator(); o.hasNext();) {
                final ResourceValueObserver observer = (ResourceValueObserver) o.next();
                getNotifier().execute(new Runnable() {
                    public void run() {
                        try {
                            observer.resourceValueChanged(resource, oldValue, newValue);
                        } catch (RuntimeException e) {
                            Log.error(InstrumentConfigServiceImpl.this, 31, "Observer of " + resource + " failed", e);
                        }
                    }
                });
            }
        }
    }

    /**
     * One daemon thread delivers the asynchronous notifications in order.
     */
    private synchronized ExecutorService getNotifier() {
        if (m_notifier == null) {
            m_notifier = Executors.newSingleThreadExecutor(new DaemonThreadFactory(getServiceName() + " notifier"));
        }
        return m_notifier;
    }

    public void addTemplateOwnerObserver(NmxField owner, TemplateOwnerObserver observer, boolean notifyExisting) {
        Resource resource = getResourceRegistry().getResource(owner);
        TemplateObserverAdapter adapter = new TemplateObserverAdapter(owner, observer);
        if (resource instanceof ResourceLibrary) {
            ((ResourceLibrary) resource).addObserver(adapter);
        } else if (resource instanceof AbstractResourceLibrary) {
            ((AbstractResourceLibrary) resource).addObserver(adapter);
        } else if (resource instanceof TemplateOwner) {
            ((TemplateOwner) resource).addObserver(adapter);
        } else {
            throw new IllegalArgumentException(owner + " is not a template owner");
        }
        adapter.setOwner(resource);
        m_templateObservers.add(adapter);
        if (notifyExisting) {
            for (Iterator it = new ArrayList(adapter.getEntries()).iterator(); it.hasNext();) {
                NmxField entry = ((TemplatedEntry) it.next()).getUri();
                observer.entryAdded(owner, entry);
            }
        }
        adapter.notifyEntriesInUse(notifyExisting);
    }

    /**
     * Tells the template owner observers of the entries that the accepted configuration holds now
     * and did not before: an entry is put to use when the changes that hold it are accepted, not
     * when it is added.
     */
    private void notifyEntriesInUse() {
        for (Iterator it = m_templateObservers.iterator(); it.hasNext();) {
            ((TemplateObserverAdapter) it.next()).notifyEntriesInUse(true);
        }
    }

    /**
     * Passes the entry events of a template owner on to a TemplateOwnerObserver, by uri.
     */
    private class TemplateObserverAdapter implements ca.syberia.cfg.TemplateOwnerObserver {
        private final NmxField m_owner;
        private final TemplateOwnerObserver m_observer;
        private final Set m_inUse = new HashSet();
        private Resource m_resource;

        TemplateObserverAdapter(NmxField owner, TemplateOwnerObserver observer) {
            m_owner = owner;
            m_observer = observer;
        }

        void setOwner(Resource resource) {
            m_resource = resource;
        }

        /**
         * The owner's entries, read at each use: accepting proposed entries gives a template owner
         * a new list of them.
         */
        Collection getEntries() {
            if (m_resource instanceof ResourceLibrary) {
                return ((ResourceLibrary) m_resource).getEntries();
            }
            if (m_resource instanceof AbstractResourceLibrary) {
                return ((AbstractResourceLibrary) m_resource).getEntries();
            }
            return ((TemplateOwner) m_resource).getEntries();
        }

        /**
         * Marks the owner's entries, and only those, in use; those that were not are told to the
         * observer when notify is true.
         */
        synchronized void notifyEntriesInUse(boolean notify) {
            Set entries = new HashSet();
            for (Iterator it = new ArrayList(getEntries()).iterator(); it.hasNext();) {
                NmxField entry = ((TemplatedEntry) it.next()).getUri();
                entries.add(entry);
                if (m_inUse.add(entry) && notify) {
                    m_observer.newEntryToUse(m_owner, entry);
                }
            }
            m_inUse.retainAll(entries);
        }

        public void entryAdded(TemplatedEntry entry) {
            m_observer.entryAdded(m_owner, entry.getUri());
        }

        public void entryDeleted(TemplatedEntry entry) {
            synchronized (this) {
                m_inUse.remove(entry.getUri());
            }
            m_observer.entryDeleted(m_owner, entry.getUri(), getRdf());
        }
    }

    public void addConfigSaver(ConfigValueSaver saver) {
        m_valueSavingSaver.addValueSaver(saver);
    }

    /**
     * The service's saver: it lets the value savers save their values first and leaves those
     * resources out of the configuration file. Values that a value saver holds are put into the
     * loaded configuration when the value saver is added, so owners created afterwards start
     * with them.
     */
    private static final class ValueSavingConfigSaver implements ConfigSaver {
        private final ConfigSaver m_saver;
        private final List m_valueSavers = new CopyOnWriteArrayList();
        private InstrumentConfigService m_service;

        ValueSavingConfigSaver(ConfigSaver saver) {
            m_saver = saver;
        }

        void setService(InstrumentConfigService service) {
            m_service = service;
        }

        void addValueSaver(ConfigValueSaver saver) {
            m_valueSavers.add(saver);
            TriplesBundle config = m_saver.getConfig();
            if (config == null) {
                return;
            }
            try {
                Map data = saver.loadData();
                for (Iterator it = data.entrySet().iterator(); it.hasNext();) {
                    Map.Entry entry = (Map.Entry) it.next();
                    NmxField resource = (NmxField) entry.getKey();
                    config.removeTriples(config.getWithSubjectPredicate(resource, RdfSchema.RDF_VALUE));
                    config.addTriple(new Triple(resource, RdfSchema.RDF_VALUE, (NmxField) entry.getValue()));
                }
            } catch (IOException e) {
                Log.error(this, 32, "Could not load the values of " + saver, e);
            }
        }

        public void load() throws IOException {
            m_saver.load();
        }

        public void save() throws IOException {
            if (!m_valueSavers.isEmpty()) {
                ConfigResponseList responses = new ConfigResponseList();
                ResourceInfo rdf = m_service.getRdf();
                for (Iterator it = m_valueSavers.iterator(); it.hasNext();) {
                    Collection saved = ((ConfigValueSaver) it.next()).save(rdf, responses);
                    if (saved != null) {
                        for (Iterator r = saved.iterator(); r.hasNext();) {
                            m_saver.removeConfig((NmxField) r.next());
                        }
                    }
                }
                for (Iterator it = responses.iterator(); it.hasNext();) {
                    Log.warning(this, 33, it.next().toString());
                }
            }
            m_saver.save();
        }

        public void reset() {
            m_saver.reset();
        }

        public TriplesBundle getConfig() {
            return m_saver.getConfig();
        }

        public void addConfig(ResourceOwner owner) {
            m_saver.addConfig(owner);
        }

        public void removeConfig(NmxField resource) {
            m_saver.removeConfig(resource);
        }

        public File getDirectory() {
            return m_saver.getDirectory();
        }
    }
}
