package ca.syberia.apollo.retrieval.store.retrieval;

import ca.syberia.apollo.core.store.DataAvailabilityHelper;
import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.meta.AbstractMetadata;
import ca.syberia.meta.GlobalMetadata;
import ca.syberia.meta.InstrumentMetadata;
import ca.syberia.meta.MetadataFinder;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.range.TimeRange;
import ca.syberia.rdf.Metadata;
import ca.syberia.rdf.RdfModel;
import ca.syberia.rdf.RdfModelReadOnly;
import ca.syberia.rdf.SchemaException;
import ca.syberia.rdf.Triple;
import ca.syberia.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Dispatches packets to an output stream.
 *
 * This is a utility class to be extended by the streamers
 */
public class RetrievalStreamer extends UIStreamer
{
    /**
     * Sets the range of data to be retrieved.
     */
    private TimeRange m_timeRange;
    private ScnlTable m_scnlTable;

    /**
     * Null means each lookup falls back to MetadataFinder.getGlobal().
     */
    private final GlobalMetadata m_globalMetadata;

    /**
     * Flag if this is the first packet being sent
     */
    private boolean m_firstPacket = false;

    private final Map<NmxField, BandId> m_bandChannelMap = new HashMap<NmxField, BandId>();
    /**
     * Entries are never evicted, so a later change to the ScnlTable is not seen for bands already
     * looked up.
     */
    private final Map<BandId, ChannelMapItem> m_channelMapItemsCache = new HashMap<BandId, ChannelMapItem>();

    private Exception m_error = null;

    public RetrievalStreamer()
    {
        this(null);
    }

    public RetrievalStreamer(GlobalMetadata globalMetadata)
    {
        m_globalMetadata = globalMetadata;
    }

    /**
     * Sets the time range to retrieve data from
     */
    protected void setTimeRange(TimeRange timeRange)
    {
        m_timeRange = timeRange;
    }

     /**
      * @return the time range of the data to be retrieved
      */
    public TimeRange getTimeRange()
    {
        return m_timeRange;
    }

    @Override
    public void init()
    {
        super.init();
        // Clears only the error. The first-packet flag and the channel and band caches survive.
        m_error = null;
    }

    /**
     * Records and logs the error before marking the streamer done, so getError() is set by the
     * time done is observed.
     */
    protected void setDone(Exception ex)
    {
        error(ex);
        Log.error(this, 3, "Request terminated due to exception", ex);
        super.setDone(true);
    }

    protected void error(Exception ex)
    {
        m_error = ex;
    }

    public Exception getError()
    {
        return m_error;
    }

    /**
     * Sets user selected retrieval settings
     * and do setup initialisation based on these new settings.
     * Sub classes can override the setSettings method to apply additional initialisation.
     */
    public final void setRetrievalSettings(RetrievalSettings settings)
        throws RetrievalException
    {
        setTimeRange(settings.getTimeRange());
        // A null or empty selection throws, after the time range has already been set.
        if (settings.getSelectedChannels() == null || settings.getSelectedChannels().isEmpty())
        {
            Log.error("RetrievalStreamer", 1, "No channels selected or available");
            throw new RetrievalException("No channels were selected or they are not available.");
        }

        setChannels(settings.getSelectedChannelsMap());
        setSettings(settings);
    }

    /**
     * Every channel must resolve to a band, or this throws. Map entries added before the failure
     * remain.
     */
    private void setChannels(Map<NmxField, BandId> channels)
        throws RetrievalException
    {
        List<BandId> bandIds = new ArrayList<BandId>();
        final GlobalMetadata globalMetadata = getGlobalMetadata();

        for (Map.Entry<NmxField, BandId> entry : channels.entrySet())
        {
            BandId bandId = entry.getValue();
            if (bandId == null)
            {
                bandId = m_bandChannelMap.get(entry.getKey());
            }
            if (bandId == null)
            {
                // Falls back to a metadata lookup when the settings gave no band.
                bandId = determineBandForChannel(entry.getKey(), globalMetadata);
            }

            if (bandId == null)
            {
                throw new RetrievalException("Failed to find band id from channel " + entry.getKey());
            }


            m_bandChannelMap.put(entry.getKey(), bandId);
            bandIds.add(bandId);
        }

        setBandIds(bandIds);
    }

    /**
     * Tries to decode a time-series band from the field itself first, and consults metadata only
     * when that yields null.
     */
    protected BandId determineBandForChannel(NmxField nmxField, Metadata metadata)
    {
       BandId bandId = BandId.getTimeSeriesBandId(nmxField);
       if (bandId != null)
       {
           return bandId;
       }

        return DataAvailabilityHelper.getBandForChannel(nmxField, metadata);
    }

    /**
     * Processes the packet and, for the first packet, fires <code>beforeStreamingFirstPacket</code>.
     */
    @Override
    public void processPacket(NPPacket packet)
    {
        // The first-packet hook runs before the base class handles the packet.
        processFirstPacket(packet);
        super.processPacket(packet);
    }

    /**
     * Checks if this is the first packet and if so, fires the <code>beforeStreamingFirstPacket</code>
     */
    protected void processFirstPacket(NPPacket packet)
    {
        if ( !isFirstPacket())
        {
            setFirstPacket(true);
            beforeStreamingFirstPacket(packet);
        }
    }

    /**
     * This method is called before processing the first packet
     * the default is to do nothing.
     *
     * Sub-classes should override this method to provide initial packet specific processing eg,
     * writing a file header
     */
    public void beforeStreamingFirstPacket(NPPacket packet)
    {
        return;
    }

    /**
     * Sub-classes should override this method to initialise which can be dependent on the user selected
     * retrieval settings. This method will be called from <code>setRetrievalSettings(RetrievalSettings)</code>
     */
    protected void setSettings(RetrievalSettings settings)
    {
        return;
    }

    public void setScnlTable(ScnlTable scnlTable)
    {
        m_scnlTable = scnlTable;
    }

    public ScnlTable getScnlTable()
    {
        return m_scnlTable;
    }

    public GlobalMetadata getGlobalMetadata()
    {
        if (m_globalMetadata == null)
        {
            return MetadataFinder.getGlobal();
        }
        else
        {
            return m_globalMetadata;
        }
    }

    // Are we on our first packet of data? Used in the <code>processPacket</code> method
    private boolean isFirstPacket()
    {
        return m_firstPacket;
    }

    // Set the state of if we are on our first packet of data or not
    private void setFirstPacket(boolean firstPacket)
    {
        m_firstPacket = firstPacket;
    }

    /**
     * Requires setScnlTable() to have been called first. The table is tried with the time-series
     * channel, then with the band's own field. Failures throw and are not cached.
     */
    protected ChannelMapItem getChannelMapItem(BandId band)
        throws RetrievalException
    {
        ChannelMapItem channelMapItem = m_channelMapItemsCache.get(band);
        if (channelMapItem != null)
        {
            return channelMapItem;
        }

        NmxField channel = null;
        try
        {
            channel = getTimeSeriesChannelFromBandId(band, getGlobalMetadata());
        }
        catch (SchemaException ex)
        {
            // Only the message of the SchemaException is kept.
            throw new RetrievalException("Cannot determine time series channels for band: " + band + ": " + ex.getMessage());
        }
        channelMapItem = getChannelMapItemChannelName(channel);

        if (channelMapItem == null)
        {
            channelMapItem = getChannelMapItemChannelName(band.toField());
        }

        if (channelMapItem == null)
        {
            throw new RetrievalException("Unable to retrieve network name from map for channel: " + channel);
        }

        m_channelMapItemsCache.put(band, channelMapItem);
        return channelMapItem;
    }

    /**
     * Returns the network part of the SCNL
     *
     * @param bandId bandId for SCNL
     * @return the network for SCNL
     */
    protected String getNetworkNameFromMap(BandId bandId)
        throws RetrievalException
    {
        ChannelMapItem channelMapItem = getChannelMapItem(bandId);
        return channelMapItem.getNetwork();
    }

    /**
     * Returns the location part of the SCNL
     *
     * @param bandId bandId for SCNL
     * @return the location for SCNL
     */
    protected String getLocationFromMap(BandId bandId)
        throws RetrievalException
    {
        ChannelMapItem channelMapItem = getChannelMapItem(bandId);
        return channelMapItem.getLocation();
    }

    /**
     * Returns the time series channel of this band, using the global metadata
     * when the band id does not contain the channel name.
     *
     * @param bandId the band
     * @return the time series channel of this band
     * @throws SchemaException
     */
    public static NmxField getTimeSeriesChannelFromBandId(BandId bandId)
        throws SchemaException
    {
        // Always uses MetadataFinder.getGlobal(), never an instance's own global metadata.
        return getTimeSeriesChannelFromBandId(bandId, MetadataFinder.getGlobal());
    }

    /**
     * Uses the channel encoded in the band id when there is one. Otherwise it needs the
     * instrument's metadata, whose most recent model must have exactly one triple naming this
     * band. Zero matches or two or more both throw.
     */
    private static NmxField getTimeSeriesChannelFromBandId(BandId bandId, GlobalMetadata globalMetadata)
        throws SchemaException
    {
        // Is this a bandid that has the historical NMX band/chan as part of the name
        NmxField timeSeriesChannel = BandId.getTimeSeriesChannel(bandId);
        if (timeSeriesChannel == null)
        {
            // band id does not have the historical NMX channel name, thus the channel name is a manufactured channel.
            // Can only retrieve the channels related to this band ID.
            final InstrumentId instrumentId = bandId.getDataSource();
            final InstrumentMetadata instrumentMetadata = globalMetadata.getInstrumentMetadata(instrumentId);
            if (instrumentMetadata == null)
            {
                throw new SchemaException("No metadata for " + instrumentId + " so cannot get time series channel for " + bandId);
            }
            final BandId metaBandId = AbstractMetadata.getMetadataBandId(bandId);
            final RdfModelReadOnly rdfModel = instrumentMetadata.getMostRecentMetadata(metaBandId);
            RdfModel props = rdfModel.getWithPredicateObject(PredefinedTokens.NMX_TERMS_BAND, bandId.toField());
            if (props.size() != 1)
            {
                throw new SchemaException("BandId " + bandId + " should only have 1 channel; it has " + props.size()
                    + " channels.");
            }
            // The size check above guarantees exactly one triple, whose subject is the channel.
            Triple next = props.getTriples().iterator().next();
            NmxField fieldSubject = next.getSubjectField();
            timeSeriesChannel = fieldSubject;
        }
        return timeSeriesChannel;
    }

    /**
     * Returns the channel part of the SCNL
     *
     * @param bandId the bandId for SCNL
     * @return the channel for SCNL
     */
    protected String getChannelNameFromMap(BandId bandId)
        throws RetrievalException
    {
        ChannelMapItem channelMapItem = getChannelMapItem(bandId);
        return channelMapItem.getChannel();
    }

    /**
     * Returns the station part of the SCNL
     *
     * @param bandId the bandId for SCNL
     * @return the station for SCNL
     */
    protected String getStationNameFromMap(BandId bandId)
        throws RetrievalException
    {
        ChannelMapItem channelMapItem = getChannelMapItem(bandId);
        return channelMapItem.getStation();
    }

    /**
     * Returns null when the table has no entry for the channel.
     */
    private ChannelMapItem getChannelMapItemChannelName(NmxField channel)
    {
        return getScnlTable().get(channel);
    }

}
