/*
 * Caches the configuration RDF that subclasses build, and drops the cache whenever an observed
 * owner or entry reports a change. getRdf returns the cached ResourceInfo if there is one.
 * Otherwise it asks getFreshRdf for a new one and caches it only when the result is marked
 * complete. Owners passed to addOwnerListeners get one shared data-change observer. Template
 * owners also get a shared template observer, which registers or unregisters that data observer on
 * entries as they are added or deleted. Every change notification ends in dumpCache, which clears
 * the field getRdf checks.
 */
package ca.syberia.cfg;

import ca.syberia.util.Log;

import java.util.Collection;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

public abstract class AbstractConfigService implements ConfigService {

    private ResourceInfo m_currentConfigCache;
    private Observer m_dataChangeObserver;
    private TemplateOwnerObserver m_templateOwnerObserver;

    protected abstract FreshRdfResult getFreshRdf();

    /**
     * Synchronized together with dumpCache, so a change notification cannot clear the cache while
     * it is being read or filled. An incomplete result is still returned to the caller but is not
     * cached, so the next call builds again.
     */
    public synchronized ResourceInfo getRdf() {
        if (needsFreshRdf()) {
            FreshRdfResult fresh = getFreshRdf();
            ResourceInfo rdf = fresh.getRdf();
            
            rdf.setTrackChanges(true);
            if (fresh.isComplete()) {
                m_currentConfigCache = rdf;
            }
            return rdf;
        } else {
            return m_currentConfigCache;
        }
    }

    private boolean needsFreshRdf() {
        return m_currentConfigCache == null;
    }

    protected synchronized void dumpCache() {
        m_currentConfigCache = null;
        if (Log.isDebug())
            Log.debug(this, 5, "Configuration Cache Dumped");
    }

    /**
     * Carries the built RDF plus a completeness flag that starts true; the builder clears the flag
     * when building fails part way.
     */
    protected static class FreshRdfResult {
        private boolean m_complete = true;
        private ResourceInfo m_theRdf = null;

        protected FreshRdfResult(ResourceInfo theRdf) {
            m_theRdf = theRdf;
        }

        protected ResourceInfo getRdf() {
            return m_theRdf;
        }

        protected boolean isComplete() {
            return m_complete;
        }

        protected void setComplete(boolean complete) {
            m_complete = complete;
        }

    }

    /**
     * The two checks are independent, so an owner that is both kinds gets both observers.
     */
    protected void addOwnerListeners(Collection owners) {
        Iterator i = owners.iterator();
        while (i.hasNext()) {
            Object owner = i.next();
            if (owner instanceof ResourceChangeObservable) {
                registerDataChangeObserver((ResourceChangeObservable) owner);
            }
            if (owner instanceof TemplateOwner) {
                ((TemplateOwner) owner).addObserver(getTemplateOwnerObserver());
            }
        }    
    }

    protected void registerDataChangeObserver(ResourceChangeObservable owner) {
        owner.addAllResourceObserver(getDataChangeObserver());
    }

    protected void unregisterDataChangeObserver(ResourceChangeObservable owner) {
        owner.removeAllResourceObserver(getDataChangeObserver());
    }
    
    /**
     * Entries added later get the data observer, and deleted ones lose it; both events also drop
     * the cache because the RDF shape changes.
     */
    private TemplateOwnerObserver getTemplateOwnerObserver() {
        if (m_templateOwnerObserver == null) {
            m_templateOwnerObserver = new TemplateOwnerObserver() {
    
                public void entryAdded(TemplatedEntry entry) {
                    dumpCache();
                    registerDataChangeObserver(entry);
                }
    
                public void entryDeleted(TemplatedEntry entry) {
                    dumpCache();
                    unregisterDataChangeObserver(entry);
                }
                
            };
        }    
        return m_templateOwnerObserver;    
    }

    /**
     * Created once and then reused, so unregisterDataChangeObserver removes the same instance that
     * registerDataChangeObserver added.
     */
    private Observer getDataChangeObserver() {
        if (m_dataChangeObserver == null) {
            m_dataChangeObserver = new Observer() {
            
                public void update(Observable o, Object arg) {
                    dumpCache();
                }
            
            };
        }
        return m_dataChangeObserver;
    }

}
