/*
 * Chooses the gateway for a band server. Internal servers share one internal singleton, and HTTP
 * servers build their own gateway. UDP servers get a new UDP gateway, throttled per network
 * interface when a throttle factory exists, which is also registered with the data monitor. Any
 * other protocol yields null.
 */
package ca.syberia.apollo.core.acq;

import ca.syberia.apollo.core.acq.http.HttpBandServer;
import ca.syberia.apollo.core.acq.internal.BandServerGatewayInternal;
import ca.syberia.apollo.core.acq.streaming.throttle.StreamThrottle;
import ca.syberia.apollo.core.acq.streaming.throttle.StreamThrottleFactory;
import ca.syberia.apollo.core.acq.udp.BandServerGatewayUdp;
import ca.syberia.apollo.core.acq.udp.UdpBandServer;
import ca.syberia.util.GlobalServiceLocator;

import java.io.IOException;

public class ApolloBandServerGatewayFactory implements BandServerGatewayFactory {

	@Override
	public BandServerGateway createBandServerGateway(DataAcquisition acqManager, BandServer bandServer) throws IOException {
		
		BandServerGateway gateway = null;
        // Internal is checked first, so an internal server gets the shared instance whatever its
        // protocol string.
        if ( bandServer.isInternal() ) {
            gateway = BandServerGatewayInternal.INSTANCE;
        }
        else if ( bandServer.getProtocol().equals("http://") ) {
            gateway = ((HttpBandServer)bandServer).createGateway(acqManager);
        }
        else if ( bandServer.getProtocol().equals("udp:") ) {
        	// The global service locator must be an AcquisitionLocator or this cast throws; a null
        	// factory just leaves the throttle null for the gateway.
        	StreamThrottleFactory throttleFactory = ((AcquisitionLocator)GlobalServiceLocator.getServiceLocator()).getThrottleFactory();
        	
        	StreamThrottle throttle = null;
        	if( throttleFactory !=null){
        		throttle = throttleFactory.getInterfaceThrottle(bandServer.getInetAddress());
        	}
            gateway = createBandServerGatewayUdp((UdpBandServer)bandServer, throttle);
            // Registers the gateway returned by createBandServerGatewayUdp, so an override's
            // gateway is the one the data monitor observes.
            DataAcquisitionFinder.getDataMonitor().registerAllDataObserver((BandServerGatewayUdp)gateway);
        }
		return gateway;
	}
	
	/**
	 * Creates the UDP gateway; subclasses may override.
	 * @param bandServer
	 * @param throttle
	 * @return
	 */
	protected BandServerGatewayUdp createBandServerGatewayUdp(UdpBandServer bandServer, StreamThrottle throttle) { 
		return new BandServerGatewayUdp(bandServer, throttle);
	}
	
}
