package ca.syberia.cfg.generate.java;

import ca.syberia.cfg.ConfigServiceFinder;
import ca.syberia.cfg.ConfigurationRdfModel;
import ca.syberia.cfg.InstrumentConfigService;
import ca.syberia.cfg.ResourceInfo;
import ca.syberia.cfg.ResourceOwnerFactory;
import ca.syberia.cfg.ViewGuru;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxString;
import ca.syberia.rdf.schema.Label;

/**
 * A resource owner defined in Java whose resources are added with the help of a resource owner
 * factory: init(hasView, factory) keeps the factory and calls addResources(factory).
 * <p>
 * The RDF methods also take a ConfigurationRdfModel; subclasses override that form.
 *
 * @param <F> the type of the factory
 */
public abstract class ResourceOwnerLocal<F extends ResourceOwnerFactory> extends ca.syberia.cfg.ResourceOwnerLocal {

    private F m_factory;
    private NmxField m_comment;

    protected ResourceOwnerLocal(NmxField uri, NmxField type, int typeIndex, Label label) {
        super(uri, type, typeIndex, label);
    }

    protected ResourceOwnerLocal(InstrumentId id, NmxField uri, NmxField type, int typeIndex, Label label) {
        super(id, uri, type, typeIndex, label);
    }

    /**
     * Second-phase constructor: keeps the factory, then adds the resources and loads their values.
     */
    public void init(boolean hasView, F factory) {
        m_factory = factory;
        init(hasView);
    }

    /**
     * The factory given to init; an owner initialised without one uses the factory of its
     * instrument's configuration service.
     */
    protected F getFactory() {
        if (m_factory == null) {
            InstrumentConfigService service = ConfigServiceFinder.get(getInstrumentId());
            return service == null ? null : (F) service.getResourceOwnerFactory();
        }
        return m_factory;
    }

    /**
     * Adds the resources of this owner; the factory creates child owners.
     */
    protected abstract void addResources(F factory);

    protected final void addResources() {
        addResources(getFactory());
    }

    public void addRdf(ResourceInfo rdf, NmxField parentResourceUri) throws Exception {
        addRdf((ConfigurationRdfModel) rdf, parentResourceUri);
    }

    /**
     * A failure of a child owner is rethrown unchecked.
     */
    public void addRdf(ConfigurationRdfModel rdf, NmxField parentResourceUri) {
        try {
            super.addRdf((ResourceInfo) rdf, parentResourceUri);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Could not add the RDF of " + getUri(), e);
        }
    }

    public void addViewRdf(ResourceInfo rdf, ViewGuru viewGuru, NmxField defaultParentView) {
        addViewRdf((ConfigurationRdfModel) rdf, viewGuru, defaultParentView);
    }

    public void addViewRdf(ConfigurationRdfModel rdf, ViewGuru viewGuru, NmxField defaultParentView) {
        super.addViewRdf((ResourceInfo) rdf, viewGuru, defaultParentView);
    }

    /**
     * A description of this owner, written with its type and label.
     */
    public void setComment(String comment) {
        m_comment = comment == null ? null : new NmxString(comment);
        dumpCache();
    }

    protected void addMyFreshRdf(ResourceInfo rdf) {
        addMyFreshRdf((ConfigurationRdfModel) rdf);
    }

    protected void addMyFreshRdf(ConfigurationRdfModel rdf) {
        super.addMyFreshRdf((ResourceInfo) rdf);
        if (m_comment != null) {
            ((ResourceInfo) rdf).setComment(getUri(), m_comment);
        }
    }

    /**
     * Adds only the view of this owner itself, not those of its resources.
     *
     * @return the view of this owner, or defaultParentView when it has none
     */
    protected NmxField addMyViewRdf(ConfigurationRdfModel rdf, ViewGuru viewGuru, NmxField defaultParentView) {
        return addMyViewRdf((ResourceInfo) rdf, viewGuru, defaultParentView);
    }
}
