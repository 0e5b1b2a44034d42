package ca.syberia.apollo.workstation.store.registry;

import ca.syberia.apollo.core.store.registry.StoreRegistryConfiguration;
import ca.syberia.apollo.core.store.registry.StoreRegistryConfigurationImpl;
import ca.syberia.apollo.core.store.registry.StoreSpecification;
import ca.syberia.apollo.core.store.registry.StoreSpecificationFactory;

/**
 * The workstation's store registry: its store specifications (local stores, network stores,
 * discovery groups) are kept in the store registry table of the configuration, read back at
 * init and written there on each change.
 */
public class StoreRegistryWorkstationImpl extends AbstractStoreRegistryWorkstation
{
    private final StoreRegistryConfiguration m_configuration = new StoreRegistryConfigurationImpl();

    public StoreRegistryWorkstationImpl(StoreSpecificationFactory factory)
    {
        super(factory);
    }

    /**
     * Loads the specifications that the configuration holds. Loading one opens nothing: its
     * stores are opened when they are asked for.
     */
    @Override
    public void init()
    {
        addAllStoreSpecifications(m_configuration.getStoreSpecifications());
    }

    @Override
    protected void addStoreSpecificationToConfig(StoreSpecification spec)
    {
        m_configuration.addStoreSpecification(spec);
    }

    @Override
    protected void removeStoreSpecificationFromConfig(StoreSpecification spec)
    {
        m_configuration.removeStoreSpecification(spec);
    }

    /**
     * Removes the entries of the registry's specifications; entries that the registry did not
     * load stay.
     */
    @Override
    protected void removeAllStoreSpecificationsFromConfig()
    {
        m_configuration.removeAllStoreSpecifications(getStoreSpecifications());
    }

    @Override
    protected void touchStoreSpecificationInConfig(StoreSpecification spec)
    {
        m_configuration.touchStoreSpecification(spec);
    }
}
