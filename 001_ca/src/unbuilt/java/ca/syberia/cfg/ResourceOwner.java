package ca.syberia.cfg;

import ca.syberia.rdf.ResourceInfo;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TurtleTriplesBundle;
import ca.syberia.util.Log;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * the resource owner must own both resources and equivalent resources
 * <br></br> Equivalent resources:
 * <pre>
 * <b>resource</b>					<b>equivalent</b>
 * /en0/ip 							/ip
 * /network/en0/gateway			/network/gateway
 * </pre>
 *
 */
public abstract class ResourceOwner {

	protected String m_ownerUri;
    /**
     * Static, so a single commit transaction flag is shared by every owner.
     */
    private static boolean m_commitTxnOpen = false;
	private static Resource m_rootDisplayGroup = null;
	
    /**
     * Creates the owner and registers it with the configuration data.
     * @param ownerUri
     */
    public ResourceOwner (String ownerUri) {		
		// The uri is set before register runs, because register logs it.
		m_ownerUri = ownerUri;
		// An overridable method called from the constructor, so subclass fields are not yet set
		// when it runs.
		register();
	}
    
    /**
     * The shared root display group, created on first use
     * @return
     */
    protected static Resource getRootDisplayGroup() {
        // Created on first use and shared by all owners.
        if (m_rootDisplayGroup == null) {
            m_rootDisplayGroup = new Resource("/display/root");
        }
        return m_rootDisplayGroup;
    }
	
    protected void register() {
		ConfigData.addOwner(this);
		if (Log.isDebug()) Log.debug(this,50,"Registered resource: "+getOwnerUri()) ;
	}
	
    /**
     * 
     * @param changes may contain many resources. This should contain only resources that this ResourceOwner owns.
     * For example, if the Ip owner was passed a simple boolean named /controlNetworkIp resource, that resource
     * definitely belongs to the control network Ip but not to the /en0/ip resource
     * @param messages
     * @throws ValidationException
     */
	protected abstract void verify(TurtleTriplesBundle changes, List messages) throws ValidationException;
	protected abstract void accept(TurtleTriplesBundle changes, List messages) throws Exception;
    protected void commit(List messages) throws CommitException {
        // Opens the shared transaction. It stays open until closeCommitTransaction is called.
        if (!m_commitTxnOpen) {
            m_commitTxnOpen = true;
        }
    }
	protected abstract void addToRDF (ResourceInfo rdf) throws Exception;
    
    protected abstract HashMap getEquivalentToResourceUriMap();
    
	protected abstract HashSet getResourceUris();
    
    protected static void closeCommitTransaction() {
        m_commitTxnOpen = false;
    }
    protected static boolean getCommitTxnOpen() {
        return m_commitTxnOpen;
    }

	/**
	 * Gets a resource bundle with only the changed resources that this ResourceOwner owns, either 
	 * directly or through an equivalent resource, which is rewritten to the owned resource uri. 
	 * All changes are returned if the owner's own resources cannot be listed.
	 * @param changes
	 * @return
	 */
	protected TurtleTriplesBundle getMyResources(TurtleTriplesBundle changes) {
	    ResourceInfo answer = new ResourceInfo();
	    ResourceInfo changeInfo = new ResourceInfo(changes);
	    // 1. get my resources
        // 2. if it's equivalent then update the uri to my resource
        
        // 1.
	    ResourceInfo myRdf = new ResourceInfo();
        try {
            // Used here only as a check. If the owner cannot describe itself, it gets the
            // unfiltered bundle.
            addToRDF(myRdf);
        } catch (Exception e) {
            Log.error(this,99,"Could not find specific resources for "+m_ownerUri+" so sending all resources to the owner", e);
            return changes;
        }

        HashMap equivalentToResourceUri = getEquivalentToResourceUriMap();
        HashSet resourceUris = getResourceUris();
        Collection changedResourceUris = changeInfo.getAllResourceUris();
        Iterator i = changedResourceUris.iterator();
        // Changed resources that are neither owned nor mapped by equivalent are left out of the
        // answer.
        while (i.hasNext()) {
            String nextChangedResourceUri = (String)i.next();
            // 2. owned resources are taken as they are, without their equivalent        
            if (resourceUris.contains(nextChangedResourceUri)) {
                // The owned resource's equivalent triple is dropped, so the owner sees only its
                // own uri.
                changeInfo.removeEquivalentForResource(nextChangedResourceUri);
                answer.getData().addAllTriplesFrom(changeInfo.getDocumentForResource(nextChangedResourceUri).getData());
            } else {
                String changedResourceEquivalent = changeInfo.getEquivalentForResource(nextChangedResourceUri);
                if (changedResourceEquivalent != null) {
                    // Example: a change on another device's ip resource with equivalent "/ip" is
                    // mapped to this owner's ip uri.
                    String ourResourceUri = (String)equivalentToResourceUri.get(changedResourceEquivalent);
                    if (ourResourceUri != null) {
                        TurtleTriplesBundle triplesToAdd = changeInfo.getDocumentForResource(nextChangedResourceUri).getData();
                        // The subject's triples are collected before removal, so they can be
                        // re-added under the owner's uri.
                        Collection triplesToRewrite = triplesToAdd.getTriplesWithSubject (nextChangedResourceUri);
                        triplesToAdd.removeResource(nextChangedResourceUri);
                        Iterator triplesIterator = triplesToRewrite.iterator();
                        while (triplesIterator.hasNext()) {
                            Triple nextTriple = (Triple)triplesIterator.next();
                            // The equivalent triple is not carried over to the rewritten subject.
                            if (!nextTriple.getPredicate().equals("http://nmx.ca/05/terms/equivalent")) {
                                triplesToAdd.addTriple (new Triple(ourResourceUri,nextTriple.getPredicate(),nextTriple.getObject(),nextTriple.isLiteral()));
                            }
                        }
                        answer.getData().addAllTriplesFrom(triplesToAdd);
                    }
                }
            }
        }
        
        return answer.getData();
	}

	public String getOwnerUri() {
		return m_ownerUri;
	}
    


		
}
