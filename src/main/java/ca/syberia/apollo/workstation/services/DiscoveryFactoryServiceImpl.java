package ca.syberia.apollo.workstation.services;

import ca.syberia.apollo.discovery.NetworkDiscovery;
import ca.syberia.apollo.discovery.SimpleNetworkDiscovery;
import ca.syberia.field.MyInstrumentId;

/**
 * Makes the discovery of a discovery store specification: queries to the group and port of the
 * specification, and an inventory of the instruments that answer or announce themselves there.
 */
public class DiscoveryFactoryServiceImpl extends AbstractDiscoveryFactoryService
{
    @Override
    protected NetworkDiscovery createDiscovery(DiscoveryStoreSpecTransportFactory transportFactory)
    {
        return new SimpleNetworkDiscovery(transportFactory, MyInstrumentId.get());
    }
}
