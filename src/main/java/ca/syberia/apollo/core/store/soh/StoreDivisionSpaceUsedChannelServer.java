/*
 * Reports the bytes one band uses in the store, as a channel under that band's store division. The
 * band fixes the channel name, the parent division and the label, and the index given at
 * construction becomes the type index. The value is 0 while the store is missing or not ready, and
 * a StoreException from the store is wrapped in a ChannelServerException.
 */
package ca.syberia.apollo.core.store.soh;

import ca.syberia.apollo.core.channeldata.StoreTimedNmxField;
import ca.syberia.apollo.core.channeldata.channelserver.AbstractChannelServer;
import ca.syberia.apollo.core.channeldata.channelserver.ChannelServerException;
import ca.syberia.apollo.core.store.conditions.StoreExists;
import ca.syberia.apollo.core.store.conditions.StoreReady;
import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.NmxString;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.store.exception.StoreException;

/**
 * Get space used on a division of the Store
 */
public class StoreDivisionSpaceUsedChannelServer extends AbstractStoreTimedChannelServer
{
    private final BandId m_bandId;
    private final NmxField m_label;

    public StoreDivisionSpaceUsedChannelServer(
            InstrumentId hostId,
            int index,
            BandId bandToMonitor)
    {
        // The channel name is derived from the division space-used resource and the band, so each
        // band gets its own channel; the index goes to the base class and comes back through
        // getIndex.
        super(
                hostId,
                AbstractChannelServer.getChannelName(
                        PredefinedTokens.RESOURCE_CONTROLLER_STORE_DIVISION_SPACE_USED,
                        bandToMonitor),
                index);

        // Must be set before the label is built, because the label reads it through getBandId; if
        // the order were swapped, toString would be called on null.
        m_bandId = bandToMonitor;

        // The label is the band id text, a colon, then the division space-used label text.
        m_label = NmxString.get(
                getBandId().toString()
                        + ':'
                        + PredefinedTokens.LABEL_CONTROLLER_STORE_DIVISION_SPACE_USED,
                null,
                true);
    }

    @Override
    public NmxField getPayloadNameForData() {
        return PredefinedTokens.PAYLOAD_SOH_STORAGE;
    }

    @Override
    public NmxField getValue()
        throws ChannelServerException
    {
        return getSpaceUsedForBand();
    }

    private NmxField getSpaceUsedForBand()
        throws ChannelServerException
    {
        return NmxNumber.get(getSpaceUsed());
    }

    protected BandId getBandId() {
        return m_bandId;
    }

    @Override
    public NmxField getType() {
        return PredefinedTokens.NMX_TYPE_SPACE_USED_STOREDIVISION;
    }

    /**
     * Returns the index given at construction; a source built without one would return -1.
     */
    @Override
    public int getTypeIndex() {
        return getIndex();
    }

    /**
     * Derived from the store-division resource and this band, the same pair the SOH metadata
     * factory uses to name the division it adds under the store.
     */
    @Override
    protected NmxField getParentName() {
        NmxField name = getChannelName(
                PredefinedTokens.RESOURCE_CONTROLLER_STORE_DIVISION,
                getBandId());

        return StoreTimedNmxField.getTimedField(name);
    }

    @Override
    protected NmxField getLabel() {
        return m_label;
    }

    private long getSpaceUsed()
        throws ChannelServerException
    {
        // A missing or unready store reports 0 without calling the store.
        if(StoreExists.not() || StoreReady.not()) {
            return 0;
        }

        try {
            return getStore().getSpaceUsed(getBandId());
        }
        catch (StoreException ex) {
            throw new ChannelServerException(
                    "Could not calculate values for Store space used",
                    ex);
        }
    }
}
