/*
 * Reports the store's recording status as a channel under the store resource, taking its value
 * straight from StoreStatus.
 */
package ca.syberia.apollo.core.store.soh;

import ca.syberia.apollo.core.channeldata.StoreTimedNmxField;
import ca.syberia.apollo.core.store.conditions.StoreStatus;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;

/**
 * Get the recording status of the Store
 */
public class StoreRecordingStatusChannelServer extends AbstractStoreTimedChannelServer {
    /**
     * Public, so other code can refer to this channel's name without building the server.
     */
    public static final NmxField CHANNEL_NAME =
            PredefinedTokens.RESOURCE_CONTROLLER_STORE_RECORDING_STATUS;

    public StoreRecordingStatusChannelServer(InstrumentId hostId) {
        super(
                hostId,
                CHANNEL_NAME);
    }

    /**
     * Unlike the other store channels, there is no exists or ready check and no checked exception;
     * whatever StoreStatus reports is passed through as is.
     */
    @Override
    public NmxField getValue() {
        return StoreStatus.getStoreStatus();
    }

    @Override
    public NmxField getPayloadNameForData() {
        return PredefinedTokens.PAYLOAD_SOH_STORAGE;
    }

    @Override
    public NmxField getType() {
        return PredefinedTokens.NMX_TYPE_STORE_STATUS;
    }

    @Override
    protected NmxField getParentName() {
        return StoreTimedNmxField.getTimedField(
                PredefinedTokens.RESOURCE_CONTROLLER_STORE);
    }

    @Override
    protected NmxField getLabel() {
        return PredefinedTokens.LABEL_STORE_STATUS;
    }
}
