package ca.syberia.cfg;

import ca.syberia.cfg.generate.java.ResourceOwnerLocal;
import ca.syberia.field.NmxField;
import ca.syberia.rdf.SchemaFinder;
import ca.syberia.rdf.schema.Label;

import java.util.Iterator;
import java.util.List;

/**
 * A resource owner whose resources are described in RDF: each part of its uri becomes a resource
 * (a ConfigResource built from the part's description) or, if it has parts of its own, a nested
 * owner built the same way. The owner's type and index are read from the RDF too.
 *
 * @param <F> the type of the factory
 */
public class RdfDefinedResourceOwner<F extends ResourceOwnerFactory> extends ResourceOwnerLocal<F> {

    private final RdfGetter m_rdfGetter;

    /**
     * An owner described by the schema.
     */
    public RdfDefinedResourceOwner(NmxField uri, Label label, F factory) {
        this(getSchemaGetter(), uri, label, factory);
    }

    /**
     * An owner described by the RDF that rdfGetter gives.
     */
    public RdfDefinedResourceOwner(RdfGetter rdfGetter, NmxField uri, Label label, F factory) {
        super(uri, rdfGetter.getRdf().getType(uri), rdfGetter.getRdf().getIndex(uri), label);
        m_rdfGetter = rdfGetter;
        init(true, factory);
    }

    private static RdfGetter getSchemaGetter() {
        return new RdfGetter() {
            public ResourceInfo getRdf() {
                return new ResourceInfo(SchemaFinder.get().getRdf());
            }
        };
    }

    protected void addResources(F factory) {
        ResourceInfo rdf = m_rdfGetter.getRdf();
        List parts = rdf.getPartsForResource(getUri());
        if (parts == null) {
            return;
        }
        for (Iterator it = parts.iterator(); it.hasNext();) {
            NmxField part = (NmxField) it.next();
            List subparts = rdf.getPartsForResource(part);
            if (subparts == null || subparts.isEmpty()) {
                addConfigurableResource(ResourceFactory.loadConfigResource(part, rdf, part));
            } else {
                addResourceGroup(new RdfDefinedResourceOwner<F>(m_rdfGetter, part, rdf.getLabel(part), factory));
            }
        }
    }
}
