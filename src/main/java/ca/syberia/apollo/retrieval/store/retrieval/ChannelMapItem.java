/*
 * Names a channel by network, station, location and channel on top of ChannelPath, and gives two
 * spaces wherever no location is known.
 */
package ca.syberia.apollo.retrieval.store.retrieval;

import ca.syberia.util.channelpath.ChannelPath;

public class ChannelMapItem extends ChannelPath
{
  public static final String DEFAULT_LOCATION_NAME = "  "; // 2 spaces.
  
  public ChannelMapItem(String networkName, String stationName, String channelName)
  {
    this(networkName, stationName, channelName, DEFAULT_LOCATION_NAME);
  }
  
  public ChannelMapItem(String networkName, String stationName, String channelName, String locationName)
  {
    // The location is passed to the superclass before the channel, unlike the order of this
    // constructor's parameters.
    super(networkName, stationName, locationName, channelName);
  }
  
  public ChannelMapItem(String name)
  {
    // Collapses ".." to "." before parsing, so "NET.STA..CH" becomes "NET.STA.CH".
    super(name.replaceAll("\\.\\.", "."));
  }

  public String getLocation()
  {
    return super.getLocation() == null  ? DEFAULT_LOCATION_NAME :  super.getLocation()  ;
  }
}
