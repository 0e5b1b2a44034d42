/*
 * Template handler for store availability requests: subclasses override hooks that collect data
 * from a store and then build and send the reply. The servlet calls areParametersValid first and
 * then takes one of two paths. With an active store, only that store is queried. Without one,
 * every retrieval store in the registry is queried in turn until stopStoreIteration says stop, and
 * one combined reply is sent. The base hooks are no-ops or return fixed values, so a subclass must
 * override createAndSendStoreInfo and getStoreInfo for anything to be written.
 */
package ca.syberia.apollo.core.store.availability;

import ca.syberia.apollo.core.store.registry.StoreRegistryFinder;
import ca.syberia.store.RetrievalStore;
import ca.syberia.store.Store;
import ca.syberia.util.Log;

import java.util.Collection;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AbstractRequestHandler extends RequestHandler {


	public AbstractRequestHandler (HttpServletRequest request, HttpServletResponse response) {
		super(request, response);
		// Starts with no store so that the null check in handleRequestForActiveStore depends only
		// on what setStoreToActiveStore finds.
		setStore(null);		
		setBandsOrChannels(request);
	}

	public void createAndSendStoreInfo(HttpServletRequest request) throws Exception {
	}

	protected boolean areParametersValid() throws Exception {
		// Short-circuits: the subclass checks run only when the registry holds stores.
		return !isStoreRegistryEmpty() && areSpecificParamsValid();
	}
	
	protected boolean canHandleMultipleStores(){
		return true;
	}
	
	protected boolean areSpecificParamsValid() throws Exception {
		return true;
	}
	

	public boolean isBandGiven(HttpServletRequest request) {
		return request.getParameterValues("bandId") != null;
	}


	protected void handleRequestForActiveStore(String ipAddress, HttpServletRequest request) throws Exception {
		setStoreToActiveStore();
		// A missing active store is reported as a 500 instead of falling back to iterating all
		// stores.
		if (getStore() != null) { 
			getStoreInfo(getStore());
			createAndSendStoreInfo(request);
			if (Log.isDebug()) {
				Log.debug(this, 1, "Success for active store: Request Store info sent from: "+ ipAddress);
			}
		}
		else {
			ErrorResponse.sendErrorMessage(getResponse(), 500, "Active store is null!");
		}
		
	}

	protected boolean getStoreInfo(RetrievalStore store) throws Exception{
		return true;
	}	
	
	protected boolean stopStoreIteration(boolean isStoreDataFound){
		// By default the loop is never stopped, so every store is visited.
		return false;
	}

	protected void handleRequestWhenNoActiveStore(String ipAddress, HttpServletRequest request) throws Exception {
		if (canHandleMultipleStores()) {
			Collection allStores = StoreRegistryFinder.get().getAllRetrievalStores();
			Iterator iter = allStores.iterator();
			while (iter.hasNext()) {
				// The result only feeds stopStoreIteration; anything collected lives in subclass
				// state until createAndSendStoreInfo runs.
				boolean isStoreDataFound = getStoreInfo((Store)iter.next());
				if (stopStoreIteration(isStoreDataFound)){
					break;
				}
			}      
			// The reply is sent once after the loop, even when no store had data.
			createAndSendStoreInfo(request);
			if (Log.isDebug()) {
				Log.debug(this, 2, "Success when multiple stores allowed: asked info was sent from: "+ ipAddress);
			}
		}
		else {
			ErrorResponse.sendErrorMessage(getResponse(), 500, "Multiple stores should not be allowed!");
		}
		
	}	
	
}
