/*
 * Lists the services an acquisition service locator provides: data acquisition, data monitor, data
 * counter, stream throttle factory and the list of secondary network instruments.
 */
package ca.syberia.apollo.core.acq;

import ca.syberia.apollo.core.acq.monitor.DataCounter;
import ca.syberia.apollo.core.acq.monitor.DataMonitor;
import ca.syberia.apollo.core.acq.streaming.throttle.StreamThrottleFactory;
import ca.syberia.apollo.discovery.NetworkInstrument;
import ca.syberia.util.ServiceLocator;

import java.util.List;

public interface AcquisitionLocator extends ServiceLocator
{
    public DataAcquisition getDataAcquisition();
    public DataMonitor getDataMonitor();
    public DataCounter getDataCounter();
    public StreamThrottleFactory getThrottleFactory();
    public List <NetworkInstrument> getSecondaryInstruments();
}
