/*
 * Accepts POST requests whose path names an instrument and whose state parameter is serverOff, and
 * answers them by starting a named background thread that logs the requesting host and calls
 * exitNoPowerDown on the ApolloControl obtained from the global service locator. handlePost
 * returns false without acting when the instrument id or state is missing or the state has any
 * other value.
 */
package ca.syberia.apollo.core;

import ca.syberia.field.MyInstrumentId;
import ca.syberia.util.GlobalServiceLocator;
import ca.syberia.util.Log;
import ca.syberia.web.restful.AbstractRestfulResource;

import java.util.Map;

/**
 ***************************************************************************
 * The purpose of the apollo run state is to allow remote control
 * of the apollo run state.
 * <p>
 * It exposes itself as a RESTful resource.
 ***************************************************************************
 */
public class ApolloRunState extends AbstractRestfulResource
{

    public static final String RUN_STATE_URI = "runState";
    
    protected static final String STATE = "state";
    protected static final String SERVER_OFF = "serverOff";
    
    /**
     * Supplies the numbered suffix of each spawned thread name, ServerOff-1, ServerOff-2 and so
     * on.
     */
    private static int s_serverOffCount = 0;
    
    /**
     *  Handles any POST requests. The only handled value is
     *     state := serverOff
     */
    public boolean handlePost(   
        final String  pathInfo,
        Map<String,String[]> states,
        final String  host)
    {
        String state = getState(states);
        String iid   = getInstrumentId(pathInfo);

        if (iid == null || state == null)
        {
        	return false;
        }
        if (state.equals(SERVER_OFF) == false)
        {
        	return false;
        }
        if (state.equals(SERVER_OFF))
        {
        	// kick off another thread and then return
    		Thread thread = new Thread(new Runnable(){

    			public void run() {
    				
    	            if (Log.isInfo())
    	            {
    	                Log.info(this, 2, "Server off requested from "+host);
    	            } 
    				                
                    ((ApolloControlLocator)GlobalServiceLocator.getServiceLocator()).getApolloControl().exitNoPowerDown();
    			}
        		
        	}, "ServerOff-"+(++s_serverOffCount));
        	thread.start();
        }
        
        return true;
    }

    
    protected String getState(
        Map<String, String[]>    states)
    {
        if (states == null)
        {
            return null;
        }
        String[] values = states.get(STATE);
        if (values == null)
        {
            return null;
        }
        // When the state parameter is repeated, only its first value is used.
        return values[0];
    }

    protected String getInstrumentId(
        String pathInfo)
    {
        String iid = null;
        int    count = pathInfo.lastIndexOf('/');
        // Example: "/current/x" has its last slash at index 8, so iid is "current", which is
        // replaced by this instrument's own id; "/abc" or "//x" put the last slash at 0 or 1 and
        // give null.
        if (count > 1)
        {
            iid = pathInfo.substring(1, count);
            if (iid.equalsIgnoreCase("current"))
            {
                iid = MyInstrumentId.get().toString();
            }
        }
        return iid;
    }
}
