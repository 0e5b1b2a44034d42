package ca.syberia.cfg.templates;

import ca.syberia.cfg.ResourceInfo;
import ca.syberia.cfg.ResourceOwnerFactory;
import ca.syberia.cfg.ValidationException;
import ca.syberia.cfg.generate.java.ResourceOwnerLocal;
import ca.syberia.field.NmxField;
import ca.syberia.rdf.schema.Label;

/**
 * The resource owner a template is made from. Its resources only serve as the model of the
 * entries, so saved configuration values are never applied to them.
 *
 * @param <F> the type of the factory
 */
public abstract class TemplateCreator<F extends ResourceOwnerFactory> extends ResourceOwnerLocal<F> {

    public TemplateCreator(NmxField uri, NmxField type, int typeIndex, Label label) {
        super(uri, type, typeIndex, label);
    }

    /**
     * Only constructed resources are used to instantiate the entries, so there is nothing to
     * initialize from.
     */
    protected void initialize(ResourceInfo rdf) throws ValidationException {
        // the model keeps the values it was built with
    }
}
