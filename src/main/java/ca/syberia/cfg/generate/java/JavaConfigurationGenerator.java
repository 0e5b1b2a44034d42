package ca.syberia.cfg.generate.java;

import ca.syberia.cfg.AbstractResourceRegistry;
import ca.syberia.cfg.InstrumentResourceRegistry;
import ca.syberia.cfg.ResourceOwnerFactory;
import ca.syberia.cfg.generate.ConfigurationGenerator;

/**
 * Generates a configuration from resource owners defined in Java, created by the given factory.
 *
 * @param <F> the factory type
 */
public class JavaConfigurationGenerator<F extends ResourceOwnerFactory> implements ConfigurationGenerator {

    private final F m_factory;

    public JavaConfigurationGenerator(F factory) {
        m_factory = factory;
    }

    public F getResourceOwnerFactory() {
        return m_factory;
    }

    /**
     * A registry that keeps the resources by uri; owners reach their children through it.
     */
    public InstrumentResourceRegistry createResourceRegistry() {
        return new AbstractResourceRegistry() {
        };
    }
}
