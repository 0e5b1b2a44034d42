package ca.syberia.cfg.validate;

import ca.syberia.cfg.AbstractViewGuru;
import ca.syberia.cfg.ConfigResource;
import ca.syberia.cfg.ResourceInfo;
import ca.syberia.cfg.ValidationException;
import ca.syberia.cfg.ViewGuru;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;

/**
 * Checks the values proposed for a resource. A validator is itself an RDF resource, with a uri and
 * a validator type, and describes its rules in the configuration's metadata.
 */
public abstract class Validator {

    private final NmxField m_uri;
    private final NmxField m_type;

    /**
     * Whether users may change this validator's rules; null when not stated.
     */
    private Boolean m_modifiable;

    protected Validator(NmxField uri, NmxField type) {
        m_uri = uri;
        m_type = type;
    }

    /**
     * A validator of the given instrument; its uri is relativeUri made specific to the instrument.
     */
    protected Validator(InstrumentId id, NmxField relativeUri, NmxField type) {
        this(ConfigResource.convertToDeviceSpecific(id, relativeUri), type);
    }

    public NmxField getUri() {
        return m_uri;
    }

    public NmxField getType() {
        return m_type;
    }

    /**
     * @return true if the value is acceptable
     * @throws ValidationException to reject the value with a reason
     */
    public abstract boolean isValid(NmxField value) throws ValidationException;

    /**
     * Describes this validator in meta: its type, whether it may be changed, and in subclasses
     * its rules.
     */
    public void addMetadata(ResourceInfo meta) {
        meta.setType(getUri(), getType());
        if (m_modifiable != null) {
            meta.setModifiable(getUri(), m_modifiable.booleanValue());
        }
    }

    /**
     * States whether users may change this validator's rules.
     */
    public void setModifiable(boolean modifiable) {
        m_modifiable = Boolean.valueOf(modifiable);
    }

    /**
     * The view that shows this validator's choices, or null for validators without one.
     */
    public NmxField getViewUri() {
        return null;
    }

    /**
     * Adds the view of this validator, if it has one, as the view of its own model.
     */
    public void addViewRdf(ResourceInfo rdf, ViewGuru viewGuru, NmxField parentView, int order) {
        NmxField view = getViewUri();
        if (view != null) {
            rdf.setModelForView(view, getUri());
        }
    }

    /**
     * The view uri of a validator: its uri with the view suffix.
     */
    protected NmxField getDefaultViewUri() {
        return AbstractViewGuru.getViewUriForFullyQualified(null, getUri());
    }
}
