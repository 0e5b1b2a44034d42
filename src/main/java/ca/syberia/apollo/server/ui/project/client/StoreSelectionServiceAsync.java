/*
 * Callback form of StoreSelectionService used by the page. Each method takes the same arguments
 * plus an AsyncCallback, whose onSuccess receives the return value as an Object and whose
 * onFailure receives any error.
 */
package ca.syberia.apollo.server.ui.project.client;

import com.google.gwt.user.client.rpc.AsyncCallback;

public interface StoreSelectionServiceAsync {

    void getRecentSpecifications(AsyncCallback callback);
    void getSelectedSpecifications(AsyncCallback callback);
    void getSelectedStores(AsyncCallback callback);

    void removeRecentSpecification(StoreSpecificationUiAdapter specification, AsyncCallback callback);
    void removeSelectedSpecification(StoreSpecificationUiAdapter specification, AsyncCallback callback);

    void isSpecificationValid(String specificationType, String expression, AsyncCallback callback);

    /**
     * The reply is a StoreSpecificationUiAdapter whose action bits tell the page which views to
     * refresh.
     */
    void addSpecification(String specificationType, String expression, AsyncCallback callback);
    void copyRecentToSelected(StoreSpecificationUiAdapter specification, AsyncCallback callback);
}
