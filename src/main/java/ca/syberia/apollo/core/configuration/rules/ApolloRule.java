/*
 * Gives configuration rules a way to reach the resource registry of the local instrument through
 * the config service finder.
 */
package ca.syberia.apollo.core.configuration.rules;

import ca.syberia.cfg.ConfigServiceFinder;
import ca.syberia.cfg.ResourceRegistry;
import ca.syberia.cfg.rules.AbstractConfigRule;
import ca.syberia.field.MyInstrumentId;

public abstract class ApolloRule extends AbstractConfigRule {

    /**
     * The lookup goes through the finder on every call and is not cached.
     */
    protected ResourceRegistry getResourceOwnerDirectory() {
        return ConfigServiceFinder.get().getResourceRegistry(
                MyInstrumentId.get());
    }
    
}
