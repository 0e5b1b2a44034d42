/*
 * Reads a templated service's name and enable flag from its configuration entry, finding each
 * value by a type token that subclasses may override.
 */
package ca.syberia.apollo.core.util.templatedservices;

import ca.syberia.cfg.templates.AbstractCachedTemplatedResourceHelper;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxBoolean;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.PredefinedTokens;

/**
 *	Helper to get config. data from RDF model.
 */
public abstract class AbstractTemplatedServiceResourceHelper extends AbstractCachedTemplatedResourceHelper implements TemplatedServiceResourceHelper {


	protected AbstractTemplatedServiceResourceHelper(InstrumentId instrId, NmxField id) {
		super(instrId, id);
	}

    public final NmxField getName() {
		// Passes the literal "Unknown" as the default; being final, only getNameType can change
		// the lookup.
		return getResourceValueWithType(getNameType(),NmxFieldFactory.loadLiteral("Unknown"));
	}
    
    public NmxField getEnableResource() {
        return getResource(getEnableType());
    }

    public final boolean isEnabled() {
		// Passes NmxBoolean.TRUE as the default, so an entry with no enable value counts as
		// enabled.
		return getBoolean(getResourceValueWithType(getEnableType(), NmxBoolean.TRUE)).booleanValue();
	}

    protected NmxField getNameType() {
		return PredefinedTokens.NMX_TYPE_NAME;
	}

	protected NmxField getEnableType() {
		return PredefinedTokens.NMX_TYPE_ENABLE;
	}


}
