package ca.syberia.apollo.core.acq.streaming.udp;

import ca.syberia.apollo.core.nt.UdpDestination;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.TimerTask;

/**
 * Use this to monitor for any of the following events occuring:
 * <ol>
 * <li>The resolution for a given DNS name is flip flopping too fast, indicating possible DHCP server failure</li>
 * <li>The destination host ip has resolved to 0.0.0.0, indicating the network cannot be relied on</li>
 * <li>The destination host ip is >NOT< 0.0.0.0, indication the network is there to be depended on</li>
 * <ol> 
 * 
 * If the streaming system is happening within the realm of DHCP, there is a strong chance that the address 
 * in use will be changed at some point which may lead to conditions that will cause the system to hang or 
 * for parts of apollo to no longer function (OS locking up when writing to send socket for example). Using this 
 * before setting up network sends will provide some assurance that during runtime there will be absolute certainty 
 * about the destination between the time it was verified and transmission is actually initiated.
 * 
 * If the streaming system is guarenteed to be a non-running DHCP, using this implementation is pointless
 */
public interface StreamingSystemStatusMonitor
{
    /**
     * Starts the status monitor. As part of this it is required to check whether the given destination address
     * is reliable based on the given repeated task and the class implementation
     * 
     * @param destination
     *        The destination address to monitor
     * @param repeatingTask
     *        The task that should be run at regular intervals to check network status 
     * @return a definitive state of whether the given destination is ok to use or not
     * @throws UnknownHostException 
     */
    boolean startMonitoring(UdpDestination destination, TimerTask repeatingTask) throws UnknownHostException;
  
    
    /**
     * Returns whether the streaming system should continue. This implementation knows whether the 
     * network address being monitored has changed (something that might indicate that flapping occurred
     * even only for a brief period) which means that the network is unstable
     * 
     * If any single change is detected from the given destination, we must be conservative
     * and report false.
     * 
     * @param destination
     *        The destination address we want to continue streaming on.
     * @return true if the streaming system should continue, false if not
     */
    public abstract boolean shouldContinueStreaming(InetAddress destination);    
    
    
    /**
     * Returns whether the streaming system should be discontinued. This implementation knows whether the 
     * network address supplied to start the monitor was 0.0.0.0
     * 
     * @param destination
     *        The destination address we want to continue streaming on.
     * @return true if the streaming system should discontinue, false if not
     */
    boolean shouldDiscontinueStreaming(InetAddress destination);

    
    /**
     * Stops monitoring
     */
    void stopMonitoring();
}
