/*
 * Reports the space used across the whole store, in bytes, as a channel under the store resource.
 * The value is 0 while the store is missing or not ready, and a StoreException raised while
 * reading it becomes a ChannelServerException.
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
 * Get space used for the entire Store
 */
public class StoreSpaceUsedChannelServer extends AbstractStoreTimedChannelServer
{
    public StoreSpaceUsedChannelServer(InstrumentId host)
    {
        super(
                host,
                PredefinedTokens.RESOURCE_CONTROLLER_STORE_SPACE_USED);
    }

    @Override
    public NmxField getPayloadNameForData() {
        return PredefinedTokens.PAYLOAD_SOH_STORAGE;
    }

    @Override
    public NmxField getValue()
        throws ChannelServerException
    {
        return getTotalSpaceUsed();
    }

    private NmxField getTotalSpaceUsed()
        throws ChannelServerException
    {
        // Returns 0 before touching the store, so a missing or unready store never reaches the
        // catch below.
        if(StoreExists.not()
                || StoreReady.not())
        {
            return NmxNumber.get(0L);
        }

        try {
            // Covers the whole store, whereas the division channel asks for the space of a single
            // band.
            return NmxNumber.get(getStore().getUsedSpace());
        }
        catch (StoreException ex) {
            throw new ChannelServerException(
                    "No Store! Could not calculate values for Store space used ",
                    ex);
        }
    }

    @Override
    protected NmxField getUnits() {
        return PredefinedTokens.NMX_UNIT_BYTES;
    }

    @Override
    public NmxField getType() {
        return PredefinedTokens.NMX_TYPE_STORE_SPACE_USED;
    }

    @Override
    protected NmxField getLabel() {
        return PredefinedTokens.LABEL_CONTROLLER_STORE_SPACE_USED;
    }

    @Override
    protected NmxField getParentName() {
        return StoreTimedNmxField.getTimedField(
                PredefinedTokens.RESOURCE_CONTROLLER_STORE);
    }
}
