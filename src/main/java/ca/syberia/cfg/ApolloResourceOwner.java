/*
 * Base for configuration owners that keep their resources in a URI-keyed map and persist them to a
 * shared Turtle file. The constructor calls the subclass's addResources to register resources,
 * then loadFromFile gives any resource named in config.ttl its stored value. Changes arrive in two
 * steps: verify proposes and validates the changes for this owner's subjects, then accept applies
 * them and calls resourceValueChanged, which clears the cached snapshot and notifies per-resource
 * and all-resource observers. addToRDF builds the RDF snapshot lazily and reuses it until
 * dumpCache, and commit writes that snapshot's data triples to the file.
 */
package ca.syberia.cfg;

import ca.syberia.cfg.ApolloConfig.Resource;
import ca.syberia.cfg.ApolloConfig.ResourceOwner;
import ca.syberia.field.NmxField;
import ca.syberia.rdf.ResourceInfo;
import ca.syberia.rdf.TurtleTriplesBundle;
import ca.syberia.util.Log;

import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Convenience class that implements ResourceOwner functionality for Apollo
 * related applications.
 */
public abstract class ApolloResourceOwner extends ResourceOwner implements ResourceChangeObservable {

    /**
     * Keyed by resource URI and filled by addResource; the observer methods cast these values to
     * Observable, and an unknown URI yields null, which they turn into IllegalArgumentException.
     */
    private HashMap m_resourceUritoResource = new HashMap();
    /**
     * Display-group metadata built by createDisplayGroupHierarchy and the
     * addResourceToDisplayGroup/addChildDisplayGroup helpers; it is merged into every snapshot
     * that getRdfData builds.
     */
    private ResourceInfo m_displayGroupData = new ResourceInfo();
    /**
     * Snapshot from getRdfData; null means the next addToRDF rebuilds it, and dumpCache sets it
     * back to null after any value change.
     */
    private ResourceInfo m_cachedData = null;
    private HashSet m_resourceUris = new HashSet();
    /**
     * A relative name, so every owner reads and writes the same file in the process's working
     * directory; commit appends or overwrites depending on the commit transaction.
     */
    protected static final String CFG_FILE_NAME = "config.ttl";

    /**
     * Created on the first addAllResourceObserver call; it stays null while nobody has registered,
     * and resourceValueChanged checks for that.
     */
    private Observable m_allResourceObservable;
    /**
     * Maps each resource's equivalent type to its URI; a later resource with the same equivalent
     * type replaces the earlier entry.
     */
    protected HashMap m_equivalentToResourceUri = new HashMap();


    private String m_ownerLabel;
    /**
     * Guards createDisplayGroupHierarchy so the group type, label and root link are written into
     * the metadata only once.
     */
    private boolean m_addedDisplayGroupHierarchy = false;

    /**
     * Creates a new instance of the owner labelled with the supplied
     * ownerResource's URI.
     * @param ownerResource used to determine the owners URI, the labels of everything owned by the
     *                      resource owner.  This will be attached to the root of the display group.
     * @param ownerLabel & the label to give the root display group.
     */
    public ApolloResourceOwner(Resource ownerResource, String ownerLabel) {
        super(ownerResource.getUri());
        m_ownerLabel = ownerLabel;
        // Resources must be registered before loadFromFile, because initialize only touches
        // resources already in the map. addResources runs inside this superclass constructor,
        // before a subclass's own field initializers have run.
        addResources();
        loadFromFile();
    }

    public void addResourceObserver(Observer o, String resourceUri) {
        try {
            // Observable.addObserver also throws NullPointerException for a null observer, so that
            // case is reported the same way as an unowned URI.
            Observable observable = (Observable)m_resourceUritoResource.get(resourceUri);
            observable.addObserver(o);
        } catch (NullPointerException e) {
            Log.error(this, 1211, "Resource " + resourceUri + " is not owned by"  + m_ownerUri, e);
            throw new IllegalArgumentException("Resource " + resourceUri + " is not owned by"  + m_ownerUri);
        }
    }

    public void addResourceObserver(Observer o, NmxField resourceUri) {
        addResourceObserver(o, resourceUri.getString());
    }

    /**
     * Synchronized so that two first-time callers cannot each create a separate observable and
     * lose one registration.
     */
    public synchronized void addAllResourceObserver(Observer o) {
        if (m_allResourceObservable == null) {
            m_allResourceObservable = new ResourceOwnerObservable();
        }
        m_allResourceObservable.addObserver(o);
    }

    /**
     * A no-op when no all-resource observer was ever added.
     */
    public synchronized void removeAllResourceObserver(Observer o) {
        if (m_allResourceObservable == null) {
            return;
        }
        m_allResourceObservable.deleteObserver(o);
    }

    public synchronized void removeResourceObserver(Observer o, String resourceUri) {
        try {
            Observable observable = (Observable)m_resourceUritoResource.get(resourceUri);
            observable.deleteObserver(o);
        } catch (NullPointerException e) {
            Log.error(this, 1211, "Resource " + resourceUri + " is not owned by"  + m_ownerUri, e);
            throw new IllegalArgumentException("Resource " + resourceUri + " is not owned by"  + m_ownerUri);
        }
    }

    protected abstract Resource getDisplayGroup();

    /**
     * Defaults to this owner's own display group; connectToRootDisplayGroup hangs whatever this
     * returns under the global root group.
     */
    protected Resource getOwnerRootDisplayGroup() {
        return getDisplayGroup();
    }

    protected void resourceValueChanged(String resourceUri) {
        try {
            // The cache is cleared before observers run, so any observer that asks for RDF while
            // handling the notification gets a rebuilt snapshot with the new value.
            dumpCache();
            Observable observable = (Observable)m_resourceUritoResource.get(resourceUri);
            observable.notifyObservers(resourceUri);
            // The field is read once into a local variable, so the null check and the notify call
            // use the same reference even if addAllResourceObserver creates the observable
            // concurrently.
            Observable allObservable = m_allResourceObservable;
            if (allObservable != null) {
                allObservable.notifyObservers(resourceUri);
            }
        } catch (NullPointerException e) {
            Log.error(this, 1211, "Resource " + resourceUri + " is not owned by"  + m_ownerUri, e);
            throw new IllegalArgumentException("Resource " + resourceUri + " is not owned by"  + m_ownerUri);
        }
    }

    /**
     * Sets the value on the supplied resource and notifies observers.
     * @param theResource to apply the changed value to.
     * @param theValue to apply to the resource.
     * @throws ca.syberia.cfg.ValidationException if anything went wrong during the submission.
     */
    protected void applyResourceValueIfValid(Resource theResource, String theValue) throws ValidationException {
        // If validation throws, the exception propagates before resourceValueChanged, so an
        // invalid value clears no cache and notifies nobody.
        theResource.setValueIfValid(theValue);
        resourceValueChanged(theResource.getUri());
    }

    /**
     * Dumps the cache to force a rebuild.
     */
    protected synchronized void dumpCache() {
        m_cachedData = null;
    }

    /**
     * thread safe construction of the cache.
     * @param rdf to add the data to.
     */
    protected synchronized void addToRDF(ResourceInfo rdf) throws Exception {
        if (m_cachedData == null) {
            m_cachedData = getRdfData();
        }
         // The cached snapshot is copied into the caller's ResourceInfo instead of being handed
         // out, so callers can merge several owners into one object without changing this cache.
         rdf.getData().addAllTriplesFrom(m_cachedData.getData());
         rdf.getMetaData().addAllTriplesFrom(m_cachedData.getMetaData());
    }

    /**
     * Builds a new ResourceInfo holding all resource related data.
     * @throws Exception
     */
    protected ResourceInfo getRdfData() throws Exception {
        ResourceInfo rdf = new ResourceInfo();
        Iterator resourceIterator = m_resourceUritoResource.values().iterator();
        while(resourceIterator.hasNext()) {
            Resource nextResource = (Resource)resourceIterator.next();
            nextResource.toRDF(rdf);
            // Each resource's triples are tagged with this owner's URI as they are written.
            rdf.setOwnerForResource(nextResource.getUri(), m_ownerUri);
        }
        // Only the first snapshot builds the display-group hierarchy. Groups and memberships added
        // later through the helpers still reach m_displayGroupData, which is merged into every
        // snapshot on the next line.
        createDisplayGroupHierarchy();

        rdf.getMetaData().addAllTriplesFrom(m_displayGroupData.getMetaData());
        return rdf;
    }

    protected void createDisplayGroupHierarchy() {
       if (!m_addedDisplayGroupHierarchy)   {
           // The flag is set before the work, so a failure part-way through is not retried on
           // later snapshots.
           m_addedDisplayGroupHierarchy = true;
           Resource displayGroup = getDisplayGroup();
           // A display group without its own label takes the owner label given to the constructor.
           if (displayGroup.getLabel() == null) {
              displayGroup.setLabel(m_ownerLabel);
            }
            m_displayGroupData.setTypeForResource(displayGroup.getUri(), "http://nmx.ca/05/types/DisplayGroup");
            displayGroup.toRDF(m_displayGroupData);
            connectToRootDisplayGroup();
       }
    }

    protected void connectToRootDisplayGroup() {
       // With a null owner root, nothing is linked under the global root, but the root is still
       // typed as a display group below.
       if (getOwnerRootDisplayGroup() != null) {
           m_displayGroupData.addChildDisplayGroup(
                getRootDisplayGroup().getUri(),
                getOwnerRootDisplayGroup().getUri()) ;
       }
       m_displayGroupData.setTypeForResource(getRootDisplayGroup().getUri(), "http://nmx.ca/05/types/DisplayGroup");
    }

    protected void addResourceToDisplayGroup(Resource displayGroup, Resource theResource) {
        addResourceToDisplayGroup(displayGroup.getUri(), theResource.getUri());
    }

    protected void addResourceToDisplayGroup(String displayGroupUri, String resourceUri) {
       // The arguments are passed to ResourceInfo in resource-then-group order, the reverse of
       // this method's parameters.
       m_displayGroupData.addResourceToGroup(resourceUri,  displayGroupUri);
    }

    /**
     * Records the parent-child link and writes a label for both groups, falling back to the owner
     * label for either one that has none.
     */
    protected void addChildDisplayGroup(Resource parentDisplayGroup, Resource childDisplayGroup) {
       m_displayGroupData.addChildDisplayGroup(parentDisplayGroup.getUri(), childDisplayGroup.getUri());

       String childGroupLabel = childDisplayGroup.getLabel();
       if (childGroupLabel == null) {
           childGroupLabel = m_ownerLabel;
       }
       String parentGroupLabel = parentDisplayGroup.getLabel();
       if (parentGroupLabel == null) {
           parentGroupLabel = m_ownerLabel;
       }
       m_displayGroupData.setLabelForResource(childDisplayGroup.getUri() , childGroupLabel);
       m_displayGroupData.setLabelForResource(parentDisplayGroup.getUri() , parentGroupLabel);
    }


    protected abstract void addResources();

    protected void addResource(Resource theResource) {
        // A resource whose URI is already registered replaces the map entry, and the set is
        // unchanged.
        m_equivalentToResourceUri.put(theResource.getEquivalentType(), theResource.getUri());
        m_resourceUritoResource.put(theResource.getUri(), theResource);
        m_resourceUris.add(theResource.getUri());
        if (theResource.hasValidValues()) {
            // The valid-values list is itself registered as a resource by recursion, so it appears
            // in snapshots and can be looked up by URI; recursion stops at a resource without
            // valid values.
            addResource(theResource.getValidValues());
        }
    }

    protected void addConfigurableResource(Resource theResource, Resource displayGroup) {
        addResource(theResource);
        addResourceToDisplayGroup(displayGroup, theResource);
    }

    /**
     *
     * @param theResource
     * @param label
     * @param comment
     * @param defaultValue
     * @param validValuesResource can be set to null if this is not to have valid values
     * @throws ValidationException
     */
    protected void addConfigurableResource(Resource theResource, String label, String comment, String defaultValue, ValidValuesList validValuesResource, String unitsUri, Resource displayGroup) throws ValidationException   {
        theResource.setLabel(label);
        theResource.setComment(comment);
        // Valid values and units are attached before the default value is set, so the default is
        // checked against them.
        if ( validValuesResource != null ) {
            theResource.addValidValues(validValuesResource);
        }
        if ( unitsUri != null ) {
            theResource.setUnits(unitsUri);
        }
        // An invalid default throws ValidationException here, and then the resource is never
        // registered or added to a display group.
        theResource.setValueIfValid(defaultValue);
        addConfigurableResource(theResource, displayGroup);
    }
    /**
     *
     * @param theResource
     * @param label
     * @param comment
     * @param defaultValue
     * @param validValuesResource can be set to null if this is not to have valid values
     * @throws ValidationException
     */
    protected void addConfigurableResource(Resource theResource, String label, String comment, String defaultValue, ValidValuesList validValuesResource, String unitsUri) throws ValidationException   {
        // Same as the full version but files the resource under this owner's own display group.
        addConfigurableResource(theResource, label,  comment, defaultValue, validValuesResource, unitsUri, getDisplayGroup());
    }

    protected void addConfigurableResource(Resource theResource)   {
        addConfigurableResource(theResource, getDisplayGroup());
    }

    /**
     * Verifies the supplied changes for the scope of this
     * ResourceOwner only.
     */
    protected void verify(TurtleTriplesBundle changes, List messages) throws ValidationException {
        // Only subjects that getMyResources selects from the changes are handled; each owned
        // resource is given its proposed values and then validated, and the first
        // ValidationException ends the loop.
        TurtleTriplesBundle myResources = getMyResources(changes);
        Iterator subjectIterator = myResources.getSubjects().iterator();
        while (subjectIterator.hasNext()) {
            String nextResourceUri = (String)subjectIterator.next();
            Resource nextResource = (Resource)m_resourceUritoResource.get(nextResourceUri);
            nextResource.proposeChanges(myResources);
            nextResource.validate();
        }
    }

    protected void initialize(TurtleTriplesBundle rdf) throws Exception   {
        ResourceInfo resourcesToInit = new ResourceInfo(rdf);
        Iterator resourceIterator = m_resourceUritoResource.values().iterator();
        while(resourceIterator.hasNext()) {
            Resource nextResource = (Resource)resourceIterator.next();
            // Only resources that have a value in the loaded data are initialized; the others keep
            // the defaults set when they were registered.
            String nextValue = resourcesToInit.getValueForResource(nextResource.getUri());
            if (nextValue != null) {
                nextResource.setProposed(nextValue);
                nextResource.initialize();
            }
        }
    }

    /**
     * Accepts the supplied changes for the scope of this
     * ResourceOwner only.
     * @param messages will have a message added to it when information is available to be
     * transmitted to the user.
     */
    protected void accept(TurtleTriplesBundle rdf, List messages) throws Exception {
        TurtleTriplesBundle myResources = getMyResources(rdf);
        Iterator subjectIterator = myResources.getSubjects().iterator();
        while (subjectIterator.hasNext()) {
            String nextResourceUri = (String)subjectIterator.next();
            Resource nextResource = (Resource)m_resourceUritoResource.get(nextResourceUri);
            // Each proposed value is made current and then announced, so every accepted resource
            // clears the snapshot cache and notifies its observers.
            nextResource.acceptProposed();
            resourceValueChanged(nextResourceUri);
        }
    }

    // Appends to the file while a commit transaction is open, otherwise starts a new file.
    protected void commit(List messages) throws CommitException {
      // The transaction state is read before super.commit runs, so append or overwrite follows the
      // state on entry. ConfigData.commitChanges closes the transaction after all owners have
      // committed.
      boolean txnOpen = getCommitTxnOpen();
        super.commit(messages);
        try {
          if (txnOpen)
            writeToFile(false);
          else
            writeToFile(true);
        }
        catch(Exception e) {
            Log.error(this, 87, "Error during commit by owner " + m_ownerUri, e);
            // Only the failure's message is carried into the CommitException; the details are in
            // the log.
            throw new CommitException(e.getMessage());
        }

    }

    /**
     * Never throws: a missing or unreadable file is logged at info level and a parse or initialize
     * error at error level, and in both cases registered defaults stay in effect.
     */
    protected void loadFromFile()
    {
    	try {
    		Reader reader = new InputStreamReader(new FileInputStream(CFG_FILE_NAME));
    		TurtleTriplesBundle data;
    		try {
    			data = new TurtleTriplesBundle(reader);
    		} finally {
    			// The reader is closed even when the Turtle parse fails.
    			reader.close();
    		}
    		initialize(data);
    	} catch (IOException e) {
    		if (Log.isInfo())
                Log.info(this, 9, "Can't read configuration file.  Using default values: ");
    	} catch (Exception e) {
    		if (Log.isError())
                Log.error(this, 10, "Error parsing configuration file.  Using default values: ", e);
    	}
    }

    protected void writeToFile(boolean startNew) throws Exception
    {
    	try {
    		// FileWriter's append flag is the negation of startNew, so startNew truncates the file
    		// and false appends this owner's triples after what is already there.
    		FileWriter file = new FileWriter(CFG_FILE_NAME, !startNew);
    		try {
    			ResourceInfo theRdf = new ResourceInfo();
    			// Goes through addToRDF, so the write reuses the cached snapshot when there is
    			// one.
    			addToRDF(theRdf);

    			// Only the data triples are written; the metadata, including display groups, is
    			// not persisted.
    			file.write(theRdf.getData().writeTriples());
    			file.flush();
    		} finally {
    			file.close();
    		}
    	} catch (Exception e) {
    		if (Log.isError())
    			Log.error(this, 3, m_ownerUri + " Problem writing configuration to file: ", e);
    		throw new Exception(m_ownerUri + " Problem writing configuration to file because: " + e);
    	}
    }

    /**
     * Returns the live map, not a copy, so a caller's changes alter this owner's state.
     */
    protected HashMap getEquivalentToResourceUriMap()   {
        return m_equivalentToResourceUri;
    }

    /**
     * Returns the live set of registered URIs, not a copy.
     */
    protected HashSet getResourceUris() {
        return m_resourceUris;
    }

    protected String getOwnerLabel() {
     return m_ownerLabel;
   }

    /**
     * java.util.Observable only notifies when its changed flag is set and clears it afterward, so
     * both overrides set the flag first to make every notify call reach the observers.
     */
    private class ResourceOwnerObservable extends Observable {

        /*
         * (non-Javadoc)
         *
         * @see java.util.Observable#notifyObservers()
         */
        public void notifyObservers() {
            setChanged();
            super.notifyObservers();
        }

        /*
         * (non-Javadoc)
         *
         * @see java.util.Observable#notifyObservers(java.lang.Object)
         */
        public void notifyObservers(Object arg) {
            setChanged();
            super.notifyObservers(arg);
        }

    }
}
