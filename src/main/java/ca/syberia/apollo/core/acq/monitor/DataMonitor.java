package ca.syberia.apollo.core.acq.monitor;

import ca.syberia.apollo.core.acq.AddressablePacketObserver;
import ca.syberia.packet.nc.NcPacketObserver;
import ca.syberia.packet.np.core.NpPacketObserver;

/**
 * This is effectively a central "switch" for dealing with retrieved data. The monitor will process incoming data from
 * all sources and forward it on to any observers. It is typical to have only one monitor, since it is sufficiently
 * generic to process all types of observers. However, separate monitors could be setup if necessary.
 * 
 */
public interface DataMonitor
{
    /**
     * Registers an observer for the metadata band.
     * 
     * @param observer
     */
    public void registerMetadataObserver(NpPacketObserver observer);

    /**
     * Registers an observer for the metadata band that is interested in addressable packets.
     * 
     * @param observer
     */
    public void registerMetadataObserver(AddressablePacketObserver observer);

    /**
     * Registers an observer for all time series and event channels. Experimental. Use with care. Also, the observer
     * will continue receiving data until it is removed.
     * 
     * @param observer
     */
    public void registerAllDataObserver(NpPacketObserver observer);

    /**
     * Registers an observer for all time series and event channels that is interested in addressable packets.
     * Experimental. Use with care. Also, the observer will continue receiving data until it is removed.
     * 
     * @param observer
     */
    public void registerAllDataObserver(AddressablePacketObserver observer);

    /**
     * Registers an observer for all NCPackets.
     * 
     * @param observer
     */
    public void registerNcObserver(NcPacketObserver observer);

    /**
     * Removes an observer from all packet types.
     * 
     * @param observer
     */
    public void removeObserver(NpPacketObserver observer);

    /**
     * Removes the addressable packet observer from all packet types.
     */
    public void removeObserver(AddressablePacketObserver observer);

    /**
     * Removes a {@link NcPacketObserver}
     * @param observer
     */
    public void removeNcObserver(NcPacketObserver observer);
}
