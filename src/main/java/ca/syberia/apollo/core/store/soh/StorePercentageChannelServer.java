/*
 * Reports the percentage of the store in use, as a channel under the store resource. The value is
 * 0 while the store is missing or not ready, and a StoreException raised while reading it becomes
 * a ChannelServerException.
 */
package ca.syberia.apollo.core.store.soh;

import ca.syberia.apollo.core.channeldata.StoreTimedNmxField;
import ca.syberia.apollo.core.channeldata.channelserver.ChannelServerException;
import ca.syberia.apollo.core.store.conditions.StoreExists;
import ca.syberia.apollo.core.store.conditions.StoreReady;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.store.exception.StoreException;

/**
 * Returns a percentage value of the Store
 */
public class StorePercentageChannelServer extends AbstractStoreTimedChannelServer {

    public StorePercentageChannelServer(InstrumentId hostId) {
        super(
                hostId,
                PredefinedTokens.RESOURCE_CONTROLLER_STORE_PERCENTAGE_USED);
    }

    @Override
    public NmxField getValue()
            throws ChannelServerException
    {
        // Both checks run before the store is read, so percentUsed is called only on a store that
        // exists and is ready.
        if(StoreExists.not()
                || StoreReady.not())
        {
            return NmxNumber.get(0L);
        }

        try {
            // Passes through whatever percentUsed returns, without scaling or rounding; the unit
            // is set separately by getUnits.
            return NmxNumber.get(getStore().percentUsed());
        }
        catch (StoreException e) {
            throw new ChannelServerException("Cannot calculate values for Store percent used", e);
        }
    }

    @Override
    public NmxField getPayloadNameForData() {
        return PredefinedTokens.PAYLOAD_SOH_STORAGE;
    }

    @Override
    public NmxField getType() {
        return PredefinedTokens.NMX_TYPE_PERCENTAGE;
    }

    @Override
    protected NmxField getUnits() {
        return PredefinedTokens.NMX_UNIT_PERCENTAGE;
    }

    @Override
    protected NmxField getParentName() {
        return StoreTimedNmxField.getTimedField(
                PredefinedTokens.RESOURCE_CONTROLLER_STORE);
    }

    @Override
    protected NmxField getLabel() {
        return PredefinedTokens.LABEL_STORE_PERCENTAGE_USED;
    }
}
