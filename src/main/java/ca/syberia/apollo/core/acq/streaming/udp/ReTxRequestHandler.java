package ca.syberia.apollo.core.acq.streaming.udp;

import ca.syberia.apollo.core.nt.ByteReceiver;
import ca.syberia.util.criticalservice.WatchdogWatchable;
import ca.syberia.util.rules.DescriptiveCondition;

/**
 * Receives network data, looks for, and responds to NC packets requesting pre-streamed data be 
 * sent out again. 
 */
public interface ReTxRequestHandler extends ByteReceiver, WatchdogWatchable, DescriptiveCondition
{
    /**
     * 
     * @return true the service threads are running, false otherwise
     */
    boolean isAlive();

    
    /**
     * Lifecycle controls. isAlive reports whether the service threads are running, and
     * whyNotRunningOk explains the last failure.
     */
    void start();
    
    
    void stop();
    
    
    void pause();
    
    
    void unpause();


    /**
     * From DescriptiveCondition; description of the last condition that put the
     * reTxRequestHandler on da rocks
     * @return Description of the condition
     */
    String whyNotRunningOk(); 
}
