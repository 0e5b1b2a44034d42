package ca.syberia.apollo.core.status;

import ca.syberia.apollo.core.ApolloServiceLocator;
import ca.syberia.apollo.core.TimedTriples;
import ca.syberia.apollo.core.channeldata.ChannelDataGuru;
import ca.syberia.apollo.core.channeldata.ChannelInfo;
import ca.syberia.apollo.core.channeldata.DataGuruFinder;
import ca.syberia.apollo.core.meta.MyMetadata;
import ca.syberia.apollo.core.ui.DisplayFormatter;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxSchema;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.meta.InstrumentMetadata;
import ca.syberia.rdf.MetaBundle;
import ca.syberia.rdf.RdfModel;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.apollo.core.status.IncompatibleUnitsException;
import ca.syberia.store.exception.StoreException;
import ca.syberia.util.BufferedConsumer;
import ca.syberia.util.DateFormats;
import ca.syberia.util.Log;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Fetches and caches state-of-health (SOH) data.
 *
 */
public abstract class AbstractStatusManager implements StatusManager {
   /** How frequently the triples are refreshed per payload. */
   static final int REFRESH_RATE = 5000;

   /** How frequently the estimated store time remaining is refreshed. */
   static final int STORE_REFRESH_RATE = 60 * 1000;

   // Fill the color map
   protected HashMap m_severityToColorMap = new HashMap();
   {
      m_severityToColorMap.put(NmxSchema.TERMS_SEVERITY_ERROR, "#FF0000");          // Red for error
      m_severityToColorMap.put(NmxSchema.TERMS_SEVERITY_WARNING, "#FFFF00");        // Yellow for warning
      m_severityToColorMap.put(NmxSchema.TERMS_SEVERITY_OK, "#00FF00");     // Green for OK
   }

   /**
    *  The instrument ID of the station for this StatusManager.
    */
   private NmxField m_instrument;

   /**
    *  The Gateway to the source of the SOH (triples) information.
    */
   private final StatusGateway m_gateway;

   /**
    *  A Map of the cached DataValue objects that represent the
    *  status information on screen.
    */    
   private final HashMap m_sohDataCache = new HashMap();

   /**
    * A Map from a Payload (NmxField) to the last received (slice of) triples.
    * The values are the TimedTriples that contain the triples from the payload
    * and the time when those triples were received.</br>
    * The key is the number of the payload.
    */
   private final HashMap m_timedTriplesMap = new HashMap();

   /**
    * A cache of the channel value by type and type index.
    */
   private final HashMap m_typeChannelMap = new HashMap();

   /**
    * A cache of the payload name by channel.
    */
   private final HashMap m_channelPayloadMap = new HashMap();

   private StatusUpdater m_updater;

   /**
    * The metadata modification time at which the caches were last reset.
    */
   private long m_metadataModificationTime = 0;

   private final HashMap m_gpsSatelliteCache = new HashMap(12);

   /**
    * The amount of time estimated until the store is full.
    */
   private long m_storeTimeRemaining = 0;

   /**
    * The last time the store timeRemaining was updated.
    */
   private long m_storeTimeRemainingLastUpdate = Long.MIN_VALUE;

   /**
    * Construct an AbstractStatusManager object
    *
    * @param instrument the instrument ID
    * @param gateway the gateway to get triples from
    */
   public AbstractStatusManager(final NmxField instrument, final StatusGateway gateway) {
      // A null instrument is allowed here; getInstrument() then fetches it from the service
      // locator on first use.
      m_instrument = instrument;
      m_gateway = gateway;
   }

   private ChannelDataGuru getDataGuru() {
      return DataGuruFinder.get();
   }

   /**
    * The -1 indexes mean "any index" for both the channel type and the store parent type, as in
    * the getSohDataValue docs.
    */
   protected ChannelInfo getStoreTimeLeft() {
      NmxField timeLeft = MyMetadata.get().getChannel(
              PredefinedTokens.NMX_TYPE_STORE_TIME_LEFT, -1,
              PredefinedTokens.NMX_TYPE_STORE, -1);
      return getDataGuru().getValue((InstrumentId) getInstrument(), timeLeft);
   }

   protected ChannelInfo getStoreSize() {
      NmxField timeLeft = MyMetadata.get().getChannel(
              PredefinedTokens.NMX_TYPE_BYTESIZE, -1,
              PredefinedTokens.NMX_TYPE_STORE, -1);
      return getDataGuru().getValue((InstrumentId) getInstrument(), timeLeft);
   }

   protected ChannelInfo getStorePercentageUsed() {
      NmxField timeLeft = MyMetadata.get().getChannel(
              PredefinedTokens.NMX_TYPE_PERCENTAGE, -1,
              PredefinedTokens.NMX_TYPE_STORE, -1);
      return getDataGuru().getValue((InstrumentId) getInstrument(), timeLeft);
   }

   public String getTimeLeft() {
      ChannelInfo info = getStoreTimeLeft();
      if (info == null) {
         // Returns "N/A" when the data guru has no value for the channel, or when the value cannot
         // be given in days.
         return new String("N/A");
      }
      try {
         return new StringBuffer().append(
                 info.getValueInUnits(PredefinedTokens.NMX_UNIT_DAYS))
                 .append(" d").toString();
      } catch (IncompatibleUnitsException e) {
         return new String("N/A");
      }
   }

   /**
    * Both the size and the percentage channels must have values, or the result is "N/A". The
    * output is the percentage, then " % ", then the size in gigabytes, then " GB".
    */
   public String getStoreSizeAndPercentage() {
      ChannelInfo info = getStoreSize();
      ChannelInfo percentage = getStorePercentageUsed();
      String defValue = new String("N/A");
      if (info == null || percentage == null) {
         return defValue;
      }
      try {
         return new StringBuffer().append(percentage.getValue().toString()).
                 append(" % ").append(
                 info.getValueInUnits(
                 PredefinedTokens.NMX_UNIT_GIGABYTES)).
                 append(" GB").toString();
      } catch (IncompatibleUnitsException e) {
         return defValue;
      }
   }

   /**
    * The estimated time remaining in the default store, sampled
    * every {@link #STORE_REFRESH_RATE}.
    *
    * @return the formatted time remaining in the store,
    */
   public String getEstimatedTimeRemainingInStore() {
      long now = System.currentTimeMillis();
      // The Long.MIN_VALUE sentinel needs this explicit check. now - Long.MIN_VALUE overflows to a
      // negative number, so the age test alone would never pass on the first call.
      if (m_storeTimeRemainingLastUpdate == Long.MIN_VALUE
              || (now - m_storeTimeRemainingLastUpdate) > STORE_REFRESH_RATE) {
         try {
            m_storeTimeRemaining = ApolloServiceLocator.getServiceLocator()
                    .getStoreRegistry().getDefaultStore().getEstimatedTimeRemaining();
            // The timestamp only moves on success, so after a failure the store is queried again
            // on the next call rather than after 60 s.
            m_storeTimeRemainingLastUpdate = now;
         } catch (StoreException e) {
            // Set the time to 0
            m_storeTimeRemaining = 0;
            return "N/A";
         } catch (Exception e) {
            // Other failures leave the previous estimate and timestamp in place and show "N/A" for
            // this call only.
            return "N/A";
         }
      }
      return DisplayFormatter.formatAsTimeDuration(m_storeTimeRemaining, 1);
   }

   public String getTime() {
      return DateFormats.getISO8601NoZone().format(System.currentTimeMillis());
   }

   protected String formatAsTime(final long time) {
      // Zero and negative times are shown as "N/A" rather than formatted. The value is taken as
      // milliseconds.
      if (time > 0) {
         try {
            return DisplayFormatter.formatAsTime(time, PredefinedTokens.NMX_UNIT_MILLISECONDS);
         } catch (IncompatibleUnitsException e) {
            Log.error(this, 87, "Could not format time " + time, e);
            return "N/A";
         }
      } else {
         return "N/A";
      }
   }

   private String getColor(final TriplesBundle metaTriples) {
      String answer;
      if (metaTriples == null) {
         // A missing metadata bundle is shown in the same yellow as an unknown severity.
         answer = "#FFFF00";             // Yellow
      } else {
         answer = getStatusColorForSeverity(metaTriples);
      }
      return answer;
   }

   private String getStatusColorForSeverity(final TriplesBundle metaTriples) {
      // See if it has a severity field
      final NmxField status = getFirstObjectForPredicate(metaTriples,
              PredefinedTokens.NMX_TERMS_SEVERITY);

      // Grab the color from the map and return it
      String answer = (String) m_severityToColorMap.get(status);

      if (answer == null) {
         // No color found, send default
         answer = "#FFFF00";
      }

      return answer;
   }

   public String getHtmlMessageForResource(final NmxField resourceType, final NmxField parentResourceType,
           final String resourceLabel, final String defaultLabel) {
      final DataValue sohValue = getSohDataValue(resourceType, -1, parentResourceType, -1);
      if (sohValue != null) {
         final MetaBundle metadata = getMetadataForSohDataValue(sohValue);

         if (metadata != null) {
            // The label falls back to resourceLabel, so a bundle without rdf:label produces
            // resourceLabel twice, separated by a space.
            return new StringBuffer().append(resourceLabel)
                    .append(" ")
                    .append(getLabel(metadata, resourceLabel)).
                    toString();
         }
      }
      return defaultLabel;
   }

   protected ChannelInfo getDataValueForEthernet() {
      NmxField networkChannel = MyMetadata.get().getChannel(
              PredefinedTokens.NMX_TYPE_ETHERNET, -1, PredefinedTokens.NMX_TYPE_CONTROLLER, -1);
      return getDataGuru().getValue((InstrumentId) getInstrument(), networkChannel);
   }

   private NmxField getValuesForEthernet() {
      ChannelInfo channel = getDataValueForEthernet();
      if (channel == null) {
         return null;
      }
      return channel.getValue();
   }

   /**
    * Return the label of the Network channel
    *
    * @return the label.
    */
   public String getHtmlMessageForEthernet() {
      MetaBundle meta = ApolloServiceLocator.getServiceLocator()
              .getMetadata().getMetadataTriples(getValuesForEthernet());
      if (meta == null) {
         return "Unknown?";
      }
      return getLabel(meta, "Unknown?");
   }

   /**
    * Get the HTML color for the ethernet channel.
    * The HTML color is obtained by mapping the severity to one of three colors.
    * <UL>
    * <LI>Green for severity:OK
    * <LI>Red for severity:error
    * <LI>Yellow for severity:warning or not found
    * </UL>
    */

   public String getHtmlColorForEthernet() {
      MetaBundle meta = ApolloServiceLocator.getServiceLocator().getMetadata().getMetadataTriples(getValuesForEthernet());
      return getColor(meta);
   }

   /**
    * Get the HTML color for a given resource.
    * The HTML color is obtained by mapping the severity to one of three colors.
    * <UL>
    * <LI>Green for severity:OK
    * <LI>Red for severity:error
    * <LI>Yellow for severity:warning or not found
    * </UL>
    */

   public String getHtmlColorForResource(final NmxField resourceType, final NmxField parentResourceType) {
      final DataValue sohValue = getSohDataValue(resourceType, -1, parentResourceType, -1);
      final TriplesBundle metaTriples = getMetadataForSohDataValue(sohValue);
      return getColor(metaTriples);
   }

   /**
    * Returns defaultLabel when there is no rdf:label triple, or when its object has no string.
    */
   private String getLabel(final MetaBundle triples, final String defaultLabel) {
      final NmxField labelField = getFirstObjectForPredicate(triples,
              PredefinedTokens.RDF_LABEL);
      String answer = labelField == null ? null : labelField.getString();
      if (answer == null) {
         answer = defaultLabel;
      }

      return answer;
   }

   /**
    * Only the first triple with the predicate is used, in the order of the collection's iterator.
    * Returns null when there is none.
    */
   private NmxField getFirstObjectForPredicate(final TriplesBundle triples, final NmxField predicate) {
      NmxField answer = null;
      final Collection predicateTriples = triples.getWithPredicate(predicate).getTriples();

      if (predicateTriples.size() > 0) {
         final Triple theStatusTriple = (Triple) predicateTriples.iterator().next();

         answer = theStatusTriple.getObjectField();
      }

      return answer;
   }

   /**
    * This method gets the metadata bundle for the value of the given
    * data value.
    *
    * @param theDataValue the object to get metadata for
    * @return the metadata
    */
   private MetaBundle getMetadataForSohDataValue(final DataValue theDataValue) {
      if (theDataValue == null) {
         return null;
      }
      NmxField valueObject = theDataValue.getValue();
      if (valueObject == null) {
         return null;
      }
      return MyMetadata.get().getMetadataTriples(valueObject);
   }

   private NmxField getChannel(final NmxField type, final int typeIndex,
           final NmxField parentType, final int parentTypeIndex) {
      try {
         final TypeChannelMapKey key = new TypeChannelMapKey(type, typeIndex, parentType, parentTypeIndex);
         // Results from MyMetadata, including null, are cached until the next metadata reset. A
         // cached null reads as a miss, so such keys are looked up again on every call.
         NmxField channel = (NmxField) m_typeChannelMap.get(key);
         if (channel == null) {
            channel = MyMetadata.get().getChannel(type, typeIndex, parentType,
                    parentTypeIndex);
            m_typeChannelMap.put(key, channel);
         }
         return channel;
      } catch (StoreException e) {
         // Lookup failures are reported as null, which callers treat as "not found".
         return null;
      }
   }

   /**
    * Get the DataValue representing the state of the first
    * data value matching the given type and parent type and indexes.
    *
    * @param type The nmx:Type of the data to get.
    * @param typeIndex The nmx:TypeIndex of the data to get or -1 to ignore.
    * @param parentType The nmx:ParentType of the data to get.
    * @param parentTypeIndex The nmx:ParentTypeIndex of the data to get.
    * or -1 to ignore.
    * @return the DataValue, or <CODE>null</CODE> if not found
    */
   public synchronized DurationSohDataValue getDurationSohDataValue(final NmxField type, final int typeIndex,
           final NmxField parentType, final int parentTypeIndex) {
      checkMetadataTime();
      final NmxField channel = getChannel(type, typeIndex, parentType, parentTypeIndex);
      if (channel == null) {
         return null;
      }
      return getDurationSohDataValue(channel, false);
   }

   /**
    * Shares m_sohDataCache with getSohDataValue and getSohDataMap, and the entry is cast to this
    * method's type. A given channel must therefore only be requested through one of these kinds.
    */
   private DurationSohDataValue getDurationSohDataValue(final NmxField channel, boolean now) {
      DurationSohDataValue data = (DurationSohDataValue) m_sohDataCache.get(channel);
      final long currentTime = System.currentTimeMillis();
      // An existing entry already knows its payload, so the channel-to-payload lookup is only
      // needed on a cache miss.
      final NmxField payloadName = (data == null ? getPayloadName(channel) : data.getPayloadName());

      if (payloadName != null
              && (data == null
              || now
              || (currentTime - data.getLastUpdateTimeInMillis()) > REFRESH_RATE)) {
         final TimedTriples timedTriples = getSohTriples(payloadName, now);
         if (timedTriples != null) {
            final TriplesBundle triples = getTriples(timedTriples);
            // Empty or missing triples leave the existing entry, if any, untouched and its
            // timestamp unchanged.
            if (triples != null && !triples.isEmpty()) {
               if (data == null) {
                  data = new DurationSohDataValue(MyMetadata.get(), triples, channel, payloadName,
                          timedTriples.getUpdateTime());
                  m_sohDataCache.put(channel, data);
               } else {
                  data.setTriples(triples, timedTriples.getUpdateTime());
               }
            }
         }
      }
      return data;
   }

   /**
    * The last time the SOH data for a given channel was received.
    */
   public synchronized long getTimeofSohData(final NmxField type, final int typeIndex, final NmxField parentType, final int parentTypeIndex) {
      // An unresolved channel is null. It matches no cache entry, so the result is -1.
      NmxField channel = getChannel(type, typeIndex, parentType, parentTypeIndex);
      return getLastUpdateTime(channel);
   }

   /**
    * Get the DataValue representing the state of the first
    * data value matching the given type and parent type and indexes.
    *
    * @param type The nmx:Type of the data to get.
    * @param typeIndex The nmx:TypeIndex of the data to get or -1 to ignore.
    * @param parentType The nmx:ParentType of the data to get.
    * @param parentTypeIndex The nmx:ParentTypeIndex of the data to get.
    * or -1 to ignore.
    * @return the DataValue, or <CODE>null</CODE> if not found
    */
   public synchronized DataValue getSohDataValue(final NmxField type, final int typeIndex,
           final NmxField parentType, final int parentTypeIndex) {
      return getSohDataValue(type, typeIndex, parentType, parentTypeIndex, false);
   }

   /**
    * Get the DataValue representing the state of the first
    * data value matching the given type and parent type and indexes.
    *
    * @param type The nmx:Type of the data to get.
    * @param typeIndex The nmx:TypeIndex of the data to get or -1 to ignore.
    * @param parentType The nmx:ParentType of the data to get.
    * @param parentTypeIndex The nmx:ParentTypeIndex of the data to get.
    * or -1 to ignore.
    * @param now true to force a retrieval of the data now, if it is not current.
    * @return the DataValue, or <CODE>null</CODE> if not found
    */
   public synchronized DataValue getSohDataValue(final NmxField type, final int typeIndex,
           final NmxField parentType, final int parentTypeIndex, final boolean now) {
      checkMetadataTime();
      final NmxField channel = getChannel(type, typeIndex, parentType, parentTypeIndex);
      if (channel == null) {
         return null;
      }
      // With now false and nothing cached, this returns null and only queues a background load. A
      // later call finds the loaded triples and builds the value.
      return getSohDataValue(channel, now);
   }

   public long getLastUpdateTime(final NmxField channel) {
      final DataValueImpl data = (DataValueImpl) m_sohDataCache.get(channel);
      if (data == null) {
         // -1 means nothing is cached for the channel, for example right after a metadata reset.
         return -1;
      }
      return data.getLastUpdateTimeInMillis();
   }

   /**
    * Get the a Map of the SOH data matching the given type and parent type and
    * indexes.
    *
    * @param typeNameField The nmx:Type of the data to get.
    * @param typeIndex The nmx:TypeIndex of the data to get or -1 to ignore.
    * @param parentTypeNameField The nmx:ParentType of the data to get.
    * @param parentTypeIndex The nmx:ParentTypeIndex of the data to get.
    * or -1 to ignore.
    * @return a Map of the data,  or <CODE>null</CODE> if not found.
    */
   public synchronized SohDataMap getSohDataMap(final NmxField typeNameField, final int typeIndex,
           final NmxField parentTypeNameField, final int parentTypeIndex) {
      return getSohDataMap(typeNameField, typeIndex, parentTypeNameField, parentTypeIndex, false);
   }

   /**
    * Get the a Map of the SOH data matching the given type and parent type and
    * indexes.
    *
    * @param typeNameField	The nmx:Type of the data to get.
    * @param typeIndex		The nmx:TypeIndex of the data to get or -1 to ignore.
    * @param parentTypeNameField The nmx:ParentType of the data to get.
    * @param parentTypeIndex	The nmx:ParentTypeIndex of the data to get.
    * or -1 to ignore.
    * @param now			If true force a load from the source else just retrieve the cached data.
    * Data that is too old is also reloaded.
    * @return a Map of the data,  or <CODE>null</CODE> if not found.
    */
   public synchronized SohDataMap getSohDataMap(final NmxField typeNameField, final int typeIndex,
           final NmxField parentTypeNameField, final int parentTypeIndex, final boolean now) {
      checkMetadataTime();
      final NmxField channel = getChannel(typeNameField, typeIndex, parentTypeNameField, parentTypeIndex);
      if (channel == null) {
         return null;
      }
      return getSohDataMap(channel, now);
   }

   /**
    * Make sure there is a corresponding data set below, and that it is loaded
    * @param channel The channel whose data you are looking for
    * @param now     Whether to reload that data now or leave it for later
    */
   private DataValueImpl getSohDataValue(final NmxField channel, boolean now) {
      DataValueImpl data = (DataValueImpl) m_sohDataCache.get(channel);
      final NmxField payloadName = (data == null ? getPayloadName(channel) : data.getPayloadName());
      final long currentTime = System.currentTimeMillis();

      if (payloadName != null
              && (data == null
              || now
              || (currentTime - data.getLastUpdateTimeInMillis()) > REFRESH_RATE)) {
         final TimedTriples timedTriples = getSohTriples(payloadName, now);
         if (timedTriples != null) {
            final TriplesBundle triples = getTriples(timedTriples);
            if (triples != null && !triples.isEmpty()) {
               if (data == null) {
                  data = new DataValueImpl(MyMetadata.get(), triples, channel, payloadName,
                          timedTriples.getUpdateTime());
                  m_sohDataCache.put(channel, data);
               } else {
                  data.setTriples(triples, timedTriples.getUpdateTime());
               }
            }
         }
      }

      return data;
   }

   /**
    * Make sure there is a corresponding data set below, and that it is loaded
    * @param channel The channel whose data you are looking for (an NmxField)
    * @param now     Whether to reload that data now or leave it for later
    */
   private SohDataMap getSohDataMap(final NmxField channel, boolean now) {
      SohDataMap data = (SohDataMap) m_sohDataCache.get(channel);
      final long currentTime = System.currentTimeMillis();
      final NmxField payloadName = (data == null ? getPayloadName(channel) : data.getPayloadName());

      if (payloadName != null
              && (data == null
              || now
              || (currentTime - data.getLastUpdateTimeInMillis()) > REFRESH_RATE)) {
         // Unlike the DataValue path, the entry is replaced by a new map on every refresh. When no
         // data or group is found, the null stored here makes the next call start again from the
         // payload lookup.
         data = getSohDataMap(channel, payloadName, now);
         m_sohDataCache.put(channel, data);
      }

      return data;
   }

   private NmxField getPayloadName(final NmxField channel) {
      try {
         NmxField payload = (NmxField) m_channelPayloadMap.get(channel);
         if (payload == null) {
            payload = MyMetadata.get().getPayloadForChannel(channel);
            m_channelPayloadMap.put(channel, payload);
         }
         return payload;
      } catch (StoreException e) {
         return null;
      }
   }

   /**
    * Any change in the metadata modification time, up or down, drops every cache. The first call
    * resets unless that time is 0. A StoreException keeps the current caches.
    */
   protected void checkMetadataTime() {
      try {
         final InstrumentMetadata metaManager = MyMetadata.get();
         if (m_metadataModificationTime != metaManager.getModificationTime()) {
            resetMetadataCaches(metaManager);
         }
      } catch (StoreException e) {
      }
   }

   private void resetMetadataCaches(final InstrumentMetadata metaManager) {
      if (Log.isDebug()) {
         Log.debug(this, 12, "Resetting metadata caches because metadata has been changed.");
      }
      // All four caches derive from metadata, so they are cleared together. The time is recorded
      // last, so a failure part way through leads to another reset.
      m_typeChannelMap.clear();
      m_channelPayloadMap.clear();
      m_gpsSatelliteCache.clear();
      m_sohDataCache.clear();
      m_metadataModificationTime = metaManager.getModificationTime();
   }

   /**
    * Builds a new SohDataMap for the channel's group from the latest triples of the payload.
    *
    * @param channel the channel whose group is used
    * @param payload the payload to get the latest data from
    * @param now whether to load the triples from the source now
    * @return the data map, or <CODE>null</CODE> if there is no data or no group
    */
   private SohDataMap getSohDataMap(final NmxField channel, final NmxField payload, final boolean now) {
      final TimedTriples timedTriples = getSohTriples(payload, now);

      if (timedTriples != null && timedTriples.getTriples() != null && !timedTriples.getTriples().isEmpty()) {
         // The map covers the channel's whole group. A channel with no group gives null even when
         // triples exist.
         final NmxField group = MyMetadata.get().getMetaBundle().getGroupForChannel(channel);
         if (group != null) {
            final SohDataMap sohData = new SohDataMap(MyMetadata.get(), group,
                    payload, timedTriples.getUpdateTime());
            sohData.setTriples(getTriples(timedTriples), timedTriples.getUpdateTime());
            return sohData;
         }
      }
      return null;
   }

   /**
    * This holds the outer instance's lock, and the background updater calls it too. A slow gateway
    * load therefore blocks the public synchronized getters meanwhile.
    */
   synchronized TimedTriples getSohTriples(final NmxField payload, final boolean now) {
      TimedTriples timedTriples = getCachedTriples(payload);
      // With now false this never loads. It returns whatever is cached, possibly null or stale,
      // and queues the payload for the updater thread.
      if (now) {
         long currentTime = System.currentTimeMillis();
         // Even when forced, triples younger than REFRESH_RATE are reused instead of reloaded.
         if (timedTriples == null
                 || (currentTime - timedTriples.getUpdateTime()) > REFRESH_RATE) {
            if (Log.isDebug()) {
               Log.debug(this, 9, "Loading Triples: " + payload.getString()
                       + "(" + payload.getNumber() + ") "
                       + (timedTriples == null ? -1 : currentTime - timedTriples.getUpdateTime())
                       + "ms since last refresh");
            }
            // The gateway result is cached even when it is null.
            timedTriples = loadSohTriples(payload);
         }
      } else {
         getUpdater().append(payload);
      }
      return timedTriples;
   }

   /**
    * The triples as a bundle, or null when there are none. A model that is not a bundle is copied
    * into one.
    */
   private static TriplesBundle getTriples(final TimedTriples timedTriples) {
      final RdfModel triples = timedTriples.getTriples();
      if (triples == null || triples instanceof TriplesBundle) {
         return (TriplesBundle) triples;
      }
      return TriplesBundle.load(triples.getTriples());
   }

   private TimedTriples loadSohTriples(final NmxField payload) {
      final TimedTriples timedTriples = loadSohTriplesFromSource(payload);
      putCachedTriples(payload, timedTriples);
      return timedTriples;
   }

   private void putCachedTriples(final NmxField payload, final TimedTriples triples) {
      long number = payload.getNumber();
      // A negative number is read again once after setTokens(null). If it is still negative the
      // triples are not cached, so each forced request reaches the gateway.
      if (number < 0) {
         payload.setTokens(null);
         number = payload.getNumber();
         if (number < 0) {
            return;
         }
      }
      // Keyed by payload number rather than by the NmxField, as in getCachedTriples and the
      // updater's queue set.
      m_timedTriplesMap.put(new Long(number), triples);
   }

   private TimedTriples getCachedTriples(final NmxField payload) {
      long number = payload.getNumber();
      if (number < 0) {
         payload.setTokens(null);
         number = payload.getNumber();
         if (number < 0) {
            return null;
         }
      }
      return (TimedTriples) m_timedTriplesMap.get(new Long(number));
   }

   /**
    * @return the latest data from the STATUS gateway for the given payload
    * @param payload the payload token
    */
   private TimedTriples loadSohTriplesFromSource(final NmxField payload) {
      return m_gateway.getStatus(payload);
   }

   public String getSourceUrl() {
      return m_gateway.getBaseUrl();
   }

   private StatusUpdater getUpdater() {
      // Started lazily on the first non-forced request. Only called from synchronized
      // getSohTriples, so only one updater is created.
      if (m_updater == null) {
         m_updater = new StatusUpdater();
         m_updater.start();
      }
      return m_updater;
   }

   /**
    * Background thread that loads queued payloads. A payload number already waiting is not queued
    * again.
    */
   private class StatusUpdater extends BufferedConsumer {
      private final Set m_payloadsOnQueue = new HashSet();

      StatusUpdater() {
         super("StatusUpdater");
      }

      void append(final NmxField payload) {
         synchronized (m_payloadsOnQueue) {
            // Dedup uses getNumber() directly, without the negative-number retry done by the
            // triples cache.
            if (!m_payloadsOnQueue.contains(new Long(payload.getNumber()))) {
               m_payloadsOnQueue.add(new Long(payload.getNumber()));
               super.append(payload);
            }
         }
      }

      protected void process(final Object obj) {
         final NmxField payload = (NmxField) obj;
         // Forces a load, which still skips the gateway when the cached triples are within
         // REFRESH_RATE.
         getSohTriples(payload, true);
         // Removing the number afterwards lets later requests queue the same payload again.
         done(payload);
      }

      private void done(final NmxField payload) {
         synchronized (m_payloadsOnQueue) {
            m_payloadsOnQueue.remove(new Long(payload.getNumber()));
         }
         if (Log.isDebug()) {
            Log.debug(this, 10, getQsize() + " update requests left on queue.");
         }
      }
   }

   private class TypeChannelMapKey {
      NmxField m_type;
      int m_typeIndex = -1;
      NmxField m_parentType;
      int m_parentTypeIndex = -1;
      /**
       * -1 marks the hash as not yet computed. A computed negative hash is therefore recomputed on
       * every call.
       */
      private int hashCode = -1;

      TypeChannelMapKey(final NmxField type, final int typeIndex,
              final NmxField parentType, final int parentTypeIndex) {
         m_type = type;
         m_typeIndex = typeIndex;
         m_parentType = parentType;
         m_parentTypeIndex = parentTypeIndex;
      }

      public boolean equals(final Object obj) {
         // Fields are compared by value, with two null types or parent types counting as equal.
         // Equal keys also give equal hashes, since the hash uses only these fields.
         final TypeChannelMapKey that = (TypeChannelMapKey) obj;
         return (((m_type == null && that.m_type == null)
                 || (m_type != null && that.m_type != null && m_type.equals(that.m_type)))
                 && ((m_parentType == null && that.m_parentType == null)
                 || (m_parentType != null && that.m_parentType != null && m_parentType.equals(that.m_parentType)))
                 && (m_typeIndex == that.m_typeIndex)
                 && (m_parentTypeIndex == that.m_parentTypeIndex));
      }

      public int hashCode() {
         if (hashCode < 0) {
            hashCode = (int) (m_type == null ? 0 : m_type.getNumber());
            hashCode = 31 * hashCode + (int) (m_parentType == null ? 0 : m_parentType.getNumber());
            // Negative indexes all hash as 0, so every "ignore" index falls in the same bucket as
            // index 0. equals still tells them apart.
            hashCode = 31 * hashCode + (m_typeIndex < 0 ? 0 : m_typeIndex);
            hashCode = 31 * hashCode + (m_parentTypeIndex < 0 ? 0 : m_parentTypeIndex);
         }
         return hashCode;
      }
   }

   /**
    * Retrieves the NmxField that represents the current instrument id
    * @return the instrument id as nmx:TypeToken=nmx:InstrumentId
    */
   public NmxField getInstrument() {
      // Resolved once and then kept. A locator returning null makes every call ask again.
      if (m_instrument == null) {
         m_instrument = ApolloServiceLocator.getServiceLocator().getInstrumentId();
      }
      return m_instrument;
   }
}
