/*
 * Turns predefined unit tokens into plain-text abbreviations, and SOH, configuration-state and
 * alert tokens into display labels, with a caller-supplied default when nothing matches. Four
 * static maps back this: abbreviations and labels, each keyed once by Token and once by the
 * token's string. In each section of the static block, the string-keyed map is copied from the
 * Token-keyed one. All four maps are filled once during class initialization and only read
 * afterwards. HtmlLabelManager falls back to this class for every token it has no HTML form for,
 * and for all labels.
 */
package ca.syberia.apollo.ui.util;

import ca.syberia.np.tokens.LookupToken;
import ca.syberia.np.tokens.PredefinedTokens;
import ca.syberia.np.tokens.Token;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Provides plain text unit abbreviations and labels for predefined tokens and
 * their URIs.
 */
public class LabelManager {

    /**
     * These are plain ASCII forms: micro is written as "u" and an exponent as a trailing digit, as
     * in "m/s2"; HtmlLabelManager holds HTML renderings for some of them.
     */
    public final static String DEGREES_ABBREV = "deg";
    public final static String DEGREES_CELSIUS_ABBREV = "deg C";
    public final static String KILOMETERS_ABBREV = "km";
    public final static String METERS_ABBREV = "m";
    public final static String MILLIMETERS_ABBREV = "mm";
    public final static String MICROMETERS_ABBREV = "um";
    public final static String METERS_PER_SECOND_ABBREV = "m/s";
    public final static String METERS_PER_SECOND_SQUARED_ABBREV = "m/s2";
    public final static String AMPS_ABBREV = "A";
    public final static String MILLIAMPS_ABBREV = "mA";
    public final static String MICROAMPS_ABBREV = "uA";
    public final static String VOLTS_ABBREV = "V";
    public final static String MILLIVOLTS_ABBREV = "mV";
    public final static String MICROVOLTS_ABBREV = "uV";
    public final static String VOLTS_PER_METER_PER_SECOND_ABBREV = "V/m/s";
    public final static String VOLTS_PER_METER_PER_SECOND_SQUARED_ABBREV = "V/m/s2";
    public final static String DAYS_ABBREV = "d";
    public final static String HOURS_ABBREV = "h";
    public final static String MINUTES_ABBREV = "min";
    public final static String SECONDS_ABBREV = "s";
    public final static String MILLISECONDS_ABBREV = "ms";
    public final static String MICROSECONDS_ABBREV = "us";
    public final static String NANOSECONDS_ABBREV = "ns";
    public final static String BYTES_ABBREV = "B";
    public final static String KILOBYTES_ABBREV = "KB";
    public final static String MEGABYTES_ABBREV = "MB";
    public final static String GIGABYTES_ABBREV = "GB";
    public final static String BITS_PER_SECOND_ABBREV = "bps";
    public final static String HERTZ_ABBREV = "Hz";
    public final static String ANTENNA_MEASUREMENT_UNIT_ABBREV = "AMU";
    public final static String DECIBELS_ABBREV = "dB";
    public final static String WATTS_ABBREV = "W";

    public final static String PERCENTAGE_GENERAL = "%";
    
    /**
     * Abbreviations are keyed by Token, so a lookup finds an entry only for a token equal to a
     * registered one under Token's equals and hashCode.
     */
    private static HashMap m_abbreviationForTokenMap = new HashMap();
    /**
     * This map is keyed by token string and is derived from m_abbreviationForTokenMap in the
     * static block; nothing else writes to it.
     */
    private static HashMap m_abbreviationForUriMap = new HashMap();
    /**
     * Labels are keyed by Token; entries are added only in the static block.
     */
    private static HashMap m_labelForTokenMap = new HashMap();
    /**
     * This map is keyed by token string and copied from m_labelForTokenMap once that map is
     * complete.
     */
    private static HashMap m_labelForUriMap = new HashMap();
    /**
     * This is the only instance, because the constructor is private and instance() always returns
     * this one.
     */
    private static LabelManager m_instance = new LabelManager();


    static {
        // Every abbreviation must be put before the copy loop below, since an entry added after it
        // would be absent from the URI map.
        m_abbreviationForTokenMap.put(PredefinedTokens.NMX_UNIT_DEGREES, DEGREES_ABBREV);
        m_abbreviationForTokenMap.put(PredefinedTokens.NMX_UNIT_CELSIUS, DEGREES_CELSIUS_ABBREV);
        m_abbreviationForTokenMap.put(PredefinedTokens.NMX_UNIT_KILOMETERS, KILOMETERS_ABBREV);
        m_abbreviationForTokenMap.put(PredefinedTokens.NMX_UNIT_METERS, METERS_ABBREV);
        m_abbreviationForTokenMap.put(PredefinedTokens.NMX_UNIT_MILLIMETERS, MILLIMETERS_ABBREV);
        m_abbreviationForTokenMap.put(PredefinedTokens.NMX_UNIT_MICROMETERS, MICROMETERS_ABBREV);
        m_abbreviationForTokenMap.put(PredefinedTokens.NMX_UNIT_METERS_PER_SECOND, METERS_PER_SECOND_ABBREV);
        m_abbreviationForTokenMap.put(PredefinedTokens.NMX_UNIT_METERS_PER_SECOND_SQUARED, METERS_PER_SECOND_SQUARED_ABBREV);
        m_abbreviationForTokenMap.put(PredefinedTokens.NMX_UNIT_AMPS, AMPS_ABBREV);
        m_abbreviationForTokenMap.put(PredefinedTokens.NMX_UNIT_MILLIAMPS, MILLIAMPS_ABBREV);
        m_abbreviationForTokenMap.put(PredefinedTokens.NMX_UNIT_MICROAMPS, MICROAMPS_ABBREV);
        m_abbreviationForTokenMap.put(PredefinedTokens.NMX_UNIT_VOLTS, VOLTS_ABBREV);
        m_abbreviationForTokenMap.put(PredefinedTokens.NMX_UNIT_MILLIVOLTS, MILLIVOLTS_ABBREV);
        m_abbreviationForTokenMap.put(PredefinedTokens.NMX_UNIT_MICROVOLTS, MICROVOLTS_ABBREV);
        m_abbreviationForTokenMap.put(PredefinedTokens.NMX_UNIT_VOLTS_PER_METERS_PER_SECOND, VOLTS_PER_METER_PER_SECOND_ABBREV);
        m_abbreviationForTokenMap.put(PredefinedTokens.NMX_UNIT_VOLTS_PER_METERS_PER_SECOND_SQUARED, VOLTS_PER_METER_PER_SECOND_SQUARED_ABBREV);
        m_abbreviationForTokenMap.put(PredefinedTokens.NMX_UNIT_DAYS, DAYS_ABBREV);
        m_abbreviationForTokenMap.put(PredefinedTokens.NMX_UNIT_HOURS, HOURS_ABBREV);
        m_abbreviationForTokenMap.put(PredefinedTokens.NMX_UNIT_MINUTES, MINUTES_ABBREV);
        m_abbreviationForTokenMap.put(PredefinedTokens.NMX_UNIT_SECONDS, SECONDS_ABBREV);
        m_abbreviationForTokenMap.put(PredefinedTokens.NMX_UNIT_MILLISECONDS, MILLISECONDS_ABBREV);
        m_abbreviationForTokenMap.put(PredefinedTokens.NMX_UNIT_MICROSECONDS, MICROSECONDS_ABBREV);
        m_abbreviationForTokenMap.put(PredefinedTokens.NMX_UNIT_NANOSECONDS, NANOSECONDS_ABBREV);
        m_abbreviationForTokenMap.put(PredefinedTokens.NMX_UNIT_BYTES, BYTES_ABBREV);
        m_abbreviationForTokenMap.put(PredefinedTokens.NMX_UNIT_KILOBYTES, KILOBYTES_ABBREV);
        m_abbreviationForTokenMap.put(PredefinedTokens.NMX_UNIT_MEGABYTES, MEGABYTES_ABBREV);
        m_abbreviationForTokenMap.put(PredefinedTokens.NMX_UNIT_GIGABYTES, GIGABYTES_ABBREV);
        m_abbreviationForTokenMap.put(PredefinedTokens.NMX_UNIT_BITS_PER_SECOND, BITS_PER_SECOND_ABBREV);
        m_abbreviationForTokenMap.put(PredefinedTokens.NMX_UNIT_HERTZ, HERTZ_ABBREV);
        m_abbreviationForTokenMap.put(PredefinedTokens.NMX_UNIT_ANTENNA_MEASUREMENT_UNIT, ANTENNA_MEASUREMENT_UNIT_ABBREV);
        m_abbreviationForTokenMap.put(PredefinedTokens.NMX_UNIT_DECIBELS, DECIBELS_ABBREV);
        // The key is a LookupToken built from a literal URI rather than a PredefinedTokens
        // constant, so a token lookup matches only a caller's Token equal to this new object. The
        // URI map receives whatever this token's getString() returns.
        m_abbreviationForTokenMap.put(new LookupToken("http://nmx.ca/06/units/percentage"), PERCENTAGE_GENERAL);

        // index the same abbreviations by the token URI
        Iterator entries = m_abbreviationForTokenMap.entrySet().iterator();
        // Copies each abbreviation under its token's string. For example, the kilometres token's
        // string maps to "km", so getAbbreviationForUri on that string and getAbbreviationForToken
        // on the token both return "km".
        while (entries.hasNext()) {
            Map.Entry entry = (Map.Entry) entries.next();
            m_abbreviationForUriMap.put(((Token) entry.getKey()).getString(), entry.getValue());
        }

        // SOH labels take their text from the matching PredefinedTokens label objects through
        // toString(), so the displayed wording is defined there, not here.
        m_labelForTokenMap.put(PredefinedTokens.NMX_SOH_DOOR_OPEN, PredefinedTokens.LABEL_SOH_DOOR_OPEN.toString());
        m_labelForTokenMap.put(PredefinedTokens.NMX_SOH_DOOR_CLOSED, PredefinedTokens.LABEL_SOH_DOOR_CLOSED.toString());
        m_labelForTokenMap.put(PredefinedTokens.NMX_SOH_GPS_ACQ_NEVER_ACQUIRED, PredefinedTokens.LABEL_SOH_GPS_ACQ_NEVER_ACQUIRED.toString());
        m_labelForTokenMap.put(PredefinedTokens.NMX_SOH_GPS_ACQ_ACQUIRED, PredefinedTokens.LABEL_SOH_GPS_ACQ_ACQUIRED.toString());
        m_labelForTokenMap.put(PredefinedTokens.NMX_SOH_GPS_ACQ_SEARCH, PredefinedTokens.LABEL_SOH_GPS_ACQ_SEARCH.toString());
        m_labelForTokenMap.put(PredefinedTokens.NMX_SOH_GPS_ACQ_UNKNOWN, PredefinedTokens.LABEL_SOH_GPS_ACQ_UNKNOWN.toString());
        m_labelForTokenMap.put(PredefinedTokens.NMX_SOH_GPS_STATUS_OFF, PredefinedTokens.LABEL_SOH_GPS_STATUS_OFF.toString());
        m_labelForTokenMap.put(PredefinedTokens.NMX_SOH_GPS_STATUS_DOING_FIXES, PredefinedTokens.LABEL_SOH_GPS_STATUS_DOING_FIXES.toString());
        m_labelForTokenMap.put(PredefinedTokens.NMX_SOH_GPS_STATUS_NO_GPS_TIME, PredefinedTokens.LABEL_SOH_GPS_STATUS_NO_GPS_TIME.toString());
        m_labelForTokenMap.put(PredefinedTokens.NMX_SOH_GPS_STATUS_NEED_INIT, PredefinedTokens.LABEL_SOH_GPS_STATUS_NEED_INIT.toString());
        m_labelForTokenMap.put(PredefinedTokens.NMX_SOH_GPS_STATUS_PDOP_TOO_HIGH, PredefinedTokens.LABEL_SOH_GPS_STATUS_PDOP_TOO_HIGH.toString());
        m_labelForTokenMap.put(PredefinedTokens.NMX_SOH_GPS_STATUS_NO_SATELLITE, PredefinedTokens.LABEL_SOH_GPS_STATUS_NO_SATELLITE.toString());
        m_labelForTokenMap.put(PredefinedTokens.NMX_SOH_GPS_STATUS_ONE_SATELLITE, PredefinedTokens.LABEL_SOH_GPS_STATUS_ONE_SATELLITE.toString());
        m_labelForTokenMap.put(PredefinedTokens.NMX_SOH_GPS_STATUS_TWO_SATELLITES, PredefinedTokens.LABEL_SOH_GPS_STATUS_TWO_SATELLITES.toString());
        m_labelForTokenMap.put(PredefinedTokens.NMX_SOH_GPS_STATUS_THREE_SATELLITES, PredefinedTokens.LABEL_SOH_GPS_STATUS_THREE_SATELLITES.toString());
        m_labelForTokenMap.put(PredefinedTokens.NMX_SOH_GPS_STATUS_SATELLITE_UNUSABLE, PredefinedTokens.LABEL_SOH_GPS_STATUS_SATELLITE_UNUSABLE.toString());
        m_labelForTokenMap.put(PredefinedTokens.NMX_SOH_TIMING_PHASE_INIT, PredefinedTokens.LABEL_SOH_TIMING_PHASE_INIT.toString());
        m_labelForTokenMap.put(PredefinedTokens.NMX_SOH_TIMING_PHASE_NO_TIME, PredefinedTokens.LABEL_SOH_TIMING_PHASE_NO_TIME.toString());
        m_labelForTokenMap.put(PredefinedTokens.NMX_SOH_TIMING_PHASE_RAW_TIME, PredefinedTokens.LABEL_SOH_TIMING_PHASE_RAW_TIME.toString());
        m_labelForTokenMap.put(PredefinedTokens.NMX_SOH_TIMING_PHASE_APPROX_TIME, PredefinedTokens.LABEL_SOH_TIMING_PHASE_APPROX_TIME.toString());
        m_labelForTokenMap.put(PredefinedTokens.NMX_SOH_TIMING_PHASE_MEASURING_FREQ, PredefinedTokens.LABEL_SOH_TIMING_PHASE_MEASURING_FREQ.toString());
        m_labelForTokenMap.put(PredefinedTokens.NMX_SOH_TIMING_PHASE_NO_LOCK, PredefinedTokens.LABEL_SOH_TIMING_PHASE_NO_LOCK.toString());
        m_labelForTokenMap.put(PredefinedTokens.NMX_SOH_TIMING_PHASE_COARSE_LOCK, PredefinedTokens.LABEL_SOH_TIMING_PHASE_COARSE_LOCK.toString());
        m_labelForTokenMap.put(PredefinedTokens.NMX_SOH_TIMING_PHASE_FINE_LOCK, PredefinedTokens.LABEL_SOH_TIMING_PHASE_FINE_LOCK.toString());
        m_labelForTokenMap.put(PredefinedTokens.NMX_SOH_TIMING_PHASE_SUPER_FINE_LOCK, PredefinedTokens.LABEL_SOH_TIMING_PHASE_SUPER_FINE_LOCK.toString());
        m_labelForTokenMap.put(PredefinedTokens.NMX_SOH_TIMING_PHASE_FREE_RUNNING, PredefinedTokens.LABEL_SOH_TIMING_PHASE_FREE_RUNNING.toString());
        // The configuration-state and alert power-up and power-down labels are literal strings
        // kept in this class.
        m_labelForTokenMap.put(PredefinedTokens.NMX_CONFIG_STATE_APPLY, "Applied");
        m_labelForTokenMap.put(PredefinedTokens.NMX_CONFIG_STATE_COMMIT, "Committed");
        m_labelForTokenMap.put(PredefinedTokens.NMX_CONFIG_STATE_STORE_OPENED, "Store Opened");
        m_labelForTokenMap.put(PredefinedTokens.NMX_ALERT_POWERUP_MODE_ALWAYS_ON, "Always On");
        m_labelForTokenMap.put(PredefinedTokens.NMX_ALERT_POWERUP_MODE_BUFFER_FULL, "Buffer Full");
        m_labelForTokenMap.put(PredefinedTokens.NMX_ALERT_POWERUP_MODE_INTERACTIVE, "Interactive");
        m_labelForTokenMap.put(PredefinedTokens.NMX_ALERT_POWERDOWN_REASON_BUFFER_COMPLETE, "Completed Processing Buffer");
        m_labelForTokenMap.put(PredefinedTokens.NMX_ALERT_POWERDOWN_REASON_ERROR_ON_STARTUP, "Error on Startup");
        m_labelForTokenMap.put(PredefinedTokens.NMX_ALERT_POWERDOWN_REASON_FORCED, "Forced Shutdown");
        m_labelForTokenMap.put(PredefinedTokens.NMX_ALERT_POWERDOWN_REASON_RESTART, "System Restart");
        m_labelForTokenMap.put(PredefinedTokens.NMX_ALERT_POWERDOWN_REASON_UI_SHUTDOWN, "User Shutdown");

        // index the same labels by the token URI
        entries = m_labelForTokenMap.entrySet().iterator();
        // The loop reuses the iterator variable and runs after all label puts, so the URI map
        // mirrors the full label map, as with the abbreviations above.
        while (entries.hasNext()) {
            Map.Entry entry = (Map.Entry) entries.next();
            m_labelForUriMap.put(((Token) entry.getKey()).getString(), entry.getValue());
        }

    }


    /**
     * Gets the instance attribute of the LabelManager class
     *
     * @return The instance value
     */
    public static LabelManager instance() {
        // The maps are static, so every caller of this instance shares the same lookup tables.
        return m_instance;
    }


    private LabelManager() {
    }


    public String getAbbreviationForToken(Token aToken, String defaultString) {
        // containsKey is checked first so that a miss gives defaultString rather than null. For
        // example, the hertz token with "?" returns "Hz", and an unknown token returns "?". A null
        // token also returns "?" because no null key is stored.
        return (m_abbreviationForTokenMap.containsKey(aToken)) ? (String) m_abbreviationForTokenMap.get(aToken) : defaultString;
    }


    public String getAbbreviationForUri(String uri, String defaultString) {
        // The match is an exact string comparison with no trimming or case folding, so a URI that
        // differs in case or whitespace falls back to defaultString.
        return (m_abbreviationForUriMap.containsKey(uri)) ? (String) m_abbreviationForUriMap.get(uri) : defaultString;
    }


    /*
     * Returns a label for a predefined token. If the token is not known, the
     * defaultString is returned instead
     */
    public String getLabelForToken(Token aToken, String defaultString) {
        // Unit tokens have no labels here and fall back to defaultString. For example,
        // NMX_CONFIG_STATE_COMMIT gives "Committed", while NMX_UNIT_METERS gives defaultString.
        return (m_labelForTokenMap.containsKey(aToken)) ? (String) m_labelForTokenMap.get(aToken) : defaultString;
    }


    public String getLabelForUri(String uri, String defaultString) {
        // defaultString may be null, and then a miss returns null.
        return (m_labelForUriMap.containsKey(uri)) ? (String) m_labelForUriMap.get(uri) : defaultString;
    }

}
