package ca.syberia.np.tokens;

import ca.syberia.np.InstrumentId;
import ca.syberia.np.exception.NPException;

/**
 * This class is a convenience class for working with the components
 * of a band id. A band id is made up of a data source and a band name.
 * 
 */
public class BandId implements Comparable {
    private static final String SEPARATOR = "/";

    private InstrumentId m_dataSource;
    private Token m_bandName;

    /**
     * Create a BandId containing (possibly) a null value for bandName.
     * @param dataSource
     */
    public BandId(InstrumentId dataSource) {
        m_dataSource = dataSource;
    }

    public BandId(InstrumentId dataSource, Token bandName) throws NPException {
        m_dataSource = dataSource;
        setBandName(bandName);
    }

    public BandId(InstrumentId dataSource, String bandName) throws NPException {
        m_dataSource = dataSource;
        setBandName(new LookupToken(bandName));
    }

    public BandId(String bandId) throws NPException {
        int index = bandId.indexOf(SEPARATOR);
        if (index != -1) {
            String instrumentId = bandId.substring(0, index);
            String bandName = bandId.substring(index + 1);
            InstrumentId parseId = InstrumentId.parseId(instrumentId);
            if (parseId == null) {
                throw new NPException("Malformed BandId: " + bandId);
            }
            m_dataSource = parseId;

            setBandName(bandName);
        } else {
            throw new NPException("Malformed BandId: " + bandId);
        }
    }

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		if (getBandName() == null) {
			return getDataSource().toString();
		}
		if (getDataSource() == null) {
			return getBandName().toString();
		}
		return getDataSource().getString()
			+ SEPARATOR
			+ getBandName().getString();
	}

	public Token getBandName() {
		return m_bandName;
	}

	public void setBandName(Token bandName) throws NPException {
		if(!bandName.isTokenized())
		{
		    String string = bandName.getString();
		    for(int i=0; i<string.length(); i++)
		    {
		        char c = string.charAt(i);
		        if(!Character.isLetterOrDigit(c)
		            && c != '/'
		            && c != '_') // allow underscores in PredefInstrIds
		        {
		            throw new NPException("Band Name must be all alphanumeric: "+string);
		        }
		    }
		}
		m_bandName = bandName;
	}

    private void setBandName(String bandName) {
        Token token = Token.getDefaultToken(bandName);
        if (token == null) {
            token = new LookupToken(bandName);
        }
        setBandName(token);
    }
    
	public InstrumentId getDataSource() {
		return m_dataSource;
	}

	public void setDataSource(InstrumentId dataSource) {
		m_dataSource = dataSource;
	}

	public int hashCode() {
		return (m_dataSource == null ? 1 : (int)m_dataSource.getNumber()) ^
		        (m_bandName == null ? 1 : (int)m_bandName.getNumber());
	}
	
	public boolean equals(Object object)
	{
		if(object == null)
		{
			return false;
		}
		if(object instanceof String)
		{
			return object.equals(toString());
		}
		if(object instanceof BandId)
		{
			BandId that = (BandId) object;
			if(m_dataSource != null || that.m_dataSource != null)
			{
				if(m_dataSource == null || !m_dataSource.equals(that.m_dataSource))
				{
					return false;
				}
			}
			if(m_bandName == null && that.m_bandName == null)
			{
				return true;
			}
			if(m_bandName != null)
			{
				return m_bandName.equals(that.m_bandName);
			}
		}
		return false;
	}
	
	/**
	 * Return meta band id status. Checks if BandName endsWith "/meta/"
	 * @return true if band name is a meta band id name.
	 */
	public boolean isMeta(){
	    if( getBandName() == null ) {return false;}
	    if( getBandName().toString() == null ) { return false;}
	    return getBandName().toString().endsWith("/meta/");
	}
	
	/**
	 * @return true if this BandId is a timeseries BandId
	 */
	public boolean isTimeSeries(){
	    Token bandName =  getBandName();
        if (bandName == null) {
            return false;
        }
        return bandName.equals(PredefinedTokens.BAND_TIME_SERIES_1)
        ||     bandName.equals(PredefinedTokens.BAND_TIME_SERIES_2)
        ||     bandName.equals(PredefinedTokens.BAND_TIME_SERIES_3);
	}

    /**
     * @return true if this BandId is a SOH BandId
     */
    public boolean isSOH(){
        Token bandName =  getBandName();
        if (bandName == null) {
            return false;
        }
        return bandName.equals(PredefinedTokens.BAND_SOH_ARM)
        ||     bandName.equals(PredefinedTokens.BAND_SOH_CONTROLLER)
        ||     bandName.equals(PredefinedTokens.BAND_SOH_DSP);
    }

    /**
     * @return true if this BandId is a log BandId
     */
    public boolean isLog(){
        Token bandName =  getBandName();
        if (bandName == null) {
            return false;
        }
        return bandName.equals(PredefinedTokens.BAND_LOG_APOLLO)
        ||     bandName.equals(PredefinedTokens.BAND_LOG_ARM)
        ||     bandName.equals(PredefinedTokens.BAND_LOG_DSP);
    }

    public boolean isConfig(){
        if(getBandName() == null) return false;
        return getBandName().equals(PredefinedTokens.BAND_CONFIG);
    }
    
    /**
     * Compare's this BandId with that Object giving it's ordering amongst a collection of BandIds. 
     */
    public int compareTo(Object o)
    {
        return this.toString().compareTo(o.toString());
    }
}
