/*
 * Holds a network, station, location and channel name and converts between them and the dotted
 * form NET.STA.LOC.CHN. Equality compares all four parts, and the hash comes from the dotted
 * string, which contains the same four parts, so equal items hash alike. A static helper derives a
 * station name from an instrument id.
 */
package ca.syberia.apollo.core.store.retrieval;

import ca.syberia.field.InstrumentId;

import java.util.StringTokenizer;

public class ChannelMapItem
{
    public static final String DEFAULT_LOCATION_NAME = "  ";

    // form the station as the second model character + four characters of the serial number

    public static String getStationFromInstumentId( InstrumentId instrumentId )
    {
        // Needs a model short string of at least two characters and a short string of at least
        // eight, otherwise substring throws StringIndexOutOfBoundsException; the result is always
        // five characters long.
        return instrumentId.getModelShortString().substring( 1, 2 ) +
               instrumentId.getShortString().substring( 4, 8 );
    }

    private static final String NAME_SEPARATOR = ".";

    private String m_networkName = "";
    private String m_stationName = "";
    private String m_channelName = "";
    private String m_location = DEFAULT_LOCATION_NAME;

    public ChannelMapItem( String networkName, String stationName, String channelName )
    {
        this( networkName, stationName, channelName, DEFAULT_LOCATION_NAME );
    }

    public ChannelMapItem( String networkName, String stationName, String channelName, String locationName )
    {

        setNetworkName( networkName );
        setStationName( stationName );
        setChannelName( channelName );
        setLocation( locationName );
    }

    /**
     * construct from name in the expected form of NET.STA.LOC.CHN or NET.STA.CHN
     *
     * @param channelName name
     */
    public ChannelMapItem( String channelName )
    {
        // StringTokenizer skips empty tokens, so NET.STA..CHN yields three tokens and keeps the
        // default location.
        StringTokenizer tokenizer = new StringTokenizer( channelName, NAME_SEPARATOR );

        setNetworkName( tokenizer.nextToken() );
        setStationName( tokenizer.nextToken() );


        // Once network and station are taken, more than one remaining token means a location is
        // present: A.B.C.D leaves two tokens, while A.B.D leaves one and the location stays at its
        // default. Fewer than three tokens in all makes nextToken throw NoSuchElementException.
        if (tokenizer.countTokens() > 1)
        {
            setLocation( tokenizer.nextToken() );
        }

        setChannelName( tokenizer.nextToken() );
    }

    /**
     * @param name name
     */
    private void setChannelName( String name )
    {
        m_channelName = name;


    }

    /**
     * @param name name
     */
    private void setNetworkName( String name )
    {
        m_networkName = name;

    }

    /**
     * @param name name
     */
    private void setStationName( String name )
    {

        m_stationName = name;

    }

    /**
     * if location name is empty, default to blank
     *
     * @param locationName name
     */
    private void setLocation( String locationName )
    {
        // A null name throws NullPointerException here; an empty name maps to the two-space
        // default.
        if (locationName.length() == 0)
        {
            m_location = DEFAULT_LOCATION_NAME;
        }
        else
        {
            m_location = locationName;
        }
    }

    public String getChannelName()
    {
        return m_channelName;
    }

    public String getNetworkName()
    {
        return m_networkName;
    }

    public String getStationName()
    {
        return m_stationName;
    }


    public String getLocation()
    {
        return m_location;
    }

    public boolean equals( Object obj )
    {
        if (!(obj instanceof ChannelMapItem))
        {
            return false;
        }

        ChannelMapItem item = (ChannelMapItem) obj;
        return getStationName().equals( item.getStationName() ) &&
            getNetworkName().equals( item.getNetworkName() ) &&
            getChannelName().equals( item.getChannelName() ) &&
            getLocation().equals( item.getLocation() );
    }

    public int hashCode()
    {
        return toString().hashCode();
    }


    /**
     * return in form NETWORK.STATION.LOCATION.CHANNEL
     *
     * @return as string
     */
    public String toString()
    {
        // The location is always included, so an item built from NET.STA.CHN prints as NET.STA.
        // .CHN with the two-space default.
        return getNetworkName() +
               NAME_SEPARATOR +
               getStationName() +
               NAME_SEPARATOR +
               getLocation() +
               NAME_SEPARATOR +
               getChannelName();
    }
}
