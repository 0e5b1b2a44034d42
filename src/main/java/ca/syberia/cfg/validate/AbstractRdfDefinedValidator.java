package ca.syberia.cfg.validate;

import ca.syberia.cfg.ResourceInfo;
import ca.syberia.field.NmxField;
import ca.syberia.rdf.MetaBundle;
import ca.syberia.rdf.Triple;

import java.util.Iterator;

/**
 * A validator whose rules are RDF about its own uri (for example the valid values of a list). The
 * rules are kept as triples, checked from there and written as they are into the configuration's
 * metadata, so a client can apply the same rules.
 */
public abstract class AbstractRdfDefinedValidator extends Validator {

    private final MetaBundle m_definition = new MetaBundle();

    protected AbstractRdfDefinedValidator(NmxField uri, NmxField type) {
        super(uri, type);
    }

    /**
     * Adds one rule: a triple about this validator's uri.
     */
    protected void addDefinition(NmxField predicate, NmxField object, boolean isLiteral) {
        m_definition.addTriple(getUri(), predicate, object, isLiteral);
    }

    /**
     * The rules given for the predicate.
     */
    protected java.util.Collection getDefinitions(NmxField predicate) {
        return m_definition.getObjectsWithSubjectPredicate(getUri(), predicate);
    }

    public void addMetadata(ResourceInfo meta) {
        super.addMetadata(meta);
        for (Iterator it = m_definition.iterator(); it.hasNext();) {
            meta.addTriple((Triple) it.next());
        }
    }
}
