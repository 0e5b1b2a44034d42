/*
 * Maps a few unit tokens to abbreviations that carry HTML entities and tags, and defers every
 * other lookup to LabelManager. Two static maps hold the same eight entries. One is keyed by Token
 * and the other by the token's getString() value. Both are filled once during class initialization
 * and are only read afterwards. Labels have no HTML form here, so both label methods return
 * exactly what LabelManager gives.
 */
package ca.syberia.apollo.ui.util;

import ca.syberia.np.tokens.PredefinedTokens;
import ca.syberia.np.tokens.Token;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Provides HTML formatted unit abbreviations, falling back to the plain text
 * abbreviations and labels of the LabelManager.
 */
public class HtmlLabelManager {

    /**
     * These values are meant to be rendered as HTML; shown as plain text they display the raw
     * entity and tag markup.
     */
    public final static String DEGREES_ABBREV = "&deg;";
    public final static String DEGREES_CELSIUS_ABBREV = "&deg;C";
    public final static String MICROMETERS_ABBREV = "&micro;m";
    public final static String METERS_PER_SECOND_SQUARED_ABBREV = "m/s<sup>2</sup>";
    public final static String MICROAMPS_ABBREV = "&micro;A";
    public final static String MICROVOLTS_ABBREV = "&micro;V";
    public final static String VOLTS_PER_METER_PER_SECOND_SQUARED_ABBREV = "V/m/s<sup>2</sup>";
    public final static String MICROSECONDS_ABBREV = "&micro;s";

    /**
     * Static fields initialize in textual order, so both maps exist before the static block below
     * fills them.
     */
    private static HashMap m_abbreviationForTokenMap = new HashMap();

    private static HashMap m_abbreviationForUriMap = new HashMap();

    private static HtmlLabelManager m_instance = new HtmlLabelManager();


    static {
        m_abbreviationForTokenMap.put(PredefinedTokens.NMX_UNIT_DEGREES, DEGREES_ABBREV);
        m_abbreviationForTokenMap.put(PredefinedTokens.NMX_UNIT_CELSIUS, DEGREES_CELSIUS_ABBREV);
        m_abbreviationForTokenMap.put(PredefinedTokens.NMX_UNIT_MICROMETERS, MICROMETERS_ABBREV);
        m_abbreviationForTokenMap.put(PredefinedTokens.NMX_UNIT_METERS_PER_SECOND_SQUARED, METERS_PER_SECOND_SQUARED_ABBREV);
        m_abbreviationForTokenMap.put(PredefinedTokens.NMX_UNIT_MICROAMPS, MICROAMPS_ABBREV);
        m_abbreviationForTokenMap.put(PredefinedTokens.NMX_UNIT_MICROVOLTS, MICROVOLTS_ABBREV);
        m_abbreviationForTokenMap.put(PredefinedTokens.NMX_UNIT_VOLTS_PER_METERS_PER_SECOND_SQUARED, VOLTS_PER_METER_PER_SECOND_SQUARED_ABBREV);
        m_abbreviationForTokenMap.put(PredefinedTokens.NMX_UNIT_MICROSECONDS, MICROSECONDS_ABBREV);

        // index the same abbreviations by the token URI
        Iterator entries = m_abbreviationForTokenMap.entrySet().iterator();
        // Each URI key is the token's getString() value, so the URI and Token lookups agree for
        // the same unit; tokens sharing one string would collapse to a single entry.
        while (entries.hasNext()) {
            Map.Entry entry = (Map.Entry) entries.next();
            m_abbreviationForUriMap.put(((Token) entry.getKey()).getString(), entry.getValue());
        }
    }


    /**
     * Gets the instance attribute of the HtmlLabelManager class
     *
     * @return The instance value
     */
    public static HtmlLabelManager instance() {
        return m_instance;
    }


    private HtmlLabelManager() {
    }


    public String getAbbreviationForToken(Token aToken, String defaultString) {
        // Example: the microamps token yields "&micro;A". The kilometres token is absent here, so
        // LabelManager supplies "km". An unknown or null token misses both maps and yields
        // defaultString.
        return (m_abbreviationForTokenMap.containsKey(aToken)) ? (String) m_abbreviationForTokenMap.get(aToken) : LabelManager.instance().getAbbreviationForToken(aToken, defaultString);
    }


    public String getAbbreviationForUri(String uri, String defaultString) {
        // This is the same two-level lookup keyed by token string; a URI missing from both maps
        // returns defaultString.
        return (m_abbreviationForUriMap.containsKey(uri)) ? (String) m_abbreviationForUriMap.get(uri) : LabelManager.instance().getAbbreviationForUri(uri, defaultString);
    }


    /*
     *  Returns a label for a predefined token. If the token is not known, the
     *  defaultString is returned instead
     */
    public String getLabelForToken(Token aToken, String defaultString) {
        return LabelManager.instance().getLabelForToken(aToken, defaultString);
    }


    public String getLabelForUri(String uri, String defaultString) {
        return LabelManager.instance().getLabelForUri(uri, defaultString);
    }

}
