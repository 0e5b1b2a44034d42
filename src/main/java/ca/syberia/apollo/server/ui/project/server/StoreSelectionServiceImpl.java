/*
 * Serves client calls that manage two lists of store specifications: the recent list held by the
 * keeper from StoreRegistryFinder.get(), and the selected list held by the current project from
 * getProject(). Specifications reach the client as StoreSpecificationUiAdapter objects built by
 * StoreUiAdapterFactory. Adapters sent back by the client are matched to server instances by
 * identity hash code (lookupRecent, lookupSelected). Newly parsed specifications are matched with
 * equals (findRecent, findSelected). Every public method except addSpecification wraps its whole
 * body so any exception is logged and rethrown as a SerializableException that carries only the
 * message.
 */
package ca.syberia.apollo.server.ui.project.server;

import ca.syberia.apollo.core.store.registry.StoreRegistryFinder;
import ca.syberia.apollo.core.store.registry.StoreSpecification;
import ca.syberia.apollo.core.store.registry.StoreSpecificationKeeper;
import ca.syberia.apollo.server.ui.project.client.StoreSelectionService;
import ca.syberia.apollo.server.ui.project.client.StoreSpecificationUiAdapter;
import ca.syberia.field.NmxField;
import ca.syberia.store.RetrievalStore;
import ca.syberia.util.Log;

import com.google.gwt.user.client.rpc.SerializableException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class StoreSelectionServiceImpl extends ProjectGeneralServiceImpl implements
        StoreSelectionService {

    /**
     * Builds one adapter per specification in the registry keeper, in the keeper's iteration
     * order.
     */
    public List getRecentSpecifications() throws SerializableException {
        try {
            StoreSpecificationKeeper recent = StoreRegistryFinder.get();
            return buildStoreSpecificationList(recent);
        } catch (Exception ex) {
            Log.error(this, 23, ex.getMessage(), ex);
            throw new SerializableException(ex.getMessage());
        }
    }

    public List getSelectedSpecifications() throws SerializableException {

        try {
        // The project is passed as the keeper, so this lists the selected specifications the same
        // way the recent ones are listed.
        return buildStoreSpecificationList(getProject());
        } catch (Exception ex) {
            Log.error(this, 23, ex.getMessage(), ex);
            throw new SerializableException(ex.getMessage());
        }
    }

    public List getSelectedStores() throws SerializableException {

        try {
            // The project's specifications are copied into a new ArrayList before the registry
            // resolves them into retrieval stores.
            Collection retrievalStores = StoreRegistryFinder.get().getRetrievalStores(
                    new ArrayList(getProject().getStoreSpecifications()));

            List uiAdapters = new ArrayList(retrievalStores.size());

            for (Iterator iterator1 = retrievalStores.iterator(); iterator1.hasNext();) {
                RetrievalStore retrievalStore = (RetrievalStore) iterator1.next();

                // just using unique ids for now
                uiAdapters.add(StoreUiAdapterFactory.makeRetrievalStoreUiAdapter(retrievalStore)
                        .getId());

                // Each store is closed as soon as its id has been taken, since only ids are
                // returned and no store outlives this loop.
                retrievalStore.close();
            }

            // Natural ordering is used, so every id returned by the adapter must be mutually
            // comparable.
            Collections.sort(uiAdapters);

            return uiAdapters;

        } catch (Exception ex) {
            Log.error(this, 23, ex.getMessage(), ex);
            throw new SerializableException(ex.getMessage());
        }
    }

    /**
     * Returns null rather than an empty list when provider is null; an empty keeper gives an empty
     * list.
     */
    private List buildStoreSpecificationList(StoreSpecificationKeeper provider)
            throws SerializableException {
        List specificationAdapters = null;

        if (provider != null) {
            try {
                Collection specifications = provider.getStoreSpecifications();
                specificationAdapters = new ArrayList(specifications.size());
                for (Iterator i = specifications.iterator(); i.hasNext();) {
                    StoreSpecification current = (StoreSpecification) i.next();

                    specificationAdapters.add(StoreUiAdapterFactory
                            .makeStoreSpecificationUiAdapter(current));
                }
            } catch (Exception ex) {
                Log.error(this, 23, ex.getMessage(), ex);
                throw new SerializableException(ex.getMessage());
            }
        }

        return specificationAdapters;
    }

    /**
     * Returns whatever the registry's specification factory reports for the expression, parsed
     * under the type named by the client's display string.
     */
    public String isSpecificationValid(String type, String expression) throws SerializableException {

        String valid = null;

        try {
            // An unrecognised display name maps to a null field, which is then handed to the
            // factory as is.
            NmxField fieldType = StoreUiAdapterFactory.mapTypeStringToField(type);

            valid = StoreRegistryFinder.get().getSpecificationFactory().isValidSpecification(
                    fieldType, expression);
        } catch (Exception ex) {
            Log.error(this, 23, ex.getMessage(), ex);
            throw new SerializableException(ex.getMessage());
        }

        return valid;
    }

    /**
     * The new specification is checked against the recent list, then against the project's
     * selection. Action bit 1 means it was added to recents and bit 2 means it was added to the
     * selection. For example, a brand-new expression gives 1 | 2 = 3, while one already in both
     * lists gives 0.
     */
    public StoreSpecificationUiAdapter addSpecification(String type, String expression)
            throws SerializableException {

        StoreSpecification specification = null;
        NmxField fieldType = StoreUiAdapterFactory.mapTypeStringToField(type);

        try {
            specification = StoreRegistryFinder.get().getSpecificationFactory().load(fieldType,
                    expression);
        } catch (Exception badspec) {
            Log.error(this, 1, "Bad Store Spec: ", badspec);
            throw new SerializableException(badspec.getMessage());
        }

        //lookup in the recents.
        int action = 0;

        StoreSpecification recent = findRecent(specification);
        if (recent == null) {
            StoreRegistryFinder.get().addStoreSpecification(specification);
            // flag: added to recents
            action = action | 1;
        } else {
            // The registry's own instance replaces the freshly parsed one, so the project stores
            // the same object. The returned adapter then carries that instance's identity hash
            // code, which lookupRecent and lookupSelected can later match.
            specification = recent;
            StoreRegistryFinder.get().touchStoreSpecification(recent);
        }

        StoreSpecification selected = findSelected(specification);

        if (selected == null) {
            getProject().addStoreSpecification(specification);
            // flag: added to selected
            action = action | 2;
        }

        StoreSpecificationUiAdapter storeSpecificationUiAdapter = 
            StoreUiAdapterFactory.makeStoreSpecificationUiAdapter(specification);
        storeSpecificationUiAdapter.setAction(action);

        return storeSpecificationUiAdapter;
    }

    /**
     * Returns null when the specification is already selected, and otherwise echoes the client's
     * adapter. An id with no match in the recent list fails in lookupRecent and surfaces as a
     * SerializableException.
     */
    public StoreSpecificationUiAdapter copyRecentToSelected(StoreSpecificationUiAdapter uiSpec)
            throws SerializableException {

        try {

            StoreSpecification recentSpec = lookupRecent(uiSpec);

            StoreSpecification selected = findSelected(recentSpec);
            if (selected != null) {
                return null;
            }
            // Selecting a recent entry also touches it in the registry, just as addSpecification
            // does when it reuses an existing recent.
            getProject().addStoreSpecification(recentSpec);
            StoreRegistryFinder.get().touchStoreSpecification(recentSpec);

            return uiSpec;

        } catch (Exception ex) {
            Log.error(this, 23, ex.getMessage(), ex);
            throw new SerializableException(ex.getMessage());
        }
    }

    /**
     * A null adapter means clear the whole recent list.
     */
    public void removeRecentSpecification(StoreSpecificationUiAdapter uiSpec)
            throws SerializableException {

        try {
            if (uiSpec == null) {
                removeAllRecent();
            } else {
                StoreSpecification recentSpec = lookupRecent(uiSpec);

                StoreRegistryFinder.get().removeStoreSpecification(recentSpec);
            }
        } catch (Exception ex) {
            Log.error(this, 23, ex.getMessage(), ex);
            throw new SerializableException(ex.getMessage());
        }
    }

    /**
     * A null adapter means clear the whole selection.
     */
    public void removeSelectedSpecification(StoreSpecificationUiAdapter uiSpec)
            throws SerializableException {

        try {
            if (uiSpec == null) {
                getProject().removeAllStoreSpecifications();
            } else {
                StoreSpecification selected = lookupSelected(uiSpec);

                getProject().removeStoreSpecification(selected);
            }
        } catch (Exception ex) {
            Log.error(this, 23, ex.getMessage(), ex);
            throw new SerializableException(ex.getMessage());
        }
    }

    /**
     * Matches by equals and returns the project's own instance, so callers act on the stored
     * object rather than on the argument.
     */
    private StoreSpecification findSelected(StoreSpecification uiSpec) {
        Collection selectedSpecs = getProject().getStoreSpecifications();
        for (Iterator iterator = selectedSpecs.iterator(); iterator.hasNext();) {
            StoreSpecification specification = (StoreSpecification) iterator.next();

            if (specification.equals(uiSpec)) {
                return specification;
            }
        }

        return null;
    }

    /**
     * Same equals-based search as findSelected, but over the registry's recent list.
     */
    private StoreSpecification findRecent(StoreSpecification uiSpec) {
        StoreSpecificationKeeper storeSpecificationKeeper = StoreRegistryFinder.get();

        Collection specifications = storeSpecificationKeeper.getStoreSpecifications();
        for (Iterator iterator = specifications.iterator(); iterator.hasNext();) {
            StoreSpecification specification = (StoreSpecification) iterator.next();

            if (specification.equals(uiSpec)) {
                return specification;
            }
        }

        return null;
    }

    /**
     * Matches on the identity hash code stored as the adapter's object id, and throws
     * IllegalArgumentException when no selected specification carries it.
     */
    private StoreSpecification lookupSelected(StoreSpecificationUiAdapter uiSpec) {
        Collection selectedSpecs = getProject().getStoreSpecifications();
        for (Iterator iterator = selectedSpecs.iterator(); iterator.hasNext();) {
            StoreSpecification specification = (StoreSpecification) iterator.next();

            if (StoreUiAdapterFactory.identical(specification, uiSpec)) {
                return specification;
            }
        }

        throw new IllegalArgumentException("Specification does not exist: " + uiSpec);
    }

    /**
     * Identity-based counterpart of findRecent, throwing IllegalArgumentException when no recent
     * specification carries the adapter's id.
     */
    private StoreSpecification lookupRecent(StoreSpecificationUiAdapter uiSpec) {
        StoreSpecificationKeeper storeSpecificationKeeper = StoreRegistryFinder.get();

        Collection specifications = storeSpecificationKeeper.getStoreSpecifications();
        for (Iterator iterator = specifications.iterator(); iterator.hasNext();) {
            StoreSpecification specification = (StoreSpecification) iterator.next();

            if (StoreUiAdapterFactory.identical(specification, uiSpec)) {
                return specification;
            }
        }

        throw new IllegalArgumentException("Specification does not exist: " + uiSpec);
    }

    private void removeAllRecent() {
        StoreSpecificationKeeper storeSpecificationKeeper = StoreRegistryFinder.get();

        storeSpecificationKeeper.removeAllStoreSpecifications();
    }
}
