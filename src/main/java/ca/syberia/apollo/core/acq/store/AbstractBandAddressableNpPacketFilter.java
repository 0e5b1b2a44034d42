/*
 * Passes a packet through unchanged when the subclass reports its band as stored, and otherwise
 * drops it by returning null, so subclasses supply only the per-band decision.
 */
package ca.syberia.apollo.core.acq.store;

import ca.syberia.apollo.core.acq.AddressableNPPacket;
import ca.syberia.apollo.core.acq.filter.AddressableNpPacketFilter;
import ca.syberia.field.BandId;

public abstract class AbstractBandAddressableNpPacketFilter
    implements AddressableNpPacketFilter
{

    @Override
    public final AddressableNPPacket filter(AddressableNPPacket packet)
    {
        boolean isStored = isStored(packet.getPacket().getBandId());
        if (isStored)
        {
            return packet;
        } else
        {
            return null;
        }

    }

    /**
     * Receives the band of the packet's inner NP packet; returning false makes filter drop the
     * packet.
     */
    protected abstract boolean isStored(BandId bandId);
}
