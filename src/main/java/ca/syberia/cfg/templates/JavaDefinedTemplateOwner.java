package ca.syberia.cfg.templates;

import ca.syberia.cfg.AbstractTemplate;
import ca.syberia.cfg.ConfigurationRdfModel;
import ca.syberia.cfg.RdfGetter;
import ca.syberia.cfg.ResourceInfo;
import ca.syberia.cfg.ResourceOwner;
import ca.syberia.cfg.ResourceOwnerFactory;
import ca.syberia.cfg.Template;
import ca.syberia.cfg.ViewGuru;
import ca.syberia.cfg.generate.java.ResourceOwnerLocal;
import ca.syberia.field.NmxField;
import ca.syberia.rdf.schema.Label;
import ca.syberia.util.Log;

/**
 * A template owner whose entries copy a template creator defined in Java (a ResourceOwnerLocal
 * created with the factory). The base type and index of the entries are fixed at construction.
 *
 * @param <F> the type of the factory
 */
public abstract class JavaDefinedTemplateOwner<F extends ResourceOwnerFactory> extends AbstractTemplateOwner<F> {

    private final NmxField m_templateBaseType;
    private final int m_templateBaseTypeIndex;
    private ResourceOwner m_templateCreator;

    protected JavaDefinedTemplateOwner(NmxField uri, Label label, NmxField templateBaseType, int templateBaseTypeIndex) {
        super(uri, label);
        m_templateBaseType = templateBaseType;
        m_templateBaseTypeIndex = templateBaseTypeIndex;
    }

    /**
     * Creates the resource owner the entries copy.
     */
    protected abstract ResourceOwnerLocal<F> createTemplateCreator(F factory);

    public ResourceOwner getTemplateCreator() {
        if (m_templateCreator == null) {
            m_templateCreator = createTemplateCreator(getFactory());
        }
        return m_templateCreator;
    }

    protected NmxField getTemplateModelUri() {
        return getTemplateCreator().getUri();
    }

    /**
     * The template reads this owner's cached RDF, which holds the template creator's RDF.
     */
    protected Template createTemplate(NmxField ownerUri) {
        RdfGetter rdfGetter = new RdfGetter() {
            public ResourceInfo getRdf() {
                return JavaDefinedTemplateOwner.this.getCachedRdf();
            }
        };
        return new AbstractTemplate(getInstrumentId(), rdfGetter, getTemplateModelUri()) {
            public NmxField getBaseType() {
                return m_templateBaseType;
            }

            public int getBaseTypeIndex() {
                return m_templateBaseTypeIndex;
            }
        };
    }

    /**
     * Adds the template creator's RDF after this owner's own.
     */
    protected void addMyFreshRdf(ConfigurationRdfModel rdf) {
        super.addMyFreshRdf(rdf);
        try {
            getTemplateCreator().addRdf((ResourceInfo) rdf, null);
        } catch (Exception e) {
            Log.error(this, 101, "Could not add template RDF for " + getUri(), e);
        }
    }

    /**
     * The template creator's view comes first, linked as the template of this owner's view.
     */
    public void addViewRdf(ConfigurationRdfModel rdf, ViewGuru viewGuru, NmxField defaultParentView) {
        getTemplateCreator().addViewRdf((ResourceInfo) rdf, viewGuru, null);
        rdf.addTemplate(getViewUri(), getTemplateCreator().getViewUri());
        super.addViewRdf(rdf, viewGuru, defaultParentView);
    }
}
