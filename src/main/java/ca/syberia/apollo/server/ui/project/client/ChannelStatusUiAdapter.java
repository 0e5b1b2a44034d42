/*
 * Carries one channel's name with two whole-number percentages, of what was requested and of what
 * is available, as a value GWT RPC can serialize; it is filled only through the constructor and
 * then read.
 */
package ca.syberia.apollo.server.ui.project.client;

import com.google.gwt.user.client.rpc.IsSerializable;

public class ChannelStatusUiAdapter implements IsSerializable {
  
  private String	m_channelName;
  private int     m_percentOfRequested;
  private int     m_percentOfAvailable;
  
  public ChannelStatusUiAdapter(String    channelName, 
                                int       percentOfRequested,
                                int       percentOfAvailable) {
    m_channelName           = channelName;
    m_percentOfRequested    = percentOfRequested;
    m_percentOfAvailable    = percentOfAvailable;
  }
  
  /**
   * No-argument form needed for GWT serialization.
   */
  public ChannelStatusUiAdapter() {
    
  }
  
  public String getChannelName() {
    return m_channelName;
  }
  
  public int getPercentOfRequested() {
    return m_percentOfRequested;
  }
  
  public int getPercentOfAvaiable() {
    return m_percentOfAvailable;
  }
}
