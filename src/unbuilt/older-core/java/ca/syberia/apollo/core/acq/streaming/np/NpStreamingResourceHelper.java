/*
 * Describes NP streaming resource settings on top of the NT configuration, resource and throttle
 * contracts. It gives the IP address and port, whether streaming and SOH streaming are on, an
 * observer hook for streaming changes, and the NT resource template.
 */
package ca.syberia.apollo.core.acq.streaming.np;

import ca.syberia.apollo.core.acq.streaming.ResourceHelper;
import ca.syberia.apollo.core.acq.streaming.ThrottleResourceHelper;
import ca.syberia.apollo.core.nt.NtConfig;
import ca.syberia.cfg.TemplatedEntry;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;

import java.util.Observer;

public interface NpStreamingResourceHelper
        extends NtConfig, ResourceHelper, ThrottleResourceHelper {

    public static final NmxField TYPE_STREAMING = PredefinedTokens.NMX_TYPE_STREAMING;
    
    public String getIpAddress();
    public int getPortNumber();

    public boolean isStreamingEnabled();
    public boolean isStreamingSoh();
    public void registerStreamingObserver(Observer observer);

    public TemplatedEntry getNtResourceTemplate();
}
