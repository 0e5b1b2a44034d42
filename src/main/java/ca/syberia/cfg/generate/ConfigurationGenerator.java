package ca.syberia.cfg.generate;

import ca.syberia.cfg.InstrumentResourceRegistry;
import ca.syberia.cfg.ResourceOwnerFactory;

/**
 * Supplies what an instrument configuration service builds its configuration from: the factory
 * of its resource owners and the registry they are kept in.
 */
public interface ConfigurationGenerator {

    ResourceOwnerFactory getResourceOwnerFactory();

    /**
     * A new, empty registry for the configuration's resources.
     */
    InstrumentResourceRegistry createResourceRegistry();
}
