/*
 * Holds one set of channel selection settings: an all-channels switch, exactly three per-channel
 * flags and five match patterns for network, station, location, channel and instrument, each
 * defaulting to "*". Values are set only at construction and read afterwards, and equals compares
 * every one of them.
 */
package ca.syberia.apollo.server.ui.project.client;

import java.io.Serializable;

public class ChannelSettingsUiAdapter implements Serializable {
  public final static int NUMBER_OF_CHANNELS = 3;
      
  private boolean m_allChannels = true;
  /**
   * Always three entries; setChannelFlags copies into this array in place rather than replacing
   * it.
   */
  private boolean [] m_channelFlags = new boolean[] {true, true, true};
  private String m_networkSpec = "*", m_stationSpec = "*", 
    m_locationSpec = "*",m_channelSpec = "*", m_instrumentSpec = "*";
  
  
  public ChannelSettingsUiAdapter(boolean allChannels, 
      boolean [] channelFlags, 
      String networkSpec,
      String stationSpec,
      String locationSpec,
      String channelSpec,
      String instrumentSpec) {
    m_allChannels = allChannels;
    m_networkSpec = networkSpec;
    m_stationSpec = stationSpec;
    m_channelSpec = channelSpec;
    m_locationSpec = locationSpec;
    m_instrumentSpec = instrumentSpec;
    // Runs after the specs are stored; a flags array whose length is not NUMBER_OF_CHANNELS makes
    // the constructor throw IllegalArgumentException.
    setChannelFlags(channelFlags);
  }
  
  /**
   * Leaves the field defaults: all channels on, all three flags true and every spec "*".
   */
  public ChannelSettingsUiAdapter() {
    
  }
  
  public boolean isAllChannels() {
    return m_allChannels;
  }
  
  public String getNetworkSpec() {
    return m_networkSpec;
  }
  
  public String getStationSpec() {
    return m_stationSpec;
  }
  
  public String getLocationSpec() {
    return m_locationSpec;
  }
  
  public String getChannelSpec() {
    return m_channelSpec;
  }
  
  public String getInstrumentSpec() {
    return m_instrumentSpec;
  }
  
  /**
   * Returns the held array itself, so writing into it changes this object's flags.
   */
  public boolean [] getChannelFlags() {
    return m_channelFlags;
  }

  private void setChannelFlags(boolean [] channelFlags) {
    if (channelFlags.length != NUMBER_OF_CHANNELS)
      throw new IllegalArgumentException("Number of channel choices must be " +
          NUMBER_OF_CHANNELS);

    for (int i=0; i < channelFlags.length; i++)
      m_channelFlags[i] = channelFlags[i];  
  }
  
  /**
   * Anything not of this class, null included, is unequal; otherwise flags are compared position
   * by position, then the five specs by String.equals, then the all-channels switch.
   */
  public boolean equals(Object a) {
    if (! (a instanceof ChannelSettingsUiAdapter)) return false;
    ChannelSettingsUiAdapter that = (ChannelSettingsUiAdapter) a;
    
    if (this.getChannelFlags().length != that.getChannelFlags().length)
      return false;
    
    for (int i=0; i < this.getChannelFlags().length; i++) {
      if (this.getChannelFlags()[i] != that.getChannelFlags()[i])
        return false;
    }
    
    return      this.getChannelSpec().equals(that.getChannelSpec())
             && this.getInstrumentSpec().equals(that.getInstrumentSpec())
             && this.getLocationSpec().equals(that.getLocationSpec())
             && this.getNetworkSpec().equals(that.getNetworkSpec())
             && this.getStationSpec().equals(that.getStationSpec())
             && (this.isAllChannels() == that.isAllChannels());
  }
}
