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
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.store.exception.StoreException;
import ca.syberia.util.BufferedConsumer;
import ca.syberia.util.DateFormats;
import ca.syberia.util.Log;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public abstract class AbstractStatusManager implements StatusManager {

	
	static final int REFRESH_RATE = 5 * 1000;				// 5 sec.
	static final int STORE_REFRESH_RATE = 60 * 1000;		// One min.

	/**
	 * Maps the severity NmxField to the corresponding
	 * color. HashMap<NmxField, String>. The String is
	 * a string representing the color hex value.
	 * e.g. "#FF0000" for RED
	 */
	protected HashMap m_severityToColorMap = new HashMap();
	private StatusUpdater m_updater;
	private NmxField m_instrument;
	private StatusGateway m_gateway;
	private HashMap m_sohDataCache = new HashMap(); // channel nmx -> DataValue or a SohDataMap
	private HashMap m_timedTriplesMap = new HashMap();		// payload number -> TimedTriples
	private HashMap m_typeChannelMap = new HashMap();		// type -> channel nmxs
	private HashMap m_channelPayloadMap = new HashMap();	// channel nmx -> payload nmxs
	private long m_metadataModificationTime = 0;
	private HashMap m_gpsSatelliteCache = new HashMap(12);
	private long m_storeTimeRemaining = 0;
	private long m_storeTimeRemainingLastUpdate=Long.MIN_VALUE;

	/**
	 * Constructs a new instance that interfaces to the status 
	 * of the given instrument through the given gateway.
	 * @param instrument NmxField the instrument
	 * @param gateway StatusGateway
	 */
	public AbstractStatusManager(NmxField instrument, StatusGateway gateway) {
		m_instrument = instrument;
		m_gateway = gateway;
		// Colors are "#RRGGBB" hex strings keyed by severity term.
		m_severityToColorMap.put(NmxSchema.TERMS_SEVERITY_ERROR, "#FF0000"); 	//Red
		m_severityToColorMap.put(NmxSchema.TERMS_SEVERITY_WARNING, "#FFFF00"); 	//Yellow
		m_severityToColorMap.put(NmxSchema.TERMS_SEVERITY_OK, "#00FF00"); 		//Green
	}

	private ChannelDataGuru getDataGuru() {
		return DataGuruFinder.get();
	}

	protected ChannelInfo getStoreTimeLeft(){
		NmxField timeLeft=MyMetadata.get().getChannel(PredefinedTokens.NMX_TYPE_STORE_TIME_LEFT, -1, PredefinedTokens.NMX_TYPE_STORE, -1);
		return  getDataGuru().getValue((InstrumentId)getInstrument(),timeLeft);
	}
	
	protected ChannelInfo getStoreSize(){
		NmxField timeLeft=MyMetadata.get().getChannel(PredefinedTokens.NMX_TYPE_BYTESIZE, -1, PredefinedTokens.NMX_TYPE_STORE, -1);
		return  getDataGuru().getValue((InstrumentId)getInstrument(),timeLeft);
	}
	
	protected ChannelInfo getStorePercentageUsed(){
		NmxField timeLeft=MyMetadata.get().getChannel(PredefinedTokens.NMX_TYPE_PERCENTAGE, -1, PredefinedTokens.NMX_TYPE_STORE, -1);
		return  getDataGuru().getValue((InstrumentId)getInstrument(),timeLeft);
	}
	
	/*
	 * (non-Javadoc)
	 * @see ca.syberia.apollo.core.status.StatusManager#getTimeLeft()
	 */
	public String getTimeLeft() {
		ChannelInfo info =getStoreTimeLeft();
		if (info==null) 
			return new String("N/A");  //TODO fix
		try{
			// Shown as the store time left in days with a " d" suffix.
			return new StringBuffer().append(info.getValueInUnits(PredefinedTokens.NMX_UNIT_DAYS)).append(" d").toString();
		}catch (IncompatibleUnitsException e) {
			return new String("N/A"); //TODO fix
		}
	}
	
	public String getStoreSizeAndPercentage(){
		ChannelInfo info =getStoreSize();
		ChannelInfo percentage =getStorePercentageUsed();
		String defValue=new String("N/A");
		if (info==null) 
			return defValue;  
		if (percentage==null)
			return defValue;  
		try{
			return new StringBuffer()
				.append(percentage.getValue().toString()).append(" % ")
				.append(info.getValueInUnits(PredefinedTokens.NMX_UNIT_GIGABYTES)).append(" GB")
				.toString(); 
		}catch (IncompatibleUnitsException e) {
			return defValue; 
		}
	}
	
	public String getEstimatedTimeRemainingInStore() {
		long now = System.currentTimeMillis();
		// Long.MIN_VALUE marks "never fetched", so the first call always asks the store. After
		// that it refetches once STORE_REFRESH_RATE (60,000 ms) has passed.
		if (m_storeTimeRemainingLastUpdate == Long.MIN_VALUE || (now - m_storeTimeRemainingLastUpdate) > STORE_REFRESH_RATE) {
			try {
				m_storeTimeRemaining = ApolloServiceLocator.getServiceLocator().getStoreRegistry().getDefaultStore().getEstimatedTimeRemaining();
				m_storeTimeRemainingLastUpdate = now;
			}
			catch (StoreException e) {
				// The update time is not advanced here, so the next call retries. Other exceptions
				// return "N/A" and keep the previous value.
				m_storeTimeRemaining = 0;
				return "N/A";
			}
			catch (Exception e) {
				return "N/A";
			}
		}
		return DisplayFormatter.formatAsTimeDuration(m_storeTimeRemaining, 1);
	}

	/**
	 * Returns the "instrument time" as an ISO8601 string.
	 * @return String "instrument time" as an ISO8601 string
	 */
	public String getTime() {
		//TODO fix when we have instrument time on station status
		return DateFormats.getISO8601NoZone().format(System.currentTimeMillis());
	}

	/**
	 * Formats a duration time period nicely.
	 * If input not valid returns "N/A"
	 * @param time long the duration time period
	 * @return String representing a string of the duration of the data.
	 */
	protected String formatAsTime(long time) {
		//TODO: remove
		//if the input is not valid, i.e <= 0 return "N/A"
		String answer="N/A";
		// Durations of zero or less are shown as "N/A".
		if (time>0)
		  try{
			answer = DisplayFormatter.formatAsTime(time, PredefinedTokens.NMX_UNIT_MILLISECONDS);
		  }catch (IncompatibleUnitsException e) {
			Log.error(this, 87, "Could not format time "+ time, e);
			answer="N/A";
		  }
		 return answer;
	}

	/**
	 * Returns a posting of html text 
	 * which represents the status of the resource of a given type.
	 * If no status found then returns the default label.
	 * @param resourceType NmxField the resource type.
	 * @param parentResourceType NmxField 
	 * @param resourceLabel String the label for the resource
	 * @param defaultLabel String value if status not found
	 * @return String status html for a resource
	 */
	public String getHtmlMessageForResource(NmxField resourceType, NmxField parentResourceType, String resourceLabel, String defaultLabel) {
		DataValue sohValue = getSohDataValue(resourceType, -1, parentResourceType, -1);
		if (sohValue != null) {
			MetaBundle metadata = getMetadataForSohDataValue(sohValue);
			if (metadata != null) {
				return new StringBuffer()
					.append(resourceLabel)
					.append(" ")
					.append(getLabel(metadata, resourceLabel))
					.toString();
			}
		}
		return defaultLabel;
	}

    protected ChannelInfo getDataValueForEthernet(){
    	NmxField ethernet = MyMetadata.get().getChannel(PredefinedTokens.NMX_TYPE_ETHERNET, -1, PredefinedTokens.NMX_TYPE_CONTROLLER, -1);
    	return getDataGuru().getValue((InstrumentId)getInstrument(),ethernet); 
    }
    
	private NmxField getValuesForEthernet(){
		ChannelInfo channel=getDataValueForEthernet();
		if (channel==null ) return null;
		return channel.getValue();
	}
	
	
    public String getHtmlMessageForEthernet() {
    	MetaBundle meta = ApolloServiceLocator.getServiceLocator().getMetadata().getMetadataTriples(getValuesForEthernet());
    	return getLabel(meta, "Unknown?");
    }

	public String getHtmlColorForEthernet() {
		MetaBundle meta = ApolloServiceLocator.getServiceLocator().getMetadata().getMetadataTriples(getValuesForEthernet());
		return getColor(meta);
	}

	/**
	 * Returns the html color text 
	 * which represents the status of the resource of a given type.
	 * If no status found then returns yellow.
	 * @param resourceType NmxField
	 * @return String color html code
	 */
	public String getHtmlColorForResource(NmxField resourceType, NmxField parentResourceType) {
		DataValue sohValue = getSohDataValue(resourceType, -1, parentResourceType, -1);
		TriplesBundle metaTriples = getMetadataForSohDataValue(sohValue);
		return getColor(metaTriples);
	}

	private String getColor(TriplesBundle metaTriples) {
		String answer;
		if (metaTriples == null) {
			answer = "#FFFF00";				// Yellow
		}
		else {
			answer = getStatusColorForSeverity(metaTriples);
		}
		return answer;
	}

	private String getStatusColorForSeverity(TriplesBundle metaTriples) {
		NmxField status = getFirstObjectForPredicate(metaTriples, PredefinedTokens.NMX_TERMS_SEVERITY);
		// An unknown or missing severity falls back to yellow, the same as no metadata.
		String answer = (String) m_severityToColorMap.get(status);
		if (answer == null) {
			answer = "#FFFF00"; // Yellow
		}
		return answer;
	}

	/*
	 * Returns the label triple's object for the metadata triples.
	 * @param triples TriplesBundle the full set of triples for a type
	 */
	private String getLabel(MetaBundle triples, String defaultLabel) {
		if (triples == null) {
			return defaultLabel;
		}
		NmxField label = getFirstObjectForPredicate(triples, PredefinedTokens.RDF_LABEL);
		// A label with no string falls back to the caller's default.
		String answer = (label == null) ? null : label.getString();
		if (answer == null) {
			answer = defaultLabel;
		}
		return answer;
	}

	/*
	 * Returns the object of the first triple with the given predicate, or null if there is none.
	 * @param triples TriplesBundle the full set of triples for a type
	 */
	private NmxField getFirstObjectForPredicate(TriplesBundle triples, NmxField predicate) {
		NmxField answer = null;
		// Only the first triple found is used; with several matching triples, which one that is
		// depends on the collection's iteration order.
		Collection predicateTriples = triples.getWithPredicate(predicate).getTriples();
		if (predicateTriples.size() > 0) {
			Triple theStatusTriple = (Triple) predicateTriples.iterator().next();
			answer = theStatusTriple.getObjectField();
		}
		return answer;
	}

	/*
	 * Gets the TriplesBundle metadata for the sohDataValue.
	 */
	private MetaBundle getMetadataForSohDataValue(DataValue theDataValue) {
		// A missing value at either step yields null, which callers show as the default label or
		// yellow.
		if (theDataValue == null)
			return null;

		NmxField valueObject = theDataValue.getValue();
		if (valueObject == null)
			return null;

		return MyMetadata.get().getMetadataTriples(valueObject);
	}

	private NmxField getChannel(NmxField type, int subType, NmxField parentType, int parentSubType) {
		try {
			TypeChannelMapKey key = new TypeChannelMapKey(type, subType, parentType, parentSubType);
			// A null channel is stored too, but get cannot tell it from a missing key, so it is
			// looked up again next time. A StoreException result is never stored.
			NmxField channel = (NmxField) m_typeChannelMap.get(key);
			if (channel == null) {
				channel = MyMetadata.get().getChannel(type, subType, parentType, parentSubType);
				m_typeChannelMap.put(key, channel);
			}
			return channel;
		}
		catch (StoreException e) {
			return null;
		}
	}

    
    
	public synchronized DurationSohDataValue getDurationSohDataValue(NmxField type, int subType, 
			 					NmxField parentType, int parentSubType) {

		// Runs before getChannel so that channel and payload lookups never come from caches built
		// on older metadata.
		checkMetadataTime();
		
		NmxField channel = getChannel(type, subType, parentType, parentSubType);
		if (channel == null) // TODO: this is "unexpected", log error?
			return null; 

		DurationSohDataValue sohData = getDurationSohDataValue(channel, false);
		return sohData;
	}

	private DurationSohDataValue getDurationSohDataValue(NmxField channel, boolean now) {
		// m_sohDataCache holds DurationSohDataValue, DataValueImpl or SohDataMap entries. A
		// channel must always be read through the same kind of getter, or these casts throw
		// ClassCastException.
		DurationSohDataValue data = (DurationSohDataValue) m_sohDataCache.get(channel);
		long currentTime = System.currentTimeMillis();
		// A cached value already knows its payload, which saves a metadata lookup. That holds
		// because checkMetadataTime clears this cache whenever metadata changes.
		NmxField payloadName = (data == null) ? getPayloadName(channel) : data.getPayloadName();

		// Reloads only when the payload is known and there is no cached value, a refresh is
		// forced, or the value is over REFRESH_RATE old. Empty or missing triples leave the
		// previous value untouched.
		if (payloadName != null && (data == null || now || (currentTime - data.getLastUpdateTimeInMillis() > REFRESH_RATE))) {
			TimedTriples timedTriples = getSohTriples(payloadName, now);
			if (timedTriples != null) {
				TriplesBundle triples = timedTriples.triples;
				if (triples != null && !triples.isEmpty()) {
					if (data == null) {
						data = new DurationSohDataValue(MyMetadata.get(), triples, channel, payloadName, timedTriples.updateTime);
						m_sohDataCache.put(channel, data);
					}
					else {
						data.setTriples(triples, timedTriples.updateTime);
					}
				}
			}
		}
		return data;
	}

	public synchronized long getTimeofSohData(NmxField type, int subType,NmxField parentType, int parentSubType){
		NmxField channel = getChannel(type, subType, parentType, parentSubType);
		return getLastUpdateTime(channel);
	}
	
	/*
	 * (non-Javadoc)
	 * @see ca.syberia.apollo.core.status.StatusManager#getSohDataValue(ca.syberia.field.NmxField, int, ca.syberia.field.NmxField, int)
	 */
	public synchronized DataValue getSohDataValue(NmxField type, int subType, NmxField parentType, int parentSubType) {
		return getSohDataValue(type, subType, parentType, parentSubType, false);
	}

	/*
	 * (non-Javadoc)
	 * @see ca.syberia.apollo.core.status.StatusManager#getSohDataValue(ca.syberia.field.NmxField, int, ca.syberia.field.NmxField, int, boolean)
	 */
	public synchronized DataValue getSohDataValue(NmxField type, int subType, NmxField parentType, int parentSubType, boolean now) {

		checkMetadataTime();

		NmxField channel = getChannel(type, subType, parentType, parentSubType);
		if (channel == null) // TODO: this is "unexpected", log error?
			return null; 

		DataValueImpl sohData = getSohDataValue(channel, now);
		return sohData;
	}

	public long getLastUpdateTime(NmxField channel)
	{
		DataValueImpl data = (DataValueImpl) m_sohDataCache.get(channel);
		if (data==null) return -1L;
		return data.getLastUpdateTimeInMillis();
	}

	/*
	 * (non-Javadoc)
	 * @see ca.syberia.apollo.core.status.StatusManager#getSohDataMap(ca.syberia.field.NmxField, int, ca.syberia.field.NmxField, int)
	 */
	public synchronized SohDataMap getSohDataMap(NmxField type, int subType, NmxField parentType, int parentSubType) {
		return getSohDataMap(type, subType, parentType, parentSubType, false);
	}

	/*
	 * (non-Javadoc)
	 * @see ca.syberia.apollo.core.status.StatusManager#getSohDataMap(ca.syberia.field.NmxField, int, ca.syberia.field.NmxField, int, boolean)
	 */
	public synchronized SohDataMap getSohDataMap(NmxField type, int subType, NmxField parentType, int parentSubType, boolean now) {

		checkMetadataTime();

		NmxField channel = getChannel(type, subType, parentType, parentSubType);
		if (channel == null) // TODO: this is "unexpected", log error?
			return null; 

		SohDataMap sohData = getSohDataMap(channel, now);
		return sohData;
	}

	/*
	 * Gets the SOH Data for the channel.
	 * @param channel NmxField  the channel
	 * @return DataValue the SOH Data 
	 */

private DataValueImpl getSohDataValue(NmxField channel, boolean now){
	DataValueImpl data = (DataValueImpl) m_sohDataCache.get(channel);
	NmxField payloadName = (data == null) ? getPayloadName(channel) : data.getPayloadName();
	long currentTime = System.currentTimeMillis();
	if (payloadName != null && (data == null || now || (currentTime - data.getLastUpdateTimeInMillis() > REFRESH_RATE))) {
		TimedTriples timedTriples = getSohTriples(payloadName, now);
			if (timedTriples != null) {
				TriplesBundle triples = timedTriples.triples;
				if (triples != null && !triples.isEmpty()) {
					if (data == null) {
						data = new DataValueImpl(MyMetadata.get(), triples, channel, payloadName, timedTriples.updateTime);
						m_sohDataCache.put(channel, data);
					}
					else {
						data.setTriples(triples, timedTriples.updateTime);
					}
				}
			}
		}
		return data;
	}

	private SohDataMap getSohDataMap(NmxField channel, boolean now) {
		SohDataMap data = (SohDataMap) m_sohDataCache.get(channel);
		long currentTime = System.currentTimeMillis();
		NmxField payloadName = (data == null) ? getPayloadName(channel) : data.getPayloadName();
		if (payloadName != null && (data == null || now || (currentTime - data.getLastUpdateTimeInMillis() > REFRESH_RATE))) {
			// The map is rebuilt on every refresh, and a null rebuild replaces the old map. data
			// is then null, so the next call tries again.
			data = getSohDataMap(channel, payloadName, now);
			m_sohDataCache.put(channel, data);
		}
		return data;
	}

	private NmxField getPayloadName(NmxField channel) {
		try {
			NmxField payload = (NmxField) m_channelPayloadMap.get(channel);
			if (payload == null) {
				// As in getChannel, a null payload is looked up again on each call.
				payload = MyMetadata.get().getPayloadForChannel(channel);
				m_channelPayloadMap.put(channel, payload);
			}
			return payload;
		}
		catch (StoreException e) {
			return null;
		}
	}

	protected void checkMetadataTime() {
		try {
			InstrumentMetadata metaManager = MyMetadata.get();
			// Any change in modification time resets the caches, not only a newer one. The first
			// call always resets because the stored time starts at 0.
			if (m_metadataModificationTime != metaManager.getModificationTime()) {
				resetMetadataCaches(metaManager);
			}
		}
		catch (StoreException e) {
			// keep the current caches if the metadata cannot be read
		}
	}

	private void resetMetadataCaches(InstrumentMetadata metaManager) {
		if (Log.isDebug()) {
			Log.debug(this, 12, "Resetting metadata caches because metadata has been changed.");
		}
		// Only metadata-derived caches are cleared. m_timedTriplesMap is keyed by payload number
		// and is kept.
		m_typeChannelMap.clear();
		m_channelPayloadMap.clear();
		m_gpsSatelliteCache.clear();
		m_sohDataCache.clear();
		// Recorded after clearing, so a failed read never marks stale caches as current.
		m_metadataModificationTime = metaManager.getModificationTime();
	}

	/*
	 * Gets the SOH Data map for the channel from the given payload.
	 */
	private SohDataMap getSohDataMap(NmxField channel, NmxField payload, boolean now) {
		TimedTriples timedTriples = getSohTriples(payload, now);
		if (timedTriples != null 
			&& timedTriples.triples != null
			&& !timedTriples.triples.isEmpty()) {
			// Without a group for the channel there is no map to build, and null is returned.
			NmxField group = MyMetadata.get().getMetaBundle().getGroupForChannel(channel);
			if (group != null) {
				SohDataMap sohData = new SohDataMap(MyMetadata.get(), group, payload, timedTriples.updateTime);
				sohData.setTriples(timedTriples.triples, timedTriples.updateTime);
				return sohData;
			}
		}
		return null;
	}

	/*
	 * Gets a set of SOH Triples for the SOH nmx.
	 */
	synchronized TimedTriples getSohTriples(NmxField payload, boolean now) {
		// With now false this returns whatever is cached, which is null before the first load, and
		// asks the background updater to refresh. With now true it loads in the caller's thread if
		// there is nothing cached or the cache is older than REFRESH_RATE.
		TimedTriples timedTriples = getCachedTriples(payload);
		if (now) {
			long currentTime = System.currentTimeMillis();
			// Age is measured from the update time carried by the cached TimedTriples. For
			// example, triples stamped 6000 ms ago are reloaded and ones stamped 4000 ms ago are
			// reused.
			if (timedTriples == null || (currentTime - timedTriples.updateTime) > REFRESH_RATE) {
				if (Log.isDebug())
					Log.debug(this, 9, "Loading Triples: " +
						payload.getString() + "(" + payload.getNumber() + ") " + (timedTriples == null ? -1 : (currentTime - timedTriples.updateTime)) + "ms since last refresh");
				timedTriples = loadSohTriples(payload);
			}
		}
		else
			// return the cached triples and let the updater refresh them in the background
			getUpdater().append(payload);
		return timedTriples;
	}

	private TimedTriples loadSohTriples(NmxField payload) {
		TimedTriples timedTriples = loadSohTriplesFromSource(payload);
		// A null result from the gateway is stored as well, so the next forced request sees no
		// triples and loads again.
		putCachedTriples(payload, timedTriples);
		return timedTriples;
	}

	private void putCachedTriples(NmxField payload, TimedTriples triples) {
		long number = payload.getNumber();
		// A negative number means the payload's token is unresolved; clearing the tokens forces a
		// fresh lookup. If it is still negative, nothing is cached, because the cache is keyed by
		// number.
		if (number < 0) {
			payload.setTokens(null);		// force re-lookup of number
			number = payload.getNumber();	// try again
			if (number < 0)
				return;
		}
		m_timedTriplesMap.put(new Long(number), triples);
	}

	private TimedTriples getCachedTriples(NmxField payload) {
		long number = payload.getNumber();
		if (number < 0) {
			payload.setTokens(null);		// force re-lookup of number
			number = payload.getNumber();	// try again
			if (number < 0)
				return null;
		}
		return (TimedTriples) m_timedTriplesMap.get(new Long(number));
	}
	/*
	 * Loads all the SOH triples from the SOH nmx payload.
	 */
	private TimedTriples loadSohTriplesFromSource(NmxField payload) {
		return m_gateway.getStatus(payload);
	}

	/*
	 * (non-Javadoc)
	 * @see ca.syberia.apollo.core.status.StatusManager#getSourceUrl()
	 */
	public String getSourceUrl() {
		return m_gateway.getBaseUrl();
	}

	private StatusUpdater getUpdater() {
		// The updater thread starts on the first background request. It is only reached from the
		// synchronized getSohTriples, so only one updater is created.
		if (m_updater == null) {
			m_updater = new StatusUpdater();
			m_updater.start();
		}
		return m_updater;
	}

	private class StatusUpdater extends BufferedConsumer {
		private Set m_payloadsOnQueue = new HashSet();

		StatusUpdater() {
			super("StatusUpdater");
		}

		void append(NmxField payload) {
			synchronized (m_payloadsOnQueue) {
				// Pending payloads are tracked by number, so each payload sits on the queue at
				// most once at a time.
				if (!m_payloadsOnQueue.contains(new Long(payload.getNumber()))) {
					m_payloadsOnQueue.add(new Long(payload.getNumber()));
					super.append(payload);
				}
			}
		}
		protected void process(Object obj) {
			NmxField payload = (NmxField) obj;
			// Passing true is what stops a loop: with now set, getSohTriples loads directly and
			// never queues again, while false would only re-append the payload being processed.
			// The call also holds this manager's lock during the gateway fetch, so foreground
			// getters wait for it.
			getSohTriples(payload, true);
			// The payload leaves the pending set only after its fetch, so requests for it that
			// arrive during the fetch are dropped rather than queued twice.
			done(payload);
		}

		private void done(NmxField payload) {
			synchronized (m_payloadsOnQueue) {
				m_payloadsOnQueue.remove(new Long(payload.getNumber()));
			}
			if (Log.isDebug()) {
				Log.debug(this, 10, getQsize() + " update requests left on queue.");
			}
		}
	}

	/**
	 * Cache key for type lookups. Both types are compared with equals and the sub-types exactly.
	 */
	private class TypeChannelMapKey {
		NmxField m_type;
		int m_subType = -1;
		NmxField m_parentType;
		int m_parentSubType = -1;
		private int hashCode = -1;
	
		TypeChannelMapKey(NmxField type, int subType, NmxField parentType, int parentSubType) {
			m_type = type;
			m_subType = subType;
			m_parentType = parentType;
			m_parentSubType = parentSubType;
		}
		public boolean equals(Object obj) {
			// Casts without a type check, so it may only be compared with other keys of this
			// class, which is all m_typeChannelMap holds.
			TypeChannelMapKey that = (TypeChannelMapKey) obj;
			return
				(((m_type == null && that.m_type == null) || ((m_type != null && that.m_type != null) && m_type.equals(that.m_type)))
					&&
					((m_parentType == null && that.m_parentType == null) || ((m_parentType != null && that.m_parentType != null) && m_parentType.equals(that.m_parentType)))
					&&
					(m_subType == that.m_subType && m_parentSubType == that.m_parentSubType));

		}
		public int hashCode() {
			// Negative sub-types hash as 0, so -1 and 0 share a bucket, but equals still tells
			// them apart. For example, type number 3 and parent 5 with both sub-types -1 give 3,
			// 98, 3038 and then 94178. The value is cached once computed; a negative result is
			// recomputed on every call.
			if (hashCode < 0) {
				hashCode = (int)(m_type == null ? 0 : m_type.getNumber());
				hashCode = 31 * hashCode + (int)(m_parentType == null ? 0 : m_parentType.getNumber());
				hashCode = 31 * hashCode + (m_subType < 0 ? 0 : m_subType);
				hashCode = 31 * hashCode + (m_parentSubType < 0 ? 0 : m_parentSubType);
			}
			return hashCode;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see ca.syberia.apollo.core.status.StatusManager#getInstrument()
	 */
	public NmxField getInstrument() {
		// An instrument passed as null is resolved from the service locator on first use and then
		// kept.
		if (m_instrument == null) {
			m_instrument = ApolloServiceLocator.getServiceLocator().getInstrumentId();
		}
		return m_instrument;
	}
}
