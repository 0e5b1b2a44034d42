package ca.syberia.field;

/**
 * A BandId identifies a source of data.  The components of a band
 * ID are a data source (Instrument ID) and the name of the band.
 * 
 * Meta variants of a band end in /meta.
 */

public class BandId implements Comparable
{

	public static final String META_SUFFIX = "/meta";
	private static final char SEPARATOR = '/';
	
	private static final String TIME_SERIES_PREFIX = "band/timeSeries";
	private static final NmxField[] TIME_SERIES_BANDS = {
		PredefinedTokens.BAND_TIME_SERIES_1,
		PredefinedTokens.BAND_TIME_SERIES_2,
		PredefinedTokens.BAND_TIME_SERIES_3
	};
	private static final NmxField[] TIME_SERIES_CHANNELS = {
		PredefinedTokens.RESOURCE_DIGITIZER_TIME_SERIES_1,
		PredefinedTokens.RESOURCE_DIGITIZER_TIME_SERIES_2,
		PredefinedTokens.RESOURCE_DIGITIZER_TIME_SERIES_3
	};
	
	private InstrumentId m_dataSource;
	private NmxField m_bandName;
	
	/**
	 * Create a band ID from a field.
	 */
	public BandId(NmxField bandId)
	{
	    // a two-field MultiField maps directly onto data source and band name
	    if((bandId instanceof MultiField)  && ((MultiField) bandId).getFields().length == 2) {
	        NmxField [] fields = ((MultiField) bandId).getFields();
	        // The cast throws ClassCastException if the first field is not an InstrumentId.
	        m_dataSource = (InstrumentId) fields[0];
	        m_bandName = fields[1];
	    }
	    else
	        parseBandIdString(bandId.toString());
	}

	/**
	 * Create a band ID from the data source alone.
	 */
	public BandId(InstrumentId dataSource) 
	{
		m_dataSource = dataSource;
	}
	/**
	 * Create a band ID from the data source and the band name.
	 */
	public BandId(InstrumentId dataSource, NmxField bandName) 
	throws FieldException 
	{
		m_dataSource = dataSource;
		setBandName(bandName);
	}
	/**
	 * Create a band ID from the data source and the band name.
	 */
	public BandId(InstrumentId dataSource, String bandName) 
	{
		m_dataSource = dataSource;
		setBandNameAsString(bandName);
	}
	/**
	 * Create a band ID by parsing a string of the form instrument[/band].
	 */
	public BandId(String bandId) 
	throws FieldException 
	{
		parseBandIdString(bandId);
	}
	private void parseBandIdString(String bandId) {
		String instrumentId;
		String bandName;

		int n;

		InstrumentId parsed;

		// Splits at the first slash, so the band name keeps any later slashes. For example,
		// "a/b/c" gives instrument "a" and band "b/c".
		if((n = bandId.indexOf(SEPARATOR)) != -1) {
		    instrumentId = bandId.substring(0, n);
			bandName   = bandId.substring(n + 1);
			// FieldException is thrown here without a throws clause, so it must be unchecked.
			if((parsed = InstrumentId.parseId(instrumentId)) == null)
				throw new FieldException("Malformed BandId: " + bandId);
			m_dataSource = parsed;
			setBandNameAsString(bandName);
		}
		else { 
			parsed = InstrumentId.parseId(bandId);
			if(parsed == null)
				throw new FieldException("Malformed BandId: " + bandId);
			m_dataSource = parsed;
		}
	}
	
	/**
	 * A band ID for the given field.
	 */
	public static BandId get(NmxField bandId)
	{
		return new BandId(bandId);
	}

	/**
	 * A band ID of the data source alone.
	 */
	public static BandId get(InstrumentId dataSource)
	{
		return new BandId(dataSource);
	}

	/**
	 * A band ID of the data source and the band name.
	 */
	public static BandId get(InstrumentId dataSource, NmxField bandName)
	throws FieldException
	{
		return new BandId(dataSource, bandName);
	}

	/**
	 * A band ID of the data source and the band name indexed by the channel, ex: the raw band
	 * of channel 2.
	 */
	public static BandId get(InstrumentId dataSource, NmxField bandName, int channelIndex)
	{
		BandId bandId = new BandId(dataSource);
		bandId.m_bandName = NmxFieldFactory.makeIndexed(bandName, channelIndex);
		return bandId;
	}

	/**
	 * A band ID parsed from a string of the form instrument[/band].
	 * @throws FieldException if the string is not a band ID.
	 */
	public static BandId get(String bandId)
	throws FieldException
	{
		return new BandId(bandId);
	}

	/**
	 * The index (1 to 3) of the time series band, or 0 if the band is not a time series.
	 */
	public static int getTimeSeriesChannelIndex(BandId bandId)
	{
		NmxField bandName = bandId.getBandName();
		if (bandName == null) return 0;
		for (int i = 0; i < TIME_SERIES_BANDS.length; i++) {
			if (bandName.equals(TIME_SERIES_BANDS[i])) return i + 1;
		}
		return 0;
	}

	/**
	 * The digitizer resource of the time series band, such as digitizer/timeSeries1, without
	 * the instrument, or null if the band is not a time series.
	 */
	public static NmxField getTimeSeriesResourceName(BandId bandId)
	{
		int index = getTimeSeriesChannelIndex(bandId);
		if (index == 0) return null;
		return TIME_SERIES_CHANNELS[index - 1];
	}

	/**
	 * The channel of the time series band: its instrument followed by the digitizer resource,
	 * or null if the band is not a time series.
	 */
	public static NmxField getTimeSeriesChannel(BandId bandId)
	{
		NmxField resource = getTimeSeriesResourceName(bandId);
		if (resource == null) return null;
		return NmxFieldFactory.addSuffixToUri(bandId.getDataSource(), resource);
	}

	/**
	 * The label of the time series band's channel, or null if the band is not a time series.
	 */
	public static NmxField getTimeSeriesLabel(BandId bandId)
	{
		int index = getTimeSeriesChannelIndex(bandId);
		if (index == 0) return null;
		return NmxString.getLiteral(PredefinedTokens.LABEL_TIME_SERIES.getString() + " " + index);
	}

	/**
	 * The index (1 to 3) of the channel if it ends with a digitizer time series resource,
	 * else 0.
	 */
	public static int getTimeSeriesIndexFromChannel(NmxField channel)
	{
		if (channel == null) return 0;
		NmxField last = channel;
		if (channel instanceof MultiField) {
			NmxField[] fields = ((MultiField) channel).getFields();
			last = fields[fields.length - 1];
		}
		String string = channel.getString();
		for (int i = 0; i < TIME_SERIES_CHANNELS.length; i++) {
			if (last.equals(TIME_SERIES_CHANNELS[i])
			    || string.endsWith(TIME_SERIES_CHANNELS[i].getString())) {
				return i + 1;
			}
		}
		return 0;
	}

	/**
	 * The time series band of the channel (its instrument with the time series band of the
	 * same index), or null if the channel is not a time series channel of an instrument.
	 */
	public static BandId getTimeSeriesBandId(NmxField channel)
	{
		int index = getTimeSeriesIndexFromChannel(channel);
		if (index == 0) return null;
		InstrumentId instrument = null;
		if (channel instanceof MultiField && ((MultiField) channel).getFields()[0] instanceof InstrumentId) {
			instrument = (InstrumentId) ((MultiField) channel).getFields()[0];
		}
		else {
			String string = channel.getString();
			int n = string.indexOf(SEPARATOR);
			if (n > 0) instrument = InstrumentId.parseId(string.substring(0, n));
		}
		if (instrument == null) return null;
		return new BandId(instrument, TIME_SERIES_BANDS[index - 1]);
	}

	public NmxField toField() {
	    if(getBandName() == null)  return getDataSource();
	    // A token-ready band name gives a two-field MultiField. Otherwise the joined string is
	    // parsed again.
	    if(getBandName().isTokenReady())   return new MultiField(getDataSource(), getBandName());
	    return NmxFieldFactory.load(toString());
	}
	
	/**
	 * Get the band name.
	 */
	public NmxField getBandName() 
	{
		return m_bandName;
	}
	/**
	 * Set the band name.
	 */
	public void setBandName(NmxField bandName)
	throws FieldException
	{
		// Only names that are not token-ready are checked. Letters, digits, '/' and '_' are
		// allowed.
		if(!bandName.isTokenReady()) {
		    String string = bandName.getString();
		    for(int i = 0; i < string.length(); i++) {
		        char c = string.charAt(i);
		        if(!Character.isLetterOrDigit(c) 
		            && c != '/'
		            && c != '_') {
		            throw new FieldException("Band Name must be all alphanumeric: "
		               + string);                
		        }
		    }
		}
		m_bandName = bandName;
	}

	/**
	 * Set the band name.
	 */
	public void setBandNameAsString(String bandName)
	{
		String name = bandName;
		// Strips one leading and one trailing slash. An empty name, or a lone slash, makes charAt
		// throw.
		if(name.charAt(0) == SEPARATOR) name = name.substring(1, name.length());
		if(name.charAt(name.length() - 1) == SEPARATOR) 
		    name = name.substring(0, name.length() - 1);
		    
		// first check whether it is one of the predefined tokens

		m_bandName = Token.getDefaultToken(name);

		// Predefined tokens take precedence over general parsing of the name.
		if(m_bandName == null)
            m_bandName = NmxFieldFactory.load(name);

	}
	

	
	/**
	 * Get the data source.
	 */
	public InstrumentId getDataSource() 
	{
		return m_dataSource;
	}
	/**
	 * Set the data source.
	 */
	public void setDataSource(InstrumentId dataSource) 
	{
		m_dataSource = dataSource;
	}
	/**
	 * A null part hashes as 1, so that ids equal under equals, including null parts, share a hash.
	 */
	public int hashCode() {
		return 
		    (m_dataSource == null ? 1 : m_dataSource.hashCode()) 
		    ^ (m_bandName == null ? 1 : m_bandName.hashCode());
	}
	public boolean equals(Object object) {
		if(object == null) return false;
		if(object instanceof BandId) {			
			BandId that = (BandId) object;
			if(	(m_dataSource == null && that.m_dataSource == null) ||
				(m_dataSource != null && m_dataSource.equals(that.m_dataSource)) ) {
				
				// A null band name equals only another null band name.
				if(m_bandName == null && that.m_bandName == null) return true;
				if(m_bandName != null)
					return m_bandName.equals(that.m_bandName);
			}
		}
		
		return false;
	}
	public boolean isMeta() {
	    if(getBandName() == null) return false;
	    if(getBandName().toString() == null) return false;
	    return getBandName().toString().endsWith(META_SUFFIX);
	}

	public boolean isTimeSeries()
	{
    	NmxField bandName = getBandName();
    	if(bandName == null) return false;
    	return (bandName.equals(PredefinedTokens.BAND_TIME_SERIES_1) ||
    	        bandName.equals(PredefinedTokens.BAND_TIME_SERIES_2) ||
    	        bandName.equals(PredefinedTokens.BAND_TIME_SERIES_3));
	}

	/**
	 * True for the time series bands beyond the digitizer's three full rate channels
	 * (band/timeSeries4 and up), which carry subsampled data.
	 */
	public boolean isTimeSeriesSubsampled()
	{
		return getTimeSeriesNumber(TIME_SERIES_PREFIX, "") > TIME_SERIES_BANDS.length;
	}

	public boolean isTimeSeriesMeta()
	{
		NmxField bandName = getBandName();
		if(bandName == null) return false;
		return (bandName.equals(PredefinedTokens.BAND_TIME_SERIES_1_META) ||
		        bandName.equals(PredefinedTokens.BAND_TIME_SERIES_2_META) ||
		        bandName.equals(PredefinedTokens.BAND_TIME_SERIES_3_META) ||
		        getTimeSeriesNumber(TIME_SERIES_PREFIX, META_SUFFIX) > 0);
	}

	/**
	 * The number n of a band named prefix + n + suffix, or 0.
	 */
	private int getTimeSeriesNumber(String prefix, String suffix)
	{
		NmxField bandName = getBandName();
		if(bandName == null || bandName.getString() == null) return 0;
		String name = bandName.getString();
		if(!name.startsWith(prefix) || !name.endsWith(suffix)) return 0;
		String number = name.substring(prefix.length(), name.length() - suffix.length());
		if(number.length() == 0) return 0;
		for(int i = 0; i < number.length(); i++) {
			if(!Character.isDigit(number.charAt(i))) return 0;
		}
		return Integer.parseInt(number);
	}

	/**
	 * The state of health of the instrument's environment: the instrument band.
	 */
	public boolean isSohEnvironmental()
	{
		return isBand(PredefinedTokens.BAND_SOH_INSTRUMENT);
	}

	public boolean isSohEnvironmentalMeta()
	{
		return isBand(PredefinedTokens.BAND_SOH_INSTRUMENT_META);
	}

	/**
	 * The state of health of the system: the controller, processor and acquisition bands.
	 */
	public boolean isSohSystem()
	{
		return isBand(PredefinedTokens.BAND_SOH_ARM) ||
		       isBand(PredefinedTokens.BAND_SOH_CONTROLLER) ||
		       isBand(PredefinedTokens.BAND_SOH_DSP) ||
		       isBand(PredefinedTokens.BAND_SOH_ACQUISITION) ||
		       isBand(PredefinedTokens.BAND_SOH_STORE) ||
		       isBand(PredefinedTokens.BAND_SOH_PACKETSTREAMS);
	}

	public boolean isSohSystemMeta()
	{
		return isBand(PredefinedTokens.BAND_SOH_ARM_META) ||
		       isBand(PredefinedTokens.BAND_SOH_CONTROLLER_META) ||
		       isBand(PredefinedTokens.BAND_SOH_DSP_META) ||
		       isBand(PredefinedTokens.BAND_SOH_ACQUISITION_META) ||
		       isBand(PredefinedTokens.BAND_SOH_STORE_META) ||
		       isBand(PredefinedTokens.BAND_SOH_PACKETSTREAMS_META);
	}

	public boolean isSoh()
	{
		return isSohEnvironmental() || isSohSystem();
	}

	public boolean isTrigger()
	{
		return isBand(PredefinedTokens.BAND_TRIGGER);
	}

	public boolean isTriggerMeta()
	{
		return isBand(PredefinedTokens.BAND_TRIGGER_META);
	}

	public boolean isAlert()
	{
		return isBand(PredefinedTokens.BAND_ALERT);
	}

	public boolean isAlertMeta()
	{
		return isBand(PredefinedTokens.BAND_ALERT_META);
	}

	/**
	 * True for the raw band and for the raw band of a channel.
	 */
	public boolean isRaw()
	{
		NmxField bandName = getBandName();
		return isBand(PredefinedTokens.BAND_RAW)
		    || (bandName instanceof IndexedToken
		        && ((IndexedToken) bandName).getField().equals(PredefinedTokens.BAND_RAW));
	}

	private boolean isBand(NmxField band)
	{
		NmxField bandName = getBandName();
		return bandName != null && bandName.equals(band);
	}

	public boolean isSOH()
	{
    	NmxField bandName = getBandName();
    	if(bandName == null) return false;
    	return (bandName.equals(PredefinedTokens.BAND_SOH_ARM) ||
    	        bandName.equals(PredefinedTokens.BAND_SOH_CONTROLLER) ||
    	        bandName.equals(PredefinedTokens.BAND_SOH_DSP) ||
    	        bandName.equals(PredefinedTokens.BAND_SOH_INSTRUMENT));
	}

	public boolean isLog()
	{
    	NmxField bandName = getBandName();
    	if(bandName == null) return false;
    	return (bandName.equals(PredefinedTokens.BAND_LOG_APOLLO) ||
    	        bandName.equals(PredefinedTokens.BAND_LOG_ARM) ||
    	        bandName.equals(PredefinedTokens.BAND_LOG_DSP));
	}

	public boolean isConfig()
	{
	    if(getBandName() == null) return false;
	    return getBandName().equals(PredefinedTokens.BAND_CONFIG);
	}

	public String toString() {
	    if(getBandName() == null) { return getDataSource().toString(); }
	    if(getDataSource() == null) { return getBandName().toString(); }
	    String bandName = getBandName().getString();
	    String dataSource = getDataSource().getString();
	    // Joins without adding a slash when one side already supplies it, so no double slash
	    // appears.
	    if(   bandName.charAt(0) == '/' 
	        || dataSource.charAt(dataSource.length() - 1) == '/') {
	        return dataSource + bandName;
	    }
	    return dataSource + '/' + bandName; 	    
	}

	public int compareTo(Object o)
	{
		// Orders by string form, which lets any object be compared through its toString. A null
		// argument throws.
		return toString().compareTo(o.toString());
	}

}
