/*
 * Decides which retrieval store the caller works with, and offers the registry's store ids as a
 * choice list. getChosenStore resolves the id from getChosenStoreId through the registry on each
 * call. If that fails, it returns the last store it resolved. Two licence feature checks decide
 * where the id comes from. With multiple stores allowed, it is the caller's value from
 * setChosenStoreId, which defaults to the first registry store when blank and multiple download is
 * also enabled. Otherwise it is the registry's active store.
 */
package ca.syberia.apollo.core.store;

import ca.syberia.apollo.core.store.registry.StoreRegistryFinder;
import ca.syberia.apollo.core.ui.jsptags.ListGetter;
import ca.syberia.licence.LicenceFinder;
import ca.syberia.store.RetrievalStore;
import ca.syberia.store.exception.NoStoreException;
import ca.syberia.util.Log;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Store Selection Bean to keep track of the Store the
 * Retrieval Handlers should use. If the system does not
 * have the multi-store functionality turned on, the active
 * store of the store registry is used.
 * When multiple stores are allowed, the Chosen Store Id is set
 * by the caller.
 * 
 */

public class StoreChooserBean implements ListGetter {

    /**
     * Only this list name, compared ignoring case, makes getListByName return entries.
     */
    public static final String STORE_CHOICES = "storeChoices";

    private String m_chosenStoreId;

    /**
     * Holds the last store resolved by getChosenStore; it stays null until one resolves.
     */
    private RetrievalStore m_chosenStore;

    public boolean isAllowMultipleStores() {
        
        return LicenceFinder.get().isFeatureEnabled("http://nmx.ca/05/features/store/allowMultiple");
    }

    public RetrievalStore getChosenStore() {
        // A NoStoreException from getChosenStoreId is caught here as well, including the one for
        // an empty registry, so the previously resolved store is returned.
        try {
            m_chosenStore =
                StoreRegistryFinder.get().getRetrievalStore(getChosenStoreId());
        } catch (NoStoreException e) {
            // no store available; keep the previous one
        }
        return m_chosenStore;
    }

    public String getChosenStoreId() {
        if (isAllowMultipleStores()) {
            // A null, empty or all-blank id counts as unset. When the download feature is off,
            // such an id is returned as is, possibly null.
            if ((m_chosenStoreId == null || m_chosenStoreId.trim().length() == 0)
                && LicenceFinder.get().isFeatureEnabled("http://nmx.ca/05/features/retrieval/allowMultipleDownload")) 
           {
                m_chosenStoreId = getFirstStoreIdInRegistry();
            }
            return m_chosenStoreId;
        }

        // In single-store mode, any id given to setChosenStoreId is overwritten here on every
        // call.
        try {
            m_chosenStoreId = StoreRegistryFinder.get().getActiveRetrievalStore().getStoreId();
        } catch (Exception e) {
            Log.debug(this, 1, "No active store; get chosen store");
            // If the registry has no stores, this throws NoStoreException out of the catch block.
            m_chosenStoreId = getFirstStoreIdInRegistry();
        }
        return m_chosenStoreId;
    }

    private String getFirstStoreIdInRegistry() {
        Iterator iter = StoreRegistryFinder.get().getAllRetrievalStores().iterator();
        if (iter.hasNext()) {
            String chosenStoreId = ((RetrievalStore)iter.next()).getStoreId();
            return chosenStoreId;
        } else {
            throw new NoStoreException("No Stores Selected; Click Store Selection to get Stores.", 
                                       "No Stores Selected.");
        }
    }

    public void setChosenStoreId(String id) {
        // A null id throws NullPointerException. An id equal to the current one, ignoring case,
        // changes nothing, and an id the registry returns null for is ignored.
        if (id.equalsIgnoreCase(m_chosenStoreId)) return;
        RetrievalStore store = StoreRegistryFinder.get().getRetrievalStore(id);
        if (store != null) m_chosenStoreId = id;
    }

    public Set getListByName(String name) {
        LinkedHashMap itemMap = new LinkedHashMap();
        if (name.equalsIgnoreCase(STORE_CHOICES)) {
            for (Iterator iter =
                StoreRegistryFinder.get().getAllRetrievalStores().iterator(); iter.hasNext();) {
                RetrievalStore store = (RetrievalStore)iter.next();
                // Key and label are both the store id, kept in registry order; a repeated id keeps
                // a single entry.
                itemMap.put(store.getStoreId(), store.getStoreId());
            }
        }
        return itemMap.entrySet();
    }

}
