/*
 * Declares the remote service for store selection, returning plain values that GWT RPC carries to
 * the client. StoreSelectionServiceAsync is its client-side counterpart.
 */
package ca.syberia.apollo.server.ui.project.client;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.SerializableException;

import java.util.List;

public interface StoreSelectionService extends RemoteService {

    /**
     * Appended to the module base URL to form the service entry point.
     */
    final static String relativeUri = "storeSelectionService";

    List getRecentSpecifications() throws SerializableException;
    List getSelectedSpecifications() throws SerializableException;
    List getSelectedStores() throws SerializableException;
    
    /**
     * The page passes null to remove every recent specification, and does the same with the method
     * below.
     */
    void removeRecentSpecification(StoreSpecificationUiAdapter specification) throws SerializableException;
    void removeSelectedSpecification(StoreSpecificationUiAdapter specification) throws SerializableException;

    /**
     * Returns an error message; the page treats an empty string as valid.
     */
    String isSpecificationValid(String specificationType, String expression) throws SerializableException;

    StoreSpecificationUiAdapter addSpecification(String specificationType, String expression) throws SerializableException;
    StoreSpecificationUiAdapter copyRecentToSelected(StoreSpecificationUiAdapter specification) throws SerializableException;
}
