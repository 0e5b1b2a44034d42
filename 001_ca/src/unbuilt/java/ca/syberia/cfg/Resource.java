package ca.syberia.cfg;

import ca.syberia.apollo.MissionControl;
import ca.syberia.apollo.security.Permission;
import ca.syberia.rdf.ResourceInfo;
import ca.syberia.rdf.TurtleTriplesBundle;
import ca.syberia.util.Log;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Observable;

/**
 * A configuration value identified by a device-specific URI. Besides its value a resource
 * can carry a label, a comment, units, a list of valid values and the permissions that are
 * authorized to use it. A resource that is not changeable rejects any proposed value that
 * differs from the current one.
 * <br><br>
 * A change is first proposed, then validated and finally accepted as the new value.
 */
public class Resource extends Observable {
	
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
