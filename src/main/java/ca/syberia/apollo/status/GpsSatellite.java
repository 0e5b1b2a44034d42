/*
 * Presents one GPS satellite's status fields by looking them up on demand in a SohDataMap and
 * caching the parsed results. Each lookup key is built from the data source, a slash, and the
 * satellite index combined with a field resource, so the map, source and index together select the
 * satellite. Cached fields use Integer.MIN_VALUE or null to mean not yet loaded. setData swaps the
 * map and clears the cache, while reset only clears the cache. The map is read at the first getter
 * call after construction, setData or reset.
 */
package ca.syberia.apollo.status;

import ca.syberia.np.tokens.IndexedToken;
import ca.syberia.np.tokens.LookupToken;
import ca.syberia.np.tokens.PredefinedTokens;
import ca.syberia.np.tokens.Token;
import ca.syberia.util.DateFormats;
import ca.syberia.util.Log;

import java.util.Date;

public class GpsSatellite
{
    private static final String SLASH = "/";

    private SohDataMap m_map;
    private Token m_dataSource;
    private Token m_acquisitionFlag = null;
    private int m_index;
    /**
     * Integer.MIN_VALUE marks each numeric field as not loaded, so a stored value that really
     * equals MIN_VALUE would be looked up again on every call.
     */
    private int m_azimuth = Integer.MIN_VALUE;
    private int m_elevation = Integer.MIN_VALUE;
    private int m_prn = Integer.MIN_VALUE;
    private int m_signalLevel = Integer.MIN_VALUE;
    private String m_formattedUpdateDate = null;
    private Date m_updateDate = null;


    public GpsSatellite( final Token dataSource,
                  final SohDataMap map,
                  final int index )
    {
        super();
        m_map = map;

        setIndex( index );
        setDataSource( dataSource );
    }

    private void clear()
    {
        m_acquisitionFlag = null;
        m_azimuth = Integer.MIN_VALUE;
        m_elevation = Integer.MIN_VALUE;
        m_prn = Integer.MIN_VALUE;
        m_signalLevel = Integer.MIN_VALUE;
        m_formattedUpdateDate = null;
        m_updateDate = null;
    }


    /**
     * Clears the cache before switching maps, so no value parsed from the old map is returned for
     * the new one.
     */
    public void setData( SohDataMap data )
    {
        clear();
        m_map = data;
    }

    /**
     * Returns the satellite acquisition flag
     * @return the satellite acquisition flag
     */
    public Token getAcquisitionFlag()
    {
        if( m_acquisitionFlag == null )
        {
            // A null result is cached as null, which leaves the flag unloaded and re-read on the
            // next call.
            m_acquisitionFlag = (Token) m_map.getValue( createMatchingValue( PredefinedTokens.RESOURCE_GPS_SATELLITE_DETAILS_ACQFLAG) );
        }

        return m_acquisitionFlag;
    }


    private LookupToken createMatchingValue( final Token resource )
    {
        final IndexedToken indexedResource =
                new IndexedToken( resource, getIndex() );

        // The key is the data source's string form, a slash, then the indexed resource string. The
        // same resource therefore gives a different key for each satellite index.
        return new LookupToken( getDataSource() + SLASH + indexedResource.getString() );
    }


    /**
     * returns true if this instance has PRN != MIN_VALUE
     * @return true if this instance has PRN != MIN_VALUE
     */
    public boolean hasData()
    {
        // Calls getPrn, so this check may read and cache the PRN from the map.
        return getPrn() != Integer.MIN_VALUE;
    }


    /**
     * returns the azimuth
     * @return the azimuth
     */
    public int getAzimuth()
    {
        if( m_azimuth == Integer.MIN_VALUE )
        {
            final String azimuth =
                    m_map.getValueAsString( createMatchingValue( PredefinedTokens.RESOURCE_GPS_SATELLITE_DETAILS_AZIMUTH ) );

            // An "N/A" reading returns MIN_VALUE without caching, so the map is consulted again
            // next time. Any other non-numeric text makes parseInt throw NumberFormatException to
            // the caller.
            if( "N/A".equals( azimuth ) )
            {
                return Integer.MIN_VALUE;
            }

            m_azimuth = Integer.parseInt( azimuth );
        }
        return m_azimuth;
    }


    /**
     * returns the elevation
     * @return the elevation
     */
    public int getElevation()
    {
        if( m_elevation == Integer.MIN_VALUE )
        {
          final String elevation =
                    m_map.getValueAsString( createMatchingValue( PredefinedTokens.RESOURCE_GPS_SATELLITE_DETAILS_ELEVATION ) );

            if( "N/A".equals( elevation ) )
            {
                return Integer.MIN_VALUE;
            }

            m_elevation = Integer.parseInt( elevation );
        }
        return m_elevation;
    }


    /**
     * returns the PRN
     * @return the PRN
     */
    public int getPrn()
    {
        if( m_prn == Integer.MIN_VALUE )
        {
            final String prn =
                    m_map.getValueAsString( createMatchingValue( PredefinedTokens.RESOURCE_GPS_SATELLITE_DETAILS_PRN ) );

            // An "N/A" PRN stays unloaded, so hasData keeps returning false and re-querying until
            // a number arrives.
            if( "N/A".equals( prn ) )
            {
                return Integer.MIN_VALUE;
            }

            m_prn = Integer.parseInt( prn );
        }

        return m_prn;
    }


    /**
     * returns the signal level
     * @return the signal level
     */
    public int getSignalLevel()
    {
        if( m_signalLevel == Integer.MIN_VALUE )
        {
            final String signalLevel =
                    m_map.getValueAsString( createMatchingValue( PredefinedTokens.RESOURCE_GPS_SATELLITE_DETAILS_SIGNAL_LEVEL ) );

            if( "N/A".equals( signalLevel ) )
            {
                return Integer.MIN_VALUE;
            }

            m_signalLevel = Integer.parseInt( signalLevel );
        }
        return m_signalLevel;
    }


    public String getFormattedUpdateDate()
    {
        if( m_formattedUpdateDate == null )
        {
            final Date updateDate = getUpdateDate();
            // Once "N/A" is cached here it stays until reset or setData, even if a later
            // getUpdateDate call succeeds.
            if( updateDate != null )
            {
                m_formattedUpdateDate = DateFormats.getISO8601NoZone().format( updateDate );
            }
            else
            {
                m_formattedUpdateDate = "N/A";
            }
        }

        return m_formattedUpdateDate;
    }


    public Date getUpdateDate()
    {
        if( m_updateDate == null )
        {
            try
            {
                m_updateDate =
                        new Date( Long.parseLong( m_map.getValueAsString( createMatchingValue( PredefinedTokens.RESOURCE_GPS_SATELLITE_DETAILS_LAST_UPDATE_TIME ) ) ) );

            }
            catch( NumberFormatException e )
            {
                // On a parse failure the date stays null and is retried on the next call. The map
                // is read a second time only to build the log message.
                Log.warning( this, 1, "Could not parse last update time: " + m_map.getValueAsString( createMatchingValue( PredefinedTokens.RESOURCE_GPS_SATELLITE_DETAILS_LAST_UPDATE_TIME ) ) );
            }
        }

        return m_updateDate;
    }


    /**
     * Clears the same cached fields as setData but keeps the current map, forcing fresh lookups
     * from it.
     */
    public void reset()
    {
        m_acquisitionFlag = null;
        m_azimuth = Integer.MIN_VALUE;
        m_elevation = Integer.MIN_VALUE;
        m_prn = Integer.MIN_VALUE;
        m_signalLevel = Integer.MIN_VALUE;
        m_formattedUpdateDate = null;
        m_updateDate = null;
    }

    /**
     * @return Returns the dataSource.
     */
    protected Token getDataSource()
    {
        return m_dataSource;
    }

    /**
     * @param dataSource The dataSource to set.
     */
    protected void setDataSource( Token dataSource)
    {
        // Changing the source or index does not clear cached values, so call reset afterwards to
        // read the new satellite's fields.
        m_dataSource = dataSource;
    }

    /**
     * @return Returns the index.
     */
    protected int getIndex()
    {
        return m_index;
    }

    /**
     * @param index The index to set.
     */
    protected void setIndex( int index )
    {
        m_index = index;
    }
}
