package ca.syberia.cfg;

import ca.syberia.apollo.MissionControl;
import ca.syberia.apollo.security.Permission;
import ca.syberia.rdf.ResourceInfo;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TurtleTriplesBundle;
import ca.syberia.util.Log;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;

/**
 * The station's own configuration types: {@link Resource}, a configurable value with its proposal
 * and validation, and {@link ResourceOwner}, the base of the owners that register with
 * {@link ConfigData}. They are nested here because ca.syberia.cfg.Resource and
 * ca.syberia.cfg.ResourceOwner name the interfaces of the configuration service; the station's
 * classes import these by their nested names.
 */
public class ApolloConfig {

	/**
	 * A configuration value identified by a device-specific URI. Besides its value a resource
	 * can carry a label, a comment, units, a list of valid values and the permissions that are
	 * authorized to use it. A resource that is not changeable rejects any proposed value that
	 * differs from the current one.
	 * <br><br>
	 * A change is first proposed, then validated and finally accepted as the new value.
	 */
	public static class Resource extends Observable {

		private String m_proposedValue = null;
		private String m_resourceUri;
		private ValidValuesList m_validValues = null;
		private boolean m_isChangeable = true;
		private String m_label = null;
		private String comment = null;
		private String m_unitsURI = null;
		private HashSet m_authorizedPermissions = new HashSet(); 
		private String m_value = "";
		private String m_equivalent;
	    /**
	     * Static: the first resource created fixes the prefix for every resource that follows.
	     */
	    protected static String m_externalSubjectPrefix;

		/**
		 * Defines a changeable resource
		 * @param relativeResourceUri the resource uri relative to the device prefix
		 */
		public Resource(String relativeResourceUri) {
	        // The absolute uri is the prefix plus the relative uri. The relative uri is kept as the
	        // equivalent type.
	        m_resourceUri = convertToDeviceSpecific(relativeResourceUri);
	        m_equivalent = relativeResourceUri;
		}

		/**
		 * Defines a changeable resource with a label
		 * See Resource(String)
		 * @param relativeResourceUri
		 * @param label
		 */
		public Resource(String relativeResourceUri, String label) {
	        this(relativeResourceUri);
			setLabel(label);
		}

	    private String convertToDeviceSpecific(String resourceUri) {
	        resourceUri = getExternalSubjectPrefix() + resourceUri;
	        return resourceUri;
	    }

	    /**
	     * Prefix built from the instrument id, computed once and shared by all resources.
	     */
	    private String getExternalSubjectPrefix() {
	        if (m_externalSubjectPrefix == null) {
	            try {
	                // Any exception, including a null instrument id, falls back to the default prefix
	                // below.
	                String instIdString = MissionControl.instance().getInstrumentId().toString ();
	                if (instIdString == null) {
	                    Log.warning(this,51,"InstrumentID is null!");
	                }
	                m_externalSubjectPrefix = ("http://example.org/" + instIdString);
	            } catch (Exception e) {
	                Log.error("Resource",1,"Cannot find serial number so using default of 0000");
	                m_externalSubjectPrefix = "http://example.org/taurus_0000";
	            }           
	        }
	        return m_externalSubjectPrefix;
	    }

	    public String getValue() {
			return m_value;
		}

	    /**
	     * Sets the value if it is valid<br>
	     * @param value
	     * @throws ValidationException if the value is not valid
	     */
	    public void setValueIfValid(String value) throws ValidationException {
	    	// If validate throws, the proposal stays set and the value is unchanged. Later reads of
	    	// getProposedOrCurrentValue still see the proposal.
	    	setProposed(value);
	    	validate();
	    	acceptProposed();
	    }

		/**
	     * Sets the value internally
	     * See setValueIfValid
		 * @param value
		 */
		private void setValue(String value) {
	        // This only marks the Observable as changed. Observers hear nothing until notifyObservers
	        // is called.
	        setChanged();
			m_value = value;
		}

		public void acceptProposed() {
			// With no proposal, the value becomes null.
			String newValue = getProposed(); 
			clearProposed();
			setValue(newValue);
	    }

	    protected void setProposed(String proposedValue) {
	        // Proposals are stored trimmed. A null proposal throws here.
	        m_proposedValue = proposedValue.trim();
	    }

		public void clearProposed() {
	        m_proposedValue = null;
	    }

	    public String getProposed() {
	        return m_proposedValue;
	    }

	    public boolean isChangeable() {
	    	return m_isChangeable;
	    }

	    public void setisChangeable(boolean changeable) {
	        m_isChangeable = changeable;
	    }

	    public void setUnits(String unitsUri) {
	    	m_unitsURI = unitsUri;
	    }

	    public String getUnits() {
	    	return m_unitsURI;
	    }

	    public boolean isLiteral() {
	    	return true;
	    }

	    /**
	     * Proposes the value this bundle holds for this resource
	     * @param changes
	     */
	    public void proposeChanges(TurtleTriplesBundle changes) {
	        ResourceInfo rdf = new ResourceInfo(changes);
	        setProposed(rdf.getValueForResource(m_resourceUri));
	    }

	    /**
	     * Public access to setProposed
	     * @param value
	     */
	    public void proposeValue(String value) {
	        setProposed (value);
	    }

	    /**
	     * the absolute uri of this resource
	     * @return
	     */
	    public String getUri() {
	        return m_resourceUri;
	    }

	    /**
	     * the equivalent resource type.<br>
	     *  ie, /ip for a /en0/ip or /en1/ip
	     * @return
	     */
	    public String getEquivalentType() {
	        return m_equivalent;
	    }

	    public String getProposedOrCurrentValue() {
	    	if (getProposed()!=null) return getProposed();
	    	return getValue();

	    }

		public void addValidValues(ValidValuesList values) {
			m_validValues = values;
		}

		public ValidValuesList getValidValues() {
			return m_validValues;
	    }

	    public boolean hasValidValues() {
	    	return m_validValues != null;
	    }

		/**
		 * Gets the RDF for this resource
		 * @param rdf output param that receives this resource. Other resources are accepted.
		 */
		public void toRDF(ResourceInfo rdf) {
			rdf.setValue(m_resourceUri, getValue());
			String theComment = getComment();
	        // Comment and label are written only when non-empty.
	        if (theComment != null && theComment.length() > 0) {
				rdf.setCommentForResource(m_resourceUri, theComment);
			}
			if (getLabel() != null && getLabel().length() > 0) {
				rdf.setLabelForResource(m_resourceUri,getLabel());
			}
			rdf.setEquivalentForResource(m_resourceUri,m_equivalent);
			if(m_unitsURI != null)
				rdf.setUnitsUriForResource(m_resourceUri, m_unitsURI);

			if (hasValidValues()) {
	            m_validValues.toRDF(this, rdf);
	        }
	        // Only a fixed resource writes the modifiable flag.
	        if (!isChangeable()) {
	            rdf.setModifiable (m_resourceUri, false);
	        }

	        // Permissions come from a HashSet, so their order is unspecified.
	        Iterator i = m_authorizedPermissions.iterator();
			while (i.hasNext()) {
				rdf.addPermissionToResource(m_resourceUri,((Permission)i.next()).getUri());
			}
		}

		/**
		 * Unlike validate, this skips the fixed-value check and leaves messages unwrapped.
		 */
		protected void initialize() throws ValidationException {
			checkValidity();
			acceptProposed();
		}

		protected void validate() throws ValidationException{
			try {
				// A fixed resource still accepts no proposal, or a proposal equal to its current
				// value.
				if (!isChangeable() && getProposed()!= null && !getProposed().equals(getValue()))
					throw new ValidationException("Cannot change fixed value.");
				checkValidity();
			} catch (ValidationException e) {
	            // The error names the label if there is one, otherwise the absolute uri.
	            String resourceIndicator = m_label; 
	            if (resourceIndicator == null) {
	                resourceIndicator = m_resourceUri;
	            }
				throw new ValidationException ("Unable to change " + resourceIndicator +  ". " + e.getMessage()); 
			}
		}

		private void checkValidity() throws ValidationException {
			boolean isAcceptable = true;
			// Without a valid-values list, any value passes.
			if (m_validValues == null) return;
			isAcceptable = m_validValues.isValid(getProposedOrCurrentValue());
			if (!isAcceptable) throw new ValidationException("Invalid value "+getProposedOrCurrentValue());
		}

		public String getComment() {
			return comment;
		}

		public void setComment(String aComment) {
			comment = aComment;
		}

		public String getLabel() {
			return m_label;
		}

		public void setLabel(String label) {
			m_label = label;
		}

		public void addAuthorizedPermission(Permission permission) {
			m_authorizedPermissions.add(permission);
		}
	}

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
	public static abstract class ResourceOwner {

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
}
