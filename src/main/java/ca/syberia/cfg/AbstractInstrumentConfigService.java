/*
 * Runs the configuration life cycle for one instrument. init registers the service with the shared
 * finder, loads saved settings through the ConfigSaver, creates the root owner and attaches change
 * observers to each registry owner. submitChanges proposes changes to the root, has the finder
 * check consistency, then has the root accept them and drops the cached RDF. The equivalent-change
 * entry points first internalize external RDF or Turtle input into triples through the root.
 * commitChanges commits the root or a given resource and saves through the saver while holding the
 * finder's monitor. getFreshRdf builds the RDF that the inherited cache serves, and adds view
 * structure when the default view is enabled.
 */
package ca.syberia.cfg;

import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.rdf.MetaBundle;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.rdf.TurtleReader;
import ca.syberia.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractInstrumentConfigService extends AbstractConfigService implements InstrumentConfigService {

    private ResourceOwnerFactory m_factory;
    private InstrumentResourceRegistry m_registry;
    private final ConfigSaver m_saver;
    final private boolean m_defaultView;

    private ResourceOwner m_root;
    private final InstrumentId m_instrumentId;

    public AbstractInstrumentConfigService(InstrumentId id, InstrumentResourceRegistry registry,
        ResourceOwnerFactory factory, ConfigSaver saver, boolean defaultViewEnabled) {
        m_instrumentId = id;
        m_saver = saver;
        setResourceRegistry(registry);
        setResourceOwnerFactory(factory);
        m_defaultView = defaultViewEnabled;
    }

    private boolean isDefaultViewEnabled() {
        return m_defaultView;
    }

    public InstrumentId getInstrumentId() {
        return m_instrumentId;
    }

    public String getServiceName() {
        return new StringBuffer().append("Config Service ").append(getInstrumentId()).toString();
    }

    public InstrumentResourceRegistry getResourceRegistry() {
        return m_registry;
    }

    public void setResourceRegistry(InstrumentResourceRegistry registry) {
        m_registry = registry;
    }

    public ResourceOwnerFactory getResourceOwnerFactory() {
        return m_factory;
    }

    public void setResourceOwnerFactory(ResourceOwnerFactory factory) {
        m_factory = factory;
    }

    public String getUriBase() {
        return getInstrumentId().getString();
    }

    public Collection getAllResourceOwners() {
        return getResourceRegistry().getAllResources();
    }

    /**
     * Cross proposals are added before the transaction starts, so the root's propose sees the
     * side-effect changes together with the submitted ones. Messages from the root accumulate in
     * the caller's list.
     */
    private void doPropose(ResourceInfo proposal, ArrayList messages) throws ValidationException {

        long startTime = 0;
        if (Log.isDebug()) {
            startTime = System.currentTimeMillis();
            Log.debug(this, 1, "AbstractConfigService doing propose at " + startTime);
        }

        // add cross proposals
        addCrossProposals(proposal);

        // inform the controlling owner of the transaction
        getRoot().initApplyTransaction();

        // do the propose
        getRoot().propose(proposal, messages);

        if (Log.isDebug()) {
            Log.debug(this, 2, "Propose took  " + (System.currentTimeMillis() - startTime));
        }
    }

    /**
     * Lets the root owner add to the proposal the side effect changes it requires in other system components.
     */
    private void addCrossProposals(ResourceInfo proposal) throws ValidationException {
        getRoot().addCrossProposals(proposal);
    }

    /**
     * The root writes the internal triples into a MetaBundle sized from the input, after opening
     * its apply transaction as doPropose also does.
     */
    private TriplesBundle doInternalize(ResourceInfo externalChanges) {
        MetaBundle result = new MetaBundle(externalChanges.size());
        long startTime = 0;
        if (Log.isDebug()) {
            startTime = System.currentTimeMillis();
            Log.debug(this, 3, "AbstractConfigService internalize at " + startTime);
        }

        getRoot().initApplyTransaction();
        getRoot().internalize(externalChanges, result, null, -1);

        if (Log.isDebug()) {
            Log.debug(this, 4, "Internalize took  " + (System.currentTimeMillis() - startTime));
        }

        return result;
    }

    /**
     * The check is done by the shared ConfigServiceFinder rather than by this service's root.
     */
    private void doConsistencyCheck(TriplesBundle theChanges, List messages) throws ValidationException {
        ConfigServiceFinder.get().doConsistencyCheck(theChanges, messages);
    }

    /**
     * Hook run after a commit has been saved; the default does nothing.
     */
    protected void commitEvent() {
        // default do nothing
    }

    /**
     * Hook run at the end of a submitChanges that got through accept; the default does nothing.
     */
    protected void applyEvent() {
        // default do nothing
    }

    /**
     * Uses this service's monitor, the one init sets the root under: getRdf asks while holding it,
     * and start-up and commitChanges take the finder's monitor before it.
     */
    public boolean isReady() {
        synchronized (this) {
            return m_root != null;
        }
    }

    /**
     * Does nothing unless the default view is enabled. The entry point and each other defined
     * composite are marked as view composites first. A view with no composite of its own is placed
     * under the entry point. Null views, and views the RDF does not report as views, are skipped.
     * The root owner adds its own view data last.
     */
    protected void addViewRdf(ResourceOwner rootOwner, ResourceInfo rdf) {
        if (!isDefaultViewEnabled()) {
            return;
        }
        NmxField entryPoint = getViewGuru().getEntryPoint();
        ViewGuru guru = getViewGuru();
        rdf.setViewComposite(entryPoint);
        
        Collection views = guru.getDefinedViewComposites();
        views.remove(entryPoint);
        Iterator it = views.iterator();
        while (it.hasNext()) {
            rdf.setViewComposite((NmxField) it.next());
        }

        rdf.setLabel(entryPoint, guru.getEntryPointLabel());

        views = guru.getViews();
        views.remove(entryPoint);
        Iterator it2 = views.iterator();
        while (it2.hasNext()) {
            NmxField view = (NmxField) it2.next();
            if (view != null) {
                NmxField parent = guru.getViewComposite(view);
                if (parent == null) {
                    parent = entryPoint;
                }
                if (rdf.isView(view)) {
                    addViewRdf(rdf, guru, parent, view);
                }
            }
        }
        
        rootOwner.addViewRdf(rdf, guru, entryPoint);
    }

    /**
     * Labels the view, then places it under its parent at the position the guru computes from the
     * view's model resource.
     */
    private void addViewRdf(ResourceInfo rdf, ViewGuru guru, NmxField parentView, NmxField viewUri) {
        setLabel(rdf, guru, viewUri);

        NmxField resourceUri = rdf.getModelForView(viewUri);

        int order = guru.determineOrder(rdf, parentView, resourceUri, viewUri, -1);
        rdf.addOrderedPart(parentView, viewUri, order);
    }

    private void setLabel(ResourceInfo rdf, ViewGuru guru, NmxField view) {
        NmxField label = guru.getLabel(view);
        if (label != null) {
            rdf.setLabel(view, label);
        }
    }

    /**
     * A ValidationException from propose, the consistency check or accept leaves the cache in
     * place and skips applyEvent. On success each message is preceded by a newline, so messages a
     * and b give a newline, a, a newline, b.
     */
    public synchronized String submitChanges(TriplesBundle theChanges) throws ValidationException {
        if (Log.isDebug())
            Log.debug(this, 7, "Submitting Changes " + theChanges.toString());

        ArrayList messages = new ArrayList();

        // make a propals from the changes 
        ResourceInfo proposal = new ResourceInfo(theChanges);

        // propose them
        doPropose(proposal, messages);

        // check for consistency
        doConsistencyCheck(theChanges, messages);

        // accept them
        doAccept(messages);

        // Dropped after accept so that the next getRdf rebuilds from the changed owners.
        dumpCache();

        StringBuffer answer = new StringBuffer();
        Iterator i = messages.iterator();
        while (i.hasNext()) {
            answer.append("\n");
            answer.append(i.next().toString());
        }
        
        applyEvent();

        return answer.toString();

    }

    /**
     * Holds this service's monitor across internalize and submit; submitChanges takes the same
     * monitor again, which Java allows for the thread that already owns it.
     */
    public synchronized String submitEquivalentChanges(ResourceInfo theChanges) throws ValidationException {

        if (Log.isDebug())
            Log.debug(this, 8, "Submitting Equivalent Changes " + theChanges.toString());

        TriplesBundle internalChanges = doInternalize(theChanges);
        return submitChanges(internalChanges);

    }

    private void doAccept(ArrayList messages) throws ValidationException {

        long startTime = 0;
        if (Log.isDebug()) {
            startTime = System.currentTimeMillis();
            Log.debug(this, 3, "AbstractConfigService calling accept at " + startTime);
        }

        getRoot().accept(messages);

        if (Log.isDebug()) {
            Log.debug(this, 9, "Accept took  " + (System.currentTimeMillis() - startTime));
        }

    }

    /**
     * Locks the finder rather than this service. The saver is reset, the root commits into it, and
     * only then is it saved. A CommitException from the root therefore skips saving and
     * commitEvent, and a save failure is rethrown as CommitException and also skips commitEvent.
     */
    public final String commitChanges() throws CommitException {
        synchronized (ConfigServiceFinder.get()) {
            ArrayList messages = new ArrayList();
            resetSave();
            doCommit(getRoot(), messages);

            String result = makeMessageString(messages);
            doSave();
            commitEvent();
            return result;
        }
    }

    /**
     * If the saver holds no config, the whole root is committed first, then the given resource,
     * which the root may not hold.
     */
    public final String commitChanges(Resource root) throws CommitException {
        synchronized (ConfigServiceFinder.get()) {
            ArrayList messages = new ArrayList();
            // When the saver already holds a config, reset is not called and only the given
            // resource is committed.
            if (getSaver().getConfig() == null) {
                resetSave();                
                doCommit(getRoot(), messages);
            }
            doCommit(root, messages);
            String result = makeMessageString(messages);
            doSave();
            commitEvent();
            return result;
        }
    }

    /**
     * Each message is followed by one space and the result is not trimmed, so messages a and b
     * give "a b ".
     */
    private String makeMessageString(ArrayList messages) {
        StringBuffer answer = new StringBuffer();
        Iterator i = messages.iterator();
        while (i.hasNext()) {
            answer.append(i.next().toString());
            answer.append(" ");
        }
        return answer.toString();
    }

    public ConfigSaver getSaver() {
        return m_saver;
    }

    private void resetSave() {
        getSaver().reset();
    }

    private void doSave() throws CommitException {
        try {
            getSaver().save();
        } catch (Exception e) {
            throw new CommitException("Could not save configuration", e);
        }
    }

    /**
     * Commits the given resource alone and adds its messages to the caller's list.
     */
    protected void doCommit(Resource root, ArrayList messages) throws CommitException {

        long startTime = 0;
        if (Log.isDebug()) {
            startTime = System.currentTimeMillis();
            Log.debug(this, 5, "AbstractConfigService calling commit at " + startTime);
        }

        root.commit(messages);

        if (Log.isDebug()) {
            Log.debug(this, 10, "Commit took " + (System.currentTimeMillis() - startTime) + "ms");
        }
    }

    /**
     * Not synchronized itself; it takes the lock through the ResourceInfo overload. Any failure,
     * including a ValidationException from that submit, is caught, logged and rethrown wrapped in
     * a new ValidationException. Trimming drops the newline that submitChanges puts before the
     * first message.
     */
    public String submitEquivalentChanges(InputStream stream) throws ValidationException {

        String submitResponse = null;
        try {
            TurtleReader reader = new TurtleReader();
            TriplesBundle model = reader.read(stream);
            submitResponse = submitEquivalentChanges(new ResourceInfo(model));
        } catch (IOException e) {
            if (Log.isWarning())
                Log.warning(this, 20, "Can't read configuration file.  Using default values: ", e);
            throw new ValidationException(e);
        } catch (Exception e) {
            if (Log.isError()) 
                Log.error(this, 21, "Error parsing configuration file.  Using default values: ", e);
            throw new ValidationException(e);
        }

        return submitResponse.trim();
    }
    
    /**
     * Called from init; its result becomes the root that propose, accept, internalize and full
     * commits go through.
     */
    protected abstract ResourceOwner createPrimaryRootOwner();
    
    public ResourceOwner getRoot() {
        return m_root;
    }

    public void setRoot(ResourceOwner root) {
        m_root = root;
    }

    /**
     * The saved config is loaded before the root owner is created, and owner listeners are
     * attached after it exists. All of this runs under this service's monitor, so isReady and
     * getRdf wait until init finishes.
     */
    public synchronized void init() {
        ConfigServiceFinder.get().addConfigService(this);
        loadSavedConfig();
        m_root = createPrimaryRootOwner();
        Collection owners = getAllResourceOwners();
        addOwnerListeners(owners);
    }

    /**
     * A missing file only logs a warning and other read errors are logged as errors; neither stops
     * init.
     */
    private void loadSavedConfig() {
        // load the config
        try {
            getSaver().load();
        } catch (FileNotFoundException e) {
            Log.warning(this, 1, "Configuration does not exist.  Using defaults.");
        } catch (IOException e) {
            Log.error(this, 2, "Could not load configuration from file", e);
        }
    }
    
    /**
     * Throws until init has set the root. Any exception while the root or the view code adds RDF
     * marks the result incomplete. The inherited getRdf then returns whatever was built but does
     * not cache it.
     */
    protected FreshRdfResult getFreshRdf() {
        if (!isReady()) {
            throw new IllegalStateException("Config System not initialized yet!");
        }
        ResourceInfo theRdf = new ResourceInfo();
        FreshRdfResult fresh = new FreshRdfResult(theRdf);
        ResourceOwner rootOwner = getRoot();
        try {
            long startTime = 0;
            if (Log.isDebug()) {
                startTime = System.currentTimeMillis();
            }
            rootOwner.addRdf(fresh.getRdf(), null);
            
            if (isDefaultViewEnabled()) {
                addViewRdf(rootOwner, fresh.getRdf());
            }
            
            if (Log.isDebug()) {
                Log.debug(this, 6, "Add RDF for " + rootOwner.getUri() + " took  " + (System.currentTimeMillis() - startTime));
            }
        } catch (Exception e) {
            fresh.setComplete(false);
            Log.error(this, 22, "Could not get RDF for " + rootOwner.getUri(), e);
        }
        return fresh;
    }

}
