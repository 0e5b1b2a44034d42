/*
 * Defines how a band server gateway is created from a data acquisition and a band server.
 */
package ca.syberia.apollo.core.acq;

import java.io.IOException;

public interface BandServerGatewayFactory {
	public BandServerGateway createBandServerGateway(DataAcquisition packetAcquisition,
			BandServer bandServer) throws IOException;
}
