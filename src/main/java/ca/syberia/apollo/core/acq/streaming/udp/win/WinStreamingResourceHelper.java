/*
 * Reads the WIN streaming settings of one instrument from the configuration service, by the
 * resource names that WinStreamingResourceOwner registers. Each getter looks up a value by name
 * and converts it to a number, boolean or string. getWinChannelForNPChannel maps a Taurus or
 * Trident time-series band to one of six channel slots (Taurus 0–2, Trident 3–5). It returns that
 * slot's configured WIN channel ID, or -1 when the band is unknown or the slot is disabled.
 * Observers are attached to the library's root resource, the same entry getEntry returns.
 */
package ca.syberia.apollo.core.acq.streaming.udp.win;

import ca.syberia.apollo.core.acq.streaming.udp.UdpStreamingResourceHelper;
import ca.syberia.apollo.core.nt.UdpDestination;
import ca.syberia.cfg.notification.ResourceValueObserver;
import ca.syberia.cfg.templates.AbstractResourceHelper;
import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.rdf.RdfModelReadOnly;
import ca.syberia.util.IP4;

import java.net.UnknownHostException;

public class WinStreamingResourceHelper extends AbstractResourceHelper implements
        UdpStreamingResourceHelper {

    /**
     * In the owner's six-slot layout, slots 3 to 5 are the Trident channels, so expectTrident
     * scans only those.
     */
    private static final int FIRST_TRIDENT_CHANNEL_INDEX = 3;

    public WinStreamingResourceHelper(InstrumentId instrumentId) {
        super(instrumentId);
    }

    @Override
    public NmxField getEntry() {
        return getConfigService().getResourceByName(PredefinedTokens.RESOURCE_WINSTREAMINGLIBRARY);
    }

    @Override
    public NmxField getName() {
        return getConfigService().getRdf().getLabel(getEntry()).get();
    }

    @Override
    public String getDestinationDescription() {
        // Turns a failed address lookup into fixed text so that callers building descriptions need
        // no exception handling.
        try {
            return getDestination().toString();
        } catch (UnknownHostException e) {
            return "Unknown Destination";
        }
    }

    @Override
    public boolean isFiltering() {
        return false;
    }

    @Override
    public void registerObserver(ResourceValueObserver observer) {
        getConfigService().addAsynchronousAcceptObserver(getEntry(),
                observer);
    }

    @Override
    public void unregisterObserver(ResourceValueObserver observer) {
        getConfigService().removeObserver(getEntry(),
                observer);
    }

    @Override
    public void setEntryRdf(RdfModelReadOnly rdf) {
    }

    public int getWinChannelForNPChannel(BandId bandId) {

        InstrumentId sourceId = bandId.getDataSource();
        NmxField bandName = bandId.getBandName();

        // index is 1-based here and is turned into a 0-based slot below; for example a Trident
        // BAND_TIME_SERIES_2 gives 5, then slot 4, the resource indexed 5 and labelled "Trident
        // channel 2".
        int index = -1;

        if (sourceId.getInstrumentType().equals(PredefinedTokens.NMX_TYPE_TAURUS)) {
            if (bandName.equals(PredefinedTokens.BAND_TIME_SERIES_1)) {
                index = 1;
            } else if (bandName.equals(PredefinedTokens.BAND_TIME_SERIES_2)) {
                index = 2;
            } else if (bandName.equals(PredefinedTokens.BAND_TIME_SERIES_3)) {
                index = 3;
            } else {
                // An unknown band or instrument type returns -1 before any configuration lookup.
                return -1;
            }
        } else if (sourceId.getInstrumentType().equals(PredefinedTokens.NMX_TYPE_TRIDENT)) {
            if (bandName.equals(PredefinedTokens.BAND_TIME_SERIES_1)) {
                index = 4;
            } else if (bandName.equals(PredefinedTokens.BAND_TIME_SERIES_2)) {
                index = 5;
            } else if (bandName.equals(PredefinedTokens.BAND_TIME_SERIES_3)) {
                index = 6;
            } else {
                return -1;
            }
        } else {
            return -1;
        }

        // A disabled slot yields -1 even when it has a channel ID; -1 lies outside the 0–65536
        // range the owner's validator sets for IDs.
        if (isChannelEnabled(index - 1)) {
            return getWinChannel(index - 1);
        } else {
            return -1;
        }
    }

    /**
     * i is a 0-based slot into the owner's six-entry name array, so a value outside 0–5 throws
     * ArrayIndexOutOfBoundsException.
     */
    private int getWinChannel(int i) {
        return getNumber(getResourceValueByName(WinStreamingResourceOwner.NP_CH_URIS[i]))
                .intValue();
    }

    private boolean isChannelEnabled(int i) {
        return getBoolean(
                getResourceValueByName(WinStreamingResourceOwner.NP_CH_ENABLE_URIS[i]))
                .booleanValue();
    }

    public int getMaxPacketSize() {
        return getNumber(
                getResourceValueByName(PredefinedTokens.RESOURCE_WINSTREAMING_MAX_PACKET_SIZE_URI))
                .intValue();
    }

    public int getUtcOffset() {
        return getNumber(
                getResourceValueByName(PredefinedTokens.RESOURCE_WINSTREAMING_UTC_OFFSET_URI))
                .intValue();
    }

    /**
     * Stops at the first enabled Trident slot; with the owner's defaults, where only slots 0–2 are
     * on, it returns FALSE.
     */
    public Boolean expectTrident() {
        for (int i = FIRST_TRIDENT_CHANNEL_INDEX; i < WinStreamingResourceOwner.NP_CHANNEL_COUNT; i++) {
            if (isChannelEnabled(i)) {
                return Boolean.TRUE;
            }
        }

        return Boolean.FALSE;
    }

    /**
     * Counts over all six slots, Taurus and Trident alike; with the owner's defaults the count is
     * 3.
     */
    public int getNumberEnabledChannels() {
        int count = 0;
        for (int i = 0; i < WinStreamingResourceOwner.NP_CHANNEL_COUNT; i++) {
            if (isChannelEnabled(i)) {
                count++;
            }
        }
        return count;
    }

    @Override
    public UdpDestination getDestination() throws UnknownHostException {
        String ipAddress = getIpAddress();
        // The address is stored as text and parsed as a numeric address; a failed parse surfaces
        // as UnknownHostException to the caller.
        return new UdpDestination(IP4.getInetAddressFromNumeric(ipAddress), getPortNumber());
    }

    private int getPortNumber() {
        return getNumber(getResourceValueByName(PredefinedTokens.RESOURCE_WINSTREAMING_PORTNUMBER))
                .intValue();
    }

    private String getIpAddress() {
        return getResourceValueByName(PredefinedTokens.RESOURCE_WINSTREAMING_IPADDRESS).toString();
    }

    @Override
    public boolean isEnabled() {
        return getBoolean(
                getResourceValueByName(PredefinedTokens.RESOURCE_WINSTREAMING_ENABLE)).booleanValue();
    }

    @Override
    public int getThrottleBitRate() {
        return getNumber( 
                getResourceValueByName(PredefinedTokens.RESOURCE_WINSTREAMING_THROTTLE_MAXBITRATE)
                ).intValue();
    }

    @Override
    public boolean isThrottleEnabled() {
        return getBoolean(
                getResourceValueByName(PredefinedTokens.RESOURCE_WINSTREAMING_THROTTLE_ENABLE)).booleanValue();
    }
}
