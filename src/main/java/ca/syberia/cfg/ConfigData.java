/*
 * Static registry that combines every registered owner's configuration. getRDF merges each owner's
 * addToRDF output into one ResourceInfo and caches it only when no owner failed. submitChanges
 * runs verify on every owner before accept on any, so a ValidationException stops the submission
 * before any value is applied. commitChanges commits each owner and then closes the commit
 * transaction. The cache is cleared when an owner is added, after a submission, and whenever an
 * observable owner reports a value change.
 */
package ca.syberia.cfg;

import ca.syberia.apollo.configuration.ConfigToStore;
import ca.syberia.cfg.ApolloConfig.ResourceOwner;
import ca.syberia.rdf.ResourceInfo;
import ca.syberia.rdf.TurtleTriplesBundle;
import ca.syberia.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

/**
 * Manages the data in the Config screens.
 * Aggregates the data by the owners and shepherds requests to them.
 */
public class ConfigData {

    /**
     * Owners in registration order; each merge, verify, accept and commit pass visits them in this
     * order.
     */
    private static ArrayList m_owners = new ArrayList();
    /**
     * Merged snapshot of every owner; null means the next getRDF rebuilds it.
     */
    private static ResourceInfo m_currentConfigCache;
    /**
     * One shared observer, created for the first observable owner and registered with each later
     * one; it only clears the merged cache.
     */
    private static Observer m_dataChangeObserver;

   /**
     * Returns the RDF of all of the configuration data maintained
     * by all of the registered owners.
     */
    public static synchronized ResourceInfo getRDF() {
        ResourceInfo answer = m_currentConfigCache;
        if (answer == null)   {
            FreshRDFResult result = getFreshRdf();
            // A partial result is returned but not cached, so the next call asks every owner
            // again.
            if (result.m_complete)  {
                m_currentConfigCache = result.m_theRdf;
            }
          answer = result.m_theRdf;
        }
        return answer;
    }

    protected static synchronized void dumpCache() {
        m_currentConfigCache = null;
    }

    public static String getRootDisplayGroup()   {
      return ResourceOwner.getRootDisplayGroup().getUri();
    }


    protected static void addOwner(ResourceOwner owner) {
        // Owners that cannot report changes are still added, but their later value changes do not
        // clear the merged cache.
        if (owner instanceof ResourceChangeObservable)   {
            if (m_dataChangeObserver == null) {
                 m_dataChangeObserver= new Observer() {
                    public void update(Observable observable, Object arg) {
                        dumpCache();
                    }
                };
            }
            ((ResourceChangeObservable)owner).addAllResourceObserver(m_dataChangeObserver);
        }
        m_owners.add(owner);
        // Clearing here makes the next getRDF include the new owner.
        dumpCache();
    }

    private static FreshRDFResult getFreshRdf()   {
      ResourceInfo theRdf = new ResourceInfo();
      ResourceOwner nextOwner = null; // declared outside the try so the error message can name it
      FreshRDFResult answer = new FreshRDFResult(theRdf);
      Iterator i = m_owners.iterator();
      while (i.hasNext()) {
          try {
              long startTime = 0;
              nextOwner = (ResourceOwner)i.next();
                if (Log.isDebug()) {
                  startTime = new Date().getTime();
                  Log.debug("ConfigData", 19, "ConfigData addToRdf  on " + nextOwner.getOwnerUri() + " at "  + startTime);
                  }
              nextOwner.addToRDF(theRdf);
                if (Log.isDebug()) {
                  Log.debug("ConfigData", 20, "addToRdf for " + nextOwner.getOwnerUri()  + " took  " + (new Date().getTime() - startTime));
                  }
          } catch (Exception e) {
              // One failing owner marks the whole result incomplete but does not stop the loop, so
              // the remaining owners still add their data.
              answer.m_complete = false;
              Log.error("ConfigData", 123, "Could not get rdf data from " + nextOwner, e);
              }
      }
      return answer;
   }

    public synchronized static String submitChanges(TurtleTriplesBundle theChanges) throws Exception {
         if (Log.isDebug()) {
           Log.debug("ConfigData", 18, "Submitting Changes " + theChanges.toString());
         }
        ArrayList messages = new ArrayList();
        Iterator i = m_owners.iterator();
        while ( i.hasNext()) {
            ResourceOwner nextOwner = (ResourceOwner)i.next();
            long startTime = 0;
            if (Log.isDebug()) {
                startTime = new Date().getTime();
                Log.debug("ConfigData", 1, "ConfigData calling verify on " + nextOwner.getOwnerUri() + " at "  + startTime);
                }
            // All owners verify before any accepts, so a verify failure leaves every owner's
            // accepted values unchanged.
            nextOwner.verify(theChanges, messages);
                if (Log.isDebug()) {
                  Log.debug("ConfigData", 2, "Verify for " + nextOwner.getOwnerUri()  + " took  " + (new Date().getTime() - startTime));
                  }
        }
        i = m_owners.iterator();
        while ( i.hasNext()) {
            ResourceOwner nextOwner = (ResourceOwner)i.next();
            long startTime = 0;
            if (Log.isDebug()) {
                startTime = new Date().getTime();
                Log.debug("ConfigData", 3, "ConfigData calling accept on " + nextOwner.getOwnerUri() + " at "  + startTime);
                }
            nextOwner.accept(theChanges, messages);
                if (Log.isDebug()) {
                  Log.debug("ConfigData", 4, "Accept for " + nextOwner.getOwnerUri()  + " took  " + (new Date().getTime() - startTime));
                }
        }
        // Owners clear only the cache if they are observable; this clears it for every kind of
        // owner.
        dumpCache();
        StringBuffer answer = new StringBuffer();
        Iterator messageIterator = messages.iterator();
        while (messageIterator.hasNext()) {
           // Each message is preceded by a newline, so a non-empty result starts with one;
           // uploadTurtleConfig trims it.
           answer.append("\n");
           answer.append(messageIterator.next().toString());
        }
     ConfigToStore.instance().configApplyEvent();
      return answer.toString();
    }

    public synchronized static String commitChanges() throws CommitException {
      try {
        ArrayList messages = new ArrayList();
        Iterator i = m_owners.iterator();
        while ( i.hasNext()) {
            ResourceOwner nextOwner = (ResourceOwner)i.next();
            long startTime = 0;
            if (Log.isDebug()) {
                startTime = new Date().getTime();
                Log.debug("ConfigData", 5, "ConfigData calling commit on " + nextOwner.getOwnerUri() + " at "  + startTime);
                }
            // A CommitException from one owner skips the owners after it and the commit event, but
            // the finally block still closes the transaction.
            nextOwner.commit(messages);
                if (Log.isDebug()) {
                  Log.debug("ConfigData", 6, "Commit for " + nextOwner.getOwnerUri()  + " took  " + (new Date().getTime() - startTime));
                }
        }
        StringBuffer answer = new StringBuffer();
        Iterator messageIterator = messages.iterator();
        while (messageIterator.hasNext()) {
           // Messages are joined with trailing spaces; for "a" and "b" the result is "a b " with
           // no trimming.
           answer.append(messageIterator.next().toString());
           answer.append(" ");
        }
        ConfigToStore.instance().configCommitEvent();
        return answer.toString();
      }
      finally
      {
        ResourceOwner.closeCommitTransaction();
      }
    }

    public static String uploadTurtleConfig(InputStream stream)throws Exception
    {
    	String submitResponse = null;
    	try
    	{
    		// The stream is wrapped but not closed here, so the caller keeps ownership of it.
    		Reader reader = new InputStreamReader(stream);
    		TurtleTriplesBundle model = new TurtleTriplesBundle(reader);
    		submitResponse = submitChanges(model);
    	}
    	catch(IOException e)
    	{
    		if (Log.isWarning()) {
    			Log.warning("ConfigData", 9, "Can't read configuration file.  Using default values: ", e);
    			}
    		throw e;
    	}
    	catch(Exception e)
    	{
    		if (Log.isError()) {
    			Log.error("ConfigData", 10, "Error parsing configuration file.  Using default values: ", e);
    			}
    		throw e;
    	}
        // Trimming drops the leading newline from submitChanges: messages "a" and "b" give
        // "\na\nb", returned as "a\nb".
        return submitResponse.trim();
    }

    protected static void removeProxyOwners()   {
        Iterator ownerIterator = m_owners.iterator();
        while (ownerIterator.hasNext()) {
            Object nextOwner = ownerIterator.next();
            // Removes through the iterator so the list can be changed during the loop; other
            // owners keep their order.
            if (nextOwner instanceof ResourceOwnerProxy)    {
                ownerIterator.remove();
            }
        }
    }
    protected static class FreshRDFResult   {
        /**
         * Starts true and is cleared by getFreshRdf when any owner's addToRDF throws; getRDF
         * caches only complete results.
         */
        protected boolean m_complete = true;
        protected ResourceInfo m_theRdf= null;

        protected FreshRDFResult(ResourceInfo theRdf) {
            m_theRdf = theRdf;
        }
    }

}
