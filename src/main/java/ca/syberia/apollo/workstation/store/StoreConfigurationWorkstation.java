/*
 * Reads and writes of the store location take different routes. A read asks the store creation
 * owner's static getter, while a write sets the store directory resource by name in the
 * configuration service.
 */
package ca.syberia.apollo.workstation.store;

import ca.syberia.apollo.core.store.AbstractStoreConfiguration;
import ca.syberia.cfg.AcceptException;
import ca.syberia.cfg.ProposeException;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.PredefinedTokens;

/**
 * The workstation's store settings: its directory is the one that the store creation owner
 * configures.
 */
public class StoreConfigurationWorkstation extends AbstractStoreConfiguration
{
    public StoreConfigurationWorkstation(InstrumentId instrumentId)
    {
        super(instrumentId);
    }

    @Override
    public NmxField getStoreLocation()
    {
        return StoreCreationResourceOwnerWorkstation.getStoreLocation();
    }

    @Override
    public void setStoreLocation(String location) throws ProposeException, AcceptException
    {
        // The text is loaded as a literal field, and a refusal from setValueByName passes to the
        // caller as ProposeException or AcceptException.
        getConfigService().setValueByName(PredefinedTokens.RESOURCE_STORE_DIRECTORY, NmxFieldFactory.loadLiteral(location));
    }
}
