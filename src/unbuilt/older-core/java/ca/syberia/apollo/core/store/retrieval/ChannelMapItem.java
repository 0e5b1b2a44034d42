/*
 * A value identifying a channel by network, station and channel name; equality and hashing use all
 * three names, so it can serve as a map key or set element.
 */
package ca.syberia.apollo.core.store.retrieval;

import java.util.Objects;

public class ChannelMapItem {
  
  private String m_networkName = "";
  private String m_stationName = "";
  private String m_channelName = "";

  /**
   * The setters are private, so the names are fixed once built; the "" defaults are always
   * replaced by the arguments.
   */
  public ChannelMapItem(String networkName, String stationName, String channelName) {
    setNetworkName(networkName);
    setStationName(stationName);
    setChannelName(channelName);
  }

  private void setChannelName(String name) {
    m_channelName = name;
  }

  private void setNetworkName(String name) {
    m_networkName = name;
  }

  private void setStationName(String name) {
    m_stationName = name;
  }

  public String getChannelName() {
    return m_channelName;
  }

  public String getNetworkName() {
    return m_networkName;
  }

  public String getStationName() {
    return m_stationName;
  }
  
  /**
   * Two items are equal only when station, network and channel names all match as strings; null or
   * another type gives false.
   */
  public boolean equals(Object obj){
    if (!(obj instanceof ChannelMapItem)){
      return false;
    }
    ChannelMapItem item = (ChannelMapItem) obj;
    return ((getStationName().equals(item.getStationName())) &&
             (getNetworkName().equals(item.getNetworkName())) &&
             (getChannelName().equals(item.getChannelName())));

  }

  /**
   * Hashes the same three names that equals compares, so equal items hash alike.
   */
  public int hashCode() {
    return Objects.hash(getStationName(), getNetworkName(), getChannelName());
  }
}
