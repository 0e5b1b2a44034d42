/*
 * Reports the total size of the store in bytes, as a channel under the store resource. The value
 * is 0 while the store is missing or not ready, and a StoreException raised while reading the size
 * becomes a ChannelServerException.
 */
package ca.syberia.apollo.core.store.soh;

import ca.syberia.apollo.core.channeldata.StoreTimedNmxField;
import ca.syberia.apollo.core.channeldata.channelserver.ChannelServerException;
import ca.syberia.apollo.core.store.StoreControl;
import ca.syberia.apollo.core.store.StoreControlLocator;
import ca.syberia.apollo.core.store.conditions.StoreExists;
import ca.syberia.apollo.core.store.conditions.StoreReady;
import ca.syberia.apollo.core.store.registry.StoreRegistryFinder;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.store.exception.StoreException;
import ca.syberia.util.GlobalServiceLocator;

/**
 * Get size of the Store in bytes
 */
public class StoreSizeChannelServer extends AbstractStoreTimedChannelServer
{
    public StoreSizeChannelServer(InstrumentId hostId) {
        super(
                hostId,
                PredefinedTokens.RESOURCE_CONTROLLER_STORE_SIZE);
    }

    @Override
    public NmxField getValue()
        throws ChannelServerException
    {
        // While the store is missing or not ready, the registry is never consulted and the value
        // is 0.
        if(StoreExists.not()
                || StoreReady.not())
        {
            return NmxNumber.get(0L);
        }

        try {
            // Reads the size from the registry's default store rather than from getStore(), which
            // the other store channels use.
            return NmxNumber.get(
                    StoreRegistryFinder
                            .get()
                            .getDefaultStore()
                            .getSize());
        }
        catch (StoreException e) {
            throw new ChannelServerException(
                    "Could not calculate values for Store size",
                    e);
        }
    }

    @Override
    public NmxField getPayloadNameForData() {
        return PredefinedTokens.PAYLOAD_SOH_STORAGE;
    }

    /**
     * The byte-size type pairs with the byte units from getUnits.
     */
    @Override
    public NmxField getType() {
        return PredefinedTokens.NMX_TYPE_BYTESIZE;
    }

    /**
     * The same timed store resource that the SOH metadata factory declares under the controller.
     */
    @Override
    protected NmxField getParentName() {
        return StoreTimedNmxField.getTimedField(
                PredefinedTokens.RESOURCE_CONTROLLER_STORE);
    }

    @Override
    protected NmxField getLabel() {
        return PredefinedTokens.LABEL_CONTROLLER_STORE_SIZE;
    }

    @Override
    protected NmxField getUnits() {
        return PredefinedTokens.NMX_UNIT_BYTES;
    }

    protected StoreControl getStoreControl() {
        return ((StoreControlLocator)GlobalServiceLocator
                .getServiceLocator())
                .getStoreControl();
    }
}
