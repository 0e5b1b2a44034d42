package ca.syberia.apollo.retrieval.binder;

import ca.syberia.apollo.core.acq.receiver.tcp.TcpReceiverLibrary;
import ca.syberia.apollo.retrieval.store.ResourceOwnerRetrieval;
import ca.syberia.binder.api.ChannelRecord;
import ca.syberia.binder.api.CoreBinder;
import ca.syberia.binder.api.InstrumentRecord;
import ca.syberia.binder.api.StationRecord;
import ca.syberia.binder.core.memory.MemoryBinder;
import ca.syberia.binder.services.BinderConfigurationReadOnly;
import ca.syberia.binder.services.BinderService;
import ca.syberia.cfg.ConfigServiceFinder;
import ca.syberia.cfg.notification.ResourceValueObserver;
import ca.syberia.cfg.templates.TemplateOwnerObserver;
import ca.syberia.field.BandId;
import ca.syberia.field.IndexedToken;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.geographic.Position;
import ca.syberia.meta.MetadataFinder;
import ca.syberia.rdf.RdfModelReadOnly;
import ca.syberia.util.GlobalServiceLocator;
import ca.syberia.util.Log;
import ca.syberia.util.StringHelper;
import ca.syberia.util.channelpath.ChannelPath;
import ca.syberia.util.channelpath.StationPath;
import ca.syberia.util.datetime.Epoch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds an in-memory binder for the retrieval station. Every record shares one StationRecord with
 * the default network and station codes and no position. Each instrument's channels are named from
 * the retrieval configuration.
 */
public class RetrievalBinderService implements BinderService
{
    private CoreBinder m_binder;

    /**
     * The constructor is protected, so instances come from here or a subclass. This registers the
     * instance with GlobalServiceLocator for initialisation.
     */
    public static RetrievalBinderService create()
    {
        RetrievalBinderService sl = new RetrievalBinderService();
        GlobalServiceLocator.registerServiceForInit(sl);
        return sl;
    }

    protected RetrievalBinderService()
    {
        // to force it is created only from the create method of this class
    }

    @Override
    public String getServiceName()
    {
        return Log.getSimpleName(getClass());
    }


    @Override
    public void init()
    {
        UpdateBinderWhenConfigChanges l = new UpdateBinderWhenConfigChanges();
        // listen out for any changes to the retrieval resource
        ConfigServiceFinder.get().addAsynchronousAcceptObserverByName(
            PredefinedTokens.RESOURCE_RETRIEVAL, l);

        // in addition, listen out for any changes to the TCP receivers
        // as well, as these can alter the channel --> instrument relationship

        NmxField tcpReceivers = ConfigServiceFinder.get().getResourceByName(
            TcpReceiverLibrary.TCP_RECEIVER_RESOURCE_URI);
        // listen to tcp receiver additions/deletions
        ConfigServiceFinder.get().addTemplateOwnerObserver(
            tcpReceivers, l, false);
    }


    @Override
    public void initAfterSystemStartupComplete()
    {
    }

    /**
     * A retrieval value change, a TCP receiver entry coming into use, or a receiver deletion each
     * rebuild the binder. A bare entryAdded does nothing until that entry is used.
     */
    final class UpdateBinderWhenConfigChanges implements ResourceValueObserver, TemplateOwnerObserver
    {
        @Override
        public void resourceValueChanged(
            NmxField resource, NmxField oldValue, NmxField newValue)
        {
            update();
        }

        @Override
        public void newEntryToUse(NmxField owner, NmxField entry)
        {
            update();
        }

        @Override
        public void entryAdded(NmxField owner, NmxField entry)
        {
        }

        @Override
        public void entryDeleted(NmxField owner, NmxField entry, RdfModelReadOnly rdfModel)
        {
            update();
        }
    }

    /**
     * Rebuilds the whole binder from the current configuration. m_binder is reassigned only after
     * the new MemoryBinder is constructed.
     */
    protected void update()
    {
        Set<ChannelRecord> channelRecords = getChannelRecords(getInstruments());
        m_binder = new MemoryBinder(null, channelRecords);
    }

    /**
     * To allow subclasses to dictate what instruments should be bound.
     * @return the instruments to add into the binder
     */
    protected Collection<InstrumentId> getInstruments()
    {
        return Collections.singleton(MyInstrumentId.get());
    }


    @Override
    public CoreBinder getBinder()
    {
        // Builds lazily on first use, in case no configuration change has triggered update yet.
        if (m_binder == null)
        {
            update();
        }
        return m_binder;
    }

    @Override
    public BinderConfigurationReadOnly getBinderConfiguration()
    {
        return null;
    }

    @Override
    public String getLastError()
    {
        return null;
    }

    /** 
     * Finds all the channel records for this particular station
     * 
     * @param instruments
     * @return returns the list of channel records that are defined in the binder configuration
     */
    public Set<ChannelRecord> getChannelRecords(Collection<InstrumentId> instruments)
    {
        // typically there will be 7 channels from one instrument
        // 6 from the timeseries channels and 1 from the SOH / TRANQUIL.
        Set<ChannelRecord> channelRecords =
            new HashSet<ChannelRecord>(instruments.size() * 7);

        StationPath stationPath = new StationPath(
            getDefaultNetworkCode(),
            getDefaultStationCode());

        // All records built below share this single station record.
        StationRecord stationRecord = new StationRecord(
            stationPath, Position.NULL_POSITION,
            getDefaultNetworkCode(), getDefaultStationCode());

        // find the channels for all the specified instruments
        Collection<NmxField> channels =
            new ArrayList<NmxField>(instruments.size() * 6);

        for (InstrumentId instrument : instruments)
        {
            // Only time-series channels are gathered here. SOH records are added per instrument
            // afterwards.
            channels.addAll(MetadataFinder.getGlobal().
                getInstrumentMetadata(instrument).
                getChannels(PredefinedTokens.NMX_TYPE_TIME_SERIES, null));
        }

        // when there are multiple instruments, the location and channel names
        // need to be modified based on the index offset of the instruments
        Map<InstrumentId, Integer> indexOffsets = getIndexOffsets(instruments);

        // Paths are computed once for the channels of all instruments. The loop below keeps each
        // instrument's own channels by matching the channel prefix.
        Map<NmxField, ChannelPath> defaultChannelPaths = getDefaultChannelPaths(channels);

        for (InstrumentId instrument : instruments)
        {
            InstrumentRecord instrumentRecord = new InstrumentRecord(instrument);
            // Non-digitizers get no time-series records, only what addNonTimeSeriesRecords adds.
            if (InstrumentId.isDigitizer(instrument))
            {
                for(Map.Entry<NmxField, ChannelPath> entry : defaultChannelPaths.entrySet())
                {
                    ChannelPath channelPath = entry.getValue();
                    if (entry.getKey().getPrefix().equals(instrument))
                    {
                        // The record keeps the channel's own time-series index. The instrument
                        // offset only shifts the location and channel codes in its path.
                        int channelIndex = BandId.getTimeSeriesIndexFromChannel(entry.getKey());

                        ChannelRecord cr =
                          new ChannelRecord.Builder(
                            stationRecord, channelPath, channelIndex,
                            new Epoch(0d)).
                              setInstrument(instrumentRecord).
                              build();

                        channelRecords.add(cr);
                    }
                }
            }
            addNonTimeSeriesRecords(channelRecords, stationRecord, indexOffsets, instrument, instrumentRecord);
        }

        return channelRecords;
    }

    /**
     * Subclasses can override to add the SOH channels as is relevant to the environment
     * @param channelRecords
     * @param stationRecord
     * @param indexOffsets
     * @param instrument
     * @param instrumentRecord
     */
    protected void addNonTimeSeriesRecords(Set<ChannelRecord> channelRecords,
                                           StationRecord stationRecord,
                                           Map<InstrumentId, Integer> indexOffsets,
                                           InstrumentId instrument,
                                           InstrumentRecord instrumentRecord)
    {
        // Adding 1 to the instrument's offset gives its first channel index, so SOH lands on the
        // same location as its time series. Offset 0 gives channel 1 and location 0; offset 3
        // gives channel 4 and location 1.
        channelRecords.addAll(getSohChannelRecords(stationRecord, instrumentRecord,
                getLocationIndex(indexOffsets.get(instrument) + 1)));
    }

    /**
     * Returns the channel records corresponding to the SOH for a particular
     * location
     *
     * @param stationRecord
     * @param instrumentRecord
     * @param locationIndex
     * @return the ChannelRecord corresponding to the requested location
     */
    public Collection<ChannelRecord> getSohChannelRecords(StationRecord stationRecord,
                                                         InstrumentRecord instrumentRecord,
                                                         int locationIndex)
    {
        Set<ChannelRecord> channelRecords = new HashSet<ChannelRecord>(3);
        String networkCode = getDefaultNetworkCode();
        String stationCode = getDefaultStationCode();

        String locationAndSohChannelCode = getLocationChannelCode(locationIndex,
                PredefinedTokens.RESOURCE_RETRIEVAL_SOHCODE, ResourceOwnerRetrieval.DEFAULT_SOH_CODES);
        String[] locationAndSohChannelCodeParts = getLocationAndChannelCode(locationAndSohChannelCode);

        ChannelPath channelPath = new ChannelPath(networkCode, stationCode,
                locationAndSohChannelCodeParts[0],
                locationAndSohChannelCodeParts[1]);
        // Every SOH record uses channel index 1000 and starts at epoch 0, like the time-series
        // records.
        ChannelRecord cr =
            new ChannelRecord.Builder(
                stationRecord, channelPath, 1000,
                new Epoch(0d)).
                  setInstrument(instrumentRecord).
                  build();
        channelRecords.add(cr);
        return channelRecords;
    }

    protected String[] getLocationAndChannelCode(String locationAndChannelCode)
    {
        String[] locationAndSohChannelCodeParts = StringHelper.split(locationAndChannelCode, '.');
        // For example, "LOC.CHN" gives {"LOC", "CHN"} and "CHN" gives {"", "CHN"}. Callers read
        // only parts 0 and 1.
        if (locationAndSohChannelCodeParts.length == 1)
        {
            // no location code was given, so the single part is the channel code
            locationAndSohChannelCodeParts = new String[] {"", locationAndSohChannelCodeParts[0]};
        }
        return locationAndSohChannelCodeParts;
    }

    protected String getLocationChannelCode(int zeroBasedLocationIndex, NmxField baseIdentifier,
            NmxField[] defaultValues)
    {
        // Location 0 reads the base resource, and later locations read the indexed one. The
        // defaults array uses the same zero-based index, so an unconfigured location past its end
        // throws ArrayIndexOutOfBoundsException.
        NmxField resourceName = zeroBasedLocationIndex == 0 ? baseIdentifier :
                IndexedToken.get(baseIdentifier, zeroBasedLocationIndex);
        NmxField soh = ConfigServiceFinder.get().getValueByName(resourceName);
        if (soh == null)
        {
            // no value configured for this resource, fall back to the default
            soh = defaultValues[zeroBasedLocationIndex];
        }
        return soh.toString();
    }

    /**
     * Returns the location name associated to the specified channel index.
     *
     * @param channelIndex
     * @return the location name associated to the specified channel index.
     */
    public String getDefaultLocationCode(int channelIndex)
    {
        int locationIndex = getLocationIndex(channelIndex);
        // The indexed token here uses locationIndex + 1, so location 1 reads index 2.
        NmxField token = locationIndex == 0 ? PredefinedTokens.RESOURCE_RETRIEVAL_LOCATIONNAME :
                IndexedToken.get(PredefinedTokens.RESOURCE_RETRIEVAL_LOCATIONNAME, locationIndex + 1);
        NmxField locationCodeRes = ConfigServiceFinder.get().getValueByName(token);
        if (locationCodeRes == null)
        {
            locationCodeRes = ResourceOwnerRetrieval.DEFAULT_LOCATION_CODES[locationIndex];
        }
        return locationCodeRes.getString();
    }

    public int getLocationIndex(int channelIndex)
    {
        // Indices above 100 map onto the same locations as those from 1. Channels 1-3 and 101-103
        // give location 0; 4-6 and 104-106 give location 1.
        int zeroBasedIndex = channelIndex > 100 ? channelIndex - 100 - 1 : channelIndex - 1;
        return zeroBasedIndex / 3;
    }

    final protected String getDefaultStationCode()
    {
        return ResourceOwnerRetrieval.getDefaultStationCode();
    }

    final protected String getDefaultNetworkCode()
    {
        return ResourceOwnerRetrieval.getDefaultNetworkCode();
    }

    /**
     * Finds the default NMX 2.0 channel path that is to be used by each of the given NMX fields.
     * This makes the assumption that all time series channels belong to a digitizer
     * and therefore have a band id.
     *
     * @param channels
     * @return default value of the ChannelPath for each of the channels
     */
    public Map<NmxField, ChannelPath> getDefaultChannelPaths(Collection<NmxField> channels)
    {
        Map<NmxField, ChannelPath> channelPaths =
            new LinkedHashMap<NmxField, ChannelPath>(channels.size());
        Map<NmxField, InstrumentId> channelIdInstruments =
            new HashMap<NmxField, InstrumentId>(channels.size());

        // depending on whether there are multiple instruments, there may
        // need to be an index offset. This will depend on the order of
        // the instrument ids.
        Map<InstrumentId, Integer> indexOffsets =
            getIndexOffsets(channels, channelIdInstruments);

        String networkCode = getDefaultNetworkCode();
        String stationCode = getDefaultStationCode();

        for (NmxField channelId : channels)
        {
            int oneBasedChannelIndex = BandId.getTimeSeriesIndexFromChannel(channelId);
            // A band index of 0 falls back to the channel's index in the RDF model.
            oneBasedChannelIndex = oneBasedChannelIndex == 0 ?
                    MetadataFinder.getGlobal().getRdfModel().getIndex(channelId) :
                    oneBasedChannelIndex;

            InstrumentId instrumentId = channelIdInstruments.get(channelId);
            // getIndexOffsets stored the instrument of every channel, so this lookup always has an
            // entry to unbox.
            int indexOffset = indexOffsets.get(instrumentId);

            // For example, channel 2 of the second-ranked instrument becomes 2 + 3 = 5, which is
            // location (5 - 1) / 3 = 1.
            int actualChannelIndex = oneBasedChannelIndex + indexOffset;

            String channelCode = ResourceOwnerRetrieval.
                getDefaultChannelCode(actualChannelIndex);
            String locationCode = getDefaultLocationCode(actualChannelIndex);

            ChannelPath channelPath = new ChannelPath(
                networkCode, stationCode, locationCode, channelCode);
            channelPaths.put(channelId, channelPath);
        }

        return channelPaths;
    }

    /**
     * Returns an index offset map for each instrument.
     * The offsets are determined by first finding the instruments the given
     * channels belong to and then ordering those instruments to determine the offset.
     *
     * @param channels the timeseries channels
     * @param channelInstruments map which needs to be preloaded with the channelId to instrument mapping
     * @return the index offset to be added to a timeseries index
     */
    private static Map<InstrumentId, Integer> getIndexOffsets(
        Collection<NmxField> channels,
        Map<NmxField, InstrumentId> channelInstruments)
    {
        // Duplicate instruments collapse into one. channelInstruments is filled as a side effect,
        // so the caller must pass a writable map.
        Collection<InstrumentId> instrumentIds = new HashSet<InstrumentId>(channels.size() / 3);

        for (NmxField channelField : channels)
        {
            InstrumentId instrumentId = MetadataFinder.getGlobal().getInstrumentIdForResource(channelField);
            channelInstruments.put(channelField, instrumentId);
            instrumentIds.add(instrumentId);
        }

        return getIndexOffsets(instrumentIds);
    }


    /**
     * Returns the offsets to be applied to the default channel index to get the actual
     * channel index and therefore channel name, for each of the instruments.
     *
     * If there are multiple instruments, then they are sorted by serial number, with
     * instruments of model 13 placed last, and the label index is offset based on how
     * many instruments come before them. For example, with three instruments the first
     * would have 0, the second 3 and the third 6.
     *
     * @param instruments
     * @return the channel index offset for these particular instruments. All the values will be a multiple of 3
     */
    private static Map<InstrumentId, Integer> getIndexOffsets(
        Collection<InstrumentId> instruments)
    {

        // With zero or one instrument no sorting is needed: one instrument gets offset 0, and none
        // gives an empty map.
        if (instruments.size() > 1)
        {
            List<InstrumentId> instrumentIds =
                new ArrayList<InstrumentId>(instruments);
            // Collections.sort is stable, so instruments with equal serials and the same model-13
            // status keep their input order.
            Collections.sort(instrumentIds, new Comparator<InstrumentId>()
            {
                @Override
                public int compare(InstrumentId obj1, InstrumentId obj2)
                {
                    // instruments of model 13 are sorted after all others
                    if (obj1.getModel() != 13 && obj2.getModel() == 13)
                    {
                        return -1;
                    }
                    else if (obj1.getModel() == 13 && obj2.getModel() != 13)
                    {
                        return 1;
                    }

                    int serial1 = obj1.getSerial();
                    int serial2 = obj2.getSerial();
                    if (serial1 == serial2)
                    {
                        return 0;
                    }
                    else if (serial1 > serial2)
                    {
                        return 1;
                    }
                    else
                    {
                        return -1;
                    }
                }
            });
            instruments = instrumentIds;
        }

        Map<InstrumentId, Integer> indexOffsets = new HashMap<InstrumentId, Integer>();
        // note an increment of 3 because there are 3 timeseries channels at each of the locations
        int indexOffset = 0;
        for (InstrumentId instrumentId : instruments)
        {
            indexOffsets.put(instrumentId, indexOffset);
            // For example, three instruments get offsets 0, 3 and 6.
            indexOffset += 3;
        }
        return indexOffsets;
    }

}
