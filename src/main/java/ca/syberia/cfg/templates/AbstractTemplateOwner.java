package ca.syberia.cfg.templates;

import ca.syberia.cfg.ConfigurationRdfModel;
import ca.syberia.cfg.ResourceInfo;
import ca.syberia.cfg.ResourceOwnerFactory;
import ca.syberia.cfg.Template;
import ca.syberia.cfg.TemplateOwner;
import ca.syberia.cfg.ViewGuru;
import ca.syberia.field.NmxField;
import ca.syberia.rdf.schema.Label;

/**
 * A template owner (a library table) whose entries are copies of a template model. It is
 * initialised with a resource owner factory, and names the model its template is built on.
 *
 * @param <F> the type of the factory
 */
public abstract class AbstractTemplateOwner<F extends ResourceOwnerFactory> extends TemplateOwner {

    private F m_factory;

    protected AbstractTemplateOwner(NmxField uri, Label label) {
        super(uri, label);
    }

    /**
     * Second-phase constructor: keeps the factory, then loads the entries.
     */
    public void init(boolean hasView, F factory) {
        m_factory = factory;
        init(hasView);
    }

    protected F getFactory() {
        return m_factory;
    }

    /**
     * Adds resources of the owner's own besides its entries; a template owner holds only its
     * entries unless a subclass adds more.
     */
    protected void addResources(F factory) {
        // only entries by default
    }

    protected final void addResources() {
        addResources(getFactory());
    }

    /**
     * The uri of the resource the entries are modelled on.
     */
    protected abstract NmxField getTemplateModelUri();

    /**
     * Creates the template of the entries of the owner with the given uri.
     */
    protected abstract Template createTemplate(NmxField ownerUri);

    protected Template createTemplate() {
        return createTemplate(getUri());
    }

    protected Label getEntryLabel(int number) {
        return getEntryLabel(getLabel(), number);
    }

    /**
     * An entry is labelled with the owner's label and its number, for example "Receivers 2".
     *
     * @param ownerLabel the label of this owner, or null if it has none
     */
    protected Label getEntryLabel(Label ownerLabel, int number) {
        String label = ownerLabel == null || ownerLabel.get() == null ? "" : ownerLabel.get().getString();
        return new Label(label.length() == 0 ? String.valueOf(number) : label + " " + number);
    }

    /**
     * The owner's RDF also names its template model.
     */
    protected void addMyFreshRdf(ResourceInfo rdf) {
        addMyFreshRdf((ConfigurationRdfModel) rdf);
    }

    protected void addMyFreshRdf(ConfigurationRdfModel rdf) {
        super.addMyFreshRdf((ResourceInfo) rdf);
        rdf.addTemplate(getUri(), getTemplateModelUri());
    }

    public void addRdf(ResourceInfo rdf, NmxField parentResourceUri) throws Exception {
        addRdf((ConfigurationRdfModel) rdf, parentResourceUri);
    }

    /**
     * A failure of an entry is rethrown unchecked.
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
}
