/*
 * Implements the store-size, volume-size, segment-size and read-only queries of StoreConfiguration
 * by reading resource values by name through the resource helper. Store size is written through
 * the config service.
 */
package ca.syberia.apollo.core.store;

import ca.syberia.cfg.AcceptException;
import ca.syberia.cfg.ProposeException;
import ca.syberia.cfg.templates.AbstractResourceHelper;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;

/**
 * This is a helper class for implementing a StoreConfiguration on top of an AbstractResourceHelper.
 * It contains implementations for a few methods defined in StoreConfiguration.
 * <p>
 * Users of StoreConfiguration should never instantiate this class directly.
 *
 */
public abstract class AbstractStoreConfiguration extends AbstractResourceHelper implements StoreConfiguration {
    public AbstractStoreConfiguration(InstrumentId instrumentId) {
        super(instrumentId);
    }

    @Override
    public NmxField getStoreSize() {
        return getResourceValueByName(AbstractStoreCreationResourceOwner.STORE_SIZE_URI);
    }

    @Override
    public void setStoreSizeInMBAsString(String sizeInMB) throws ProposeException, AcceptException {
        // Accepts the FULL_STORE literal or a whole number of megabytes: "512" becomes NmxNumber
        // 512, while other non-numeric text makes Long.valueOf throw NumberFormatException.
        NmxField sizeField = NmxFieldFactory.loadLiteral(sizeInMB);
        if (!FULL_STORE.equals(sizeField)) {
            sizeField = NmxNumber.get(Long.valueOf(sizeInMB));
        }
        // Writes under RESOURCE_STORE_TOTALSIZE, while getStoreSize reads STORE_SIZE_URI.
        getConfigService().setValueByName(PredefinedTokens.RESOURCE_STORE_TOTALSIZE, sizeField);
    }

    @Override
    public NmxField getVolumeSize() {
        return getResourceValueByName(AbstractStoreCreationResourceOwner.STORE_VOLUME_SIZE_URI);
    }


    @Override
    public NmxField getSegmentSize() {
        return getResourceValueByName(AbstractStoreCreationResourceOwner.STORE_SEGMENT_SIZE_URI);
    }

    @Override
    public boolean isStoreReadOnly() {
        // Unboxes the Boolean from getBoolean into the primitive read-only flag.
        return getBoolean(getResourceValueByName(PredefinedTokens.RESOURCE_STORE_READONLY)).booleanValue();
    }
}
