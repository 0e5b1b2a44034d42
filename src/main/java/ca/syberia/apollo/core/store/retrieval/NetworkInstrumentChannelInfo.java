package ca.syberia.apollo.core.store.retrieval;

import ca.syberia.apollo.core.discovery.NetworkInstrument;
import ca.syberia.apollo.core.store.availability.DataAvailabilityDownloader;
import ca.syberia.field.NmxField;
import ca.syberia.range.LongRangeList;

/**
 * Channel info whose data availability, when not already set, is fetched from a network instrument
 * on demand.
 */
public class NetworkInstrumentChannelInfo extends DataAvailabilityChannelInfo {

    //-------------------------------------------------------------------------//
    // Member variables
    //-------------------------------------------------------------------------//
    private NetworkInstrument m_instrument;

    //-------------------------------------------------------------------------//
    // Constructors
    //-------------------------------------------------------------------------//
    /**
     * Constructor.
     *
     * @param 	channel		A reference to the associated channel.
     * @param 	instrument	A reference to the associated instrument.
     */
    public NetworkInstrumentChannelInfo(NmxField channel, NetworkInstrument instrument)
    {
        setChannel(channel);
        setInstrument(instrument);
    }

    //-------------------------------------------------------------------------//
    // Getters and Setters
    //-------------------------------------------------------------------------//
    /**
     * Get the associated NetworkInstrument.
     *
     * @return  The associated NetworkInstrument, or <code>null</code> if there is none.
     */
    private NetworkInstrument getInstrument()
    {
        return m_instrument;
    }

    /**
     * Set the associated NetworkInstrument.
     *
     * @param	instrument	The NetworkInstrument to associate.
     */
    private void setInstrument(NetworkInstrument instrument)
    {
        m_instrument = instrument;
    }

    /**
     * Get the data availability for this channel *from the associated instrument*.
     *
     * @return	A LongRangeList of the data availability for this channel.
     */
    public LongRangeList getDataAvailability() throws Exception
    {
        // Has the channel data availability already been set?
        if (m_dataAvailability == null)
        {
            // No, so download it from the associated instrument
            DataAvailabilityDownloader downloader = new DataAvailabilityDownloader(getInstrument(),
                    getChannelList());
            // download() must run first so the downloader holds ranges for every channel in
            // getChannelList(); only this channel's ranges are then returned.
            downloader.download();
            // The downloaded result is not stored in m_dataAvailability, so each call downloads
            // again while that field stays null.
            return downloader.getDataAvailability(getChannel());
        }
        else
        {
            // Yes, so return it.
            return m_dataAvailability;
        }
    }
}
