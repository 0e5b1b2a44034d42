/*
 * Declares the read side of the Win streaming settings: whether streaming is on, the destination
 * address and port, throttle state, which WIN channel a source band maps to, and registration of
 * observers for setting changes.
 */
package ca.syberia.apollo.core.acq.streaming.win;

import ca.syberia.apollo.core.acq.streaming.ThrottleResourceOwner;
import ca.syberia.cfg.ResourceOwner;
import ca.syberia.field.BandId;

import java.util.Observer;

public interface WinStreamingResourceOwner extends ResourceOwner {

  public int getWinChannelForNPChannel(BandId NPbandid);
  
  public String getIpAddress();
  
  public int getPortNumber();
  
  public boolean isStreamingEnabled();
  
  public ThrottleResourceOwner getThrottleResourceOwner();
  
  public boolean isThrottleEnabled();
  
  public long getThrottleBitRate();
  
  public void registerStreamingObserver(Observer obs);
  
  public int getNumberEnabledChannels();
  
  public Boolean expectTrident();

}
