/*
 * Creates an NpToNmxpBandServerGateway for each band server, and every gateway gets the same
 * SourceDataRegistry passed to the constructor.
 */
package ca.syberia.npToNmxp;

import ca.syberia.apollo.core.acq.BandServer;
import ca.syberia.apollo.core.acq.BandServerGateway;
import ca.syberia.apollo.core.acq.BandServerGatewayFactory;
import ca.syberia.apollo.core.acq.DataAcquisition;

import java.io.IOException;

public class NpBandServerGatewayFactory implements BandServerGatewayFactory
{
    private final SourceDataRegistry m_sourceDataRegistry;

    public NpBandServerGatewayFactory(SourceDataRegistry registry)
    {
        m_sourceDataRegistry = registry;
    }

    public BandServerGateway createBandServerGateway(DataAcquisition dataAcq,
                                                     BandServer dataSource) throws IOException
    {
        // Each call builds a new gateway from only the registry and the given band server.
        return new NpToNmxpBandServerGateway(m_sourceDataRegistry, dataSource);
    }
}
