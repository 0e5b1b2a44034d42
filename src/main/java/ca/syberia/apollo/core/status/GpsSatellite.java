package ca.syberia.apollo.core.status;

import ca.syberia.apollo.core.ui.DisplayFormatter;
import ca.syberia.field.IndexedToken;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.Token;
import ca.syberia.apollo.core.status.IncompatibleUnitsException;
import ca.syberia.util.DateFormats;
import ca.syberia.util.Log;

import java.util.Date;

/**
 * A compound SOH station item that represents an object with several
 * compound SOH values.
 */
public class GpsSatellite {
	
    /**
     * Values of one satellite are read lazily from an SOH map and cached. Integer.MIN_VALUE and
     * null mean not yet loaded, so a value that is still missing is looked up again on every call.
     */
    private Token m_acquisitionFlag = null;
    private int m_azimuth = Integer.MIN_VALUE;
    private int m_elevation = Integer.MIN_VALUE;
    private int m_prn = Integer.MIN_VALUE;
    private int m_signalLevel = Integer.MIN_VALUE;
    private String m_formattedUpdateDate = null;
    private Date m_updateDate = null;
    
    private SohDataMap m_map;
    
    /** The index of the compound */
    private int m_index;
    
    /** The field associated with the data source */
    private NmxField m_dataSource;
    
    /**
     * The formatted strings use "N/A" as their not-yet-computed marker and are recomputed only
     * while they hold it.
     */
    private String m_azimuthInDegree = "N/A";
    private String m_elevationInDegree = "N/A";
    private String m_signalLevelWithUnits = "N/A";
    
    public GpsSatellite(NmxField dataSource, SohDataMap map, int index) {
        m_map = map;
        setIndex(index);
        setDataSource(dataSource);
    }

    /**
     * Clear the cache
     */
    private void clear() {
        m_acquisitionFlag = null;
        m_azimuth = Integer.MIN_VALUE;
        m_elevation = Integer.MIN_VALUE;
        m_prn = Integer.MIN_VALUE;
        m_signalLevel = Integer.MIN_VALUE;
        m_formattedUpdateDate = null;
        m_updateDate = null;
        
        m_azimuthInDegree = "N/A";
        m_elevationInDegree = "N/A";
        m_signalLevelWithUnits = "N/A";
    }
    
    /**
     * Set the data for this satellite and clear the cached values
     * 
     * @param data the source of data to reference
     */
    public void setData(SohDataMap data) { 
        // Caches are cleared before the map is swapped, so no value read from the previous map
        // survives.
        clear();
        m_map = data;
    }

    /** 
     * @return the acquisition flag or null if the acquisition flag value could not be found
     */
    public Token getAcquisitionFlag() {
        
        if (m_acquisitionFlag == null) {
            m_acquisitionFlag = 
            (Token)m_map.getValue(createMatchingValue(
                    PredefinedTokens.RESOURCE_GPS_SATELLITE_DETAILS_ACQFLAG));
        }
        
        return m_acquisitionFlag;
    }
    
    /** 
     * @return the acquisition flag label
     */
    public String getAcquisitionFlagLabel() {
        return DataValueFormatter.getLabel(getAcquisitionFlag());
    }
    
    /** 
     * Return a field that will match the field stored with this satellite's data
     * 
     * @param resource the resource token for the resource URI to which the index is to be appended
     * 
     * @return a field corresponding to the actual indexed field 
     */
    private NmxField createMatchingValue(Token resource) {
        
        // The key is the data source URI with the resource, indexed by this satellite's index,
        // appended. It has to equal a key the map builds from the triples, or every lookup yields
        // "N/A".
        IndexedToken index = new IndexedToken(resource, getIndex());
        return NmxFieldFactory.addSuffixToUri(getDataSource(), index);
    }
    
    /** 
     * @return true if the first part of the compound resource for this satellite
     *      has data (we arbitrarily use the <code>prn</code>); otherwise false
     */
    public boolean hasData() {
        // Only prn is checked, so other values may still be missing when this returns true.
        return (getPrn() != Integer.MIN_VALUE);
    }
    
    /** 
     * @return the <code>azimuth</code> value or Integer.MIN_VALUE if the
     *     value could not be found.
     */
    public int getAzimuth() {
        
        // SohDataMap reports a missing value as "N/A". A present value that is not an integer
        // makes parseInt throw NumberFormatException to the caller. A stored value equal to
        // Integer.MIN_VALUE can't be told apart from not loaded, so it is read again each time.
        if (m_azimuth == Integer.MIN_VALUE) {
            String value = 
                m_map.getValueAsString(createMatchingValue(
                        PredefinedTokens.RESOURCE_GPS_SATELLITE_DETAILS_AZIMUTH));

            if ("N/A".equals(value)) {
                return Integer.MIN_VALUE;
            } else {
                m_azimuth = Integer.parseInt(value);
            }
        }
        return m_azimuth;
    }
    
    /** 
     * @return the <code>elevation</code> value or Integer.MIN_VALUE if the
     *     value could not be found.
     */
    public int getElevation() {
        
        // Same lookup and caching rules as getAzimuth.
        if (m_elevation == Integer.MIN_VALUE) {
            String value = 
                m_map.getValueAsString(createMatchingValue(
                        PredefinedTokens.RESOURCE_GPS_SATELLITE_DETAILS_ELEVATION));

            if ("N/A".equals(value)) {
                return Integer.MIN_VALUE;
            } else {
                m_elevation = Integer.parseInt(value);
            }
        }
        return m_elevation;
    }
    
    /** 
     * @return the <code>prn</code> value or Integer.MIN_VALUE if the
     *     value could not be found.
     */
    public int getPrn() {    
        // Same lookup and caching rules as getAzimuth.
        if (m_prn == Integer.MIN_VALUE) {
            String value = 
                m_map.getValueAsString(createMatchingValue(
                        PredefinedTokens.RESOURCE_GPS_SATELLITE_DETAILS_PRN));

            if ("N/A".equals(value)) {
                return Integer.MIN_VALUE;
            } else {
                m_prn = Integer.parseInt(value);
            }
        }
        return m_prn;
    }

    /** 
     * @return the <code>signalLevel</code> value or Integer.MIN_VALUE if the
     *     value could not be found.
     */
    public int getSignalLevel() {
        // Same lookup and caching rules as getAzimuth.
        if (m_signalLevel == Integer.MIN_VALUE) {
            String value = 
                m_map.getValueAsString(createMatchingValue(
                        PredefinedTokens.RESOURCE_GPS_SATELLITE_DETAILS_SIGNAL_LEVEL));

            if ("N/A".equals(value)) {
                return Integer.MIN_VALUE;
            } else {
                m_signalLevel = Integer.parseInt(value);
            }
        }
        return m_signalLevel;
    }
    
    /** 
     * @return the formatted <code>lastUpdateTime</code> value
     */
    public String getFormattedUpdateDate() {
        if (m_formattedUpdateDate == null) {
            Date date = getUpdateDate();
            if (date != null) {
                // Once "N/A" is cached here it stays until setData or reset, even if an update
                // time later becomes readable.
                m_formattedUpdateDate = DateFormats.getISO8601NoZone().format(date);
            } else {
                m_formattedUpdateDate = "N/A";
            }
        }
        return m_formattedUpdateDate;
    }
    
    /** 
     * @return the <code>lastUpdateTime</code> value
     */
    public Date getUpdateDate() {
        if (m_updateDate == null) {
            try {
                // The stored value is parsed as milliseconds since the epoch. A missing value
                // arrives as "N/A" and fails to parse. It is logged and the date stays null, so
                // parsing is tried again on the next call.
                m_updateDate = new Date(
                        Long.parseLong(m_map.getValueAsString(createMatchingValue(
                                PredefinedTokens.RESOURCE_GPS_SATELLITE_DETAILS_LAST_UPDATE_TIME))));
            } catch (NumberFormatException ex) {
                Log.warning(this, 1, 
                        "Could not parse last update time: " +
                        m_map.getValueAsString(createMatchingValue(
                                PredefinedTokens.RESOURCE_GPS_SATELLITE_DETAILS_LAST_UPDATE_TIME)));
            }
        }
        return m_updateDate;
    }
    
    /**
     * Clear the cache
     */
    public void reset() {
        // Like clear, this also resets the three formatted strings for azimuth, elevation and
        // signal level to "N/A", so they are recomputed from the map's current values.
        m_acquisitionFlag = null;
        m_azimuth = Integer.MIN_VALUE;
        m_elevation = Integer.MIN_VALUE;
        m_prn = Integer.MIN_VALUE;
        m_signalLevel = Integer.MIN_VALUE;
        m_formattedUpdateDate = null;
        m_updateDate = null;
        
        m_azimuthInDegree = "N/A";
        m_elevationInDegree = "N/A";
        m_signalLevelWithUnits = "N/A";
    }
    
    // accessors
    
    /**
     * @return the data source
     */
    private NmxField getDataSource() {
        return m_dataSource;
    }

    /**
     * @param source the data source to set
     */
    private void setDataSource(NmxField source) {
        m_dataSource = source;
    }

    /**
     * @return the index
     */
    protected int getIndex() {
        return m_index;
    }

    /**
     * @param index the index to set
     */
    protected void setIndex(int index) {
        m_index = index;
    }
    
    /**
     * Get the azimuth value in degrees including the units' strings.
     * 
     * @return the azimuth value in degrees
     */
    public String getAzimuthInDegrees() 
    {
        // The units come from the map's part of satellite azimuth type. The value is converted to
        // degrees and rounded to a whole number, so 123.6 becomes "124" followed by the degrees
        // label. If the units can't be converted, the string stays "N/A" and the conversion is
        // retried on the next call.
        if ((m_azimuthInDegree == null || m_azimuthInDegree.equals("N/A"))
                && getAzimuth() != Integer.MIN_VALUE) {
            NmxField units = m_map.getUnits(PredefinedTokens.NMX_TYPE_SATELLITE_AZIMUTH);
                
            double azimuthInDegree = 0;  
            
            try {
                azimuthInDegree = DataValueFormatter.getValueInUnits(
                                    NmxNumber.get(getAzimuth()), units, PredefinedTokens.NMX_UNIT_DEGREES);
                m_azimuthInDegree = (int)DisplayFormatter.round(azimuthInDegree, 0) + " "
                        + DataValueFormatter.getLabel(PredefinedTokens.NMX_UNIT_DEGREES, "");
            } catch (IncompatibleUnitsException e) {
                // ignore this exception;
            }
        }
        
        return m_azimuthInDegree;
    }
    
    /**
     * Get the elevation value in degrees including the units' strings.
     * 
     * @return the value of elevation in degrees
     */
    public String getElevationInDegrees() 
    {
        // Same conversion, rounding and retry rules as getAzimuthInDegrees.
        if ((m_elevationInDegree == null || m_elevationInDegree.equals("N/A"))
                && getElevation() != Integer.MIN_VALUE) {
            NmxField units = m_map.getUnits(PredefinedTokens.NMX_TYPE_SATELLITE_ELEVATION);
                
            double elevationInDegree = 0;  
            
            try {
                elevationInDegree = DataValueFormatter.getValueInUnits(
                                    NmxNumber.get(getElevation()), units, PredefinedTokens.NMX_UNIT_DEGREES);
                m_elevationInDegree = (int)DisplayFormatter.round(elevationInDegree, 0) + " "
                                    + DataValueFormatter.getLabel(PredefinedTokens.NMX_UNIT_DEGREES, "");
            } catch (IncompatibleUnitsException e) {
                // ignore this exception;
            }     
        }
        
        return m_elevationInDegree;
    }
    
    /**
     * Get the signal level value in AMU including the units' strings.
     * 
     * @return the value of signal level in AMU
     */
    public String getSignalLevelInAMU()
    {
        if ((m_signalLevelWithUnits == null || m_signalLevelWithUnits.equals("N/A"))
                && getSignalLevel() != Integer.MIN_VALUE) {
            NmxField units = m_map.getUnits(PredefinedTokens.NMX_TYPE_SIGNAL_LEVEL);
            // No unit conversion is done here. The level is joined with the label of its own
            // units. Once computed, it is kept until setData or reset.
            m_signalLevelWithUnits = getSignalLevel() + " "
                                    + DataValueFormatter.getLabel(units, "");
        }

        return m_signalLevelWithUnits;
    }

}
