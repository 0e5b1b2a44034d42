package ca.syberia.cfg.templates;

import ca.syberia.cfg.ResourceOwnerFactory;
import ca.syberia.field.NmxField;
import ca.syberia.rdf.schema.Label;

/**
 * A template owner that also holds resources of its own besides its entries (for example
 * predefined entries); the subclass adds them in addResources(factory).
 *
 * @param <F> the type of the factory
 */
public abstract class AbstractLocalTemplateOwner<F extends ResourceOwnerFactory> extends AbstractTemplateOwner<F> {

    protected AbstractLocalTemplateOwner(NmxField uri, Label label) {
        super(uri, label);
    }

    /**
     * Adds the owner's own resources; the factory creates child owners.
     */
    protected abstract void addResources(F factory);
}
