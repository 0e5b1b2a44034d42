/*
 * Caches and serves state-of-health readings for one source URI, one instance per URI, to display
 * code as values, colors and labels. A public getter maps a type, subtype, parent type and parent
 * subtype to a channel using store metadata, then maps the channel to a payload, and wraps that
 * payload's triples in a SohDataValue, DurationSohDataValue or SohDataMap cached per channel.
 * Reads with now false return what is cached and queue the payload on a background StatusUpdater.
 * That thread later fetches the payload over HTTP and fills the per-payload triple cache, so the
 * first read of a channel usually yields null. Most synchronized getters first check the metadata
 * modification time and, when it changed, clear the channel, payload, satellite and value caches.
 */
package ca.syberia.apollo.status;

import ca.syberia.apollo.MissionControl;
import ca.syberia.apollo.NetworkingStatus;
import ca.syberia.apollo.ui.util.DisplayFormatter;
import ca.syberia.geographic.EarthLocation;
import ca.syberia.np.NPPacket;
import ca.syberia.np.tokens.BandId;
import ca.syberia.np.tokens.NPTriple;
import ca.syberia.np.tokens.PredefinedTokens;
import ca.syberia.np.tokens.Token;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.store.MetaManager;
import ca.syberia.store.NPStore;
import ca.syberia.store.exception.StoreException;
import ca.syberia.util.BufferedConsumer;
import ca.syberia.util.DataBuffer;
import ca.syberia.util.DateFormats;
import ca.syberia.util.Log;
import ca.syberia.web.HttpClient;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Callers get instances through instance(); the private constructor fills the severity, ethernet
 * and hyperlink tables, while the protected one leaves every table empty.
 */
public class StatusManager {

    private static final String TIMING_PAGE_URL = "timingIndex.page?active=timing";
    /**
     * Holds one StatusManager per source URI; instance() and clearInstances() synchronize on this
     * map itself.
     */
    private static HashMap m_instances = new HashMap();
    /**
     * Age in milliseconds beyond which a cached value or triple bundle is fetched again; the
     * comparisons are strict, so an age of 5000 ms is still fresh and 5001 ms is stale.
     */
    final static int REFRESH_RATE = 5000; // milliseconds
    /**
     * Minimum interval in milliseconds between store queries in getEstimatedTimeRemainingInStore.
     */
    final static int STORE_REFRESH_RATE = 60000;
    /**
     * Joined directly after m_srcUri, with no separator added, followed by the payload number,
     * giving m_srcUri + "status/soh?payload=" + 42 for payload 42.
     */
    private static final String REQUEST_SOH_URL = "status/soh?payload=";
    public static final String ERROR_COLOR   = "#FF0000";
    public static final String OK_COLOR      = "#00FF00";
    public static final String WARNING_COLOR = "#FFFF00";
    private StatusUpdater m_updater;
    private String m_srcUri;
    /**
     * Keyed by channel token; each getter casts the entry to its own type, so a given channel is
     * expected to be read through one kind of getter only.
     */
    private HashMap m_sohDataCache = new HashMap();
    /**
     * Keyed by payload number as a Long, holding the last TimedTriples fetched for it;
     * resetMetadataCaches does not clear this map.
     */
    private HashMap m_timedTriplesMap = new HashMap();
    /**
     * A null channel from the store is stored here but reads back as a miss, so that lookup is
     * repeated on every call.
     */
    private HashMap m_typeChannelMap = new HashMap();
    private HashMap m_channelPayloadMap = new HashMap();
    /**
     * Modification time the metadata caches were built against; starting at 0 makes the first
     * check reset the caches unless the store also reports 0.
     */
    private long m_metadataModificationTime = 0;

    private HashMap m_severityToColorMap = new HashMap();
    private HashMap m_resourceToHyperLinkMap = new HashMap();
    private HashMap m_gpsSatelliteCache = new HashMap(12);
    /**
     * Shared by all twelve satellite slots; once any slot is refetched while GPS status is off,
     * every cached slot is served without refresh until status changes.
     */
    private boolean m_gpsSatellitesUpdatedAfterOff = false;
    private long m_storeTimeRemaining = 0;
    /**
     * Long.MIN_VALUE means the store has never been queried successfully.
     */
    private long m_storeTimeRemainingLastUpdate = Long.MIN_VALUE;
    private HashMap m_ethernetStatusToLabelMap = new HashMap();

    /**
     * Creates the instance lazily under the map lock, so concurrent callers with the same URI
     * receive the same object.
     */
    public static StatusManager instance(String srcUri) {
        synchronized(m_instances) {
            if (m_instances.get(srcUri) == null) {
                m_instances.put(srcUri, new StatusManager(srcUri));
            }
            return (StatusManager)m_instances.get(srcUri);
        }
    }

    /**
     * Registers any StatusManager, such as one built with the protected constructor, for a URI;
     * later instance() calls for that URI return it.
     */
    public void setInstance(StatusManager statusManager, String srcUri) {
        m_instances.put(srcUri, statusManager);
    }

    /**
     * After this, instance() builds fresh managers with empty caches for every URI.
     */
    public static void clearInstances() {
        synchronized(m_instances) {
            m_instances.clear();
        }
    }

    private StatusManager(String srcUri) {
        m_srcUri = srcUri;
        m_severityToColorMap.put("http://nmx.ca/05/terms/severity/error", StatusManager.ERROR_COLOR);
        m_severityToColorMap.put("http://nmx.ca/05/terms/severity/warning", StatusManager.WARNING_COLOR);
        m_severityToColorMap.put("http://nmx.ca/05/terms/severity/ok", StatusManager.OK_COLOR);

        // NO_LINK and LINK_ESTABLISHED share one label, so only the color from
        // getHtmlColorForEthernet tells them apart.
        m_ethernetStatusToLabelMap.put(NetworkingStatus.DISABLED, "Ethernet Off");
        m_ethernetStatusToLabelMap.put(NetworkingStatus.LINK_ESTABLISHED, "Ethernet");
        m_ethernetStatusToLabelMap.put(NetworkingStatus.NO_LINK, "Ethernet");
        m_ethernetStatusToLabelMap.put(NetworkingStatus.UNKNOWN, "?");

        m_resourceToHyperLinkMap.put(PredefinedTokens.RESOURCE_DIGITIZER_TIMING_STATUS,TIMING_PAGE_URL);
    }

    /**
     * Leaves m_srcUri null and every lookup table empty, so severity colors and ethernet labels
     * come back null.
     */
    protected StatusManager() {}

    public String getEstimatedTimeRemainingInStore() {

        long now = System.currentTimeMillis();

        // Long.MIN_VALUE marks "never fetched", and the value is refreshed at most once per
        // STORE_REFRESH_RATE (60 s). A StoreException shows "N/A" and leaves the timestamp
        // unchanged, so the next call retries. Any other exception returns "N/A" and keeps the old
        // value.
        if (m_storeTimeRemainingLastUpdate == Long.MIN_VALUE
                || (now - m_storeTimeRemainingLastUpdate) > STORE_REFRESH_RATE) {
            try {
                m_storeTimeRemaining = NPStore.instance().getEstimatedTimeRemaining();
                m_storeTimeRemainingLastUpdate = now;
            } catch (StoreException e) {
                m_storeTimeRemaining = 0;
                return "N/A";
            } catch(Exception e) {
                return "N/A";
            }
        }
        return DisplayFormatter.formatAsTimeDuration(m_storeTimeRemaining, 1);
    }

    /**
     * Formats the local wall clock, not a time taken from instrument data.
     */
    public String getTime() {
        return DateFormats.getISO8601NoZone().format(System.currentTimeMillis());
    }

    /**
     * Reads the latest packet of this instrument's BAND_SOH_ARM band straight from the local store
     * rather than over HTTP; any exception is logged and yields null, which makes the latitude,
     * longitude and altitude getters show "N/A".
     */
    public EarthLocation getLocation() {
        BandId bandId = new BandId(MissionControl.instance().getInstrumentId(), PredefinedTokens.BAND_SOH_ARM);
        try {
            NPPacket mostRecentPacket = NPStore.instance().getMostRecentPacket(bandId);
            return mostRecentPacket.getLocation();
        } catch(Exception e) {
            Log.error(this, 2, "Could not get most recent packet for " + bandId.toString(), e);
        }
        return null; // Could not get location.
    }

    /**
     * getLatitude, getLongitude and getAltitude each call getLocation separately, so one page
     * showing all three makes three store reads, which may see different packets.
     */
    public String getLatitude() {
        EarthLocation location = getLocation();
        if (location != null) {
            return DisplayFormatter.formatAsDegreesMinutesForHtml(
                    location.getLatitudeMicrodegrees(), "N", "S", "N/A");
        }
        return "N/A";
    }

    public String getLongitude() {
        EarthLocation location = getLocation();
        if (location != null) {
            return DisplayFormatter.formatAsDegreesMinutesForHtml(
                    location.getLongitudeMicrodegrees(), "E", "W", "N/A");
        }
        return "N/A";
    }

    public String getAltitude() {
        EarthLocation location = getLocation();
        if (location != null) {
            return DisplayFormatter.format(location.getAltitude(),"N/A") + " m";
        }
        return "N/A";
    }

    /**
     * Passes -1 for both subtypes, as the other single-channel getters in this class do.
     */
    public SohDataValue getSupplyVoltage() {
        return getSohDataValue(PredefinedTokens.NMX_TYPE_VOLTAGE,
                -1, PredefinedTokens.NMX_TYPE_POWERSUPPLY, -1);
    }

    public SohDataValue getNmxBusCurrent() {
        return getSohDataValue(PredefinedTokens.NMX_TYPE_CURRENT,
                -1, PredefinedTokens.NMX_TYPE_NMXBUS, -1);
    }

    public SohDataValue getSensorCurrent() {
        return getSohDataValue(PredefinedTokens.NMX_TYPE_CURRENT,
                -1, PredefinedTokens.NMX_TYPE_SENSOR, -1);
    }

    public SohDataValue getSerialCurrent() {
        return getSohDataValue(PredefinedTokens.NMX_TYPE_CURRENT,
                -1, PredefinedTokens.NMX_TYPE_SERIAL, -1);
    }

    public SohDataValue getControllerCurrent() {
        return getSohDataValue(PredefinedTokens.NMX_TYPE_CURRENT,
                -1, PredefinedTokens.NMX_TYPE_CONTROLLER, -1);
    }

    public SohDataValue getDigitizerCurrent() {
        return getSohDataValue(PredefinedTokens.NMX_TYPE_CURRENT,
                -1, PredefinedTokens.NMX_TYPE_DIGITIZER, -1);
    }

    /**
     * setDecimalPlaces changes the cached object itself, so every later reader of that channel
     * sees three decimal places as well.
     */
    public SohDataValue getExternalSohVoltage(int subTypeIndex) {
        SohDataValue result = getSohDataValue(PredefinedTokens.NMX_TYPE_VOLTAGE,
                -1, PredefinedTokens.NMX_TYPE_EXTERNAL_SOH, subTypeIndex);
        if (result != null) {
            result.setDecimalPlaces(3);
        }
        return result;
    }
    public SohDataValue getSensorSoh(int subTypeIndex) {
        return getSohDataValue(PredefinedTokens.NMX_TYPE_VOLTAGE,
                -1, PredefinedTokens.NMX_TYPE_SENSOR_SOH, subTypeIndex);
    }

    public SohDataValue getDigitizerTemperature() {
        return getSohDataValue(PredefinedTokens.NMX_TYPE_TEMPERATURE,
                -1, PredefinedTokens.NMX_TYPE_DIGITIZER, -1);
    }

    public SohDataValue getMediaBayDoorState() {
        return getSohDataValue(PredefinedTokens.NMX_TYPE_DOOR_STATE,
                -1, PredefinedTokens.NMX_TYPE_DOOR, -1);
    }

    /**
     * Zero decimal places because the count is shown as a whole number.
     */
    public SohDataValue getTimingDacCount() {
        SohDataValue result = getSohDataValue(PredefinedTokens.NMX_TYPE_DACCOUNT,
                -1, PredefinedTokens.NMX_TYPE_TIMING, -1);
        if (result != null) {
            result.setDecimalPlaces(0);
        }
        return result;
    }

    /**
     * Uses the duration variant, which builds DurationSohDataValue objects for the channel instead
     * of SohDataValue.
     */
    public DurationSohDataValue getTimeError() {
        DurationSohDataValue result = getDurationSohDataValue(PredefinedTokens.NMX_TYPE_TIME_ERROR,
                -1, PredefinedTokens.NMX_TYPE_TIMING, -1);
        if (result != null) {
            result.setDecimalPlaces(1);
        }
        return result;
    }

    public DurationSohDataValue getTimeUncertainty() {
        DurationSohDataValue result = getDurationSohDataValue(PredefinedTokens.NMX_TYPE_TIME_UNCERTAINTY,
                -1, PredefinedTokens.NMX_TYPE_TIMING, -1);
        if (result != null) {
            result.setDecimalPlaces(1);
        }
        return result;
    }

    public SohDataValue getTimingPhaseLock() {
        return getSohDataValue(PredefinedTokens.NMX_TYPE_PHASELOCK,
               -1, PredefinedTokens.NMX_TYPE_TIMING, -1);
    }

    /**
     * Reads only the timestamp already cached for the channel; it neither checks metadata
     * freshness nor queues a fetch, so a channel never read yet gives -1 and shows "N/A".
     */
    public String getDisplayTimeofTimingPhaseLockData(){
        long time = getTimeofSohData(PredefinedTokens.NMX_TYPE_PHASELOCK,
                -1, PredefinedTokens.NMX_TYPE_TIMING, -1);
        return formatAsTime(time);
    }


    public String getDisplayTimeofTimeUncertainty(){
        long time = getTimeofSohData(PredefinedTokens.NMX_TYPE_TIME_UNCERTAINTY,
                -1, PredefinedTokens.NMX_TYPE_TIMING, -1);
         return formatAsTime(time);
    }

    /**
     * Any time at or below zero, including the -1 "not cached" marker, shows "N/A"; positive times
     * are treated as milliseconds.
     */
    private String formatAsTime(long time) {
        if (time > 0) {
            try {
                return DisplayFormatter.formatAsTime(time, PredefinedTokens.NMX_UNIT_MILLISECONDS);
            } catch (IncompatibleUnitsException e) {
                Log.error(this, 87, "Could not format time "+ time, e);
                return "N/A";
            }
        }
        return "N/A";
    }

    /**
     * Reports on when no GPS status is available yet, so only an explicit OFF value makes this
     * false.
     */
    public boolean isGpsOn() {
        return getGpsStatus() == null
            || !PredefinedTokens.NMX_SOH_GPS_STATUS_OFF.equals(getGpsStatus().getValue());
    }

    public SohDataValue getGpsStatus() {
        return getSohDataValue(PredefinedTokens.NMX_TYPE_GPS_STATUS,
                -1, PredefinedTokens.NMX_TYPE_GPS, -1);
    }

    public SohDataValue getGpsPdop() {
        SohDataValue sohDataValue =
                getSohDataValue(PredefinedTokens.NMX_TYPE_GPS_PDOP,
                       -1, PredefinedTokens.NMX_TYPE_GPS, -1);
        if (sohDataValue != null) {
            sohDataValue.setDecimalPlaces(1);
        }
        return sohDataValue;
    }

    public SohDataValue getGpsTdop() {
        SohDataValue sohDataValue =
                getSohDataValue(PredefinedTokens.NMX_TYPE_GPS_TDOP,
                       -1, PredefinedTokens.NMX_TYPE_GPS, -1);
        if (sohDataValue != null) {
            sohDataValue.setDecimalPlaces(1);
        }
        return sohDataValue;
    }

    public SohDataValue getGpsNumberOfSatellites() {
        SohDataValue sohDataValue =
                getSohDataValue(PredefinedTokens.NMX_TYPE_GPS_NUMBER_OF_SATELLITES,
                       -1, PredefinedTokens.NMX_TYPE_GPS, -1);
        if (sohDataValue != null) {
            sohDataValue.setDecimalPlaces(0);
        }
        return sohDataValue;
    }

    public SohDataValue getGpsLastUpdateTime() {
        return getSohDataValue(PredefinedTokens.NMX_TYPE_LAST_UPDATE_TIME,
                -1, PredefinedTokens.NMX_TYPE_GPS, -1);
    }

    public SohDataValue getSensorStatus() {
        return getSohDataValue(PredefinedTokens.NMX_TYPE_SENSOR_STATUS,
                -1, PredefinedTokens.NMX_TYPE_SENSOR, -1);
    }

    public SohDataValue getPowerStatus() {
        return getSohDataValue(PredefinedTokens.NMX_TYPE_POWER_STATUS,
                -1, PredefinedTokens.NMX_TYPE_POWER_MANAGER, -1);
    }

    public SohDataValue getTimingStatus() {
        return getSohDataValue(PredefinedTokens.NMX_TYPE_TIME_STATUS,
                -1, PredefinedTokens.NMX_TYPE_TIMING, -1);
    }

    /**
     * Missing metadata for the value shows as the warning color.
     */
    private String getColor(TriplesBundle metaTriples) {
        String answer;
        if (metaTriples == null) {
            answer = WARNING_COLOR;
        } else {
            answer = getStatusColorForSeverity(metaTriples);
        }
        return answer;
    }

    /**
     * A missing severity triple or a severity URI outside the three mapped ones also falls back to
     * the warning color.
     */
    private String getStatusColorForSeverity(TriplesBundle metaTriples) {
        String status = getSeverity(metaTriples);
        String answer = getColorForSeverity(status);
        if (answer == null) answer = WARNING_COLOR;
        return answer;
    }

    private String getSeverity(TriplesBundle metaTriples) {
        return getFirstObjectForPredicate(metaTriples, PredefinedTokens.NMX_TERMS_SEVERITY);
    }

    /**
     * Returns null for any severity URI other than the three registered in the constructor.
     */
    public String getColorForSeverity(String status) {
        return (String)m_severityToColorMap.get(status);
    }

    /**
     * Looks up metadata for the reported value and appends its label, for example "GPS" plus label
     * "Locked" gives "GPS Locked", and with no label "GPS GPS"; no value or no metadata returns
     * defaultLabel unchanged.
     */
    public String getHtmlMessageForResource(Token resourceType, Token parentResourceType,
            String resourceLabel, String defaultLabel) {
        SohDataValue sohValue = getSohDataValue(resourceType, -1, parentResourceType, -1);
        if (sohValue != null) {
            TriplesBundle metaTriples = getMetaDataForSohDataValue(sohValue);
            if (metaTriples != null) {
                return resourceLabel + " " + getLabel(metaTriples, resourceLabel);
            }
        }
        return defaultLabel;
    }

    /**
     * Returns null for a networking status that has no entry in m_ethernetStatusToLabelMap.
     */
    public String getHtmlMessageForEthernet() {
        return (String)m_ethernetStatusToLabelMap.get(NetworkingStatus.instance().getNetworkingStatus());
    }

    public String getHtmlColorForEthernet() {
        String severityUri = NetworkingStatus.instance().getNetworkingStatus().getSeverityUri();
        return getColorForSeverity(severityUri);
    }

    public String getHtmlColorForResource(Token resourceType, Token parentResourceType) {
        SohDataValue sohValue = getSohDataValue(resourceType, -1, parentResourceType, -1);
        TriplesBundle metaTriples = getMetaDataForSohDataValue(sohValue);
        return getColor(metaTriples);
    }

    /**
     * Returns null both when no value or metadata exists and when the metadata has no severity
     * triple.
     */
    public String getSeverity(Token resourceType, Token parentResourceType) {
        SohDataValue sohValue = getSohDataValue(resourceType, -1, parentResourceType, -1);
        TriplesBundle metaTriples = getMetaDataForSohDataValue(sohValue);
        if (metaTriples==null) return null;
        return getSeverity(metaTriples);
    }

    public boolean isError(Token resourceType, Token parentResourceType) {
        String severity = getSeverity(resourceType, parentResourceType);
        return isError(severity);
    }

    /**
     * Treats a null severity as an error, so an unknown state counts as failing.
     */
    public boolean isError(String severity) {
        if ((severity == null) || (severity.equals("http://nmx.ca/05/terms/severity/error"))) {
            return true;
        }
        return false;
    }

    /**
     * A null severity also counts as a warning, so a resource with no data reports true from both
     * isError and isWarning.
     */
    public boolean isWarning(Token resourceType, Token parentResourceType) {
        String severity = getSeverity(resourceType, parentResourceType);
        if ((severity == null) || (severity.equals("http://nmx.ca/05/terms/severity/warning"))) {
           return true;
        }
        return false;
    }

    private String getLabel(TriplesBundle triples, String defaultLabel) {
        String answer = getFirstObjectForPredicate(triples, PredefinedTokens.RDF_LABEL);
        if (answer == null) {
            answer = defaultLabel;
        }
        return answer;
    }

    /**
     * When several triples share the predicate, the one returned is whichever the collection's
     * iterator yields first.
     */
    private String getFirstObjectForPredicate(TriplesBundle triples, Object predicate) {
        String answer = null;
        Collection predicateTriples = triples.getWithPredicate(predicate).getTriples();
        if (predicateTriples.size() > 0) {
            Triple theStatusTriple = (Triple)predicateTriples.iterator().next();
            answer = theStatusTriple.getObject();
        }
        return answer;
    }

    /**
     * Looks up the metadata for the value held by the given SOH data value.
     */
    private TriplesBundle getMetaDataForSohDataValue(SohDataValue theDataValue) {
        // The value object itself is the metadata key, so severity and label describe the reported
        // value rather than the channel.
        if (theDataValue == null) {
            return null;
        }
        Object valueObject = theDataValue.getValue();
        if (valueObject == null) {
            return null;
        }
        return getMetaManager().getMetadata(valueObject);
    }

    /**
     * Walks satellite indices 1 through 12 inclusive, each through its own synchronized call, and
     * keeps only satellites that exist and report data.
     */
    public List getGpsSatellites() {

        List result = new ArrayList(12);

        for (int i = 1; i < 13; i++) {

            GpsSatellite data = getGpsSatellite(i);
            if (data != null && data.hasData()) {
                result.add(data);
            }
        }
        return result;
    }

    /**
     * Returns a cached GpsSatellite or refreshes it from the channel's SohDataMap, freezing the
     * cached set while GPS status is off.
     */
    private synchronized GpsSatellite getGpsSatellite(int subTypeIndex) {

        checkMetadataTime();

        SohDataValue gpsStatus = getGpsStatus();
        boolean statusOff = gpsStatus != null && PredefinedTokens.NMX_SOH_GPS_STATUS_OFF.equals(
            gpsStatus.getValue());

        // Frozen path: with status off, a cached entry and the shared flag set, the cache is
        // returned, so after GPS turns off each slot is refreshed at most once more.
        Integer key = new Integer(subTypeIndex);
        if (m_gpsSatelliteCache.containsKey(key)
                && m_gpsSatellitesUpdatedAfterOff
                && statusOff) {
            return (GpsSatellite) m_gpsSatelliteCache.get(key);
        }

        SohDataMap data = getSohDataMap(PredefinedTokens.NMX_TYPE_SATELLITE,
                subTypeIndex, PredefinedTokens.NMX_TYPE_GPS, -1);
        if (data == null) {
            return null;
        }
        // The flag is updated only after a successful fetch; a null map returns early and leaves
        // it unchanged.
        if (statusOff) {
            m_gpsSatellitesUpdatedAfterOff = true;
        } else {
            m_gpsSatellitesUpdatedAfterOff = false;
        }

        // Reuses the existing object through setData, so callers already holding a satellite see
        // its new data.
        GpsSatellite satellite = (GpsSatellite) m_gpsSatelliteCache.get(key);
        if (satellite == null) {
            satellite = new GpsSatellite(MissionControl.instance().getDataSource(),
                    data, subTypeIndex);
            m_gpsSatelliteCache.put(key , satellite);
        } else {
            satellite.setData(data);
        }
        return satellite;
    }

    public String getNmxBusPower() {
       return getPower(getNmxBusCurrent());
    }

    public String getSensorPower() {
        return getPower(getSensorCurrent());
    }

    public String getSerialPower() {
        return getPower(getSerialCurrent());
    }

    public String getDigitizerPower() {
        return getPower(getDigitizerCurrent());
    }

    public String getControllerPower() {
        return getPower(getControllerCurrent());
    }

    /**
     * Adds the five rail currents in milliamps and multiplies by the supply voltage, for example
     * 100+50+20+30+40 = 240 mA at 12,000 mV gives 2,880,000 µW, shown as about 2.9 W; any missing
     * reading raises a NullPointerException, caught here as "N/A".
     */
    public String getPower() {
        try {
            Token units = PredefinedTokens.NMX_UNIT_MILLIAMPS;
            double nmxbus = getNmxBusCurrent().getValueInUnits(units);
            double sensor = getSensorCurrent().getValueInUnits(units);
            double serial = getSerialCurrent().getValueInUnits(units);
            double digitizer = getDigitizerCurrent().getValueInUnits(units);
            double controller = getControllerCurrent().getValueInUnits(units);
            double totalCurrent = nmxbus + sensor + serial + digitizer + controller;
            return getPower(totalCurrent);
        } catch (IncompatibleUnitsException e) {
            Log.warning(this, 6, "Could not calculate power because incompatible units: " + e.getMessage());
            return "N/A";
        } catch(NullPointerException e) {
            return "N/A";
        }
    }

    /**
     * A null current, or a null supply voltage inside the overload below, raises a
     * NullPointerException that is caught here and shown as "N/A".
     */
    private String getPower(SohDataValue current) {
        try {
            return getPower(current.getValueInUnits(PredefinedTokens.NMX_UNIT_MILLIAMPS));
        } catch(IncompatibleUnitsException e) {
            Log.warning(this, 7, "Could not calculate power because incompatible units: " + e.getMessage());
            return "N/A";
        } catch(NullPointerException e) {
            return "N/A";
        }
    }

    // milliamps times millivolts gives microwatts, shown in watts
    private String getPower(double milliamps) throws IncompatibleUnitsException {
        // getSupplyVoltage may return null; the resulting NullPointerException propagates to both
        // callers, which catch it.
        double power = milliamps * getSupplyVoltage().getValueInUnits(PredefinedTokens.NMX_UNIT_MILLIVOLTS);
        return DisplayFormatter.format(power,
                -6,
                1, "N/A") + " " + "W";
    }

    /**
     * Caches the store's answer per key; a StoreException returns null and caches nothing, so the
     * next call asks the store again.
     */
    private Token getChannel(Token type, int subType,
            Token parentType, int parentSubType) {
        try {

            TypeChannelMapKey key = new TypeChannelMapKey(
                    type, subType, parentType, parentSubType);
            Token channel = (Token)m_typeChannelMap.get(key);
            if (channel == null) {
                channel = NPStore.instance().getMetaManager().getChannel(
                        type, subType, parentType, parentSubType);
                m_typeChannelMap.put(key, channel);
            }
            return channel;
        } catch(StoreException e) {
            return null;
        }
    }


    /**
     * Mirrors the public getSohDataValue but builds duration values and always reads without
     * forcing a synchronous fetch.
     */
    public synchronized DurationSohDataValue getDurationSohDataValue(Token type, int subType,
            Token parentType, int parentSubType) {

        checkMetadataTime();

        Token channel = getChannel(type, subType, parentType, parentSubType);
        if (channel == null) {
            return null;
        }
        return getDurationSohDataValue(channel, false);
    }

    private DurationSohDataValue getDurationSohDataValue(Token channel, boolean now) {

        DurationSohDataValue data = (DurationSohDataValue)m_sohDataCache.get(channel);
        long currentTime = System.currentTimeMillis();
        // Taking the payload from existing data avoids a metadata lookup on every refresh.
        Token payloadName = data == null ? getPayloadName(channel) : data.getPayloadName();

        // Refreshes when nothing is cached, when a synchronous read is forced, or when the cached
        // value is older than REFRESH_RATE; with no payload the cached data, possibly null, is
        // returned.
        if (payloadName != null &&
                (data == null || now || (currentTime - data.getLastUpdateTimeInMillis()) > REFRESH_RATE)) {
            TimedTriples timedTriples = getSohTriples(payloadName, now);
            if (timedTriples != null) {
                TriplesBundle triples = timedTriples.triples;
                // Null or empty triples leave the old value and its old timestamp in place, so the
                // next call tries to refresh again.
                if (triples != null && !triples.isEmpty()) {
                    if (data == null) {
                        data = new DurationSohDataValue(
                                getMetaManager(), triples, channel, payloadName, timedTriples.updateTime);
                        m_sohDataCache.put(channel, data);
                    } else {
                        data.setTriples(triples, timedTriples.updateTime);
                    }
                }
            }
        }
        return data;
    }

    /**
     * Unlike the value getters, this skips the metadata check and triggers no fetch.
     */
    public synchronized long getTimeofSohData(Token type, int subType,
            Token parentType, int parentSubType) {

        Token channel = getChannel(type, subType, parentType, parentSubType);
        return getLastUpdateTime(channel);
    }

    public synchronized SohDataValue getSohDataValue(Token type, int subType,
            Token parentType, int parentSubType) {
        return getSohDataValue(type, subType, parentType, parentSubType, false);
    }

    /**
     * With now true and a stale cache, the HTTP fetch runs synchronously on the caller's thread
     * while holding this object's lock, including any retries.
     */
    public synchronized SohDataValue getSohDataValue(Token type, int subType,
            Token parentType, int parentSubType, boolean now) {

        checkMetadataTime();

        Token channel = getChannel(type, subType, parentType, parentSubType);
        if (channel == null) {
            return null;
        }
        return getSohDataValue(channel, now);
    }

    /**
     * Returns -1 when the channel has no cached entry, including for a null channel.
     */
    public long getLastUpdateTime(Token channel) {
        SohDataValue data = (SohDataValue)m_sohDataCache.get(channel);
        if (data == null) return -1;

        return data.getLastUpdateTimeInMillis();
    }

    public synchronized SohDataMap getSohDataMap(Token type, int subType,
            Token parentType, int parentSubType) {

        checkMetadataTime();

        Token channel = getChannel(type, subType, parentType, parentSubType);
        if (channel == null) {
            return null;
        }
        return getSohDataMap(channel, false);
    }

    private SohDataValue getSohDataValue(Token channel, boolean now) {

        SohDataValue data = (SohDataValue)m_sohDataCache.get(channel);
        Token payloadName = data == null ? getPayloadName(channel) : data.getPayloadName();
        long currentTime = System.currentTimeMillis();

        if (payloadName != null &&
                (data == null || now || (currentTime - data.getLastUpdateTimeInMillis()) > REFRESH_RATE)) {
            TimedTriples timedTriples = getSohTriples(payloadName, now);
            if (timedTriples != null) {
                TriplesBundle triples = timedTriples.triples;
                if (triples != null && !triples.isEmpty()) {
                    if (data == null) {
                        data = new SohDataValue(
                                getMetaManager(), triples, channel, payloadName, timedTriples.updateTime);
                        m_sohDataCache.put(channel, data);
                    } else {
                        data.setTriples(triples, timedTriples.updateTime);
                    }
                }
            }
        }
        return data;
    }

    /**
     * Unlike the value path, each refresh replaces the cached object outright and may store null,
     * which reads as a miss and causes another attempt on the next call.
     */
    private SohDataMap getSohDataMap(Token channel, boolean now) {

        SohDataMap data = (SohDataMap) m_sohDataCache.get(channel);

        long currentTime = System.currentTimeMillis();
        Token payloadName = data == null ? getPayloadName(channel) : data.getPayloadName();

        if (payloadName != null &&
                (data == null || now || currentTime - data.getLastUpdateTimeInMillis() > REFRESH_RATE)) {

            data = getSohDataMap(channel, payloadName, now);
            m_sohDataCache.put(channel, data);
        }
        return data;
    }

    /**
     * StoreException yields null and caches nothing; a null result from the store is cached but
     * reads as a miss.
     */
    private Token getPayloadName(Token channel) {
        try {
            Token payload = (Token)m_channelPayloadMap.get(channel);
            if (payload == null) {
                MetaManager metaManager = NPStore.instance().getMetaManager();
                payload = metaManager.getPayloadForChannel(channel);
                m_channelPayloadMap.put(channel, payload);
            }
            return payload;
        } catch (StoreException e) {
            return null;
        }
    }

    /**
     * A StoreException keeps the current caches rather than clearing them.
     */
    private void checkMetadataTime() {

        try {
            MetaManager metaManager = NPStore.instance().getMetaManager();
            if (m_metadataModificationTime != metaManager.getModificationTime()) {
                resetMetadataCaches(metaManager);
            }
        } catch(StoreException e) {
            //Ignore
        }
    }

    /**
     * Records the new modification time only after clearing, so later calls skip the reset until
     * metadata changes again.
     */
    private void resetMetadataCaches(MetaManager metaManager) {
        if (Log.isDebug()) Log.debug(this, 12, "Resetting metadata caches because metadata has been changed.");
        m_typeChannelMap.clear();
        m_channelPayloadMap.clear();
        m_gpsSatelliteCache.clear();
        m_sohDataCache.clear();
        m_metadataModificationTime = metaManager.getModificationTime();
    }

    /**
     * Builds a map only when the payload has triples and the channel has exactly one hasGroup
     * triple; zero or several groups give null.
     */
    private SohDataMap getSohDataMap(Token channel, Token payload, boolean now) {

        TimedTriples timedTriples = getSohTriples(payload, now);
        if (timedTriples != null
                && timedTriples.triples != null && !timedTriples.triples.isEmpty()) {

            TriplesBundle groups = NPStore.instance().getMetaManager().getMetadata().getWithSubjectPredicate(
                    channel, PredefinedTokens.NMX_TERMS_HASGROUP);
            if(groups.size() == 1) {
                String groupChannel = ((NPTriple) groups.iterator().next()).getObject();
                SohDataMap sohData = new SohDataMap(getMetaManager(), groupChannel, payload, timedTriples.updateTime);
                sohData.setTriples(timedTriples.triples, timedTriples.updateTime);
                return sohData;
            }
        }
        return null;
    }

    /**
     * Returns the cached triples for the payload. When now is set, stale
     * triples are reloaded from the source; otherwise a background update
     * is queued.
     */
    synchronized TimedTriples getSohTriples(Token payload, boolean now) {

        TimedTriples timedTriples = getCachedTriples(payload);
        if (now) {
            long currentTime = System.currentTimeMillis();
            // updateTime comes from the packet, not the fetch, so a packet older than 5 s is
            // reloaded on every forced read.
            if (timedTriples == null || (currentTime - timedTriples.updateTime) > REFRESH_RATE) {

                if (Log.isDebug()) Log.debug(this, 9, "Loading Triples: "
                        + payload.getString()
                        + '('+payload.getNumber()+')'
                        + ' '
                        + (timedTriples == null ? -1 : (currentTime - timedTriples.updateTime))
                        + "ms since last refresh");

                // A failed load returns null, which is also cached, so the next forced read tries
                // the source again.
                timedTriples = loadSohTriples(payload);
            }
        } else {
            getUpdater().append(payload);
        }

        return timedTriples;
    }

    private TimedTriples loadSohTriples(Token payload) {

        TimedTriples timedTriples = loadSohTriplesFromSource(payload);
        putCachedTriples(payload, timedTriples);
        return timedTriples;
    }

    /**
     * A negative payload number triggers setTokens(null) and a second read of the number; if it is
     * still negative the triples are not cached at all.
     */
    private void putCachedTriples(Token payload, TimedTriples triples) {
        long number = payload.getNumber();
        if (number < 0) {
            payload.setTokens(null);
            number = payload.getNumber();
            if (number < 0) {
                return;
            }
        }
        m_timedTriplesMap.put(new Long(number), triples);
    }

    /**
     * Uses the same negative-number handling as putCachedTriples and returns null when the number
     * stays negative.
     */
    private TimedTriples getCachedTriples(Token payload) {
        long number = payload.getNumber();
        if (number < 0) {
            payload.setTokens(null);
            number = payload.getNumber();
            if (number < 0) {
            	return null;
            }
        }
        return (TimedTriples)m_timedTriplesMap.get(new Long(number));
    }

    private TimedTriples loadSohTriplesFromSource(Token payload) {
        // Makes at most 4 requests, sleeping 200 ms between them, so a source that never answers
        // 200 costs 600 ms of sleep plus the requests. A last non-200 response logs a warning and
        // yields null. Any exception is logged and yields null. Each client is ended once it is no
        // longer needed.
        int attempts = 1;
        String requestAddress = getRequestUrl(payload);
        HttpClient client = null;
        try {
            client = requestData(requestAddress);
            // For example, answers of 500, 500, 200 take three requests with two 200 ms sleeps
            // before the loop ends.
            while (client.getResponseCode() != 200) {
            	if (attempts >= 4) {
            		break;
            	}
                Thread.sleep(200);
                ++attempts;
                if (Log.isDebug()) {
                	Log.debug(this, 2, "Attempt #" + attempts + " to get SOH data from the source for " + payload);
                }
                client.end();
                client = null;
                client = requestData(requestAddress);
            }
            if (client.getResponseCode() != 200) {
                Log.warning(this, 3, "Failed to get SOH data from the source for " + payload + ": "
                        + client.getResponseCode() + " (" + client.getResponseMessage() + ")");
                client.end();
                return null;
            }
            // Reads the response body up to the reported content length into memory, then parses
            // it as one NPPacket.
            DataBuffer buffer = new DataBuffer(client.getResponseBodyAsStream(), client.getContentLength());
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(buffer.getBuffer()));
            NPPacket packet = new NPPacket(stream);
            TriplesBundle triples = packet.getTriples();
            // Divides the packet time by 1,000,000 so updateTime compares with
            // System.currentTimeMillis, for example 5,000,000,000 becomes 5,000 ms.
            TimedTriples timedTriples = new TimedTriples(triples, packet.getTime()/1000000);
            client.end();
            return timedTriples;
        } catch (Exception e) {
            Log.error(this, 4, "Problem getting SOH for " + payload + " from source", e);
            if (client != null) {
                try {
                    client.end();
                } catch (Exception ignored) {
                }
            }
            return null;
        }
    }

    /**
     * Applies the same setTokens(null) step as the triple cache when the payload number is
     * negative, before building the URL.
     */
    private String getRequestUrl(Token payload) {
        if (payload.getNumber() < 0) payload.setTokens(null);
        return m_srcUri + REQUEST_SOH_URL + payload.getNumber();
    }

    /**
     * Sends a GET with an explicit zero Content-Length; if the request throws an IOException the
     * client is ended before the exception is rethrown, so callers never receive a client they
     * must clean up after a failure.
     */
    private HttpClient requestData(String requestAddress) throws IOException {
        HttpClient client = new HttpClient(requestAddress);
        long startTime = System.currentTimeMillis();
        client.setRequestHeader("Content-Length", "0");
        try {
            client.get();
        } catch (IOException e) {
            client.end();
            throw e;
        }
        if (Log.isDebug()) {
            long totalTime = System.currentTimeMillis() - startTime;
            Log.debug(this, 0, "SOH for " + requestAddress + " in " + totalTime + "ms");
        }
        return client;
    }

    /**
     * Starts the updater thread on first use; its only caller, getSohTriples, is synchronized, so
     * at most one updater is created per instance.
     */
    private StatusUpdater getUpdater() {
        if (m_updater == null) {
            m_updater = new StatusUpdater();
            m_updater.start();
        }
        return m_updater;
    }

    private MetaManager getMetaManager() {
        return NPStore.instance().getMetaManager();
    }


    /**
     * Pairs a triple bundle with its packet time in milliseconds, which drives every staleness
     * check on the triple cache.
     */
    class TimedTriples {
        TriplesBundle triples;
        long updateTime;

        public TimedTriples(TriplesBundle collection, long l) {
            triples = collection;
            updateTime = l;
        }
    }

    /**
     * Runs forced fetches off the caller's thread and drops duplicate requests for a payload
     * number already queued or being processed.
     */
    private class StatusUpdater extends BufferedConsumer {
        private Set m_payloadsOnQueue = new HashSet(); // Long

        StatusUpdater() {
            super("StatusUpdater");
        }

        void append(Token payload) {
            synchronized(m_payloadsOnQueue)  {
                // A second append for payload 42 while 42 is still in the set is ignored, since
                // the pending fetch will refresh it anyway.
                if (!m_payloadsOnQueue.contains(new Long(payload.getNumber()))) {
                    m_payloadsOnQueue.add(new Long(payload.getNumber()));
                    super.append(payload);
                }
            }
        }

        protected void process(Object obj) {
            Token payload = (Token)obj;
            getSohTriples(payload, true);
            // The number is removed only after the fetch finishes, so requests arriving during the
            // fetch are dropped rather than queued again.
            done(payload);
        }

        private void done(Token payload) {
            synchronized(m_payloadsOnQueue) {
                m_payloadsOnQueue.remove(new Long(payload.getNumber()));
            }
            if (Log.isDebug()) Log.debug(this, 10, getQsize() + " update requests left on queue.");
        }
    }

    /**
     * Cache key over all four lookup arguments, so entries differing only in subtype, such as
     * satellite 3 and satellite 4, map to different channels.
     */
    private class TypeChannelMapKey {
        Token m_type;
        int m_subType = -1;
        Token m_parentType;
        int m_parentSubType = -1;

        private int hashCode = -1;

        TypeChannelMapKey(Token type, int subType,
                Token parentType , int parentSubType) {
            m_type = type;
            m_subType = subType;
            m_parentType = parentType;
            m_parentSubType = parentSubType;
        }

        public boolean equals(Object obj) {

            // Casts without a type check, so it expects to be compared only with other keys of
            // this class, as in m_typeChannelMap.
            TypeChannelMapKey that = (TypeChannelMapKey)obj;
            return ((this.m_type == null && that.m_type == null)
                    || (this.m_type != null && that.m_type != null && this.m_type.equals(that.m_type)))
                && ((this.m_parentType == null && that.m_parentType == null)
                    || (this.m_parentType != null && that.m_parentType != null && this.m_parentType.equals(that.m_parentType)))
                && this.m_subType == that.m_subType
                && this.m_parentSubType == that.m_parentSubType;
        }

        public int hashCode() {

            // Negative subtypes hash like 0, so keys with subtype -1 and 0 share a bucket but
            // differ under equals; a computed hash that comes out negative is simply recomputed on
            // each call.
            if (hashCode < 0) {
                hashCode = (int)((m_type == null ? 0 : m_type.getNumber()));
                hashCode = 31 * hashCode + (int)(m_parentType == null ? 0 : m_parentType.getNumber());
                hashCode = 31 * hashCode + (m_subType < 0 ? 0 : m_subType);
                hashCode = 31 * hashCode + (m_parentSubType < 0 ? 0 : m_parentSubType);
            }
            return hashCode;
        }
    }
}
