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
