package ca.syberia.apollo.core.status;

import ca.syberia.apollo.core.ui.DisplayFormatter;
import ca.syberia.field.IndexedToken;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.Token;
import ca.syberia.util.DateFormats;
import ca.syberia.util.Log;

import java.util.Date;

/**
 * Lazily reads one satellite's GPS status from a SohDataMap. Integer.MIN_VALUE or null marks a
 * field not yet read, and "N/A" marks a display string not yet built.
 */
public class GpsSatellite {

	private Token m_acquisitionFlag = null;
    private int m_azimuth = Integer.MIN_VALUE;
    private int m_elevation = Integer.MIN_VALUE;
    private int m_prn = Integer.MIN_VALUE;
    private int m_signalLevel = Integer.MIN_VALUE;
    private String m_formattedUpdateDate = null;
    private Date m_updateDate = null;

	private SohDataMap m_map;
	private int m_index;
	private NmxField m_dataSource;

	private String m_azimuthInDegree = "N/A";
	private String m_elevationInDegree = "N/A";
	private String m_signalLevelWithUnits = "N/A";

	public GpsSatellite(NmxField dataSource, SohDataMap map, int index) {
		m_map = map;
		setIndex(index);
		setDataSource(dataSource);
	}	
	
	/**
	 * Drops every cached value, including the display strings, so the next getter reads from the
	 * current map.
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
	 * Sets the SohDataMap.
	 */
	public void setData(SohDataMap data) {
		// Clearing must come first, otherwise getters keep returning values read from the previous
		// map.
		clear();
		m_map = data;
	}
	
	/**
	 * Returns an enumerated value representing the acquisition flag.
	 */
    public Token getAcquisitionFlag() {
    	// A null lookup is not cached, so the map is queried again on each call until a flag
    	// arrives.
    	if (m_acquisitionFlag == null) {
    		m_acquisitionFlag = (Token) m_map.getValue(createMatchingValue(PredefinedTokens.RESOURCE_GPS_SATELLITE_DETAILS_ACQFLAG));	
    	}
    	return m_acquisitionFlag;
    }
    
    /**
     * @see #getAcquisitionFlag()
     */
    public String getAcquisitionFlagLabel() {
    	return DataValueFormatter.getLabel(getAcquisitionFlag());    	
    }
    
    /**
     *  Returns a field representing this observation.
     */
    private NmxField createMatchingValue(Token resource) {
    	// this field is suffixed with the index to match the desired source
    	IndexedToken token = new IndexedToken(resource, getIndex());
		return NmxFieldFactory.addSuffixToUri(getDataSource(), token);    	
    }
    
    /**
     * Returns true if this GpsSatellite contains data; false otherwise.
     */
    public boolean hasData() {
    	// Only the PRN decides whether data is present; a known azimuth or elevation alone does
    	// not count.
    	return getPrn()!= Integer.MIN_VALUE;
    }
    
    /**
     * Returns the satellite's azimuth or Integer.MIN_VALUE if not known
     */
    public int getAzimuth() {
		// "N/A" returns the sentinel without caching it, so a later call can pick up new data. Any
		// other non-numeric text makes Integer.parseInt throw NumberFormatException.
		if (m_azimuth == Integer.MIN_VALUE) {
			String value=m_map.getValueAsString(createMatchingValue(PredefinedTokens.RESOURCE_GPS_SATELLITE_DETAILS_AZIMUTH));
			if ("N/A".equals(value)) {
				return Integer.MIN_VALUE;
			}
    		m_azimuth = Integer.parseInt(value);
    	}
    	return m_azimuth;
    }
    
    /**
     * Returns the satellite's elevation or Integer.MIN_VALUE if not known
     */
    public int getElevation() {
		// Same caching and parsing rules as getAzimuth().
		if (m_elevation == Integer.MIN_VALUE) {
			String value=m_map.getValueAsString(createMatchingValue(PredefinedTokens.RESOURCE_GPS_SATELLITE_DETAILS_ELEVATION));	
			if ("N/A".equals(value)) {
				return Integer.MIN_VALUE;
			}
			m_elevation = Integer.parseInt(value);
    	}
    	return m_elevation;
    }

    /**
     * Returns the satellite's PRN or Integer.MIN_VALUE if not known
     */
    public int getPrn() {
		if (m_prn == Integer.MIN_VALUE) {
			String value=m_map.getValueAsString(createMatchingValue(PredefinedTokens.RESOURCE_GPS_SATELLITE_DETAILS_PRN));	
			if ("N/A".equals(value)) {
				return Integer.MIN_VALUE;
			}
			m_prn = Integer.parseInt(value);
    	}
    	return m_prn;
    }

    /**
     * Returns the satellite's signal level or Integer.MIN_VALUE if not known
     */
    public int getSignalLevel() {
		if (m_signalLevel == Integer.MIN_VALUE) {
			String value=m_map.getValueAsString(createMatchingValue(PredefinedTokens.RESOURCE_GPS_SATELLITE_DETAILS_SIGNAL_LEVEL));
			if ("N/A".equals(value)) {
				return Integer.MIN_VALUE;
			}	
			m_signalLevel = Integer.parseInt(value);
    	}
    	return m_signalLevel;
    }

    /**
     * Returns this satellite's last update time or "N/A"
     */
    public String getFormattedUpdateDate() {
    	// "N/A" is cached here too, so once the date was missing the text stays "N/A" until
    	// clear() or reset(), even if getUpdateDate() later succeeds.
    	if (m_formattedUpdateDate == null) {
            Date updateDate = getUpdateDate();
            if (updateDate != null) {
                m_formattedUpdateDate = DateFormats.getISO8601NoZone().format(updateDate);
            } else {
                m_formattedUpdateDate = "N/A";
            }
    	}
    	return m_formattedUpdateDate;
	}

    public Date getUpdateDate() {
    	if (m_updateDate == null) {
    		// The stored text is taken as milliseconds since the epoch. On a parse failure the
    		// field stays null, so each later call parses again and logs another warning.
    		try {
	        	m_updateDate = new Date(
	        			Long.parseLong(m_map.getValueAsString( createMatchingValue(PredefinedTokens.RESOURCE_GPS_SATELLITE_DETAILS_LAST_UPDATE_TIME))));
        	} catch(NumberFormatException e) {
        		Log.warning(this, 1, 
        			"Could not parse last update time: " + m_map.getValueAsString(createMatchingValue(PredefinedTokens.RESOURCE_GPS_SATELLITE_DETAILS_LAST_UPDATE_TIME)));
        	}
    	}
    	
    	return m_updateDate;
    }
    
    /**
     * Resets this satellite to its default (unknown) settings.
     */
    public void reset() {
    	// Unlike clear(), this keeps the map; the degree and signal-level display strings are reset.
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

	private NmxField getDataSource() {
		return m_dataSource;
	}
	
	private void setDataSource(NmxField dataSource) {
		m_dataSource = dataSource;
	}

	protected int getIndex() {
		return m_index;
	}
	
	protected void setIndex(int index) {
		this.m_index = index;
	}
	

    /***
     * Returns the azimuth in degrees with its unit label, or "N/A" if the
     * units cannot be converted.
     */
	public String getAzimuthInDegrees() {
		// Only a null or "N/A" string is recomputed; once a converted value is stored it is reused
		// until clear() or reset().
		if (m_azimuthInDegree == null || m_azimuthInDegree.equals("N/A")) {
			if (getAzimuth() == Integer.MIN_VALUE) {
				return "N/A";
			}
			NmxField units = m_map.getUnits(PredefinedTokens.NMX_TYPE_SATELLITE_AZIMUTH);
			try {
				double value = DataValueFormatter.getValueInUnits(
						new NmxNumber(getAzimuth()), // observed value in source units
						units, // source units
						PredefinedTokens.NMX_UNIT_DEGREES);
				// The converted value is rounded to zero decimals and cast to int before the
				// degree label is appended.
				m_azimuthInDegree = (int) DisplayFormatter.round(value, 0) + 
									" " +
									DataValueFormatter.getLabel(PredefinedTokens.NMX_UNIT_DEGREES, "");
			} catch (IncompatibleUnitsException e) {
				// keep the previous value
			}
		}
		return m_azimuthInDegree; 
	}

	public String getElevationInDegrees() {
		// Same caching and rounding as getAzimuthInDegrees().
		if (m_elevationInDegree == null || m_elevationInDegree.equals("N/A")) {
			if (getElevation() == Integer.MIN_VALUE) {
				return "N/A";
			}
			NmxField units = m_map.getUnits(PredefinedTokens.NMX_TYPE_SATELLITE_ELEVATION);
			try {
				double value = DataValueFormatter.getValueInUnits(
						new NmxNumber(getElevation()), // observed value in source units
						units, // source units
						PredefinedTokens.NMX_UNIT_DEGREES);
				m_elevationInDegree = (int) DisplayFormatter.round(value, 0) + 
									" " +
									DataValueFormatter.getLabel(PredefinedTokens.NMX_UNIT_DEGREES, "");
			} catch (IncompatibleUnitsException e) {
				// keep the previous value
			}
		}
		return m_elevationInDegree; 
	}

	public String getSignalLevelInAMU() {
		if (m_signalLevelWithUnits == null || m_signalLevelWithUnits.equals("N/A")) {
			if (getSignalLevel() == Integer.MIN_VALUE) {
				return "N/A";
			}
			NmxField units = m_map.getUnits(PredefinedTokens.NMX_TYPE_SIGNAL_LEVEL);

			// No conversion here: the level is shown in whatever units the map reports, and since
			// the stored result is never "N/A" it is built only once per clear() or reset().
			m_signalLevelWithUnits = getSignalLevel() + 
								" " +
								DataValueFormatter.getLabel(units, "");
		}
		return m_signalLevelWithUnits; 
	}
	
}
