package ca.syberia.apollo.core.acq.streaming.udp;

import ca.syberia.apollo.core.acq.streaming.DataStreamingService;
import ca.syberia.apollo.core.acq.streaming.throttle.StreamThrottle;
import ca.syberia.apollo.core.acq.streaming.throttle.ThrottleResourceHelper;
import ca.syberia.cfg.notification.ResourceValueObserver;

/**
 * A very simple factory that combines the creation of what's required to detect configuration changes for this 
 * service in addition to the stream throttle
 */
public interface StreamingFactory
{
    /**
     * Exhibits protocol specific logic to create changes needed to notify the given data streamer of any
     * configuration change that should cause a change of stream destination
     */
    public abstract ResourceValueObserver createConfigurationObserver(DataStreamingService streamingService);
    
    
    /**
     * Exhibit's protocol specific logic to create a stream throttle that suits the type of network connectivity
     * @param resourceHelper
     * @return
     */
    public abstract StreamThrottle createStreamThrottle(ThrottleResourceHelper resourceHelper);
}
