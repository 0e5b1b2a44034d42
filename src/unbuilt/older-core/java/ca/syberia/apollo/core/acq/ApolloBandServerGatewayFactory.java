/*
 * Picks the gateway for a band server. Internal servers share one instance. An http server gets a
 * gateway addressed by "ip[:port]", and a udp server gets one given address and port separately.
 * Any other protocol gets null.
 */
package ca.syberia.apollo.core.acq;

import ca.syberia.apollo.core.acq.http.BandServerGatewayHttp;
import ca.syberia.apollo.core.acq.internal.BandServerGatewayInternal;
import ca.syberia.apollo.core.acq.udp.BandServerGatewayUdp;

import java.io.IOException;

public class ApolloBandServerGatewayFactory implements BandServerGatewayFactory{

	/**
	 * @see ca.syberia.apollo.core.acq.BandServerGatewayFactory#createBandServerGateway(ca.syberia.apollo.core.acq.DataAcquisition, ca.syberia.apollo.core.acq.BandServer)
	 */
	public BandServerGateway createBandServerGateway(DataAcquisition acqManager, BandServer dataSource) throws IOException {
		// Checked first, so an internal server never reaches the protocol tests.
		if (dataSource.isInternal()) {
			return BandServerGatewayInternal.INSTANCE;
		} else if (dataSource.getProtocol().equals("http")) {
			return new BandServerGatewayHttp(acqManager, dataSource.getIpAddressWithPort());
		} else if (dataSource.getProtocol().equals("udp")) {
			return new BandServerGatewayUdp(dataSource.getIpAddress(), dataSource.getPort());			
		} 		
		return null;
	}

}
