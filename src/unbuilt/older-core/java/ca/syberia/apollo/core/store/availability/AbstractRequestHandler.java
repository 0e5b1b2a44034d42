package ca.syberia.apollo.core.store.availability;

import ca.syberia.apollo.core.store.registry.StoreRegistryFinder;
import ca.syberia.store.RetrievalStore;
import ca.syberia.store.Store;
import ca.syberia.util.Log;

import java.util.Collection;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

//Client-side example call to ApolloServletStoreInfo.
//http://192.168.1.104:2031/store
//In case there are parameters, they can be appended to the line above.
public abstract class AbstractRequestHandler extends RequestHandler
{

    /**
     * Constructor for HttpServlet request handler.
     * Every request initially has a store field set to null and a reference
     * to the response object.
     * If a request has "bandId" parameters specified, they are being parsed,
     * converted into BandId objects and added to the request handler objects.
     */
    public AbstractRequestHandler (HttpServletRequest request,
                                   HttpServletResponse response)
    {
        // A new handler starts with no store. One is chosen later, either through
        // setStoreToActiveStore or by iterating the registry.
        super ();
        setResponse (response);
        setStore (null);
        setBandsOrChannels (request);
    }

    /**
     * Create message with all required info about available stores 
     * and bands relevant to them and send it.
     * @param request
     * @throws Exception
     */
    public void createAndSendStoreInfo (HttpServletRequest request)
            throws Exception
    {
        // base version does nothing
    }

    /**
     * Check if given parameters are valid.
     * @throws Exception
     */
    protected boolean areParametersValid() throws Exception
    {
        // This short-circuits, so the subclass parameter checks run only when the store registry
        // is not empty.
        return !isStoreRegistryEmpty() && areSpecificParamsValid();
    }

    /**
     * Some requests can handle requests for multiple stores 
     * at the same time; some requests need to fail when
     * there are no active store or when multiple stores are trying
     * to respond.  
     * @return
     */
    protected boolean canHandleMultipleStores()
    {
        // The default allows the all-stores path in handleRequestWhenNoActiveStore. Returning
        // false makes that path answer 500 instead.
        return true;
    }

    /**
     * Specific part of the validation of a request - it checks if
     * the request has valid parameters.
     * @return
     * @throws Exception
     */
    protected boolean areSpecificParamsValid() throws Exception
    {
        return true;
    }

    /**
     * Checks if AvailableBandsRequest servlet has any bandId parameters.
     * By default, information about ALL bands currently available in
     * the server is returned.
     */
    public boolean isBandGiven (HttpServletRequest request)
    {
        String[] bandStrings = (String[]) (request.getParameterValues ("bandId"));
        // getParameterValues returns null only when no bandId parameter is present at all. A
        // bandId parameter with an empty value still counts as given.
        if (bandStrings == null)
            return false;
        else
            return true;
    }

    protected void handleRequestForActiveStore (String ipAdress,
                                                HttpServletRequest request)
            throws Exception
    {
        // The message is created and sent only when an active store was found. On this path the
        // boolean returned by getStoreInfo is not consulted.
        setStoreToActiveStore ();
        if (getStore () != null)
        {
            getStoreInfo (getStore ());
            // now create and send the actual message
            createAndSendStoreInfo (request);
            if (Log.isDebug ())
                Log.debug (this,
                           1,
                           "Success for active store: Request Store info sent from: "
                                   + ipAdress);
        }
        else
        {
            ErrorResponse.sendErrorMessage (getResponse (),
                                            HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                                            "Active store is null!");
        }
    }

    /***
     * Get required store info 
     * @param obtainedStore
     * @return
     * @throws Exception
     */
    protected boolean getStoreInfo (RetrievalStore obtainedStore)
            throws Exception
    {
        return true;
    }

    /**
     * The default never stops, so every registered retrieval store is visited.
     */
    protected boolean stopStoreIteration (boolean isStoreDataFound)
    {
        return false;
    }

    protected void handleRequestWhenNoActiveStore (String ipAdress,
                                                   HttpServletRequest request)
            throws Exception
    {
        // if the subclass is not interested in handling multiple stores at once
        // this flag can be set to false to fail the request in such case
        if (canHandleMultipleStores ())
        {
            // This flag only feeds the stop decision. The message is sent afterwards even if no
            // store reported data or the registry returned no stores.
            boolean isStoreDataFound = false;
            // iterate through all stores and add their bands to the list
            StoreRegistryFinder finder = StoreRegistryFinder.get ();
            Collection stores = finder.getAllRetrievalStores ();
            Iterator iter = stores.iterator ();
            Store obtainedStore = null;
            while (iter.hasNext ())
            {
                // getStoreInfo accumulates each store's info in the handler, and
                // createAndSendStoreInfo then sends the combined result once.
                obtainedStore = (Store) iter.next ();
                isStoreDataFound = getStoreInfo (obtainedStore);
                if (stopStoreIteration (isStoreDataFound))
                    break;
            }

            // now create and send the actual message with data from all stores
            // (those that have not been turned off)
            createAndSendStoreInfo (request);
            if (Log.isDebug ())
                Log.debug (this,
                           2,
                           "Success when multiple stores allowed: asked info was sent from: "
                                   + ipAdress);
        }
        else // do not allow multiple store requests
        {
            ErrorResponse.sendErrorMessage (getResponse (),
                                            HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                                            "Multiple stores should not be allowed!");
        }
    }

}// AbstractRequestHandler
