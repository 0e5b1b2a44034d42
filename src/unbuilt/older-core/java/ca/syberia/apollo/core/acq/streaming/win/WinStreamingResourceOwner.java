/*
 * Read-side contract for WIN streaming settings: the channel mapped to an NP band, destination
 * address and port, the enable flag, the throttle group with its enable flag and bit rate, and
 * registration of Observer instances.
 */
package ca.syberia.apollo.core.acq.streaming.win;

import ca.syberia.apollo.core.acq.streaming.ThrottleResourceOwner;
import ca.syberia.cfg.ResourceOwner;
import ca.syberia.field.BandId;

import java.util.Observer;

public interface WinStreamingResourceOwner extends ResourceOwner
{
    /**
     * Maps a BandId to the WIN channel number used for its data.
     */
    public int getWinChannelForNPChannel(BandId bandId);
    public String getIpAddress();
    public int getPortNumber();
    public boolean isStreamingEnabled();
    
    /** Throttle group. */
    public ThrottleResourceOwner getThrottleResourceOwner();
    
    /** Throttle enabled. */
    public boolean isThrottleEnabled();
    
    /** Throttle bit-rate. */
    public long getThrottleBitRate();
    
    /**
     * Adds an Observer to this owner.
     */
    public void registerStreamingObserver(Observer observer);

}
